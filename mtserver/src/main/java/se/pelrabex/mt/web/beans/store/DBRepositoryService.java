/*
 * Serves repository-level data to clients as ValueMaps and writes changes back, mixing JPA
 * entities (repositories, workspaces, languages, access rows) with native SQL for color schemes,
 * publish profiles, configuration templates and directories. Reads pass through a filter step
 * (visibleRepositories, findRepositories, snapshotsOf, childrenOf) that drops or refuses what the
 * caller has no privileges for. A mapper (toRepositoryMaps, snapshotMap, colorSchemes,
 * publishProfiles, directories) then turns each row into a header or full map, reading columns in
 * select order. Many writes first check a privilege or admin right, and several end by moving the
 * repository's last-modified date. Native inserts take their ids from nextId, which keeps one
 * counter row per table in id_gen.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.db.DbSchema;
import se.pelrabex.db.GraphOperations;
import se.pelrabex.db.TableGraph;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.RepositoryStatus;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.Privileges;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.LanguageEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryAccessEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;
import se.pelrabex.mt.web.beans.entities.SnapshotEntity;
import se.pelrabex.mt.web.beans.entities.SymbolEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;

/**
 * Database implementation of the repository service: repositories and their workspaces, the
 * server's directories, color schemes and configuration templates, the publish profiles of a
 * repository and the drafts of the Lite repository.
 */
public class DBRepositoryService extends AbstractDBService implements RepositoryService {

    /** Workflow state of a draft that has been taken care of. */
    private static final String ARCHIVED = "ARCHIVED";

    /**
     * Set through setCopyBean; when present, removeRepository hands the deletion to it after
     * flushing, and when null the rows are deleted within the same call through a table graph.
     */
    private CopyRepositoryBean copyBean;

    /**
     * Passes the session context to the base class, from which the current user, privilege lookups
     * and queries used throughout this class come.
     */
    public DBRepositoryService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * Optional wiring; leaving it unset keeps repository deletion in-process.
     */
    public void setCopyBean(CopyRepositoryBean copyBean) {
        this.copyBean = copyBean;
    }

    /**
     * Whether a model or symbol of a workspace has the reference id.
     *
     * @param repID The workspace
     */
    @Override
    public boolean referenceIdExists(long repID, String reference) {
        // The model lookup runs first; because of the short-circuit or, the symbol lookup only
        // runs when no model in that workspace has the reference id.
        return createService(DBModelService.class).getModelByReferenceID(reference, repID) != null
                || createService(DBSymbolService.class).getSymbolByReferenceID(reference, repID) != null;
    }

    @Override
    public List<ValueMap> getRepositoryHeaders() {
        // visibleRepositories(false) supplies the repositories and toRepositoryMaps builds header
        // maps without a model count; the next two methods differ only in asking for full maps,
        // with or without the count.
        return toRepositoryMaps(visibleRepositories(false), false, false);
    }

    @Override
    public List<ValueMap> getRepositories() {
        // Costs one extra modelCount query per repository; getRepositoriesWithoutCount skips it.
        return toRepositoryMaps(visibleRepositories(false), true, true);
    }

    @Override
    public List<ValueMap> getRepositoriesWithoutCount() {
        return toRepositoryMaps(visibleRepositories(false), true, false);
    }

    @Override
    public List<ValueMap> getRepositoriesById(List<Long> ids) {
        // findRepositories keeps the requested order and drops ids that are missing, deleted or
        // without caller privileges; repositories in the REMOVED status still come back here.
        return toRepositoryMaps(findRepositories(ids), true, true);
    }

    @Override
    public List<ValueMap> getRepositoryHeadersById(List<Long> ids) {
        return toRepositoryMaps(findRepositories(ids), false, false);
    }

    @Override
    public List<ValueMap> getRepositoryTemplateHeaders() {
        // Templates are listed for every caller, because visibleRepositories skips the privilege
        // check when templates is true.
        return toRepositoryMaps(visibleRepositories(true), false, false);
    }

    /**
     * The repository that holds the drafts of Lite users, created with its default language and an
     * active workspace when the server has none; the calling user gets access to it.
     */
    @Override
    public ValueMap getLiteRepository() {
        // Any draft repository not in the DELETED status qualifies; when several exist, the first
        // row returned is used.
        List<RepositoryEntity> drafts = em.createNamedQuery("RepositoryService.draftRepositories", RepositoryEntity.class)
                .setParameter("deletedStatus", RepositoryStatus.DELETED)
                .getResultList();
        RepositoryEntity repository;
        if (drafts.isEmpty()) {
            // Created with the caller as owner, so newRepository also gives that user an access
            // row with all privileges; with no current user the repository has no owner and no
            // access rows.
            repository = newRepository("lite", null, getUser());
            repository.setDraft(true);
            addDefaultLanguage(repository, null, null);
            SnapshotEntity workspace = new SnapshotEntity("Default");
            workspace.setRepository(repository);
            workspace.setActive(true);
            workspace.setCreationDate(new Date());
            em.persist(workspace);
            repository.getSnapshots().add(workspace);
            // Writes repository, language and workspace so the new repository has a database id
            // before the access step and the map below use it.
            em.flush();
        } else {
            repository = drafts.get(0);
        }
        // Each Lite user keeps drafts there.
        UserEntity user = getUser();
        // Runs on every call, so each Lite user who asks for the repository is added to it; with
        // no current user nothing is added.
        if (user != null) {
            createService(DBUserService.class).addUserToRepository(repository.getId(), user.getUserId());
        }
        // Full map, including the model count of the active workspace.
        return toRepositoryMaps(List.of(repository), true, true).get(0);
    }

    /**
     * A new repository's default language: English unless a name and locale are given.
     */
    private void addDefaultLanguage(RepositoryEntity repository, String name, String locale) {
        // The two defaults are chosen separately: a name without a locale still gets
        // FLAG_GREAT_BRITAIN, and a locale without a name is still called English.
        LanguageEntity language = new LanguageEntity(name == null ? "English" : name,
                locale == null ? "FLAG_GREAT_BRITAIN" : locale, null);
        language.setRepositoryEntity(repository);
        language.setDefaultLanguage(true);
        em.persist(language);
        // Added to the in-memory collection too, so code reading getLanguages() in the same
        // transaction sees the new language.
        repository.getLanguages().add(language);
    }

    /**
     * The number of models in the active workspace of a repository.
     */
    @Override
    public long getModelCount(long repositoryID) {
        return em.createNamedQuery("RepositoryService.modelCount", Long.class)
                .setParameter("repositoryID", repositoryID)
                .getSingleResult();
    }

    /**
     * The number of symbols in the active workspace of a repository.
     */
    @Override
    public long getSymbolCount(long repositoryID) {
        return em.createNamedQuery("RepositoryService.symbolCount", Long.class)
                .setParameter("repositoryID", repositoryID)
                .getSingleResult();
    }

