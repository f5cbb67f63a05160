/*
 * Carries a repository between the REST layer and its entity. The entity constructor copies the
 * id, the name, the owner's user id, the template flag and the directory and color scheme ids. It
 * also turns each language entity into a Language. templateId and repositoryConfiguration are not
 * read from the entity and stay null on that path; they are filled only through setters, as when a
 * request body is bound.
 */
package se.pelrabex.mt.web.beans.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import se.pelrabex.mt.web.beans.entities.RepositoryEntity;

/**
 * A repository as the REST API shows it. On creation, templateId names the template to copy and
 * owner the user id of the new owner.
 */
public class Repository implements Serializable {

    private Long id;
    private String name;
    private String owner;
    private Long templateId;
    /**
     * A primitive boolean, so a body that omits it yields false rather than "unset".
     */
    private boolean template;
    private Long directoryId;
    private Long colorSchemeId;
    private String repositoryConfiguration;
    /**
     * Starts as an empty list, so a freshly built object iterates safely; setLanguages can still
     * replace it with null.
     */
    private List<Language> languages = new ArrayList<>();

    public Repository() {
    }

    public Repository(RepositoryEntity entity) {
        this.id = entity.getId();
        this.name = entity.getName();
        // A repository without an owner entity gets a null owner instead of failing.
        this.owner = entity.getOwner() == null ? null : entity.getOwner().getUserId();
        this.template = entity.isTemplate();
        this.directoryId = entity.getDirectoryID();
        this.colorSchemeId = entity.getColorSchemeID();
        // getLanguages() must not return null. The result is a new list in the entity's order, so
        // changing it does not touch the entity's collection.
        this.languages = entity.getLanguages().stream().map(Language::new).collect(Collectors.toList());
    }

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public Long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(Long directoryId) {
        this.directoryId = directoryId;
    }

    public Long getColorSchemeId() {
        return colorSchemeId;
    }

    public void setColorSchemeId(Long colorSchemeId) {
        this.colorSchemeId = colorSchemeId;
    }

    public String getRepositoryConfiguration() {
        return repositoryConfiguration;
    }

    public void setRepositoryConfiguration(String repositoryConfiguration) {
        this.repositoryConfiguration = repositoryConfiguration;
    }

    public List<Language> getLanguages() {
        return languages;
    }

    public void setLanguages(List<Language> languages) {
        this.languages = languages;
    }
}
