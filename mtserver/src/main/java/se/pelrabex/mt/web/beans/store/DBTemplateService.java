package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.util.Collection;
import java.util.stream.Collectors;

import se.pelrabex.mt.server.TemplateService;
import se.pelrabex.mt.web.beans.entities.UserEntity;
import se.pelrabex.mt.web.beans.pojos.Language;
import se.pelrabex.mt.web.beans.pojos.Repository;
import se.pelrabex.mt.web.beans.pojos.User;

/**
 * Database implementation of the template service: new repositories copied from templates.
 */
public class DBTemplateService extends AbstractDBService implements TemplateService {

    private MTRepositoryLocal repositoryBean;

    public DBTemplateService(SessionContext ctx) {
        super(ctx);
    }

    public void setRepositoryBean(MTRepositoryLocal repositoryBean) {
        this.repositoryBean = repositoryBean;
    }

    /**
     * Copies a template into a new repository owned by the current user. The client passes the
     * directory of the new repository, the template, the languages to copy and the default
     * language, in that order after the title. The client is told through its client call when
     * the repository exists, and the owner is mailed when the copy is done.
     */
    @Override
    public void createRepositoryFromTemplate(String title, Long directoryID, long templateID,
            Collection<Long> languageIDs, long defaultLanguageID) {
        Repository template = new Repository();
        template.setName(title);
        template.setDirectoryId(directoryID);
        template.setTemplateId(templateID);
        template.setLanguages(languageIDs.stream().map(id -> {
            Language language = new Language();
            language.setId(id);
            language.setDefaultLanguage(id == defaultLanguageID);
            return language;
        }).collect(Collectors.toList()));
        UserEntity ownerEntity = getUser();
        User owner = new User(ownerEntity);
        repositoryBean.copyRepository(template, owner, defaultLanguageID, null, clientCall);
    }
}
