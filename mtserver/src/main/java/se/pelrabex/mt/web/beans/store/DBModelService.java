/*
 * Keeps the models of a repository in JPA and answers questions about the workspaces
 * (SnapshotEntity) that hold them. It finds models by id, UUID, reference, prefix, title,
 * breakdown link or workflow role, and writes models, breakdowns, workflow roles, subscribers and
 * edit locks. Id and UUID reads pass through findModels or modelsByUuids, which query in chunks,
 * drop unreadable models and restore the caller's order. toModelMaps then batch-loads properties,
 * descriptions, roles and removal history for the whole list before it builds each map. Writes
 * such as saveModel, updateWorkflowState and removeModels check writability or a privilege first
 * and lock the model against the date the client last saw. saveModel hands attributes, documents,
 * layers and removal history to the symbol, layer and history services obtained through
 * createService.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.text.Collator;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.CollectionOperation;
import se.pelrabex.mt.server.CompleteModelResult;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.RevisionException;
import se.pelrabex.mt.server.RevisionLogType;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.Privileges;
import se.pelrabex.mt.web.beans.entities.BreakDownEntity;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.EdgeEntity;
import se.pelrabex.mt.web.beans.entities.EmailSubscriberEntity;
import se.pelrabex.mt.web.beans.entities.ExternalDocLinkEntity;
import se.pelrabex.mt.web.beans.entities.GroupEntity;
import se.pelrabex.mt.web.beans.entities.GroupSubscriberEntity;
import se.pelrabex.mt.web.beans.entities.LanguageEntity;
import se.pelrabex.mt.web.beans.entities.LayerEntity;
import se.pelrabex.mt.web.beans.entities.LayerTypeEntity;
import se.pelrabex.mt.web.beans.entities.ModelLanguageEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;
import se.pelrabex.mt.web.beans.entities.RevisionLogEntity;
import se.pelrabex.mt.web.beans.entities.SnapshotEntity;
import se.pelrabex.mt.web.beans.entities.SubscriberEntity;
import se.pelrabex.mt.web.beans.entities.SwimlaneModelEntity;
import se.pelrabex.mt.web.beans.entities.SymbolEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;
import se.pelrabex.mt.web.beans.entities.UserSubscriberEntity;
import se.pelrabex.mt.web.beans.entities.VertexEntity;
import se.pelrabex.mt.web.beans.store.event.WorkflowEvent;

/**
 * Database implementation of the model service. A workspace is a snapshot: it holds one revision
 * of each of its models. Model maps carry the last modification of the model as last-seen date,
 * and their owner, group and users as maps.
 */
public class DBModelService extends AbstractDBService implements ModelService {

    /**
     * The single placeholder receives the whole id list through DBVertexService.loadProperties.
     * The result is grouped as model id to plugin UUID to property name to value.
     */
    static final String SQL_MODEL_PROPERTIES =
            "SELECT fk_model, plugin_uuid, property_name, property_value FROM model_property WHERE fk_model IN ?";

    /** Model type of swimlane models, which are stored as their own entity. */
    private static final String SWIMLANE_MODEL = "SWIMLANE_MODEL";

    /**
     * Read in toModelMaps. The columns are model id, user id as a string, and role name; the role
     * names MAINTAINER, REVIEWER and APPROVER are the ones copied into the maps.
     */
    private static final String SQL_WORKFLOW_ROLES =
            "SELECT fk_model, fk_user, workflow_role FROM maintainers WHERE fk_model IN ?";

