/*
 * Stateless EJB that creates, copies, reads, updates and deletes repositories and the access rows
 * that tie users to them, turning JPA entities into the Repository, Language and RepositoryUser
 * objects callers receive. Methods run in container transactions on the injected entity manager,
 * so changes to managed entities are written back at commit without merge calls. Template copying
 * and repository deletion are handed to templateBean and copyBean. A user's direct access rows and
 * group memberships decide which repositories getRepositoryForUser returns.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.annotation.Resource;
import jakarta.annotation.security.DeclareRoles;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.NonUniqueResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.mt.server.RepositoryStatus;
import se.pelrabex.mt.web.beans.entities.GroupEntity;
import se.pelrabex.mt.web.beans.entities.LanguageEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryAccessEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;
import se.pelrabex.mt.web.beans.entities.SnapshotEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;
import se.pelrabex.mt.web.beans.pojos.FlagLocale;
import se.pelrabex.mt.web.beans.pojos.Language;
import se.pelrabex.mt.web.beans.pojos.Repository;
import se.pelrabex.mt.web.beans.pojos.RepositoryUser;
import se.pelrabex.mt.web.beans.pojos.User;

/**
 * The class-level RolesAllowed lets both roles call every method; getRepositoryForAdmin narrows
 * this to ADMIN only.
 */
@Stateless
@DeclareRoles(value = {"USER", "ADMIN"})
@RolesAllowed(value = {"USER", "ADMIN"})
public class MTRepositoryBean implements MTRepositoryLocal {

    @Resource
    private SessionContext ctx;
    @EJB
    MTTemplateBean templateBean;
    @EJB
    MTMailLocal mailBean;
    @EJB
    CopyRepositoryBean copyBean;
    @PersistenceContext(unitName = "modeling-tool-PU")
    private EntityManager em;

    // Builds a repository with a random UUID, one snapshot named Default holding the given
    // configuration, one language entity per requested language and an access row for the owner,
    // then returns the repository id.
    @Override
    public long createRepository(Repository repository, User owner) {
        RepositoryEntity rep = new RepositoryEntity();
        rep.setUuid(UUID.randomUUID().toString());
        rep.setName(repository.getName()); // TODO: Validate
        // One Date instance, so creation and last-modified dates start out identical.
        Date date = new Date();
        rep.setCreationDate(date);
        rep.setLastModifiedDate(date);
        // The owner must already exist as a UserEntity, because its repository collection is
        // updated further down.
        UserEntity ownerEntity = em.find(UserEntity.class, owner.getUserId());
        rep.setOwner(ownerEntity);
        SnapshotEntity snapshot = new SnapshotEntity("Default");
        snapshot.setConfig(repository.getRepositoryConfiguration());
        snapshot.setRepository(rep);
        rep.getSnapshots().add(snapshot);
        Long colorSchemeID = repository.getColorSchemeId();
        // Without a requested color scheme the entity keeps its own default.
        if (colorSchemeID != null) {
            rep.setColorSchemeID(colorSchemeID);
        }

        // The repository is persisted before the language and access entities that refer to it.
        em.persist(rep);

        repository.getLanguages().stream().map((language) -> {
            // The locale code is mapped to a FlagLocale whose flag name is stored on the language
            // entity, and every language given here is marked as a default language.
            FlagLocale locale = FlagLocale.valueOfISOCode(language.getLocale());
            LanguageEntity defLang = new LanguageEntity(language.getName(), locale.getFlagName(), null);
            defLang.setRepositoryEntity(rep);
            defLang.setDefaultLanguage(true);
            em.persist(defLang);
            return defLang;
        }).forEach(rep.getLanguages()::add);
        RepositoryAccessEntity userAccess = new RepositoryAccessEntity(ownerEntity, rep);
        // The owner gets privilege value 96, the same value addUser applies when no privileges are
        // given.
        userAccess.setPrivilege(96);
        em.persist(userAccess);
        // The link is added on both sides so the current persistence context sees it without
        // reloading either entity.
        rep.getUsers().add(userAccess);
        ownerEntity.getRepositories().add(userAccess);

        return rep.getId();
    }

    // Copies in two stages: templateBean creates the new repository and returns its id, the client
    // is told about it, then copyBean copies the template's content into that id.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    @Override
    public long copyRepository(Repository template, User owner, long defaultLanguageId, String mail, ClientCall clientCall) {
        long repositoryId = templateBean.copyRepository(template.getName(), template.getDirectoryId(), template.getTemplateId(), owner.getUserId(), clientCall);
        RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, repositoryId);
        // The message is a map such as {type=created, id="42", status=<status name>}, with the id
        // sent as a string.
        if (clientCall != null) {
            Map<String, Object> result = new HashMap<>();
            result.put("type", "created");
            result.put("id", Long.toString(repositoryId));
            result.put("status", repositoryEntity.getStatus().name());

            // A failed send is only logged; the copy still goes ahead.
            try {
                clientCall.send(result);
            } catch (Exception ex) {
                Logger.getLogger(MTTemplateBean.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            // With no clientCall only a warning is logged, and copyFromTemplate still receives the
            // null clientCall.
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "ClientCall = NULL");
        }
        copyBean.copyFromTemplate(template, repositoryId, defaultLanguageId, owner, mail, clientCall);
        return repositoryId;
    }