    /**
     * Creates a repository (id 0) with its default language, color scheme, active workspace and
     * the owner's access, or changes one; the map carries the users added and removed.
     *
     * @return The id of the repository
     */
    @Override
    public long saveRepository(ValueMap repository) {
        // Guards against being handed another entity's map, such as a workspace map, whose keys
        // would be misread here.
        if (!"RepositoryEntity".equals(repository.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a repository value map, type is: \"" + repository.getEntityTypeName() + "\"");
        }
        Long id = repository.getLong(Key.ID);
        // An id of null or 0, or an id that finds no row, takes the create branch, so a stale id
        // makes a new repository instead of failing.
        RepositoryEntity entity = (id == null || id == 0L) ? null : em.find(RepositoryEntity.class, id);
        if (entity == null) {
            UserEntity owner = getUser();
            // Admins may always create; others need a current user whose canCreateRepository is
            // true.
            if (!isUserAdmin() && (owner == null || !owner.canCreateRepository())) {
                throw new AccessDeniedException("User cannot create repositories");
            }
            String ownerID = repository.getString(Key.OWNER);
            // The OWNER key can give the new repository to another existing user; an unknown user
            // id is ignored and the caller stays owner.
            if (ownerID != null && em.find(UserEntity.class, ownerID) != null) {
                owner = em.find(UserEntity.class, ownerID);
            }
            entity = newRepository(repository.getString(Key.NAME), repository.getString(Key.UUID), owner);
            // Only an explicit true sets the template and draft flags; a missing or null value
            // gives false.
            entity.setTemplate(Boolean.TRUE.equals(repository.getBoolean(Key.TEMPLATE)));
            entity.setDraft(Boolean.TRUE.equals(repository.getBoolean(Key.DRAFT)));
            entity.setDirectoryID(repository.getLong(Key.DIRECTORY_ID));
            addDefaultLanguage(entity, repository.getString(Key.DEFAULT_LANGUAGE_NAME),
                    repository.getString(Key.DEFAULT_LANGUAGE_LOCALE));
            Long colorSchemeID = repository.getLong(Key.COLOR_SCHEME_ID);
            // A scheme is made from the XML only when no scheme id is given. Example: name "Dark"
            // with XML, and an existing scheme named "Dark" with id 5, gives colorSchemeID 5 and
            // the XML is not stored; with no such name a new scheme row holding the XML is
            // inserted and its new id used.
            if (colorSchemeID == null && repository.getString(Key.COLOR_SCHEME_XML) != null) {
                ValueMap header = getColorSchemeHeaderTitle(repository.getString(Key.COLOR_SCHEME_NAME));
                colorSchemeID = header != null ? header.getLong(Key.ID)
                        : insertColorScheme(repository.getString(Key.COLOR_SCHEME_NAME), null,
                                repository.getString(Key.COLOR_SCHEME_XML), false);
            }
            entity.setColorSchemeID(colorSchemeID);
            SnapshotEntity workspace = new SnapshotEntity("Default");
            workspace.setRepository(entity);
            workspace.setActive(true);
            // The workspace shares the repository's creation date set in newRepository and takes
            // its initial configuration from the map.
            workspace.setCreationDate(entity.getCreationDate());
            workspace.setConfig(repository.getString(Key.CONFIGURATION));
            em.persist(workspace);
            entity.getSnapshots().add(workspace);
            // Writes the new rows before the access changes below, which work by repository id.
            em.flush();
        } else {
            // Changing an existing repository needs MANAGE_USERS in it, even for a rename.
            checkManageUsers(entity.getId());
            // The name changes only when a non-null name is sent; the other fields change whenever
            // their key is present, so a key with a null value clears DIRECTORY_ID or
            // COLOR_SCHEME_ID.
            if (repository.getString(Key.NAME) != null) {
                entity.setName(repository.getString(Key.NAME));
            }
            if (repository.containsKey(Key.TEMPLATE)) {
                entity.setTemplate(Boolean.TRUE.equals(repository.getBoolean(Key.TEMPLATE)));
            }
            if (repository.containsKey(Key.DIRECTORY_ID)) {
                entity.setDirectoryID(repository.getLong(Key.DIRECTORY_ID));
            }
            if (repository.containsKey(Key.COLOR_SCHEME_ID)) {
                entity.setColorSchemeID(repository.getLong(Key.COLOR_SCHEME_ID));
            }
            if (repository.containsKey(Key.PERMISSIONS_ENABLED)) {
                entity.setEnablePermissions(Boolean.TRUE.equals(repository.getBoolean(Key.PERMISSIONS_ENABLED)));
            }
            RepositoryStatus status = repository.getEnum(RepositoryStatus.class, Key.STATUS);
            // DELETED is never set through this path, only through removeRepository; any other
            // status, REMOVED included, is taken as sent.
            if (status != null && status != RepositoryStatus.DELETED) {
                entity.setStatus(status);
            }
            if (repository.getString(Key.CONFIGURATION) != null) {
                // saveConfiguration checks MANAGE_FIELDS as well, so a caller with MANAGE_USERS
                // alone gets AccessDeniedException when a configuration is sent.
                saveConfiguration(entity.getId(), repository.getString(Key.CONFIGURATION));
            }
        }
        DBUserService users = createService(DBUserService.class);
        // Both sets are applied to new and existing repositories; added users are processed before
        // removed ones, so a user id in both sets ends up removed.
        Set<String> added = repository.getSet(Key.ADDED_USERS);
        if (added != null) {
            for (String userID : added) {
                users.addUserToRepository(entity.getId(), userID);
            }
        }
        Set<String> removed = repository.getSet(Key.REMOVED_USERS);
        if (removed != null) {
            for (String userID : removed) {
                users.removeUserFromRepository(entity.getId(), userID);
            }
        }
        // Set on both branches, after the user changes.
        entity.setLastModifiedDate(new Date());
        return entity.getId();
    }

    @Override
    public void markRepositoryAsRemoved(long repositoryID) {
        RepositoryEntity repository = em.find(RepositoryEntity.class, repositoryID);
        if (repository == null) {
            return;
        }
        checkOwnerOrAdmin(repository);
        // A missing repository returns quietly. REMOVED hides the repository from
        // visibleRepositories, but its rows stay and findRepositories still returns it.
        repository.setStatus(RepositoryStatus.REMOVED);
    }

    /**
     * Deletes a repository with everything in it. On the server this runs in the background;
     * for a local repository it runs at once.
     */
    @Override
    public void removeRepository(long repID) {
        RepositoryEntity repository = em.find(RepositoryEntity.class, repID);
        if (repository == null) {
            return;
        }
        checkOwnerOrAdmin(repository);
        // The DELETED status is flushed before either path, so list queries that pass
        // deletedStatus stop showing the repository while the deletion runs.
        repository.setStatus(RepositoryStatus.DELETED);
        if (copyBean != null) {
            em.flush();
            copyBean.deleteRepository(repID);
        } else {
            em.flush();
            try {
                // The Connection from em.unwrap lets the table graph be built from the live
                // schema, rooted at the repository table with repID as the starting row.
                Connection connection = em.unwrap(Connection.class);
                DbSchema schema = new DbSchema(connection);
                GraphOperations operations = new GraphOperations(new TableGraph(schema, schema.getTable("repository")), repID);
                // Both tables are optional in the graph; when present, the named foreign key is
                // passed to addIgnoredForeignKey before deleteTables runs.
                operations.getTableOperations("object_link").ifPresent(ops -> ops.addIgnoredForeignKey("fk_doc"));
                operations.getTableOperations("plugin_relation").ifPresent(ops -> ops.addIgnoredForeignKey("fk_child"));
                // The callback receives a table and a count and does nothing with them.
                operations.deleteTables((table, count) -> {
                });
                // Rows were deleted by SQL outside the loaded entities, so em.clear() follows;
                // entities loaded before, this repository included, no longer have rows behind
                // them.
                em.clear();
            } catch (SQLException ex) {
                // Logged, then rethrown unchecked so the failure reaches the caller with its SQL
                // cause.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to remove repository " + repID, ex);
                throw new IllegalStateException("Failed to remove repository " + repID, ex);
            }
        }
    }