    public DBModelService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * @param repositoryID The workspace
     */
    @Override
    public Long getModelByReferenceID(String referenceID, long repositoryID) {
        // repositoryID is used as the snapshot id. When several models of the snapshot share the
        // reference, the first row returned wins; when none match, the result is null.
        List<Long> ids = em.createNamedQuery("ModelService.modelIdByReferenceInSnapshot", Long.class)
                .setParameter("snapshotID", repositoryID)
                .setParameter("referenceID", referenceID)
                .getResultList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * @param repositoryID The workspace
     */
    @Override
    public Long getModelByPrefix(String prefix, long repositoryID) {
        // Same rule as getModelByReferenceID: repositoryID is the snapshot, the first match wins,
        // and the result is null when nothing matches.
        List<Long> ids = em.createNamedQuery("ModelService.modelIdByPrefixInSnapshot", Long.class)
                .setParameter("snapshotID", repositoryID)
                .setParameter("prefix", prefix)
                .getResultList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * Removes the link between a model and the symbol or edge it breaks down.
     *
     * @param repositoryID The breakdown model
     * @param breakdownModelID The symbol or edge
     * @param onlyEmpty Whether breakdownModelID is an edge
     */
    @Override
    public void removeBreakdown(long repositoryID, long breakdownModelID, boolean onlyEmpty) {
        // repositoryID is the model id. A missing model returns silently, whereas createBreakdown
        // throws for the same case.
        ChartModelEntity model = em.find(ChartModelEntity.class, repositoryID);
        if (model == null) {
            return;
        }
        checkWritable(model);
        // onlyEmpty picks the edge query when true and the symbol query when false. This is a bulk
        // update, so breakdown entities already loaded in the persistence context are not
        // refreshed by it.
        em.createNamedQuery(onlyEmpty ? "ModelService.removeEdgeBreakdown" : "ModelService.removeSymbolBreakdown")
                .setParameter("modelID", repositoryID)
                .setParameter("targetID", breakdownModelID)
                .executeUpdate();
        updateRepositoryLastModified(model.getRepositoryEntity());
    }

    /**
     * Lets a model break down a symbol or an edge.
     *
     * @param repositoryID The breakdown model
     * @param parentModelID The symbol or edge
     * @param createSymbols Whether parentModelID is an edge
     * @param copyModelTitle Whether the link owns the breakdown model
     */
    @Override
    public void createBreakdown(long repositoryID, long parentModelID, boolean createSymbols, boolean copyModelTitle) {
        // repositoryID is the breakdown model, and parentModelID is the edge or symbol it will
        // break down.
        ChartModelEntity model = em.find(ChartModelEntity.class, repositoryID);
        if (model == null) {
            throw new IllegalArgumentException("No model " + repositoryID);
        }
        checkWritable(model);
        // Any existing link to the same edge or symbol is removed first, so the model breaks it
        // down only once. This repeats the writability check and the repository touch.
        removeBreakdown(repositoryID, parentModelID, createSymbols);
        BreakDownEntity breakdown;
        // createSymbols true means parentModelID is an edge; false means it is a symbol. An
        // unknown target throws before anything is persisted.
        if (createSymbols) {
            EdgeEntity edge = em.find(EdgeEntity.class, parentModelID);
            if (edge == null) {
                throw new IllegalArgumentException("No edge " + parentModelID);
            }
            breakdown = new BreakDownEntity(model, edge, copyModelTitle);
        } else {
            SymbolEntity symbol = em.find(SymbolEntity.class, parentModelID);
            if (symbol == null) {
                throw new IllegalArgumentException("No symbol " + parentModelID);
            }
            breakdown = new BreakDownEntity(model, symbol, copyModelTitle);
        }
        em.persist(breakdown);
        updateRepositoryLastModified(model.getRepositoryEntity());
    }

    /**
     * The full map of the revision of a model that a workspace holds, null if it holds none.
     *
     * @param repositoryID The workspace
     */
    @Override
    public ValueMap getModelByUUID(long repositoryID, String modelUUID) {
        // Goes through getModelsByUUID, so the result is null both when the workspace lacks the
        // model and when the user may not read it.
        List<ValueMap> maps = getModelsByUUID(repositoryID, List.of(modelUUID));
        return maps.isEmpty() ? null : maps.get(0);
    }

    @Override
    public ValueMap getModelByUUIDRevision(int revision, String modelUUID) {
        // If several rows match the UUID and revision, only the first id is used. getModels then
        // drops it when it is not readable, which yields null.
        List<Long> ids = em.createNamedQuery("ModelService.modelIdByUuidAndRevision", Long.class)
                .setParameter("uuid", modelUUID)
                .setParameter("revision", revision)
                .getResultList();
        if (ids.isEmpty()) {
            return null;
        }
        List<ValueMap> maps = getModels(List.of(ids.get(0)));
        return maps.isEmpty() ? null : maps.get(0);
    }

    /**
     * The readable models of a workspace by title.
     *
     * @param repositoryID The repository
     * @param workspaceID The workspace
     * @param orderType The language of the titles
     */
    @Override
    public List<Long> getSortedModelIDs(long repositoryID, long workspaceID, long orderType) {
        // workspaceID selects the snapshot, repositoryID is used for the readability filter, and
        // orderType is the language id used by sortedReadable for the titles.
        return sortedReadable(repositoryID, em.createNamedQuery("ModelService.modelsInSnapshot", ChartModelEntity.class)
                .setParameter("snapshotID", workspaceID)
                .getResultList(), orderType);
    }

    @Override
    public List<Long> getSnapshotModelIDs(long snapshotID) {
        return em.createNamedQuery("ModelService.snapshotModelIds", Long.class)
                .setParameter("snapshotID", snapshotID)
                .getResultList();
    }

    @Override
    public List<String> getSnapshotModelUUIDs(long snapshotID) {
        return em.createNamedQuery("ModelService.snapshotModelUuids", String.class)
                .setParameter("snapshotID", snapshotID)
                .getResultList();
    }

    @Override
    public List<Long> getSnapshotModelIDsByModelType(long snapshotID, String modelType) {
        return em.createNamedQuery("ModelService.snapshotModelIdsByModelType", Long.class)
                .setParameter("snapshotID", snapshotID)
                .setParameter("modelType", modelType)
                .getResultList();
    }

    @Override
    public List<Long> getSortedModelIDsByModelType(long repositoryID, long workspaceID, long orderType, String modelType) {
        return sortedReadable(repositoryID, em.createNamedQuery("ModelService.modelsInSnapshotByModelType", ChartModelEntity.class)
                .setParameter("snapshotID", workspaceID)
                .setParameter("modelType", modelType)
                .getResultList(), orderType);
    }

    /**
     * The revisions that a snapshot holds of the models with the given UUIDs.
     */
    @Override
    public List<Long> getModelsFromSnapshot(long snapshotID, List<String> modelUUIDs) {
        List<Long> result = new ArrayList<>();
        // modelsByUuids keeps the order of modelUUIDs. UUIDs the snapshot does not hold are
        // absent, so the result may be shorter than the input.
        for (ChartModelEntity model : modelsByUuids(snapshotID, modelUUIDs)) {
            result.add(model.getId());
        }
        return result;
    }

    /**
     * The UUIDs of the given ones whose models the snapshot holds.
     */
    @Override
    public List<String> getModelUUIDsFromSnapshot(long snapshotID, List<String> modelUUIDs) {
        List<String> result = new ArrayList<>();
        for (ChartModelEntity model : modelsByUuids(snapshotID, modelUUIDs)) {
            result.add(model.getUuid());
        }
        return result;
    }

    /**
     * The models of a workspace that break down a symbol or edge in one of the given models.
     *
     * @param referringModelID The workspace
     * @param symbolIDs The models whose breakdowns are wanted
     * @param filterVisible Whether only readable models are returned
     */
    @Override
    public List<Long> getBreakdownModelIDs(long repositoryID, long referringModelID, List<Long> symbolIDs, boolean filterVisible) {
        // A LinkedHashSet drops duplicates across the symbol and edge queries and across chunks,
        // and keeps the order in which ids were first found.
        Set<Long> result = new LinkedHashSet<>();
        for (List<Long> part : partitionIdList(symbolIDs)) {
            result.addAll(em.createNamedQuery("ModelService.symbolBreakdownsInSnapshot", Long.class)
                    .setParameter("snapshotID", referringModelID)
                    .setParameter("idList", part)
                    .getResultList());
            result.addAll(em.createNamedQuery("ModelService.edgeBreakdownsInSnapshot", Long.class)
                    .setParameter("snapshotID", referringModelID)
                    .setParameter("idList", part)
                    .getResultList());
        }
        List<Long> ids = new ArrayList<>(result);
        // filterReadable removes entries from the list in place. With filterVisible false, every
        // breakdown is returned regardless of the user's rights.
        if (filterVisible) {
            filterReadable(ChartModelEntity.class, repositoryID, ids);
        }
        return ids;
    }

    /**
     * The models that break down the symbols of a model.
     */
    @Override
    public List<Long> getBreakdownsFromSymbols(long repositoryID, long modelID) {
        // Duplicates are dropped while the query order is kept; a model can break down several
        // symbols of the same model.
        List<Long> ids = new ArrayList<>(new LinkedHashSet<>(em.createNamedQuery("ModelService.symbolBreakdowns", Long.class)
                .setParameter("modelID", modelID)
                .getResultList()));
        filterReadable(ChartModelEntity.class, repositoryID, ids);
        return ids;
    }

    /**
     * The models that break down the edges of a model.
     */
    @Override
    public List<Long> getBreakdownsFromEdges(long repositoryID, long modelID) {
        List<Long> ids = new ArrayList<>(new LinkedHashSet<>(em.createNamedQuery("ModelService.edgeBreakdowns", Long.class)
                .setParameter("modelID", modelID)
                .getResultList()));
        filterReadable(ChartModelEntity.class, repositoryID, ids);
        return ids;
    }

    /**
     * The given models together with every model of the workspace that breaks them down, directly
     * or through other breakdowns; with directional unset, also the models they break down.
     *
     * @param modelID The workspace
     */
    @Override
    public Set<Long> getSubset(long repositoryID, long modelID, Set<Long> otherModelIDs, boolean directional) {
        // Breadth-first walk in which frontier holds only the ids found in the previous round.
        // result.add returns false for known ids, so cycles end the loop. For example, with {A},
        // where B breaks down A and C breaks down B, round 1 adds B, round 2 adds C, and round 3
        // finds nothing.
        Set<Long> result = new LinkedHashSet<>(otherModelIDs);
        List<Long> frontier = new ArrayList<>(otherModelIDs);
        while (!frontier.isEmpty()) {
            List<Long> next = new ArrayList<>();
            // filterVisible is false here, so the walk also passes through models the user cannot
            // read.
            for (Long id : getBreakdownModelIDs(repositoryID, modelID, frontier, false)) {
                if (result.add(id)) {
                    next.add(id);
                }
            }
            if (!directional) {
                // Without directional, each round also adds the models that the frontier models
                // break down, so the walk goes up the hierarchy as well as down.
                for (List<Long> part : partitionIdList(frontier)) {
                    for (Long id : em.createNamedQuery("ModelService.brokenDownModelsInSnapshot", Long.class)
                            .setParameter("snapshotID", modelID)
                            .setParameter("idList", part)
                            .getResultList()) {
                        if (result.add(id)) {
                            next.add(id);
                        }
                    }
                }
            }
            frontier = next;
        }
        return result;
    }

    @Override
    public List<ValueMap> getModelHeaders(List<Long> ids) {
        // Header maps skip the batch loads of properties, descriptions, roles and removal history
        // that full maps need.
        return toModelMaps(findModels(ids), false);
    }

    /**
     * Full value maps of the models the user may read, in the order of ids. Unknown ids are left
     * out.
     */
    @Override
    public List<ValueMap> getModels(List<Long> ids) {
        return toModelMaps(findModels(ids), true);
    }

    /**
     * The readable models of a workspace whose title in one of the languages matches a search
     * text.
     *
     * @param repositoryID The workspace
     * @param modelTypes The languages searched
     * @param translated Whether the whole title must match
     * @param languageSensitive Whether case matters
     */
    @Override
    public List<Long> getModelsByName(Long repositoryID, String name, Collection<Long> modelTypes,
            boolean translated, boolean languageSensitive) {
        List<Long> result = new ArrayList<>();
        // A null name or an empty or null language collection gives an empty list without
        // querying.
        if (name == null || modelTypes == null || modelTypes.isEmpty()) {
            return result;
        }
        // Case is ignored by lowercasing both the pattern and each title with String.toLowerCase,
        // which uses the default locale.
        String pattern = languageSensitive ? name : name.toLowerCase();
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ModelService.titlesInSnapshot")
                .setParameter("snapshotID", repositoryID)
                .setParameter("languageIDs", modelTypes)
                .getResultList());
        Set<Long> found = new HashSet<>();
        // Rows are pairs of model id and title, with one row per language. found ensures that a
        // model matching in several languages is added only once; rows with a null title are
        // skipped.
        while (rs.nextRow()) {
            long id = rs.nextLong();
            String title = rs.nextString();
            if (title == null || found.contains(id)) {
                continue;
            }
            String text = languageSensitive ? title : title.toLowerCase();
            // With translated set, the whole title must equal the pattern; otherwise a substring
            // is enough. For example, the search "order", with case ignored, matches "Purchase
            // Order flow" only in the second mode.
            if (translated ? text.equals(pattern) : text.contains(pattern)) {
                found.add(id);
                result.add(id);
            }
        }
        // Readability is checked against the repository of the snapshot. When no snapshot has this
        // id, the list is returned without that filter.
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, repositoryID);
        if (snapshot != null) {
            filterReadable(ChartModelEntity.class, snapshot.getRepositoryID(), result);
        }
        return result;
    }

    /**
     * @param repositoryID The workspace
     */
    @Override
    public List<ValueMap> getModelHeadersByUUID(long repositoryID, List<String> uuids) {
        // Unlike findModels, readability is checked model by model before mapping; the order still
        // follows uuids.
        return toModelMaps(readable(modelsByUuids(repositoryID, uuids)), false);
    }

    /**
     * @param repositoryID The workspace
     */
    @Override
    public List<ValueMap> getModelsByUUID(long repositoryID, List<String> uuids) {
        return toModelMaps(readable(modelsByUuids(repositoryID, uuids)), true);
    }