    // Only the primary key is checked, so deleted and draft repositories also count as existing.
    @Override
    public boolean exists(long repositoryId) {
        return em.find(RepositoryEntity.class, repositoryId) != null;
    }

    // True only when exactly one direct access row exists for this user; several rows make
    // getRepositoryAccess return null, so the result is false.
    @Override
    public boolean userExists(long repositoryId, String userId) {
        return getRepositoryAccess(repositoryId, userId) != null;
    }

    // Only the name can change, and blank or whitespace-only names are ignored; the change reaches
    // the database when the transaction commits.
    @Override
    public void updateRepository(long repositoryId, Repository updated) {
        RepositoryEntity repo = em.find(RepositoryEntity.class, repositoryId);
        if (updated.getName() != null && !updated.getName().trim().isEmpty()) {
            repo.setName(updated.getName());
        }
    }

    // Status and category data are removed before the repository itself.
    @Override
    public void deleteRepository(long repositoryId) {

        copyBean.deleteStatusAndCategory(repositoryId);
        copyBean.deleteRepository(repositoryId);
    }

    @Override
    @RolesAllowed(value = {"ADMIN"})
    public Repository getRepositoryForAdmin(long repositoryId) {
        RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, repositoryId);
        if (repositoryEntity != null) {
            return new Repository(repositoryEntity);
        }
        return null;
    }

    @Override
    public Collection<Language> getLanguages(long repositoryId) {
        RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, repositoryId);
        if (repositoryEntity != null) {
            Repository repo = new Repository(repositoryEntity);
            return repo.getLanguages();
        }
        return null;
    }

    @Override
    @RolesAllowed(value = {"USER", "ADMIN"})
    public Repository getRepositoryForUser(long repositoryId, String userId) {
        UserEntity user = em.find(UserEntity.class, userId);
        Collection<Long> groupIds = user.getGroups().stream().map(GroupEntity::getId).collect(Collectors.toSet());
        // An IN clause with an empty collection is not portable across JPA providers, so the
        // placeholder -1 is passed instead.
        if (groupIds.isEmpty()) {
            groupIds = Set.of(-1L);
        }
        try {
            // A user with both a direct and a group row matches the same repository more than
            // once, so the result is capped at one row for getSingleResult.
            RepositoryEntity repositoryEntity = em.createQuery("SELECT rep \n"
                    + "            FROM        RepositoryEntity rep, RepositoryAccessEntity priv\n"
                    + "            WHERE       rep.id = :repoId AND\n"
                    + "                        priv.repositoryEntity = rep AND\n"
                    + "                        (priv.userID = :userID OR priv.groupID IN :groups) AND\n"
                    + "                        rep.status <> :deletedStatus AND\n"
                    + "                        rep.draft = false", RepositoryEntity.class)
                    .setParameter("repoId", repositoryId)
                    .setParameter("deletedStatus", RepositoryStatus.DELETED)
                    .setParameter("userID", userId)
                    .setParameter("groups", groupIds)
                    .setMaxResults(1)
                    .getSingleResult();
            return new Repository(repositoryEntity);
        } catch (NoResultException | NonUniqueResultException e) {
            // Null means the repository is missing or not visible to this user.
            return null;
        }
    }

    @Override
    public List<Repository> getRepositories() {
        return getRepositories(false);
    }

    @Override
    public List<Repository> getTemplates() {
        return getRepositories(true);
    }

    // One RepositoryUser per access row in the repository's users collection.
    @Override
    public List<RepositoryUser> getUsers(long repositoryId) {
        RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, repositoryId);
        return repositoryEntity.getUsers().stream().map((userRepPriv) -> {
            return new RepositoryUser(userRepPriv);
        }).collect(Collectors.toList());
    }

    @Override
    public RepositoryUser getUser(long repositoryId, String userId) {
        return new RepositoryUser(getRepositoryAccess(repositoryId, userId));
    }

    // Each privilege the caller leaves out falls back to a fixed default; for example, privileges
    // with only manageUsers=true give manageUsers true, publish true, languageEdit false and
    // snapshotCreate false.
    @Override
    public void addUser(long repositoryId, RepositoryUser user) {
        RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, repositoryId);
        UserEntity userEntity = em.find(UserEntity.class, user.getUserId());
        RepositoryAccessEntity userAccess = new RepositoryAccessEntity(userEntity, repositoryEntity);
        if (user.getPrivileges() != null) {
            userAccess.setExportData(user.getPrivileges().isExportData().orElse(true));
            userAccess.setLanguageEdit(user.getPrivileges().isLanguageEdit().orElse(false));
            userAccess.setLockPrefix(user.getPrivileges().isLockPrefix().orElse(true));
            userAccess.setManageFields(user.getPrivileges().isManageFields().orElse(true));
            userAccess.setManageLayers(user.getPrivileges().isManageLayers().orElse(true));
            userAccess.setManageLists(user.getPrivileges().isManageLists().orElse(true));
            userAccess.setManageUsers(user.getPrivileges().isManageUsers().orElse(false));
            userAccess.setPublish(user.getPrivileges().isPublish().orElse(true));
            userAccess.setSnapshotCreate(user.getPrivileges().isSnapshotCreate().orElse(false));
            userAccess.setSnaptshotLock(user.getPrivileges().isSnapshotLock().orElse(false));
            userAccess.setThrowOut(user.getPrivileges().isThrowOut().orElse(false));
        } else {
            // With no privileges object at all, the single privilege value 96 is set instead of
            // the individual flags.
            userAccess.setPrivilege(96);
        }
        em.persist(userAccess);
        // The new row is added to both entities' collections, as in createRepository.
        repositoryEntity.getUsers().add(userAccess);
        userEntity.getRepositories().add(userAccess);
    }

    // Privileges left out keep their current value; for example, sending only publish=false
    // changes publish and nothing else.
    @Override
    public void updateUser(long repositoryId, String userId, RepositoryUser user) {
        RepositoryAccessEntity userAccess = getRepositoryAccess(repositoryId, userId);
        // Nothing happens when the user has no single direct access row or no privileges are sent.
        if (userAccess != null && user.getPrivileges() != null) {
            userAccess.setExportData(user.getPrivileges().isExportData().orElse(userAccess.isExportData()));
            userAccess.setLanguageEdit(user.getPrivileges().isLanguageEdit().orElse(userAccess.isLanguageEdit()));
            userAccess.setLockPrefix(user.getPrivileges().isLockPrefix().orElse(userAccess.isLockPrefix()));
            userAccess.setManageFields(user.getPrivileges().isManageFields().orElse(userAccess.isManageFields()));
            userAccess.setManageLayers(user.getPrivileges().isManageLayers().orElse(userAccess.isManageLayers()));
            userAccess.setManageLists(user.getPrivileges().isManageLists().orElse(userAccess.isManageLists()));
            userAccess.setManageUsers(user.getPrivileges().isManageUsers().orElse(userAccess.isManageUsers()));
            userAccess.setPublish(user.getPrivileges().isPublish().orElse(userAccess.isPublish()));
            userAccess.setSnapshotCreate(user.getPrivileges().isSnapshotCreate().orElse(userAccess.isSnapshotCreate()));
            userAccess.setSnaptshotLock(user.getPrivileges().isSnapshotLock().orElse(userAccess.isSnaptshotLock()));
            userAccess.setThrowOut(user.getPrivileges().isThrowOut().orElse(userAccess.isThrowOut()));
        }
    }

    // Removes only the user's direct access row, and does nothing when there is none or more than
    // one.
    @Override
    public void deleteUser(long repositoryId, String userId) {
        RepositoryAccessEntity userAccess = getRepositoryAccess(repositoryId, userId);
        if (userAccess != null) {
            em.remove(userAccess);
        }
    }

    // Runs the named query with the template flag and the deleted status as parameters and
    // converts each result to a Repository.
    private List<Repository> getRepositories(boolean template) {
        TypedQuery<RepositoryEntity> query = em
                .createNamedQuery("MTRepositoryBean.listRepositories",
                        RepositoryEntity.class)
                .setParameter("template", template)
                .setParameter("deletedStatus", RepositoryStatus.DELETED);
        return query.getResultList().stream().map((rep) -> new Repository(rep)).collect(Collectors.toList());
    }

    // Matches on user id only, so group access rows are not found here; null when there are no
    // rows or several.
    private RepositoryAccessEntity getRepositoryAccess(long repositoryId, String userId) {
        try {
            return em.createQuery("select ra from RepositoryAccessEntity ra where ra.repositoryID = :repo and ra.userID = :user", RepositoryAccessEntity.class)
                    .setParameter("repo", repositoryId)
                    .setParameter("user", userId)
                    .getSingleResult();
        } catch (NoResultException | NonUniqueResultException e) {
            return null;
        }
    }
}