    /**
     * Removes a workspace that no other workspace has as parent. Its models and symbols stay in
     * the other workspaces that hold them.
     */
    @Override
    public void removeWorkspace(long workspaceID) {
        SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
        if (workspace == null) {
            return;
        }
        // Needs SNAPSHOT_CREATE in the workspace's repository, the same right that creates
        // workspaces.
        checkSnapshotCreate(workspace.getRepositoryID());
        // A workspace that is the parent of another cannot be removed; its children have to go
        // first.
        if (workspace.getChildren() != null && !workspace.getChildren().isEmpty()) {
            throw new IllegalStateException("Workspace " + workspaceID + " has child workspaces");
        }
        // The links to models and symbols and the removal history of the workspace are deleted by
        // query first, so no rows point at it when it is removed; the models and symbols
        // themselves stay.
        em.createNamedQuery("RepositoryService.clearSnapshotModels").setParameter(1, workspaceID).executeUpdate();
        em.createNamedQuery("RepositoryService.clearSnapshotSymbols").setParameter(1, workspaceID).executeUpdate();
        em.createNamedQuery("RepositoryService.clearSnapshotRemovalHistory").setParameter("snapshotID", workspaceID).executeUpdate();
        // Keeps the parent's in-memory children list in step, so a later removal of the parent in
        // the same transaction does not see this workspace as a child.
        if (workspace.getParent() != null && workspace.getParent().getChildren() != null) {
            workspace.getParent().getChildren().remove(workspace);
        }
        em.remove(workspace);
        // The removed entity still answers getRepositoryID, so the timestamp update can follow
        // em.remove.
        updateRepositoryLastModified(workspace.getRepositoryID());
    }

    @Override
    public void setTemplate(long repID, boolean template) {
        // A missing repository is ignored; otherwise only its owner or an admin may change the
        // flag.
        RepositoryEntity repository = em.find(RepositoryEntity.class, repID);
        if (repository != null) {
            checkOwnerOrAdmin(repository);
            repository.setTemplate(template);
        }
    }

    /**
     * The configuration of the active workspace of each readable repository.
     */
    @Override
    public List<ValueMap> getRepositoryConfigurations() {
        List<ValueMap> result = new ArrayList<>();
        for (RepositoryEntity repository : visibleRepositories(false)) {
            // A repository with no active workspace gets a null CONFIGURATION instead of being
            // skipped.
            SnapshotEntity active = activeSnapshot(repository);
            // Built as type OTHER because it carries only id, uuid, name and configuration, not
            // the fields of a header or full repository map.
            ValueMap vm = new ValueMap(ValueMap.Type.OTHER, "RepositoryEntity");
            vm.putLong(Key.ID, repository.getId());
            vm.putString(Key.UUID, repository.getUuid());
            vm.putString(Key.NAME, repository.getName());
            vm.putString(Key.CONFIGURATION, active == null ? null : active.getConfig());
            result.add(vm);
        }
        return result;
    }

    @Override
    public List<ValueMap> getSnapshotHeadersInRepository(long repositoryID) {
        // snapshotsOf throws AccessDeniedException when the caller has no privileges in the
        // repository, so these calls do not return an empty list for a forbidden one.
        return snapshotMaps(snapshotsOf(repositoryID), false);
    }

    @Override
    public List<ValueMap> getSnapshotsInRepository(long repositoryID) {
        return snapshotMaps(snapshotsOf(repositoryID), true);
    }

    @Override
    public List<ValueMap> getChildSnapshots(long repositoryID, long snapshotID) {
        // Children are found by snapshotID alone; repositoryID plays no part in the lookup.
        return snapshotMaps(childrenOf(snapshotID), true);
    }

    @Override
    public List<ValueMap> getChildSnapshotHeaders(long repositoryID, long snapshotID) {
        return snapshotMaps(childrenOf(snapshotID), false);
    }

    @Override
    public List<ValueMap> getSnapshotHeaders(List<Long> snapshotIDs) {
        List<SnapshotEntity> snapshots = new ArrayList<>();
        // Missing ids and workspaces in repositories the caller cannot access are dropped without
        // error; the rest keep the requested order.
        for (Long id : snapshotIDs) {
            SnapshotEntity snapshot = em.find(SnapshotEntity.class, id);
            if (snapshot != null && getPrivileges(snapshot.getRepositoryID()) != null) {
                snapshots.add(snapshot);
            }
        }
        return snapshotMaps(snapshots, false);
    }

    @Override
    public List<ValueMap> getSnapshots(long repositoryID, List<Long> snapshotIDs) {
        List<SnapshotEntity> snapshots = new ArrayList<>();
        for (Long id : snapshotIDs) {
            SnapshotEntity snapshot = em.find(SnapshotEntity.class, id);
            // Unlike getSnapshotHeaders, a workspace here also has to belong to repositoryID; the
            // privilege check is the same for every id, so no access gives an empty list.
            if (snapshot != null && snapshot.getRepositoryID() == repositoryID && getPrivileges(repositoryID) != null) {
                snapshots.add(snapshot);
            }
        }
        return snapshotMaps(snapshots, true);
    }

    /**
     * Stores the title, active flag and configuration of a workspace, or creates one (id 0).
     * Making a workspace active makes the others of the repository inactive.
     *
     * @return The id of the workspace
     */
    @Override
    public long saveSnapshot(ValueMap snapshot) {
        Long id = snapshot.getLong(Key.ID);
        // Same create rule as saveRepository: null, 0 or an unknown id creates a workspace.
        SnapshotEntity entity = (id == null || id == 0L) ? null : em.find(SnapshotEntity.class, id);
        if (entity == null) {
            RepositoryEntity repository = em.find(RepositoryEntity.class, snapshot.getLong(Key.REPOSITORY_ID));
            if (repository == null) {
                // An unknown REPOSITORY_ID cannot create a workspace and ends here with
                // IllegalArgumentException.
                throw new IllegalArgumentException("No repository " + snapshot.getLong(Key.REPOSITORY_ID));
            }
            checkSnapshotCreate(repository.getId());
            entity = new SnapshotEntity(snapshot.getString(Key.NAME));
            entity.setRepository(repository);
            entity.setCreationDate(new Date());
            ValueMap parent = snapshot.getValueMap(Key.PARENT);
            // The parent comes from the PARENT map's id; an id that finds no workspace leaves the
            // parent null.
            if (parent != null && parent.getLong(Key.ID) != null) {
                entity.setParent(em.find(SnapshotEntity.class, parent.getLong(Key.ID)));
            }
            em.persist(entity);
        } else {
            checkSnapshotCreate(entity.getRepositoryID());
        }
        // Non-null NAME and CONFIGURATION overwrite, while LOCKED changes whenever its key is
        // present, even with a null value, which reads as false.
        if (snapshot.getString(Key.NAME) != null) {
            entity.setTitle(snapshot.getString(Key.NAME));
        }
        if (snapshot.getString(Key.CONFIGURATION) != null) {
            entity.setConfig(snapshot.getString(Key.CONFIGURATION));
        }
        if (snapshot.containsKey(Key.LOCKED)) {
            entity.setLocked(Boolean.TRUE.equals(snapshot.getBoolean(Key.LOCKED)));
        }
        // Making a workspace active first clears the flag on every workspace in the repository's
        // collection, so at most one stays active. TRUE on a workspace already active, or no
        // ACTIVE key, changes nothing; FALSE deactivates it, which can leave the repository with
        // no active workspace.
        if (Boolean.TRUE.equals(snapshot.getBoolean(Key.ACTIVE)) && !entity.isActive()) {
            for (SnapshotEntity other : entity.getRepository().getSnapshots()) {
                other.setActive(false);
            }
            entity.setActive(true);
        } else if (Boolean.FALSE.equals(snapshot.getBoolean(Key.ACTIVE))) {
            entity.setActive(false);
        }
        // Flush gives a new workspace its id before it is returned.
        em.flush();
        updateRepositoryLastModified(entity.getRepository());
        return entity.getId();
    }