    @Override
    public void lockModels(Map<Long, Date> modelsToLock) throws OutOfDateException, LockException {
        // Uses the default lock duration LOCK_TIME_MILLIS.
        lockModelsForDuration(modelsToLock, LOCK_TIME_MILLIS);
    }

    @Override
    public void lockModelsForDuration(Map<Long, Date> modelsToLock, long timeToLock)
            throws OutOfDateException, LockException {
        // Each value is the last modification the client saw, which lockModel compares against the
        // model. Unknown ids are skipped, and models are locked one at a time in the map's
        // iteration order.
        for (Map.Entry<Long, Date> entry : modelsToLock.entrySet()) {
            ChartModelEntity model = em.find(ChartModelEntity.class, entry.getKey());
            if (model != null) {
                lockModel(model, entry.getValue(), timeToLock);
            }
        }
    }

    /**
     * Clears the edit locks the current user holds on the given models. Locks held by others are
     * left alone.
     */
    @Override
    public void releaseLocksOnModels(Set<Long> modelsToUnlock) {
        for (Long id : modelsToUnlock) {
            ChartModelEntity model = em.find(ChartModelEntity.class, id);
            // Both user ids are trimmed and compared ignoring case. A model with no lock holder is
            // left untouched.
            if (model != null && model.getLockedBy() != null
                    && model.getLockedBy().trim().equalsIgnoreCase(getUserId().trim())) {
                model.setLocked(null);
                model.setLockedBy(null);
            }
        }
    }

    /**
     * Creates a model (id 0) in a workspace or stores the full map of an existing one.
     *
     * @param userID The workspace
     * @return The id of the model
     */
    @Override
    public long saveModel(long userID, ValueMap data) throws LockException, OutOfDateException, RevisionException {
        // Shape checks come first, so a header map or a map of another entity type fails before
        // any lookup.
        if (data.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }
        if (!"ChartModelEntity".equals(data.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a model value map, type is: \"" + data.getEntityTypeName() + "\"");
        }
        Long id = data.getLong(Key.ID);
        // A null or 0 id means a new model. An id that matches no entity also takes the creation
        // path.
        ChartModelEntity model = (id == null || id == 0L) ? null : em.find(ChartModelEntity.class, id);
        boolean isNew = model == null;
        RepositoryEntity repository;
        if (isNew) {
            repository = em.find(RepositoryEntity.class, data.getLong(Key.REPOSITORY_ID));
            if (repository == null) {
                throw new IllegalArgumentException("No repository " + data.getLong(Key.REPOSITORY_ID));
            }
            // Any privileges in the repository are enough to create a model; a null Privileges
            // object means none.
            if (getPrivileges(repository.getId()) == null) {
                throw new AccessDeniedException("User cannot create models in this repository");
            }
            // SWIMLANE_MODEL gets its own entity class, and every other type string is passed to
            // the ChartModelEntity constructor.
            model = SWIMLANE_MODEL.equals(data.getString(Key.MODEL_TYPE))
                    ? new SwimlaneModelEntity() : new ChartModelEntity(data.getString(Key.MODEL_TYPE));
            String uuid = data.getString(Key.UUID);
            // Without a UUID in the map, the new entity keeps whatever value it was constructed
            // with.
            if (uuid != null) {
                model.setUuid(uuid);
            }
            model.setRepositoryEntity(repository);
            model.setLanguages(new ArrayList<>());
            model.setVertexEntities(new ArrayList<>());
            model.setEdgeEntities(new ArrayList<>());
            model.setRevisionLog(new ArrayList<>());
            Integer revision = data.getInteger(Key.REVISION);
            // Revision defaults to 0, and created date, creator and owner fall back to now and the
            // current user.
            model.setRevision(revision == null ? 0 : revision);
            Date created = data.getDate(Key.OVERRIDE_CREATED);
            model.setCreated(created == null ? new Date() : created);
            model.setCreatedBy(userOf(data.getValueMap(Key.CREATED_BY), getUser()));
            model.setOwner(userOf(data.getValueMap(Key.OWNER), getUser()));
        } else {
            repository = model.getRepositoryEntity();
            // An existing model must be writable and not revision-locked. The edit lock is checked
            // only when the map carries a last-seen date, which toValueMap sets from the model's
            // last-modified date.
            checkWritable(model);
            if (model.isRevisionLocked()) {
                throw new RevisionException();
            }
            if (data.hasLastSeenDate()) {
                lockModel(model, data.getLastSeenDate());
            }
            if (data.getValueMap(Key.OWNER) != null) {
                // An owner map naming an unknown user keeps the current owner.
                model.setOwner(userOf(data.getValueMap(Key.OWNER), model.getOwner()));
            }
        }
        // A swimlane model's type is never overwritten, and a null MODEL_TYPE leaves the type
        // unchanged.
        if (data.getString(Key.MODEL_TYPE) != null && !(model instanceof SwimlaneModelEntity)) {
            model.setModelType(data.getString(Key.MODEL_TYPE));
        }
        // containsKey rather than a null check lets a client clear the reference id, prefix or
        // group by sending the key with a null value.
        if (data.containsKey(Key.REFERENCE_ID)) {
            model.setReferenceID(data.getString(Key.REFERENCE_ID));
        }
        if (data.containsKey(Key.PREFIX)) {
            model.setPrefix(data.getString(Key.PREFIX));
        }
        if (data.containsKey(Key.PREFIX_LOCKED)) {
            // A null PREFIX_LOCKED counts as false. LOCK_PREFIX is needed only to change the lock
            // of an existing model; a new model may set it freely.
            boolean locked = Boolean.TRUE.equals(data.getBoolean(Key.PREFIX_LOCKED));
            if (!isNew && locked != model.isPrefixLocked()) {
                Privileges privileges = getPrivileges(repository.getId());
                if (privileges == null || !privileges.hasPrivilege(Privileges.Privilege.LOCK_PREFIX)) {
                    throw new AccessDeniedException("User cannot lock prefixes in this repository");
                }
            }
            model.setPrefixLocked(locked);
        }
        if (data.getInteger(Key.PERMISSIONS) != null) {
            model.setPermissions(data.getInteger(Key.PERMISSIONS));
        }
        if (data.containsKey(Key.GROUP)) {
            // groupOf returns null for a missing map or an id of 0 or less, so such a value clears
            // the group.
            model.setGroup(groupOf(data.getValueMap(Key.GROUP)));
        }
        // The workflow state is taken from the map only when the model is created; later changes
        // go through updateWorkflowState.
        if (data.getString(Key.WORKFLOW_STATE) != null && isNew) {
            model.setWorkflowState(data.getString(Key.WORKFLOW_STATE));
        }
        if (data.containsKey(Key.NOTIFY)) {
            model.setNotify(Boolean.TRUE.equals(data.getBoolean(Key.NOTIFY)));
        }
        // Titles are merged per language by setTitle. Languages absent from the map keep their
        // titles, and unknown language ids are ignored.
        if (data.containsKey(Key.LANGUAGE_MAP)) {
            Map<Long, Map<String, Object>> languageMap = data.getMap(Key.LANGUAGE_MAP);
            for (Map.Entry<Long, Map<String, Object>> entry : languageMap.entrySet()) {
                setTitle(model, entry.getKey(), entry.getValue());
            }
        }
        Date lastModified = data.getDate(Key.OVERRIDE_LAST_MODIFIED);
        model.setLastModified(lastModified == null ? new Date() : lastModified);
        UserEntity lastModifiedBy = getUser();
        // The LAST_MODIFIED_BY map is honoured only together with OVERRIDE_LAST_MODIFIED. With
        // just the user map, the current user is recorded.
        if (data.getValueMap(Key.LAST_MODIFIED_BY) != null && lastModified != null) {
            lastModifiedBy = userOf(data.getValueMap(Key.LAST_MODIFIED_BY), lastModifiedBy);
        }
        model.setLastModifiedBy(lastModifiedBy);
        model.setHistoryEdited(true);
        if (isNew) {
            // The flush assigns the id needed by the snapshot insert, the revision log entry and
            // the later property and layer writes.
            em.persist(model);
            em.flush();
            SnapshotEntity snapshot = em.find(SnapshotEntity.class, userID);
            // userID is the workspace. The new model is added to it only when that snapshot exists
            // and belongs to the same repository; otherwise the model is created without being
            // placed in a workspace.
            if (snapshot != null && snapshot.getRepositoryID() == repository.getId()) {
                em.createNamedQuery("HistoryService.addModelToSnapshot")
                        .setParameter(1, userID)
                        .setParameter(2, model.getId())
                        .setParameter(3, model.getUuid())
                        .executeUpdate();
            }
            RevisionLogEntity log = new RevisionLogEntity(getUser(), model, RevisionLogType.NEW_MODEL_BY_USER, "");
            em.persist(log);
            // The log entry is also added to the in-memory list, so maps built later in the same
            // transaction include it.
            model.getRevisionLog().add(log);
        }
        if (data.containsKey(Key.PROPERTIES)) {
            DBVertexService.saveProperties(em, "model_property", "fk_model", model.getId(), data.getMap(Key.PROPERTIES));
        }
        // saveAttributes runs on every save, new or existing, with the model id and repository id;
        // the document operations run only when the map carries them.
        DBSymbolService symbolService = createService(DBSymbolService.class);
        if (data.containsKey(Key.DOCUMENT_OPERATIONS)) {
            symbolService.applyDocumentOperations(model, (List<CollectionOperation>) data.getList(Key.DOCUMENT_OPERATIONS));
        }
        symbolService.saveAttributes(data, null, model.getId(), repository.getId());
        if (data.containsKey(Key.NEW_LAYERS)) {
            DBLayerService layerService = createService(DBLayerService.class);
            for (ValueMap layer : (List<ValueMap>) data.getList(Key.NEW_LAYERS)) {
                // Each new layer map is stamped with this model's id, which matters for a new
                // model whose id was only just generated. The caller's maps are changed in place.
                layer.putLong(se.pelrabex.mt.server.LayerService.Key.MODEL_ID, model.getId());
                layerService.saveLayerEntity(layer);
            }
        }
        if (data.containsKey(Key.REMOVAL_HISTORY)) {
            List<ValueMap> removed = new ArrayList<>();
            for (ValueMap history : (List<ValueMap>) data.getList(Key.REMOVAL_HISTORY)) {
                // The entries are changed in place so each carries the id of the model being
                // saved.
                history.putLong("modelID", model.getId());
                removed.add(history);
            }
            createService(DBHistoryService.class).saveRemovalHistoryForModels(removed);
        }
        updateRepositoryLastModified(repository);
        // The final flush writes all pending changes now, so database errors surface from this
        // call rather than at commit.
        em.flush();
        return model.getId();
    }