    /**
     * Stores the configuration of the active workspace of a repository.
     */
    @Override
    public void saveConfiguration(long repositoryID, String configuration) {
        RepositoryEntity repository = em.find(RepositoryEntity.class, repositoryID);
        if (repository == null) {
            throw new IllegalArgumentException("No repository " + repositoryID);
        }
        // MANAGE_FIELDS is required, not the workspace right; with no active workspace the
        // configuration is dropped but the modified date still moves.
        Privileges privileges = getPrivileges(repositoryID);
        if (privileges == null || !privileges.hasPrivilege(Privileges.Privilege.MANAGE_FIELDS)) {
            throw new AccessDeniedException("User cannot change the configuration of this repository");
        }
        SnapshotEntity active = activeSnapshot(repository);
        if (active != null) {
            active.setConfig(configuration);
        }
        updateRepositoryLastModified(repository);
    }

    @Override
    public List<ValueMap> getConfigurationTemplates() {
        List<ValueMap> result = new ArrayList<>();
        // No privilege check here; the reads below follow the select order id, title, description,
        // config, so changing the SELECT means changing the reads.
        JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(
                "SELECT id, title, description, config FROM configuration_template ORDER BY title").getResultList());
        while (rs.nextRow()) {
            ValueMap vm = new ValueMap(ValueMap.Type.FULL, "ConfigurationTemplateEntity");
            vm.putLong(Key.ID, rs.nextLong());
            vm.putString(Key.NAME, rs.nextString());
            vm.putString(Key.DESCRIPTION, rs.nextString());
            vm.putString(Key.CONFIGURATION, rs.nextString());
            result.add(vm);
        }
        return result;
    }

    @Override
    public long createConfigurationTemplate(String name, String description, String configuration) {
        checkAdmin();
        // Id from the id_gen counter CONFIGURATION_TEMPLATE, which nextId ties to the
        // configuration_template table when it has to seed the counter.
        long id = nextId("CONFIGURATION_TEMPLATE");
        em.createNativeQuery("INSERT INTO configuration_template (id, uuid, title, description, config) VALUES (?1, ?2, ?3, ?4, ?5)")
                .setParameter(1, id)
                .setParameter(2, UUID.randomUUID().toString())
                .setParameter(3, name)
                .setParameter(4, description)
                .setParameter(5, configuration)
                .executeUpdate();
        return id;
    }

    @Override
    public long createColorScheme(String name, String description, boolean defaultColorScheme) {
        // Inserting needs no admin right here, but asking for the default goes through
        // saveDefaultColorScheme, which does require it, and that check runs after the row is
        // inserted.
        long id = insertColorScheme(name, description, null, false);
        if (defaultColorScheme) {
            saveDefaultColorScheme(id, true);
        }
        return id;
    }

    @Override
    public void saveConfigurationTemplate(long configurationTemplateID, String name, String configuration) {
        checkAdmin();
        // The description column is left unchanged by this update.
        em.createNativeQuery("UPDATE configuration_template SET title = ?1, config = ?2 WHERE id = ?3")
                .setParameter(1, name)
                .setParameter(2, configuration)
                .setParameter(3, configurationTemplateID)
                .executeUpdate();
    }

    @Override
    public boolean removeConfigurationTemplate(long configurationTemplateID) {
        checkAdmin();
        // True when a row was deleted; an unknown id gives false.
        return em.createNativeQuery("DELETE FROM configuration_template WHERE id = ?1")
                .setParameter(1, configurationTemplateID)
                .executeUpdate() > 0;
    }

    /**
     * Locks a repository for administration (for example while its languages change). The lock
     * is a random non-zero number that is needed to unlock it.
     *
     * @return The lock, null if the repository is locked already
     */
    @Override
    public Short lockRepository(long repositoryID) {
        RepositoryEntity repository = em.find(RepositoryEntity.class, repositoryID);
        // A missing repository and an already locked one both return null, and both before the
        // MANAGE_USERS check.
        if (repository == null || repository.getLockId() != 0) {
            return null;
        }
        checkManageUsers(repositoryID);
        short lockID;
        do {
            // nextInt(Short.MAX_VALUE) gives 0 to 32766, which fits a short; 0 is drawn again
            // because a lock id of 0 means unlocked, so every lock lies between 1 and 32766.
            lockID = (short) new java.security.SecureRandom().nextInt(Short.MAX_VALUE);
        } while (lockID == 0);
        repository.setLockId(lockID);
        return lockID;
    }

    @Override
    public boolean unlockRepository(long repositoryID, short lockID) {
        RepositoryEntity repository = em.find(RepositoryEntity.class, repositoryID);
        // There is no privilege check here; the matching lock is what unlocks. Passing 0 for an
        // unlocked repository returns true and leaves it at 0.
        if (repository == null || repository.getLockId() != lockID) {
            return false;
        }
        repository.setLockId((short) 0);
        return true;
    }

    @Override
    public void lockModelRevisions(List<Long> modelIDs) {
        // Ids that find no model are skipped; SNAPSHOT_LOCK is checked against each model's own
        // repository, so one list may span repositories.
        for (Long id : modelIDs) {
            ChartModelEntity model = em.find(ChartModelEntity.class, id);
            if (model != null) {
                checkSnapshotLock(model.getRepositoryEntity().getId());
                model.setRevisionLocked(true);
            }
        }
    }

    @Override
    public void lockSymbolRevisions(List<Long> symbolIDs) {
        for (Long id : symbolIDs) {
            SymbolEntity symbol = em.find(SymbolEntity.class, id);
            // Same per-item rule as lockModelRevisions.
            if (symbol != null) {
                checkSnapshotLock(symbol.getRepositoryEntity().getId());
                symbol.setRevisionLocked(true);
            }
        }
    }

    /**
     * Locks a workspace and the revisions it holds.
     *
     * @param parentID The repository
     */
    @Override
    public void lockSnapshot(long parentID, long snapshotID) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        // A workspace that is missing or belongs to another repository is ignored without error.
        if (snapshot == null || snapshot.getRepositoryID() != parentID) {
            return;
        }
        checkSnapshotLock(parentID);
        snapshot.setLocked(true);
        // A locked workspace is also made inactive, which can leave the repository with no active
        // workspace.
        snapshot.setActive(false);
        // The ids come from the model and symbol services, and each model or symbol is then locked
        // with its own privilege check.
        lockModelRevisions(createService(DBModelService.class).getSnapshotModelIDs(snapshotID));
        lockSymbolRevisions(createService(DBSymbolService.class).getSnapshotSymbolIDs(snapshotID));
    }

    @Override
    public List<ValueMap> getPublishProfileHeaders(long repositoryID) {
        // NULL stands in the profile_data position so publishProfiles reads header and full rows
        // with the same column order; the single IN placeholder is filled from the list through
        // setListParam.
        return publishProfiles(new NativeQuery.Longs(em,
                "SELECT id, title, description, profile_type, NULL, fk_repository FROM publish_profile WHERE fk_repository IN ?")
                .setListParam(1, List.of(repositoryID)).getResultSet(), false);
    }

    @Override
    public List<ValueMap> getPublishProfiles(List<Long> publishProfileIDs) {
        List<ValueMap> result = publishProfiles(new NativeQuery.Longs(em,
                "SELECT id, title, description, profile_type, profile_data, fk_repository FROM publish_profile WHERE id IN ?")
                .setListParam(1, publishProfileIDs).getResultSet(), true);
        // Rows come back for any id; those in repositories without caller privileges are dropped
        // after reading, then sortValueMaps is given the requested ids for Key.ID.
        result.removeIf(vm -> getPrivileges(vm.getLong(Key.REPOSITORY_ID)) == null);
        sortValueMaps(result, Key.ID, publishProfileIDs);
        return result;
    }

    @Override
    public long savePublishProfile(ValueMap publishProfile) {
        // getLong is unboxed into a long here, so the map has to carry REPOSITORY_ID.
        long repositoryID = publishProfile.getLong(Key.REPOSITORY_ID);
        Privileges privileges = getPrivileges(repositoryID);
        // The PUBLISH right in the target repository is needed for both insert and update.
        if (privileges == null || !privileges.hasPrivilege(Privileges.Privilege.PUBLISH)) {
            throw new AccessDeniedException("User cannot change publish profiles in this repository");
        }
        Long id = publishProfile.getLong(Key.ID);
        if (id == null || id == 0L) {
            id = nextId("PUBLISH_PROFILE");
            em.createNativeQuery("INSERT INTO publish_profile (id, uuid, title, description, profile_type, profile_data, fk_repository) "
                    + "VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7)")
                    .setParameter(1, id)
                    .setParameter(2, UUID.randomUUID().toString())
                    .setParameter(3, publishProfile.getString(Key.NAME))
                    .setParameter(4, publishProfile.getString(Key.DESCRIPTION))
                    .setParameter(5, publishProfile.getString(Key.TYPE))
                    .setParameter(6, publishProfile.getByteArray(Key.DATA))
                    .setParameter(7, repositoryID)
                    .executeUpdate();
        } else {
            // All four columns are overwritten, so fields absent from the map become null in the
            // row.
            em.createNativeQuery("UPDATE publish_profile SET title = ?1, description = ?2, profile_type = ?3, profile_data = ?4 WHERE id = ?5")
                    .setParameter(1, publishProfile.getString(Key.NAME))
                    .setParameter(2, publishProfile.getString(Key.DESCRIPTION))
                    .setParameter(3, publishProfile.getString(Key.TYPE))
                    .setParameter(4, publishProfile.getByteArray(Key.DATA))
                    .setParameter(5, id)
                    .executeUpdate();
        }
        updateRepositoryLastModified(repositoryID);
        return id;
    }

    @Override
    public void removePublishProfile(long publishProfileID) {
        // The profile's repository is looked up first so PUBLISH can be checked there; an unknown
        // profile id returns quietly.
        List<?> repositories = em.createNativeQuery("SELECT fk_repository FROM publish_profile WHERE id = ?1")
                .setParameter(1, publishProfileID)
                .getResultList();
        if (repositories.isEmpty()) {
            return;
        }
        // Cast through Number to accept whatever numeric type the driver returns for the column.
        long repositoryID = ((Number) repositories.get(0)).longValue();
        Privileges privileges = getPrivileges(repositoryID);
        if (privileges == null || !privileges.hasPrivilege(Privileges.Privilege.PUBLISH)) {
            throw new AccessDeniedException("User cannot change publish profiles in this repository");
        }
        em.createNativeQuery("DELETE FROM publish_profile WHERE id = ?1")
                .setParameter(1, publishProfileID)
                .executeUpdate();
        updateRepositoryLastModified(repositoryID);
    }

    /**
     * The color scheme of a repository, null if it has none.
     */
    @Override
    public ValueMap getColorSchemeHeaderRepId(long repID) {
        RepositoryEntity repository = em.find(RepositoryEntity.class, repID);
        // No repository, or a repository without a color scheme id, gives null without a query.
        if (repository == null || repository.getColorSchemeID() == null) {
            return null;
        }
        List<ValueMap> schemes = colorSchemes(new NativeQuery.Longs(em,
                "SELECT id, scheme_name, NULL, is_default FROM color_scheme WHERE id IN ?")
                .setListParam(1, List.of(repository.getColorSchemeID())).getResultSet(), false);
        // A scheme id that points at no row also gives null.
        return schemes.isEmpty() ? null : schemes.get(0);
    }

    @Override
    public List<ValueMap> getColorSchemes(List<Long> colorSchemeIDs) {
        // Full maps carry scheme_data; ids that find no row are simply absent from the result.
        List<ValueMap> result = colorSchemes(new NativeQuery.Longs(em,
                "SELECT id, scheme_name, scheme_data, is_default FROM color_scheme WHERE id IN ?")
                .setListParam(1, colorSchemeIDs).getResultSet(), true);
        sortValueMaps(result, Key.ID, colorSchemeIDs);
        return result;
    }

    @Override
    public List<ValueMap> getColorSchemeHeaders() {
        // Header list of every scheme sorted by name, with NULL in the data column.
        return colorSchemes(new JPQLResultSet(em.createNativeQuery(
                "SELECT id, scheme_name, NULL, is_default FROM color_scheme ORDER BY scheme_name").getResultList()), false);
    }

    @Override
    public ValueMap getColorSchemeHeaderTitle(String title) {
        // An exact name match; when several schemes share the name, the first row returned is
        // used, which is how saveRepository reuses a scheme by name.
        List<ValueMap> schemes = colorSchemes(new JPQLResultSet(em.createNativeQuery(
                "SELECT id, scheme_name, NULL, is_default FROM color_scheme WHERE scheme_name = ?1")
                .setParameter(1, title)
                .getResultList()), false);
        return schemes.isEmpty() ? null : schemes.get(0);
    }

    /**
     * Stores a color scheme, a new one (id 0) or the name and data of an existing one.
     *
     * @return The id of the color scheme
     */
    @Override
    public long saveColorScheme(ValueMap colorSchemeHeader) {
        Long id = colorSchemeHeader.getLong(Key.ID);
        String name = colorSchemeHeader.getString(Key.NAME);
        String data = colorSchemeHeader.getString(Key.DATA);
        boolean isDefault = Boolean.TRUE.equals(colorSchemeHeader.getBoolean(Key.DEFAULT_COLOR_SCHEME));
        // New schemes take the description; an existing scheme keeps its description and has name
        // and data overwritten, null values included, without an undo copy.
        if (id == null || id == 0L) {
            id = insertColorScheme(name, colorSchemeHeader.getString(Key.DESCRIPTION), data, false);
        } else {
            saveColorSchemeData(id, name, data, false);
        }
        // The flag can only turn the default on here; false leaves the default state as it is.
        // Turning it on needs admin rights.
        if (isDefault) {
            saveDefaultColorScheme(id, true);
        }
        return id;
    }

    /**
     * @param createUndo Whether the previous data is kept as the undo data of the scheme
     */
    @Override
    public void saveColorSchemeData(long colorSchemeID, String colorSchemeName, String colorSchemeXML, boolean createUndo) {
        // The copy has to run before the overwrite below. Example: data A saved as B gives
        // undo_data A and scheme_data B; saving C next gives undo_data B, so only one step back is
        // kept.
        if (createUndo) {
            em.createNativeQuery("UPDATE color_scheme SET undo_data = scheme_data WHERE id = ?1")
                    .setParameter(1, colorSchemeID)
                    .executeUpdate();
        }
        em.createNativeQuery("UPDATE color_scheme SET scheme_name = ?1, scheme_data = ?2 WHERE id = ?3")
                .setParameter(1, colorSchemeName)
                .setParameter(2, colorSchemeXML)
                .setParameter(3, colorSchemeID)
                .executeUpdate();
    }

    /**
     * Makes a color scheme the default of the server, or no longer the default.
     */
    @Override
    public void saveDefaultColorScheme(long colorSchemeID, boolean defaultColorScheme) {
        checkAdmin();
        if (defaultColorScheme) {
            // Clearing every other row first leaves this scheme the only one marked default.
            // Passing false clears only this row, which can leave the server with no default
            // scheme.
            em.createNativeQuery("UPDATE color_scheme SET is_default = ?1 WHERE id <> ?2")
                    .setParameter(1, false)
                    .setParameter(2, colorSchemeID)
                    .executeUpdate();
        }
        em.createNativeQuery("UPDATE color_scheme SET is_default = ?1 WHERE id = ?2")
                .setParameter(1, defaultColorScheme)
                .setParameter(2, colorSchemeID)
                .executeUpdate();
    }

    /**
     * Removes a color scheme; repositories using it get none.
     */
    @Override
    public void removeColorScheme(long colorSchemeID) {
        checkAdmin();
        // References from repositories are cleared before the row is deleted, so no repository
        // keeps the id of a missing scheme.
        em.createNamedQuery("RepositoryService.clearColorScheme")
                .setParameter("colorSchemeID", colorSchemeID)
                .executeUpdate();
        em.createNativeQuery("DELETE FROM color_scheme WHERE id = ?1")
                .setParameter(1, colorSchemeID)
                .executeUpdate();
    }

    @Override
    public List<ValueMap> getDirectories() {
        // directories reads the columns in the order id, uuid, name, fk_parent.
        return directories(new JPQLResultSet(em.createNativeQuery(
                "SELECT id, uuid, name, fk_parent FROM server_directory ORDER BY name").getResultList()));
    }

    @Override
    public List<ValueMap> getDirectoriesById(List<Long> ids) {
        List<ValueMap> result = directories(new NativeQuery.Longs(em,
                "SELECT id, uuid, name, fk_parent FROM server_directory WHERE id IN ?")
                .setListParam(1, ids).getResultSet());
        sortValueMaps(result, Key.ID, ids);
        return result;
    }

    @Override
    public long saveDirectory(ValueMap directory) {
        // A new directory uses a caller-supplied uuid when given, else a random one; an update
        // needs admin rights and overwrites name and parent, so a missing ANCESTOR sets the parent
        // to null.
        Long id = directory.getLong(Key.ID);
        if (id == null || id == 0L) {
            id = nextId("SERVER_DIRECTORY");
            String uuid = directory.getString(Key.UUID);
            em.createNativeQuery("INSERT INTO server_directory (id, uuid, name, fk_parent) VALUES (?1, ?2, ?3, ?4)")
                    .setParameter(1, id)
                    .setParameter(2, uuid == null ? UUID.randomUUID().toString() : uuid)
                    .setParameter(3, directory.getString(Key.NAME))
                    .setParameter(4, directory.getLong(Key.ANCESTOR))
                    .executeUpdate();
        } else {
            checkAdmin();
            em.createNativeQuery("UPDATE server_directory SET name = ?1, fk_parent = ?2 WHERE id = ?3")
                    .setParameter(1, directory.getString(Key.NAME))
                    .setParameter(2, directory.getLong(Key.ANCESTOR))
                    .setParameter(3, id)
                    .executeUpdate();
        }
        return id;
    }

    /**
     * Removes a directory; its subdirectories and repositories move to its parent.
     */
    @Override
    public void removeDirectory(long directoryID) {
        checkAdmin();
        List<?> parents = em.createNativeQuery("SELECT fk_parent FROM server_directory WHERE id = ?1")
                .setParameter(1, directoryID)
                .getResultList();
        if (parents.isEmpty()) {
            return;
        }
        // A null parent means the removed directory had none, and its children then get a null
        // parent too. Example: removing directory 4 whose parent is 2 moves the subdirectories of
        // 4 under 2, and the named query moves its repositories to 2.
        Long parent = parents.get(0) == null ? null : ((Number) parents.get(0)).longValue();
        em.createNativeQuery("UPDATE server_directory SET fk_parent = ?1 WHERE fk_parent = ?2")
                .setParameter(1, parent)
                .setParameter(2, directoryID)
                .executeUpdate();
        em.createNamedQuery("RepositoryService.moveRepositories")
                .setParameter("parentID", parent)
                .setParameter("directoryID", directoryID)
                .executeUpdate();
        // Deleted last, once no directory or repository refers to it.
        em.createNativeQuery("DELETE FROM server_directory WHERE id = ?1")
                .setParameter(1, directoryID)
                .executeUpdate();
    }

    /**
     * Archives a draft model of the Lite repository once it has been taken care of.
     *
     * @param workspaceID The draft model
     * @param username The code of the draft (its reference id)
     */
    @Override
    public void archiveDraft(long workspaceID, String username) {
        // findDraftModel checks the import right, that the model lies in a draft repository and
        // that the code matches.
        ChartModelEntity draft = findDraftModel(workspaceID, username);
        draft.setWorkflowState(ARCHIVED);
        draft.setLastModified(new Date());
        // Records who archived the draft and when; the model stays in its workspaces.
        draft.setLastModifiedBy(getUser());
    }

    /**
     * Rejects a draft model of the Lite repository: it is taken out of the Lite workspace.
     *
     * @param workspaceID The draft model
     * @param usernameInAdminRole The code of the draft (its reference id)
     */
    @Override
    public void rejectDraft(long workspaceID, String usernameInAdminRole) {
        ChartModelEntity draft = findDraftModel(workspaceID, usernameInAdminRole);
        // Iterates over a copy of the workspace list so the native deletes do not run while
        // walking the entity's own collection; each one deletes the link between one workspace and
        // the draft.
        for (SnapshotEntity snapshot : new ArrayList<>(draft.getSnapshots())) {
            em.createNamedQuery("ModelService.removeFromSnapshot")
                    .setParameter(1, snapshot.getId())
                    .setParameter(2, draft.getId())
                    .executeUpdate();
        }
        // Archived as well, so findDraft no longer returns it; unlike archiveDraft, the modified
        // date and user are left as they were.
        draft.setWorkflowState(ARCHIVED);
    }

    /**
     * The draft model of the Lite repository with a code, null if there is none.
     *
     * @param user The code of the draft (its reference id)
     */
    @Override
    public Long findDraft(String user) {
        // Same right as findDraftModel: an admin, or a user whose canImportDrafts is true.
        if (!isUserAdmin() && (getUser() == null || !getUser().canImportDrafts())) {
            throw new AccessDeniedException("User cannot accept drafts");
        }
        // The named query gets the code and the archived state; the first id of the result is
        // returned, and an empty result gives null.
        List<Long> ids = em.createNamedQuery("RepositoryService.draftModelByCode", Long.class)
                .setParameter("code", user)
                .setParameter("archived", ARCHIVED)
                .getResultList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * The value map of a workspace; the full map adds its parent and configuration.
     */
    static ValueMap snapshotMap(SnapshotEntity snapshot, boolean full) {
        // Header and full maps share the first six keys; code reading a header must not expect
        // PARENT or CONFIGURATION.
        ValueMap vm = new ValueMap(full ? ValueMap.Type.FULL : ValueMap.Type.HEADER, "SnapshotEntity");
        vm.putLong(Key.ID, snapshot.getId());
        vm.putString(Key.NAME, snapshot.getTitle());
        vm.putBoolean(Key.ACTIVE, snapshot.isActive());
        vm.putDate(Key.CREATION_DATE, snapshot.getCreationDate());
        vm.putBoolean(Key.LOCKED, snapshot.isLocked());
        vm.putLong(Key.REPOSITORY_ID, snapshot.getRepository().getId());
        if (full) {
            // The parent is added as a header map, so the recursion stops after one level and a
            // grandparent never appears; with no parent, PARENT holds null.
            vm.putValueMap(Key.PARENT, snapshot.getParent() == null ? null : snapshotMap(snapshot.getParent(), false));
            vm.putString(Key.CONFIGURATION, snapshot.getConfig());
        }
        return vm;
    }

    private ChartModelEntity findDraftModel(long modelID, String code) {
        if (!isUserAdmin() && (getUser() == null || !getUser().canImportDrafts())) {
            throw new AccessDeniedException("User cannot accept drafts");
        }
        ChartModelEntity draft = em.find(ChartModelEntity.class, modelID);
        // A null code skips the code comparison, so then only the existence and draft-repository
        // checks apply.
        if (draft == null || !draft.getRepositoryEntity().isDraft()
                || (code != null && !code.equals(draft.getReferenceID()))) {
            throw new IllegalArgumentException("No draft " + modelID + " with the code");
        }
        return draft;
    }

    /**
     * Persists a new ONLINE repository with the same instant as creation and last-modified date; a
     * null uuid gets a random one.
     */
    private RepositoryEntity newRepository(String name, String uuid, UserEntity owner) {
        RepositoryEntity repository = new RepositoryEntity();
        repository.setUuid(uuid == null ? UUID.randomUUID().toString() : uuid);
        repository.setName(name);
        repository.setStatus(RepositoryStatus.ONLINE);
        Date now = new Date();
        repository.setCreationDate(now);
        repository.setLastModifiedDate(now);
        repository.setOwner(owner);
        em.persist(repository);
        if (owner != null) {
            RepositoryAccessEntity access = new RepositoryAccessEntity(owner, repository);
            // The owner gets every privilege; with a null owner no access row is written.
            access.setPrivilege(Privileges.Privilege.all());
            em.persist(access);
            repository.getUsers().add(access);
        }
        return repository;
    }

    private long insertColorScheme(String name, String description, String data, boolean isDefault) {
        // All three callers pass false for isDefault, so a new scheme only becomes default
        // afterwards through saveDefaultColorScheme.
        long id = nextId("COLOR_SCHEME");
        em.createNativeQuery("INSERT INTO color_scheme (id, uuid, scheme_name, description, scheme_data, is_default) "
                + "VALUES (?1, ?2, ?3, ?4, ?5, ?6)")
                .setParameter(1, id)
                .setParameter(2, UUID.randomUUID().toString())
                .setParameter(3, name)
                .setParameter(4, description)
                .setParameter(5, data)
                .setParameter(6, isDefault)
                .executeUpdate();
        return id;
    }

    private long nextId(String table) {
        // Bumps the stored counter for this key, then reads it back, so the returned id is the
        // incremented value.
        int updated = em.createNativeQuery("UPDATE id_gen SET id = id + 1 WHERE table_id = ?1")
                .setParameter(1, table)
                .executeUpdate();
        long id;
        // No counter row yet: it is seeded from the maximum id of the table whose name is the key
        // in lower case. Example: COLOR_SCHEME with ids up to 7 gives 8, stored as the counter; an
        // empty table gives MAX null and so id 1.
        if (updated == 0) {
            Object max = em.createNativeQuery("SELECT MAX(id) FROM " + table.toLowerCase()).getSingleResult();
            id = (max == null ? 0L : ((Number) max).longValue()) + 1;
            em.createNativeQuery("INSERT INTO id_gen (table_id, id) VALUES (?1, ?2)")
                    .setParameter(1, table)
                    .setParameter(2, id)
                    .executeUpdate();
        } else {
            // Read back after the update within the same transaction.
            id = ((Number) em.createNativeQuery("SELECT id FROM id_gen WHERE table_id = ?1")
                    .setParameter(1, table)
                    .getSingleResult()).longValue();
        }
        return id;
    }

    /**
     * Each row must carry id, name, data and is_default in this order; data is read even for
     * headers so the boolean that follows comes from the right column.
     */
    private List<ValueMap> colorSchemes(JPQLResultSet rs, boolean full) {
        List<ValueMap> result = new ArrayList<>();
        while (rs.nextRow()) {
            ValueMap vm = new ValueMap(full ? ValueMap.Type.FULL : ValueMap.Type.HEADER, "ColorSchemeEntity");
            vm.putLong(Key.ID, rs.nextLong());
            vm.putString(Key.NAME, rs.nextString());
            String data = rs.nextString();
            if (full) {
                vm.putString(Key.DATA, data);
            }
            // A null is_default reads as false.
            vm.putBoolean(Key.DEFAULT_COLOR_SCHEME, Boolean.TRUE.equals(rs.nextBoolean()));
            result.add(vm);
        }
        return result;
    }

    /**
     * Directory maps are always FULL; the parent id goes under ANCESTOR, the key saveDirectory
     * reads back.
     */
    private List<ValueMap> directories(JPQLResultSet rs) {
        List<ValueMap> result = new ArrayList<>();
        while (rs.nextRow()) {
            ValueMap vm = new ValueMap(ValueMap.Type.FULL, "DirectoryEntity");
            vm.putLong(Key.ID, rs.nextLong());
            vm.putString(Key.UUID, rs.nextString());
            vm.putString(Key.NAME, rs.nextString());
            vm.putLong(Key.ANCESTOR, rs.nextLong());
            result.add(vm);
        }
        return result;
    }

    private List<ValueMap> publishProfiles(JPQLResultSet rs, boolean full) {
        List<ValueMap> result = new ArrayList<>();
        while (rs.nextRow()) {
            ValueMap vm = new ValueMap(full ? ValueMap.Type.FULL : ValueMap.Type.HEADER, "PublishProfileEntity");
            vm.putLong(Key.ID, rs.nextLong());
            vm.putString(Key.NAME, rs.nextString());
            vm.putString(Key.DESCRIPTION, rs.nextString());
            vm.putString(Key.TYPE, rs.nextString());
            // profile_data is consumed even for headers, where the query selects NULL, so the
            // repository id is read from the right column.
            byte[] data = rs.nextByteArray();
            if (full) {
                vm.putByteArray(Key.DATA, data);
            }
            vm.putLong(Key.REPOSITORY_ID, rs.nextLong());
            result.add(vm);
        }
        return result;
    }

    /**
     * Starts from the named query with the template flag and the DELETED status, then drops
     * REMOVED repositories; lists without templates also drop repositories in which the caller has
     * no privileges.
     */
    private List<RepositoryEntity> visibleRepositories(boolean templates) {
        List<RepositoryEntity> result = new ArrayList<>();
        for (RepositoryEntity repository : em.createNamedQuery("MTRepositoryBean.listRepositories", RepositoryEntity.class)
                .setParameter("template", templates)
                .setParameter("deletedStatus", RepositoryStatus.DELETED)
                .getResultList()) {
            if (repository.getStatus() != RepositoryStatus.REMOVED && (templates || getPrivileges(repository.getId()) != null)) {
                result.add(repository);
            }
        }
        return result;
    }

    private List<RepositoryEntity> findRepositories(List<Long> ids) {
        List<RepositoryEntity> result = new ArrayList<>();
        // Per-id lookups in request order; repositories in the REMOVED status pass, DELETED ones
        // do not.
        for (Long id : ids) {
            RepositoryEntity repository = em.find(RepositoryEntity.class, id);
            if (repository != null && repository.getStatus() != RepositoryStatus.DELETED
                    && getPrivileges(repository.getId()) != null) {
                result.add(repository);
            }
        }
        return result;
    }

    private List<ValueMap> toRepositoryMaps(List<RepositoryEntity> repositories, boolean full, boolean withCount) {
        List<ValueMap> result = new ArrayList<>();
        for (RepositoryEntity repository : repositories) {
            ValueMap vm = new ValueMap(full ? ValueMap.Type.FULL : ValueMap.Type.HEADER, "RepositoryEntity");
            vm.putLong(Key.ID, repository.getId());
            vm.putString(Key.UUID, repository.getUuid());
            // A repository with no status is reported as ONLINE.
            vm.putEnum(Key.STATUS, repository.getStatus() == null ? RepositoryStatus.ONLINE : repository.getStatus());
            vm.putString(Key.NAME, repository.getName());
            vm.putBoolean(Key.TEMPLATE, repository.isTemplate());
            vm.putBoolean(Key.DRAFT, repository.isDraft());
            vm.putDate(Key.CREATION_DATE, repository.getCreationDate());
            vm.putDate(Key.LAST_MODIFIED_DATE, repository.getLastModifiedDate());
            // LOCKED is derived from the lock id: any non-zero value set by lockRepository shows
            // as locked.
            vm.putBoolean(Key.LOCKED, repository.getLockId() != 0);
            vm.putLong(Key.COLOR_SCHEME_ID, repository.getColorSchemeID());
            vm.putLong(Key.DIRECTORY_ID, repository.getDirectoryID());
            vm.putBoolean(Key.PERMISSIONS_ENABLED, repository.isEnablePermissions());
            vm.putString(Key.OWNER, repository.getOwner() == null ? null : repository.getOwner().getUserId());
            if (withCount) {
                // One count query per repository when asked.
                vm.putLong(Key.MODEL_COUNT, getModelCount(repository.getId()));
            }
            result.add(vm);
        }
        return result;
    }

    private List<SnapshotEntity> snapshotsOf(long repositoryID) {
        // Null privileges mean no access; the workspace list methods rely on this throwing instead
        // of returning an empty list.
        if (getPrivileges(repositoryID) == null) {
            throw new AccessDeniedException("User has no access to this repository");
        }
        return em.createNamedQuery("RepositoryService.snapshotsInRepository", SnapshotEntity.class)
                .setParameter("repositoryID", repositoryID)
                .getResultList();
    }

    private List<SnapshotEntity> childrenOf(long snapshotID) {
        SnapshotEntity parent = em.find(SnapshotEntity.class, snapshotID);
        // An unknown snapshot id skips the access check, and the children query then runs by id
        // alone.
        if (parent != null && getPrivileges(parent.getRepositoryID()) == null) {
            throw new AccessDeniedException("User has no access to this repository");
        }
        return em.createNamedQuery("RepositoryService.childSnapshots", SnapshotEntity.class)
                .setParameter("snapshotID", snapshotID)
                .getResultList();
    }

    private List<ValueMap> snapshotMaps(List<SnapshotEntity> snapshots, boolean full) {
        List<ValueMap> result = new ArrayList<>();
        for (SnapshotEntity snapshot : snapshots) {
            result.add(snapshotMap(snapshot, full));
        }
        return result;
    }

    private SnapshotEntity activeSnapshot(RepositoryEntity repository) {
        // The first active workspace in collection order; null when none is active, for example
        // after lockSnapshot or an explicit ACTIVE false.
        for (SnapshotEntity snapshot : repository.getSnapshots()) {
            if (snapshot.isActive()) {
                return snapshot;
            }
        }
        return null;
    }

    private void checkAdmin() {
        if (!isUserAdmin()) {
            throw new AccessDeniedException("Only administrators can do this");
        }
    }

    private void checkOwnerOrAdmin(RepositoryEntity repository) {
        // A repository without an owner can only be changed by an admin; the owner is compared by
        // user id with getUserId().
        if (!isUserAdmin() && (repository.getOwner() == null || !repository.getOwner().getUserId().equals(getUserId()))) {
            throw new AccessDeniedException("Only the owner or an administrator can do this");
        }
    }

    /**
     * Guards repository changes and repository locking.
     */
    private void checkManageUsers(long repositoryID) {
        Privileges privileges = getPrivileges(repositoryID);
        if (privileges == null || !privileges.hasPrivilege(Privileges.Privilege.MANAGE_USERS)) {
            throw new AccessDeniedException("User cannot manage this repository");
        }
    }

    /**
     * Guards creating, changing and removing workspaces.
     */
    private void checkSnapshotCreate(long repositoryID) {
        Privileges privileges = getPrivileges(repositoryID);
        if (privileges == null || !privileges.hasPrivilege(Privileges.Privilege.SNAPSHOT_CREATE)) {
            throw new AccessDeniedException("User cannot manage workspaces in this repository");
        }
    }

    /**
     * Guards revision locks; the lock methods call it once for each item.
     */
    private void checkSnapshotLock(long repositoryID) {
        Privileges privileges = getPrivileges(repositoryID);
        if (privileges == null || !privileges.hasPrivilege(Privileges.Privilege.SNAPSHOT_LOCK)) {
            throw new AccessDeniedException("User cannot lock revisions in this repository");
        }
    }
}