    /**
     * Moves a model to a new workflow state. The model and the given objects must not have been
     * changed by others since the client read them; the model is locked for the current user, the
     * change is written to the revision log with the message, and when notifyUser is set a
     * WorkflowEvent is fired so that the role holders are mailed after the commit.
     *
     * @param repositoryID Repository of the model
     * @param userID The model
     * @param state The new workflow state
     * @param title Message written to the revision log and the mails
     * @param modelLastModified Last modification of the model the client knows
     * @param childrenLastModified Symbol id to the last modification the client knows
     * @param notifyUser Whether the role holders are told
     */
    @Override
    public void updateWorkflowState(long repositoryID, long userID, String state, String title,
            Date modelLastModified, Map<Long, Date> childrenLastModified, boolean notifyUser)
            throws LockException, OutOfDateException, RevisionException {
        // userID is the model id. It must belong to repositoryID, or the call fails before any
        // check of rights.
        ChartModelEntity model = em.find(ChartModelEntity.class, userID);
        if (model == null || model.getRepositoryEntity().getId() != repositoryID) {
            throw new IllegalArgumentException("No model " + userID + " in repository " + repositoryID);
        }
        if (!isWritable(ChartModelEntity.class, repositoryID, userID)) {
            throw new AccessDeniedException("User cannot change the workflow state of this model");
        }
        // The model is locked first and every listed symbol second. Any LockException or
        // OutOfDateException is thrown before the state is changed.
        lockModel(model, modelLastModified);
        if (childrenLastModified != null) {
            for (Map.Entry<Long, Date> child : childrenLastModified.entrySet()) {
                lockSymbol(child.getKey(), child.getValue());
            }
        }
        // The old state is captured before it is overwritten, because the event reports both the
        // old and the new state.
        String previousState = model.getWorkflowState();
        UserEntity user = getUser();
        Date now = new Date();
        model.setWorkflowState(state);
        model.setLastModified(now);
        model.setLastModifiedBy(user);
        RevisionLogEntity log = new RevisionLogEntity(user, model, RevisionLogType.CHANGES_IN_REVISION, title);
        em.persist(log);
        model.getRevisionLog().add(log);
        updateRepositoryLastModified(repositoryID);
        // No event is fired without an event provider, even when notifyUser is set.
        if (notifyUser && eventProvider != null) {
            eventProvider.getEvent(WorkflowEvent.class).fire(new WorkflowEvent(getUserId(), repositoryID,
                    userID, model.getDefaultTitle(), previousState, state, title));
        }
    }

    /**
     * Takes models out of a workspace. The history path of a removed model is kept so that it can
     * be restored. A symbol owned by a vertex of a removed model is handed to a vertex in another
     * model of the workspace.
     *
     * @param userID The repository
     * @param repositoryID The workspace
     * @return The models taken out, and the symbols whose owning vertex changed
     */
    @Override
    public Map.Entry<Collection<Long>, Collection<Long>> removeModels(long userID, long repositoryID, List<Long> modelIDs)
            throws LockException, OutOfDateException {
        // userID is the repository and repositoryID the workspace.
        List<Long> removed = new ArrayList<>();
        Set<Long> symbols = new LinkedHashSet<>();
        for (Long id : modelIDs) {
            ChartModelEntity model = em.find(ChartModelEntity.class, id);
            if (model == null) {
                continue;
            }
            checkWritable(model);
            // The lock is taken with the model's own last-modified date, so the date passed in is
            // always the stored one.
            lockModel(model, model.getLastModified());
            em.createNamedQuery("ModelService.removeFromSnapshot")
                    .setParameter(1, repositoryID)
                    .setParameter(2, id)
                    .executeUpdate();
            // The removal is flushed so that the snapshot queries below run against the updated
            // workspace membership.
            em.flush();
            // A history entry is written only when the model has a non-empty history path.
            if (model.getHistoryPath() != null && !model.getHistoryPath().isEmpty()) {
                ValueMap history = new ValueMap(ValueMap.Type.OTHER, "RemovalHistory");
                history.putLong("snapshotID", repositoryID);
                history.putString("entityUUID", model.getUuid());
                history.putString("path", model.getHistoryPath());
                createService(DBHistoryService.class).saveRemovalHistoryForSnapshots(List.of(history));
            }
            for (VertexEntity vertex : model.getVertexEntities()) {
                if (vertex.isOwningDataObject()) {
                    // At most one other vertex of the same symbol in the workspace is fetched. If
                    // one exists, ownership moves to it; if none exists, the removed vertex stays
                    // the owner.
                    List<VertexEntity> others = em.createNamedQuery("VertexService.verticesOfSymbolInSnapshot", VertexEntity.class)
                            .setParameter("snapshotID", repositoryID)
                            .setParameter("symbolID", vertex.getSymbolEntity().getId())
                            .setMaxResults(1)
                            .getResultList();
                    if (!others.isEmpty()) {
                        vertex.setOwningDataObject(false);
                        others.get(0).setOwningDataObject(true);
                        symbols.add(vertex.getSymbolEntity().getId());
                    }
                }
            }
            removed.add(id);
        }
        // The repository date is touched only when at least one model was removed. Unknown ids are
        // skipped and do not appear in the result.
        if (!removed.isEmpty()) {
            updateRepositoryLastModified(userID);
        }
        return new AbstractMap.SimpleEntry<>(removed, symbols);
    }

    /**
     * The repository documents connected to a model.
     *
     * @param repositoryID The model
     * @param modelID The repository
     */
    @Override
    public List<Long> getDocuments(long repositoryID, long modelID) {
        // repositoryID is the model; modelID is not used by the query. Only documents from the
        // MT_DOCUMENTS source are returned.
        return em.createNamedQuery("ModelService.documentIds", Long.class)
                .setParameter("modelID", repositoryID)
                .setParameter("sourceID", DBSymbolService.MT_DOCUMENTS)
                .getResultList();
    }

    /**
     * @param repositoryID The model
     * @param extension The provider of the extension documents
     */
    @Override
    public List<Long> getExtensionDocuments(long repositoryID, String extension) {
        // repositoryID is the model, and the ids come back in list-position order.
        return DBSymbolService.longs(new JPQLResultSet(em.createNativeQuery(
                "SELECT id FROM extension_document WHERE fk_model = ?1 AND provider = ?2 ORDER BY list_position")
                .setParameter(1, repositoryID)
                .setParameter(2, extension)
                .getResultList()));
    }

    @Override
    public List<ValueMap> getDescriptionHeaders(long modelID) {
        return createService(DBDescriptionService.class).getConnectedDescriptionHeaders(ChartModelEntity.class, modelID);
    }

    @Override
    public List<ValueMap> getDescriptions(long modelID) {
        return createService(DBDescriptionService.class).getConnectedDescriptions(ChartModelEntity.class, modelID);
    }

    /**
     * The number of models of each model type in a workspace.
     *
     * @param repositoryID The workspace
     */
    @Override
    public Map<String, Integer> getModelCountPerModelType(long repositoryID) {
        // A TreeMap keeps the model types in their natural string order. Each count is read as a
        // long and narrowed to int.
        Map<String, Integer> result = new TreeMap<>();
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ModelService.countPerModelType")
                .setParameter("snapshotID", repositoryID)
                .getResultList());
        while (rs.nextRow()) {
            String type = rs.nextString();
            result.put(type, rs.nextLong().intValue());
        }
        return result;
    }

    /**
     * Whether each model has breakdowns in the workspace.
     *
     * @param repositoryID The workspace
     */
    @Override
    public Map<Long, Boolean> getLeafMap(long repositoryID, List<Long> modelIDs) {
        Map<Long, Boolean> result = new HashMap<>();
        for (Long id : modelIDs) {
            // repositoryID is the workspace. Passing 0L with filterVisible false skips the
            // readability filter, and true means the model has at least one breakdown in the
            // workspace.
            result.put(id, !getBreakdownModelIDs(0L, repositoryID, List.of(id), false).isEmpty());
        }
        return result;
    }

    @Override
    public List<Long> getVertexIDs(long modelID) {
        return em.createNamedQuery("ModelService.vertexIds", Long.class)
                .setParameter("modelID", modelID)
                .getResultList();
    }

    @Override
    public List<Long> getSymbolIDs(long modelID) {
        return em.createNamedQuery("ModelService.symbolIds", Long.class)
                .setParameter("modelID", modelID)
                .getResultList();
    }

    @Override
    public List<Long> getEdgeIDs(long modelID) {
        return em.createNamedQuery("ModelService.edgeIds", Long.class)
                .setParameter("modelID", modelID)
                .getResultList();
    }

    /**
     * Models with everything drawn in them: edges, vertices, symbols, layers and layer types,
     * connected documents, extension documents and the plug-in data of the given data providers.
     *
     * @param userID The workspace
     * @param editableBy The data providers whose plug-in data is included
     */
    @Override
    public List<CompleteModelResult> loadCompleteModels(List<Long> ids, long userID, Collection<String> editableBy) {
        List<CompleteModelResult> result = new ArrayList<>();
        // Each service is created once and reused for every model in the loop.
        DBVertexService vertexService = createService(DBVertexService.class);
        DBEdgeService edgeService = createService(DBEdgeService.class);
        DBSymbolService symbolService = createService(DBSymbolService.class);
        DBLayerService layerService = createService(DBLayerService.class);
        DBDocumentService documentService = createService(DBDocumentService.class);
        DBPluginDataService pluginDataService = createService(DBPluginDataService.class);
        // findModels has already dropped unreadable models and restored the order of ids.
        for (ChartModelEntity model : findModels(ids)) {
            ValueMap modelMap = toModelMaps(List.of(model), true).get(0);
            List<ValueMap> vertices = vertexService.toVertexMaps(new ArrayList<>(model.getVertexEntities()), true);
            List<ValueMap> edges = edgeService.toEdgeMaps(new ArrayList<>(model.getEdgeEntities()), true);
            // Several vertices can show the same symbol, so the symbols are deduplicated while
            // their query order is kept.
            List<SymbolEntity> symbolEntities = new ArrayList<>(new LinkedHashSet<>(
                    em.createNamedQuery("ModelService.symbolsInModel", SymbolEntity.class)
                            .setParameter("modelID", model.getId())
                            .getResultList()));
            List<ValueMap> symbols = symbolService.toSymbolMaps(symbolEntities, true);
            List<ValueMap> layers = new ArrayList<>();
            List<ValueMap> layerTypes = new ArrayList<>();
            Set<Long> typeIDs = new HashSet<>();
            for (LayerEntity layer : em.createNamedQuery("LayerService.layersInModel", LayerEntity.class)
                    .setParameter("modelID", model.getId())
                    .getResultList()) {
                layers.add(layerService.toLayerMap(layer, true));
                // typeIDs collects the layer type ids already emitted, so a type used by several
                // layers appears once.
                if (typeIDs.add(layer.getLayerType().getId())) {
                    layerTypes.add(layerService.toLayerTypeMap(layer.getLayerType()));
                }
            }
            // Layer types configured for the repository and model type are added even when no
            // layer of the model uses them. This way the client also gets the types it could still
            // use.
            for (LayerTypeEntity type : em.createNamedQuery("LayerService.layerTypesForModelType", LayerTypeEntity.class)
                    .setParameter("repositoryID", model.getRepositoryEntity().getId())
                    .setParameter("modelType", model.getModelType())
                    .getResultList()) {
                if (typeIDs.add(type.getId())) {
                    layerTypes.add(layerService.toLayerTypeMap(type));
                }
            }
            List<ValueMap> modelDocuments = new ArrayList<>();
            for (ExternalDocLinkEntity link : model.getExternalDocLinks()) {
                modelDocuments.add(DBSymbolService.documentLink(link));
            }
            Map<Long, List<ValueMap>> symbolDocuments = new HashMap<>();
            Map<Long, List<Long>> symbolExtensionDocuments = new HashMap<>();
            // Extension document ids of the model and of every symbol are gathered here, so their
            // documents can be loaded in one call after the loop.
            Set<Long> extensionIDs = new LinkedHashSet<>();
            List<Long> modelExtensionDocuments = DBSymbolService.longs(new JPQLResultSet(em.createNativeQuery(
                    "SELECT id FROM extension_document WHERE fk_model = ?1 ORDER BY list_position")
                    .setParameter(1, model.getId())
                    .getResultList()));
            extensionIDs.addAll(modelExtensionDocuments);
            Map<Long, Map<String, List<ValueMap>>> symbolPluginData = new HashMap<>();
            for (SymbolEntity symbol : symbolEntities) {
                symbolDocuments.put(symbol.getId(), symbolService.documentLinks(symbol.getId()));
                List<Long> docs = DBSymbolService.longs(new JPQLResultSet(em.createNativeQuery(
                        "SELECT id FROM extension_document WHERE fk_symbol = ?1 ORDER BY list_position")
                        .setParameter(1, symbol.getId())
                        .getResultList()));
                symbolExtensionDocuments.put(symbol.getId(), docs);
                extensionIDs.addAll(docs);
                Map<String, List<ValueMap>> data = new HashMap<>();
                // With a null editableBy, every symbol gets an empty plug-in data map rather than
                // none.
                if (editableBy != null) {
                    for (String provider : editableBy) {
                        data.put(provider, pluginDataService.getPluginDataForSymbol(provider, null, symbol.getId()));
                    }
                }
                symbolPluginData.put(symbol.getId(), data);
            }
            Map<Long, ValueMap> extensionDocumentMap = new HashMap<>();
            for (ValueMap doc : documentService.getExtensionDocuments(new ArrayList<>(extensionIDs))) {
                extensionDocumentMap.put(doc.getLong(se.pelrabex.mt.server.DocumentService.Key.ID), doc);
            }
            Map<String, List<ValueMap>> modelPluginData = new HashMap<>();
            if (editableBy != null) {
                for (String provider : editableBy) {
                    modelPluginData.put(provider, pluginDataService.getPluginDataForModel(provider, null, model.getId()));
                }
            }
            result.add(new CompleteModelResult(modelMap, edges, vertices, symbols, layerTypes, layers,
                    modelDocuments, symbolDocuments, modelExtensionDocuments, symbolExtensionDocuments,
                    extensionDocumentMap, modelPluginData, symbolPluginData));
        }
        return result;
    }

    /**
     * Relations from the given symbols in the given models: one row per edge end at one of the
     * symbols, naming the symbol at the other end with its title in the language.
     *
     * @param list2 The models searched
     * @param repositoryID The language of the titles
     * @param excludedLayerTypes The layer types whose vertices count, null for all; -1 stands for
     *            the background layer
     */
    @Override
    public List<Map<String, Object>> getRelationshipsInModels(Collection<Long> list1, Collection<Long> list2,
            long repositoryID, Collection<Long> excludedLayerTypes) {
        List<EdgeEntity> edges = new ArrayList<>();
        // list2 holds the models. Duplicates are removed before chunking, so no edge is loaded
        // twice. list1 holds the symbols, and repositoryID is the title language.
        for (List<Long> part : partitionIdList(new ArrayList<>(new LinkedHashSet<>(list2)))) {
            edges.addAll(em.createNamedQuery("ModelService.edgesInModels", EdgeEntity.class)
                    .setParameter("idList", part)
                    .getResultList());
        }
        return relationships(new HashSet<>(list1), edges, repositoryID, excludedLayerTypes);
    }

    /**
     * Relations from the given symbols in the models of a workspace.
     *
     * @param repositoryID The workspace
     * @param snapshotID The language of the titles
     */
    @Override
    public List<Map<String, Object>> getRelationshipsInSnapshot(Collection<Long> list1, long repositoryID,
            long snapshotID, Collection<Long> excludedLayerTypes) {
        // repositoryID is the snapshot whose edges are searched, and snapshotID is the language of
        // the titles.
        return relationships(new HashSet<>(list1), em.createNamedQuery("ModelService.edgesInSnapshot", EdgeEntity.class)
                .setParameter("snapshotID", repositoryID)
                .getResultList(), snapshotID, excludedLayerTypes);
    }

    /**
     * Replaces the holders of a workflow role (MAINTAINER, REVIEWER or APPROVER) of models.
     */
    @Override
    public void setWorkflowRoles(Map<Long, Set<String>> userIdsByModelID, String rolesAsString) {
        for (Map.Entry<Long, Set<String>> entry : userIdsByModelID.entrySet()) {
            ChartModelEntity model = em.find(ChartModelEntity.class, entry.getKey());
            if (model == null) {
                continue;
            }
            // The privilege is checked per model, in the model's own repository. A failure part
            // way through throws after earlier models in the map were already changed in this
            // transaction.
            Privileges privileges = getPrivileges(model.getRepositoryEntity().getId());
            if (privileges == null || !privileges.hasPrivilege(Privileges.Privilege.MANAGE_WORKFLOW)) {
                throw new AccessDeniedException("User cannot manage the workflow in this repository");
            }
            // Only the rows of this role are replaced, so the other roles of the model are kept.
            // An empty user set removes every holder of the role.
            em.createNativeQuery("DELETE FROM maintainers WHERE fk_model = ?1 AND workflow_role = ?2")
                    .setParameter(1, entry.getKey())
                    .setParameter(2, rolesAsString)
                    .executeUpdate();
            for (String userID : entry.getValue()) {
                em.createNativeQuery("INSERT INTO maintainers (fk_model, fk_user, workflow_role) VALUES (?1, ?2, ?3)")
                        .setParameter(1, entry.getKey())
                        .setParameter(2, userID)
                        .setParameter(3, rolesAsString)
                        .executeUpdate();
            }
            updateRepositoryLastModified(model.getRepositoryEntity());
        }
    }

    /**
     * Replaces the subscribers of models.
     */
    @Override
    public void setSubscribers(Map<Long, Set<Long>> subscriberIDsByModelID) {
        for (Map.Entry<Long, Set<Long>> entry : subscriberIDsByModelID.entrySet()) {
            ChartModelEntity model = em.find(ChartModelEntity.class, entry.getKey());
            if (model == null) {
                continue;
            }
            checkWritable(model);
            // The subscribers are iterated over a copy because removeSubscriber changes the
            // model's own collection.
            for (SubscriberEntity subscriber : new ArrayList<>(model.getSubscribers())) {
                if (!entry.getValue().contains(subscriber.getId())) {
                    model.removeSubscriber(subscriber);
                }
            }
            Set<Long> present = new HashSet<>();
            for (SubscriberEntity subscriber : model.getSubscribers()) {
                present.add(subscriber.getId());
            }
            // Ids that match no subscriber of any kind are ignored. Unlike setWorkflowRoles, the
            // repository date is not touched here.
            for (Long id : entry.getValue()) {
                if (!present.contains(id)) {
                    SubscriberEntity subscriber = findSubscriber(id);
                    if (subscriber != null) {
                        model.addSubscriber(subscriber);
                    }
                }
            }
        }
    }

    /**
     * Sets the models one subscriber follows in a repository: each model of the map gets or
     * loses the subscriber depending on whether the subscriber is in its set.
     *
     * @param subscriberID The repository
     * @return The e-mail addresses of the subscribers of each changed model
     */
    @Override
    public Map<Long, Set<String>> updateSubscriptions(long subscriberID, Map<Long, Set<Long>> subscribedModelMap) {
        Map<Long, Set<String>> result = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> entry : subscribedModelMap.entrySet()) {
            ChartModelEntity model = em.find(ChartModelEntity.class, entry.getKey());
            // subscriberID is the repository. Models of other repositories and unknown models are
            // skipped and left out of the result.
            if (model == null || model.getRepositoryEntity().getId() != subscriberID) {
                continue;
            }
            Set<Long> wanted = entry.getValue();
            Set<Long> present = new HashSet<>();
            for (SubscriberEntity subscriber : new ArrayList<>(model.getSubscribers())) {
                if (!wanted.contains(subscriber.getId())) {
                    model.removeSubscriber(subscriber);
                    continue;
                }
                present.add(subscriber.getId());
            }
            for (Long id : wanted) {
                if (!present.contains(id)) {
                    SubscriberEntity subscriber = findSubscriber(id);
                    if (subscriber != null) {
                        model.addSubscriber(subscriber);
                    }
                }
            }
            // The e-mail set covers every subscriber after the update, not just the added ones.
            // Subscribers without an e-mail are left out.
            Set<String> emails = new HashSet<>();
            for (SubscriberEntity subscriber : model.getSubscribers()) {
                if (subscriber.getEmail() != null) {
                    emails.add(subscriber.getEmail());
                }
            }
            result.put(model.getId(), emails);
        }
        return result;
    }

    /**
     * The models in the active workspaces that the current user holds a workflow role for, by
     * workflow state.
     *
     * @param email The client mode; not used to select models
     */
    @Override
    public Map<String, List<ValueMap>> getDashboardModels(String email) {
        Map<String, List<ValueMap>> result = new HashMap<>();
        // The parameter is not used. Each model appears once per workspace it is in, grouped under
        // its workflow state.
        for (ValueMap vm : modelsWithRole(null)) {
            result.computeIfAbsent(vm.getString(Key.WORKFLOW_STATE), key -> new ArrayList<>()).add(vm);
        }
        return result;
    }

    /**
     * The models in the active workspaces for which the current user holds a workflow role.
     *
     * @param email The role: MAINTAINER, REVIEWER or APPROVER
     */
    @Override
    public List<ValueMap> getModelsByWorkflowRole(String email) {
        // The parameter is the role name; null would return the models for every role.
        return modelsWithRole(email);
    }

    /**
     * The users holding a workflow role of a model.
     *
     * @param repositoryId The model
     * @param email The role
     */
    @Override
    public List<ValueMap> getUsersByWorkflowRole(long repositoryId, String email) {
        List<ValueMap> result = new ArrayList<>();
        // repositoryId is the model and email is the role, bound as positional parameters 1 and 2.
        for (UserEntity user : em.createNamedQuery("ModelService.usersByWorkflowRole", UserEntity.class)
                .setParameter(1, repositoryId)
                .setParameter(2, email)
                .getResultList()) {
            result.add(DBSymbolService.userMap(user));
        }
        return result;
    }

    /**
     * Saves vertices and then edges in one transaction.
     *
     * @param repositoryID The workspace
     */
    @Override
    public Map.Entry<List<Map.Entry<Long, Boolean>>, List<Long>> saveVerticesAndEdgesInTransaction(
            List<ValueMap> layerVertices, List<ValueMap> layerEdges, long repositoryID)
            throws LockException, OutOfDateException, RevisionException {
        // The results come back in the same order as layerVertices. fillVertexID relies on that to
        // map an index in layerVertices to the id saved at the same index.
        List<Map.Entry<Long, Boolean>> vertices = createService(DBVertexService.class).saveVertices(layerVertices, repositoryID);
        for (ValueMap edge : layerEdges) {
            // Edges that name a vertex only by UUID get the id of a vertex saved just above. For
            // example, an edge with FROM_VERTEX_UUID equal to the UUID of layerVertices[2] gets
            // the key of vertices[2].
            fillVertexID(edge, se.pelrabex.mt.server.EdgeService.Key.FROM_VERTEX_ID,
                    se.pelrabex.mt.server.EdgeService.Key.FROM_VERTEX_UUID, layerVertices, vertices);
            fillVertexID(edge, se.pelrabex.mt.server.EdgeService.Key.TO_VERTEX_ID,
                    se.pelrabex.mt.server.EdgeService.Key.TO_VERTEX_UUID, layerVertices, vertices);
        }
        // DBEdgeService is not created when there are no edges.
        List<Long> edges = layerEdges.isEmpty() ? new ArrayList<>()
                : createService(DBEdgeService.class).saveEdges(repositoryID, layerEdges);
        return new AbstractMap.SimpleEntry<>(vertices, edges);
    }

    /**
     * Removes from the list the models the user may not read.
     *
     * @param userID The repository
     */
    @Override
    public void filterReadableModels(long userID, List<Long> modelIDs) {
        filterReadable(ChartModelEntity.class, userID, modelIDs);
    }

    private void fillVertexID(ValueMap edge, String idKey, String uuidKey, List<ValueMap> vertexMaps,
            List<Map.Entry<Long, Boolean>> results) {
        Long id = edge.getLong(idKey);
        // A non-zero id is left as it is. Otherwise every vertex map with the same UUID overwrites
        // it, so the last match wins, and with no match the id stays unset.
        if (id != null && id != 0L) {
            return;
        }
        String uuid = edge.getString(uuidKey);
        for (int i = 0; i < vertexMaps.size(); i++) {
            if (uuid != null && uuid.equals(vertexMaps.get(i).getString(se.pelrabex.mt.server.VertexService.Key.UUID))) {
                edge.putLong(idKey, results.get(i).getKey());
            }
        }
    }

    private List<Map<String, Object>> relationships(Set<Long> symbolIDs, List<EdgeEntity> edges, long languageID,
            Collection<Long> layerTypes) {
        // An unknown language id leaves language null, and every title in the rows is then null.
        LanguageEntity language = em.find(LanguageEntity.class, languageID);
        List<Map<String, Object>> result = new ArrayList<>();
        for (EdgeEntity edge : edges) {
            VertexEntity from = edge.getFromVertexEntity();
            VertexEntity to = edge.getToVertexEntity();
            // An edge counts only when both of its ends are on accepted layers.
            if (!onLayers(from, layerTypes) || !onLayers(to, layerTypes)) {
                continue;
            }
            // The two checks are independent. An edge whose two ends are both in symbolIDs yields
            // two rows: one outgoing from the start symbol and one incoming to the end symbol.
            if (symbolIDs.contains(from.getSymbolEntity().getId())) {
                result.add(relationship(edge, from.getSymbolEntity(), to.getSymbolEntity(), false, language));
            }
            if (symbolIDs.contains(to.getSymbolEntity().getId())) {
                result.add(relationship(edge, to.getSymbolEntity(), from.getSymbolEntity(), true, language));
            }
        }
        return result;
    }

    private static boolean onLayers(VertexEntity vertex, Collection<Long> layerTypes) {
        if (layerTypes == null) {
            return true;
        }
        // A vertex with no layer is given the type id -1, so the background layer is accepted by
        // putting -1 in the collection.
        long typeID = vertex.getLayer() == null ? -1L : vertex.getLayer().getLayerType().getId();
        return layerTypes.contains(typeID);
    }

    private static Map<String, Object> relationship(EdgeEntity edge, SymbolEntity from, SymbolEntity to,
            boolean incoming, LanguageEntity language) {
        // In each row, "from" is the symbol from the search set and "to" is the symbol at the
        // other end, whatever the edge's direction. The "incoming" flag holds the real direction.
        Map<String, Object> row = new HashMap<>();
        row.put("from-symbol-id", from.getId());
        row.put("incoming", incoming);
        row.put("edge-type", edge.getEdgeType());
        row.put("to-symbol-id", to.getId());
        row.put("to-symbol-type", to.getObjectType());
        row.put("to-symbol-variant", to.getAlternativeSymbol());
        row.put("to-symbol-title", language == null ? null : to.getTitle(language));
        row.put("to-symbol-prefix", to.getPrefix());
        return row;
    }

    private List<ValueMap> modelsWithRole(String role) {
        List<ValueMap> result = new ArrayList<>();
        // Only role rows in active snapshots of repositories whose status is ONLINE are selected,
        // for the current user.
        JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(
                "SELECT DISTINCT r.fk_model, sm.fk_snapshot, r.workflow_role FROM maintainers r "
                + "JOIN snapshot_model sm ON sm.fk_model = r.fk_model "
                + "JOIN snapshot s ON s.id = sm.fk_snapshot "
                + "JOIN repository rep ON rep.id = s.fk_repository "
                + "WHERE r.fk_user = ?1 AND s.active = ?2 AND rep.status = ?3")
                .setParameter(1, getUserId())
                .setParameter(2, true)
                .setParameter(3, se.pelrabex.mt.server.RepositoryStatus.ONLINE.name())
                .getResultList());
        Set<String> seen = new HashSet<>();
        while (rs.nextRow()) {
            long modelID = rs.nextLong();
            long snapshotID = rs.nextLong();
            String modelRole = rs.nextString();
            // A null role accepts every role. The key model:snapshot, such as "12:3", makes a
            // model with several roles in one workspace appear only once.
            if ((role != null && !role.equals(modelRole)) || !seen.add(modelID + ":" + snapshotID)) {
                continue;
            }
            ChartModelEntity model = em.find(ChartModelEntity.class, modelID);
            SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
            // Rows whose model or snapshot no longer loads are skipped.
            if (model == null || snapshot == null) {
                continue;
            }
            ValueMap vm = new ValueMap(ValueMap.Type.OTHER, "ChartModelEntity");
            vm.putLong(Key.ID, model.getId());
            vm.putString(Key.UUID, model.getUuid());
            vm.putString(Key.MODEL_TYPE, model.getModelType());
            vm.putString(Key.TITLE, model.getDefaultTitle());
            vm.putString(Key.PREFIX, model.getPrefix());
            vm.putInteger(Key.REVISION, model.getRevision());
            vm.putString(Key.WORKFLOW_STATE, model.getWorkflowState());
            vm.putLong(Key.REPOSITORY_ID, model.getRepositoryEntity().getId());
            vm.putString(Key.REPOSITORY_TITLE, model.getRepositoryEntity().getName());
            vm.putLong(Key.WORKSPACE_ID, snapshot.getId());
            vm.putString(Key.WORKSPACE_TITLE, snapshot.getTitle());
            result.add(vm);
        }
        return result;
    }

    private SubscriberEntity findSubscriber(long id) {
        // The three subscriber kinds are tried in this order, and the first entity found with the
        // id is returned. The result is null when none matches.
        SubscriberEntity subscriber = em.find(EmailSubscriberEntity.class, id);
        if (subscriber == null) {
            subscriber = em.find(UserSubscriberEntity.class, id);
        }
        if (subscriber == null) {
            subscriber = em.find(GroupSubscriberEntity.class, id);
        }
        return subscriber;
    }

    private void setTitle(ChartModelEntity model, long languageID, Map<String, Object> values) {
        String title = (String) values.get(Key.LANGUAGE_MAP_TITLE);
        Boolean translated = (Boolean) values.get(Key.LANGUAGE_MAP_TRANSLATED);
        ModelLanguageEntity found = null;
        // The loop does not stop at the first match, so if several entries share the language, the
        // last one is updated.
        for (ModelLanguageEntity lang : model.getLanguages()) {
            if (lang.getLanguageEntity().getId() == languageID) {
                found = lang;
            }
        }
        if (found == null) {
            LanguageEntity language = em.find(LanguageEntity.class, languageID);
            if (language == null) {
                return;
            }
            // An unknown language id drops the title. A null title is stored as an empty string,
            // and a null translated flag is stored as false.
            found = new ModelLanguageEntity(title == null ? "" : title, model, language);
            model.getLanguages().add(found);
        }
        found.setTitle(title == null ? "" : title);
        found.setTranslated(translated != null && translated);
    }

    private UserEntity userOf(ValueMap userMap, UserEntity fallback) {
        // The fallback is used both when the map names no user and when the named user does not
        // exist.
        if (userMap == null || userMap.getString("userId") == null) {
            return fallback;
        }
        UserEntity user = em.find(UserEntity.class, userMap.getString("userId"));
        return user == null ? fallback : user;
    }

    private GroupEntity groupOf(ValueMap groupMap) {
        // A missing or non-positive id gives null, which saveModel stores as no group.
        if (groupMap == null || groupMap.getLong("id") == null || groupMap.getLong("id") <= 0L) {
            return null;
        }
        return em.find(GroupEntity.class, groupMap.getLong("id"));
    }

    private void checkWritable(ChartModelEntity model) {
        if (!isWritable(ChartModelEntity.class, model.getRepositoryEntity().getId(), model.getId())) {
            throw new AccessDeniedException("User cannot change the model " + model.getId());
        }
    }

    private List<ChartModelEntity> modelsByUuids(long snapshotID, List<String> uuids) {
        List<ChartModelEntity> result = new ArrayList<>();
        // UUIDs are queried in chunks of 500 so that each IN list stays bounded.
        for (int i = 0; i < uuids.size(); i += 500) {
            result.addAll(em.createNamedQuery("ModelService.modelsByUuidsInSnapshot", ChartModelEntity.class)
                    .setParameter("snapshotID", snapshotID)
                    .setParameter("uuidList", uuids.subList(i, Math.min(uuids.size(), i + 500)))
                    .getResultList());
        }
        // The rows are sorted by the position of their UUID in the caller's list, so the output
        // follows the input order.
        result.sort((a, b) -> uuids.indexOf(a.getUuid()) - uuids.indexOf(b.getUuid()));
        return result;
    }

    private List<ChartModelEntity> readable(List<ChartModelEntity> models) {
        List<ChartModelEntity> result = new ArrayList<>();
        for (ChartModelEntity model : models) {
            if (isReadable(ChartModelEntity.class, model.getRepositoryEntity().getId(), model.getId())) {
                result.add(model);
            }
        }
        return result;
    }

    private List<ChartModelEntity> findModels(List<Long> ids) {
        List<ChartModelEntity> result = new ArrayList<>();
        for (List<Long> part : partitionIdList(ids)) {
            result.addAll(em.createNamedQuery("ModelService.modelsByIds", ChartModelEntity.class)
                    .setParameter("idList", part)
                    .getResultList());
        }
        // Unreadable models are removed before sorting. The sort puts the rest back in the order
        // of ids, because the chunked queries return rows in no guaranteed order.
        result = readable(result);
        result.sort((a, b) -> ids.indexOf(a.getId()) - ids.indexOf(b.getId()));
        return result;
    }

    private List<Long> sortedReadable(long repositoryID, List<ChartModelEntity> models, long languageID) {
        LanguageEntity language = em.find(LanguageEntity.class, languageID);
        // A root-locale Collator at SECONDARY strength ignores case differences but not accents.
        // Null titles sort last, and without a language the default title is used.
        Collator collator = Collator.getInstance(Locale.ROOT);
        collator.setStrength(Collator.SECONDARY);
        // The list is sorted in place, and filterReadable afterwards removes ids without changing
        // the order of the rest.
        models.sort(Comparator.comparing((ChartModelEntity m) -> language == null ? m.getDefaultTitle() : m.getTitle(language),
                Comparator.nullsLast(collator::compare)));
        List<Long> ids = new ArrayList<>();
        for (ChartModelEntity model : models) {
            ids.add(model.getId());
        }
        filterReadable(ChartModelEntity.class, repositoryID, ids);
        return ids;
    }

    private List<ValueMap> toModelMaps(List<ChartModelEntity> models, boolean full) {
        List<Long> ids = new ArrayList<>();
        for (ChartModelEntity model : models) {
            ids.add(model.getId());
        }
        Set<Long> withPluginData = new HashSet<>();
        Map<Long, Map<String, Map<String, String>>> properties = new HashMap<>();
        Map<Long, List<ValueMap>> attributes = new HashMap<>();
        Map<Long, Map<String, List<ValueMap>>> roles = new HashMap<>();
        Map<Long, List<ValueMap>> removalHistory = new HashMap<>();
        // The plug-in data flag is computed for headers and full maps alike, with one query for
        // all ids. Empty lists skip every query.
        if (!ids.isEmpty()) {
            withPluginData.addAll(DBSymbolService.longs(new NativeQuery.Longs(em,
                    "SELECT DISTINCT fk_model FROM plugin_data WHERE fk_model IN ?")
                    .setListParam(1, ids).getResultSet()));
        }
        if (full && !ids.isEmpty()) {
            // The extra data for full maps is loaded once for the whole id list and looked up per
            // model below, rather than queried per model.
            properties = DBVertexService.loadProperties(em, SQL_MODEL_PROPERTIES, ids);
            DBDescriptionService descriptions = createService(DBDescriptionService.class);
            for (Map.Entry<Long, List<Long>> entry : descriptions.getDescriptionIDsForModels(ids).entrySet()) {
                attributes.put(entry.getKey(), descriptions.getDescriptions(entry.getValue()));
            }
            JPQLResultSet rs = new NativeQuery.Longs(em, SQL_WORKFLOW_ROLES).setListParam(1, ids).getResultSet();
            while (rs.nextRow()) {
                long modelID = rs.nextLong();
                // The user is looked up by its string id. Rows with an unknown user or a null role
                // are dropped.
                UserEntity user = em.find(UserEntity.class, rs.nextString());
                String role = rs.nextString();
                if (user != null && role != null) {
                    roles.computeIfAbsent(modelID, key -> new HashMap<>())
                            .computeIfAbsent(role, key -> new ArrayList<>())
                            .add(DBSymbolService.userMap(user));
                }
            }
            for (ValueMap history : createService(DBHistoryService.class).getRemovalHistoryForModels(ids)) {
                removalHistory.computeIfAbsent(history.getLong("modelID"), key -> new ArrayList<>()).add(history);
            }
        }
        DBSymbolService symbolService = createService(DBSymbolService.class);
        List<ValueMap> result = new ArrayList<>();
        for (ChartModelEntity model : models) {
            ValueMap vm = toValueMap(model, full, symbolService);
            vm.putBoolean(Key.HAS_PLUGIN_DATA, withPluginData.contains(model.getId()));
            if (full) {
                vm.putMap(Key.PROPERTIES, properties.getOrDefault(model.getId(), new HashMap<>()));
                vm.putList(Key.ATTRIBUTES, attributes.getOrDefault(model.getId(), new ArrayList<>()));
                Map<String, List<ValueMap>> modelRoles = roles.getOrDefault(model.getId(), new HashMap<>());
                // Only the three known role names are copied into the map; rows with any other
                // role name are loaded but not included.
                vm.putList(Key.MAINTAINERS, modelRoles.getOrDefault("MAINTAINER", new ArrayList<>()));
                vm.putList(Key.REVIEWERS, modelRoles.getOrDefault("REVIEWER", new ArrayList<>()));
                vm.putList(Key.APPROVERS, modelRoles.getOrDefault("APPROVER", new ArrayList<>()));
                vm.putList(Key.REMOVAL_HISTORY, removalHistory.getOrDefault(model.getId(), new ArrayList<>()));
            }
            result.add(vm);
        }
        return result;
    }

    private ValueMap toValueMap(ChartModelEntity model, boolean full, DBSymbolService symbolService) {
        ValueMap vm = new ValueMap(full ? ValueMap.Type.FULL : ValueMap.Type.HEADER, "ChartModelEntity");
        // The last-seen date is the model's last modification. When the map comes back to
        // saveModel, lockModel compares it against the stored model.
        vm.setLastSeenDate(model.getLastModified());
        vm.putLong(Key.ID, model.getId());
        vm.putString(Key.UUID, model.getUuid());
        vm.putString(Key.MODEL_TYPE, model.getModelType());
        vm.putString(Key.REFERENCE_ID, model.getReferenceID());
        vm.putString(Key.PREFIX, model.getPrefix());
        vm.putBoolean(Key.PREFIX_LOCKED, model.isPrefixLocked());
        // Editable is false when the revision is locked or when the user may not write the model.
        vm.putBoolean(Key.EDITABLE, !model.isRevisionLocked()
                && isWritable(ChartModelEntity.class, model.getRepositoryEntity().getId(), model.getId()));
        vm.putLong(Key.REPOSITORY_ID, model.getRepositoryEntity().getId());
        vm.putInteger(Key.REVISION, model.getRevision());
        vm.putBoolean(Key.REV_LOCKED, model.isRevisionLocked());
        vm.putDate(Key.LAST_MODIFIED, model.getLastModified());
        vm.putDate(Key.CREATED, model.getCreated());
        // A model without a workflow state is reported as EDITABLE.
        vm.putString(Key.WORKFLOW_STATE, model.getWorkflowState() == null ? "EDITABLE" : model.getWorkflowState());
        vm.putBoolean(Key.NOTIFY, model.isNotify());
        vm.putString(Key.TITLE, model.getDefaultTitle());
        vm.putString(Key.OWNER_NAME, DBSymbolService.fullName(model.getOwner()));
        vm.putString(Key.LAST_MODIFIED_BY_NAME, DBSymbolService.fullName(model.getLastModifiedBy()));
        vm.putString(Key.GROUP_NAME, model.getGroup() == null ? null : model.getGroup().getName());
        Map<Long, Map<String, Object>> languageMap = new HashMap<>();
        for (ModelLanguageEntity lang : model.getLanguages()) {
            Map<String, Object> entry = new HashMap<>();
            entry.put(Key.LANGUAGE_MAP_TITLE, lang.getTitle());
            entry.put(Key.LANGUAGE_MAP_TRANSLATED, lang.isTranslated());
            languageMap.put(lang.getLanguageEntity().getId(), entry);
        }
        vm.putMap(Key.LANGUAGE_MAP, languageMap);
        // Only full maps carry the owner, creator, group, permissions, revision log, subscribers
        // and history data.
        if (full) {
            vm.putValueMap(Key.OWNER, DBSymbolService.userMap(model.getOwner()));
            vm.putValueMap(Key.LAST_MODIFIED_BY, DBSymbolService.userMap(model.getLastModifiedBy()));
            vm.putValueMap(Key.CREATED_BY, DBSymbolService.userMap(model.getCreatedBy()));
            vm.putValueMap(Key.GROUP, symbolService.groupMap(model.getGroup(), model.getRepositoryEntity().getId()));
            vm.putBoolean(Key.LOCKED_FOR_EDITING, model.isLocked());
            vm.putInteger(Key.PARENT_REVISION, model.getParentRevision());
            vm.putInteger(Key.PERMISSIONS, model.getPermissions());
            List<ValueMap> log = new ArrayList<>();
            for (RevisionLogEntity entry : model.getRevisionLog()) {
                log.add(DBSymbolService.revisionLogMap(entry, model.getRevision(), model.getParentRevision()));
            }
            vm.putList(Key.REVISION_LOG, log);
            List<ValueMap> subscribers = new ArrayList<>();
            for (SubscriberEntity subscriber : model.getSubscribers()) {
                subscribers.add(DBNotificationService.subscriberMap(subscriber));
            }
            vm.putList(Key.SUBSCRIBERS, subscribers);
            vm.putString("path", model.getHistoryPath());
            vm.putBoolean("edited", model.isHistoryEdited());
        }
        return vm;
    }
}
