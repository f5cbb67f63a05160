/*
 * Manages revisions of chart models and symbols within workspaces, which are snapshot rows linked
 * to revisions through the snapshot_model and snapshot_symbol tables. newModel and newSymbol
 * always persist a copy with the next revision number and the old one as parent, then swap it into
 * the workspace's link table. A new symbol revision also gives new revisions to the locked models
 * that show it. Lock calls check a repository privilege and an edit lock before setting the
 * revision-locked flag and writing a log entry. Workspaces and snapshots are created by copying a
 * source's link rows, and read methods return ValueMaps, some filtered by read access.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;
import jakarta.persistence.Column;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Transient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.RevisionException;
import se.pelrabex.mt.server.RevisionLogType;
import se.pelrabex.mt.server.RevisionService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.Privileges;

import se.pelrabex.mt.web.beans.entities.BoundsEntity;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.EdgeEntity;
import se.pelrabex.mt.web.beans.entities.EdgeLanguageEntity;
import se.pelrabex.mt.web.beans.entities.ModelLanguageEntity;
import se.pelrabex.mt.web.beans.entities.RevisionLogEntity;
import se.pelrabex.mt.web.beans.entities.SnapshotEntity;
import se.pelrabex.mt.web.beans.entities.SymbolEntity;
import se.pelrabex.mt.web.beans.entities.SymbolLanguageEntity;
import se.pelrabex.mt.web.beans.entities.VertexEntity;

/**
 * Database implementation of the revision service: locked and new revisions of models and
 * symbols, their revision logs, new workspaces and snapshots, and the consistency of snapshots.
 */
public class DBRevisionService extends AbstractDBService implements RevisionService {

    /**
     * Finds, for a snapshot, each symbol row referenced by a vertex of one of its models when the
     * snapshot links no symbol with the same uuid. Any revision of that uuid counts as present, so
     * a model showing revision 2 of a symbol whose revision 3 is linked yields no row. ?1 is the
     * snapshot id, and the columns are the symbol id and uuid, read in that order by
     * checkMissingSymbolInSnapshot.
     */
    private static final String SQL_VERTEX_SYMBOLS_NOT_IN_SNAPSHOT =
            "SELECT DISTINCT s.id, s.uuid "
            + "FROM snapshot_model sm "
            + "JOIN vertex v ON v.fk_model = sm.fk_model "
            + "JOIN symbol s ON s.id = v.fk_symbol "
            + "WHERE sm.fk_snapshot = ?1 AND NOT EXISTS ("
            + "  SELECT 1 FROM snapshot_symbol ss "
            + "  JOIN symbol s2 ON s2.id = ss.fk_symbol "
            + "  WHERE ss.fk_snapshot = sm.fk_snapshot AND s2.uuid = s.uuid)";

    /**
     * Unlinks one model revision from a snapshot; ?1 is the snapshot id and ?2 the model id. It
     * runs before the new revision is linked, so the snapshot does not hold both.
     */
    private static final String SQL_REMOVE_MODEL_FROM_SNAPSHOT =
            "DELETE FROM snapshot_model WHERE fk_snapshot = ?1 AND fk_model = ?2";

    /**
     * The context goes to the base service, from which em, getUser, the privilege and access
     * checks and createService used below are inherited.
     */
    public DBRevisionService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * Adds to a snapshot the symbols that vertices of its models show but that the snapshot does
     * not hold in any revision.
     */
    public void checkMissingSymbolInSnapshot(long snapshotId) {
        // Flush first so model, vertex and link changes still pending in the persistence context
        // are written before the native query reads the tables; otherwise the query would see the
        // tables without them.
        em.flush();
        List<?> rows = em.createNativeQuery(SQL_VERTEX_SYMBOLS_NOT_IN_SNAPSHOT)
                .setParameter(1, snapshotId)
                .getResultList();
        // Each row is an Object[] of symbol id and uuid; the id comes back as some Number type,
        // hence the longValue conversion.
        for (Object row : rows) {
            Object[] cols = (Object[]) row;
            em.createNamedQuery("HistoryService.addSymbolToSnapshot")
                    .setParameter(1, snapshotId)
                    .setParameter(2, ((Number) cols[0]).longValue())
                    .setParameter(3, (String) cols[1])
                    .executeUpdate();
        }
    }

    /**
     * Creates the next revision of a model for a snapshot: a copy of the model with its titles,
     * vertices, edges and label bounds, with the revision number raised by one and the old
     * revision as parent. The snapshot then holds the new revision instead of the old one.
     *
     * @return The new revision
     */
    public ChartModelEntity createModelRevision(long snapshotId, long modelId) {
        ChartModelEntity model = em.find(ChartModelEntity.class, modelId);
        // copyOf carries over the scalar and reference fields but not the id or the collections,
        // so persisting the copy inserts a new row rather than updating the old one.
        ChartModelEntity copy = copyOf(model);
        // The new number is one above the highest revision of this uuid in the repository, not one
        // above the copied revision, so branching from an old revision does not reuse a number.
        // Example: copying revision 2 while revisions 1, 2 and 3 exist gives revision 4 with
        // parent revision 2.
        int maxRevision = model.getRevision();
        for (ChartModelEntity other : em.createNamedQuery("RevisionService.modelRevisions", ChartModelEntity.class)
                .setParameter("repositoryID", model.getRepositoryEntity().getId())
                .setParameter("uuid", model.getUuid())
                .getResultList()) {
            maxRevision = Math.max(maxRevision, other.getRevision());
        }
        copy.setRevision(maxRevision + 1);
        copy.setParentRevision(model.getRevision());
        // The copy starts open and without an edit lock, stamped as changed now by the current
        // user.
        copy.setRevisionLocked(false);
        copy.setLocked(null);
        copy.setLockedBy(null);
        copy.setLastModified(new Date());
        copy.setLastModifiedBy(getUser());
        // copyOf leaves collection fields unset, so fresh lists are given before children are
        // added; each child is copied and pointed back at its new owner.
        copy.setLanguages(new ArrayList<>());
        copy.setVertexEntities(new ArrayList<>());
        copy.setEdgeEntities(new ArrayList<>());

        for (ModelLanguageEntity lang : model.getLanguages()) {
            ModelLanguageEntity langCopy = copyOf(lang);
            langCopy.setModelEntity(copy);
            copy.getLanguages().add(langCopy);
        }
        // Maps each original vertex to its copy so edges, copied after all vertices, can be
        // reattached to the copies; an edge end not found among the model's vertices becomes null.
        Map<VertexEntity, VertexEntity> vertexMap = new HashMap<>();
        for (VertexEntity vertex : model.getVertexEntities()) {
            VertexEntity vertexCopy = copyOf(vertex);
            vertexCopy.setModelEntity(copy);
            vertexCopy.setBoundsEntitites(new ArrayList<>());
            for (BoundsEntity bounds : vertex.getBoundsEntitites()) {
                BoundsEntity boundsCopy = copyOf(bounds);
                boundsCopy.setVertexEntity(vertexCopy);
                vertexCopy.getBoundsEntitites().add(boundsCopy);
            }
            vertexMap.put(vertex, vertexCopy);
            copy.getVertexEntities().add(vertexCopy);
        }
        for (EdgeEntity edge : model.getEdgeEntities()) {
            EdgeEntity edgeCopy = copyOf(edge);
            edgeCopy.setModelEntity(copy);
            // After copyOf the edge still references the original vertices, so both ends are
            // replaced here.
            edgeCopy.setFromVertexEntity(vertexMap.get(edge.getFromVertexEntity()));
            edgeCopy.setToVertexEntity(vertexMap.get(edge.getToVertexEntity()));
            edgeCopy.setLanguages(new ArrayList<>());
            for (EdgeLanguageEntity lang : edge.getLanguages()) {
                EdgeLanguageEntity langCopy = copyOf(lang);
                langCopy.setEdgeEntity(edgeCopy);
                edgeCopy.getLanguages().add(langCopy);
            }
            edgeCopy.setBoundsEntities(new ArrayList<>());
            for (BoundsEntity bounds : edge.getBoundsEntities()) {
                BoundsEntity boundsCopy = copyOf(bounds);
                boundsCopy.setEdgeEntity(edgeCopy);
                edgeCopy.getBoundsEntities().add(boundsCopy);
            }
            copy.getEdgeEntities().add(edgeCopy);
        }
        // persist and flush give the copy its generated id, which the link-table statements below
        // need.
        em.persist(copy);
        em.flush();

        // The old revision is unlinked before the new one is linked, so the snapshot holds one
        // revision of the model; the old revision itself is not deleted here.
        em.createNativeQuery(SQL_REMOVE_MODEL_FROM_SNAPSHOT)
                .setParameter(1, snapshotId)
                .setParameter(2, modelId)
                .executeUpdate();
        em.createNamedQuery("HistoryService.addModelToSnapshot")
                .setParameter(1, snapshotId)
                .setParameter(2, copy.getId())
                .setParameter(3, copy.getUuid())
                .executeUpdate();
        updateRepositoryLastModifiedWithSnapshotId(snapshotId);
        return copy;
    }

    /**
     * The time in milliseconds since each model last changed its workflow state, read from its
     * revision log; models without a logged state change are left out.
     */
    @Override
    public Map<Long, Long> getTimeSinceWorkflowStatusChange(List<Long> modelIDs) {
        Map<Long, Long> result = new HashMap<>();
        // One clock reading for all models, so every result is measured against the same instant.
        long now = System.currentTimeMillis();
        for (Long id : modelIDs) {
            ChartModelEntity model = em.find(ChartModelEntity.class, id);
            // Unknown ids are skipped and get no entry in the map.
            if (model == null) {
                continue;
            }
            Date changed = null;
            String state = model.getWorkflowState();
            // The log is copied before sorting so the entity's own list keeps its order; every
            // entry needs a non-null timestamp for the comparator.
            List<RevisionLogEntity> log = new ArrayList<>(model.getRevisionLog());
            log.sort((a, b) -> a.getTimestamp().compareTo(b.getTimestamp()));
            String previous = null;
            // Walks the log in time order and records the timestamp of each entry whose state
            // differs from the last logged state; entries without a state are ignored. Example:
            // states A at t1, A at t2, B at t3 and null at t4 leave changed at t3 and previous at
            // B.
            for (RevisionLogEntity entry : log) {
                if (entry.getWorkflowState() != null && !entry.getWorkflowState().equals(previous)) {
                    changed = entry.getTimestamp();
                    previous = entry.getWorkflowState();
                }
            }
            // The time counts only when the last logged state is the model's current state; a
            // model now in a state never logged, or with no state entries, is left out. With the
            // example above and a current state B, the value is now minus t3 in milliseconds.
            if (changed != null && state != null && state.equals(previous)) {
                result.put(id, now - changed.getTime());
            }
        }
        return result;
    }

    @Override
    public List<ValueMap> getLogEntriesForModels(List<Long> modelIDs) {
        // Entries of all found models are appended in the given id order and each model's log
        // order; unknown ids add nothing.
        List<ValueMap> result = new ArrayList<>();
        for (Long id : modelIDs) {
            ChartModelEntity model = em.find(ChartModelEntity.class, id);
            if (model != null) {
                for (RevisionLogEntity entry : model.getRevisionLog()) {
                    // Each map carries the revision and parent revision of the entity that owns
                    // the log.
                    result.add(DBSymbolService.revisionLogMap(entry, model.getRevision(), model.getParentRevision()));
                }
            }
        }
        return result;
    }

    @Override
    public List<ValueMap> getLogEntriesForSymbols(List<Long> symbolIDs) {
        List<ValueMap> result = new ArrayList<>();
        for (Long id : symbolIDs) {
            SymbolEntity symbol = em.find(SymbolEntity.class, id);
            if (symbol != null) {
                for (RevisionLogEntity entry : symbol.getRevisionLog()) {
                    result.add(DBSymbolService.revisionLogMap(entry, symbol.getRevision(), symbol.getParentRevision()));
                }
            }
        }
        return result;
    }

    /**
     * The symbols shown in a model whose revision is not locked.
     */
    @Override
    public List<ValueMap> getOpenSymbolsInModel(long modelID) {
        // The query may return a symbol more than once; the LinkedHashSet drops repeats while
        // keeping first-seen order.
        List<SymbolEntity> symbols = new ArrayList<>(new LinkedHashSet<>(
                em.createNamedQuery("ModelService.symbolsInModel", SymbolEntity.class)
                        .setParameter("modelID", modelID)
                        .getResultList()));
        // Revision-locked symbols are removed, leaving the open ones.
        symbols.removeIf(SymbolEntity::isRevisionLocked);
        return createService(DBSymbolService.class).toSymbolMaps(symbols, true);
    }

    /**
     * The models of a workspace with a locked revision that show a symbol.
     *
     * @param symbolID The workspace
     * @param workspaceID The symbol
     */
    @Override
    public List<ValueMap> getLockedModelsUsingSymbol(long symbolID, long workspaceID) {
        // Unknown ids and models whose revision is open are dropped; ids.contains keeps each id
        // once in first-seen order.
        List<Long> ids = new ArrayList<>();
        for (Long id : em.createNamedQuery("ModelService.modelIdsShowingSymbolInSnapshot", Long.class)
                .setParameter("snapshotID", symbolID)
                .setParameter("symbolID", workspaceID)
                .getResultList()) {
            ChartModelEntity model = em.find(ChartModelEntity.class, id);
            if (model != null && model.isRevisionLocked() && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return createService(DBModelService.class).getModels(ids);
    }

    /**
     * Locks the models and symbols for the current user if none has been changed by others
     * since the client read it.
     *
     * @return Whether every lock was obtained
     */
    @Override
    public boolean obtainLocks(Map<Long, Date> openModels, Map<Long, Date> openSymbols) {
        // Models are locked before symbols, each against the time the client last read it; the
        // first LockException or OutOfDateException ends the loop.
        try {
            for (Map.Entry<Long, Date> entry : openModels.entrySet()) {
                lockModel(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<Long, Date> entry : openSymbols.entrySet()) {
                lockSymbol(entry.getKey(), entry.getValue());
            }
            return true;
        } catch (LockException | OutOfDateException ex) {
            return false;
        }
    }

    /**
     * Locks the revision of a model together with the open revisions of the symbols it shows.
     *
     * @param user The message of the revision log
     * @return The log entry of the model, with the symbols locked along as "lockedSymbols"
     */
    @Override
    public ValueMap lockModel(long modelID, Date timestamp, Map<Long, Date> symbolsInModel, String user)
            throws LockException, OutOfDateException, RevisionException {
        ChartModelEntity model = em.find(ChartModelEntity.class, modelID);
        if (model == null) {
            throw new IllegalArgumentException("No model " + modelID);
        }
        // The privilege check comes first, then the edit lock with its timestamp check, and only
        // then the revision-lock test, so a user without the privilege gets AccessDeniedException
        // even for a model already revision-locked.
        checkSnapshotLock(model.getRepositoryEntity().getId());
        lockModel(model, timestamp);
        // A model whose revision is already locked cannot be locked again; the RevisionException
        // comes after the edit-lock call has run.
        if (model.isRevisionLocked()) {
            throw new RevisionException();
        }
        model.setRevisionLocked(true);
        // The user argument becomes the log message; the entry is also added to the model's list
        // so later reads in this transaction see it.
        RevisionLogEntity log = new RevisionLogEntity(getUser(), model, RevisionLogType.LOCKED_MODEL_BY_USER, user);
        em.persist(log);
        model.getRevisionLog().add(log);
        List<SymbolEntity> locked = new ArrayList<>();
        // The symbols shown by the model, without repeats; those already revision-locked are left
        // alone and not reported.
        for (SymbolEntity symbol : new LinkedHashSet<>(em.createNamedQuery("ModelService.symbolsInModel", SymbolEntity.class)
                .setParameter("modelID", modelID)
                .getResultList())) {
            if (!symbol.isRevisionLocked()) {
                // The client's last-read time for the symbol is used when sent; otherwise the
                // symbol's own last change time is used, so a symbol the client did not list is
                // compared against itself.
                Date known = symbolsInModel == null ? null : symbolsInModel.get(symbol.getId());
                lockSymbol(symbol, known == null ? symbol.getLastModified() : known);
                symbol.setRevisionLocked(true);
                RevisionLogEntity symbolLog = new RevisionLogEntity(getUser(), symbol, RevisionLogType.LOCKED_SYMBOL_IN_MODEL, user);
                // The trigger ties each symbol entry to the model entry, marking the symbol as
                // locked because of this model.
                symbolLog.setTrigger(log);
                em.persist(symbolLog);
                symbol.getRevisionLog().add(symbolLog);
                locked.add(symbol);
            }
        }
        // flush writes the log entries and flags before the repository timestamp is updated and
        // the result is built.
        em.flush();
        updateRepositoryLastModified(model.getRepositoryEntity());
        ValueMap vm = DBSymbolService.revisionLogMap(log, model.getRevision(), model.getParentRevision());
        vm.putList(Key.LOCKED_SYMBOLS, createService(DBSymbolService.class).toSymbolMaps(locked, true));
        return vm;
    }

    /**
     * Creates a workspace branched from a locked one: it holds the same model and symbol
     * revisions.
     *
     * @param repID The workspace branched from
     */
    @Override
    public ValueMap createWorkspace(Long repID, String title) {
        SnapshotEntity parent = em.find(SnapshotEntity.class, repID);
        if (parent == null) {
            throw new IllegalArgumentException("No workspace " + repID);
        }
        // The privilege is checked against the repository of the source workspace, which the copy
        // also belongs to.
        checkSnapshotCreate(parent.getRepositoryID());
        SnapshotEntity child = copySnapshot(parent, title);
        // The new workspace is stored inactive; copySnapshot has already made it unlocked.
        child.setActive(false);
        return DBRepositoryService.snapshotMap(child, true);
    }

    /**
     * Takes a snapshot of a workspace: a locked workspace holding the same model and symbol
     * revisions, whose revisions are locked so that later changes in the workspace go to new
     * revisions.
     *
     * @return The snapshot
     */
    @Override
    public ValueMap createSnapshot(long workspaceID, String title) {
        SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
        if (workspace == null) {
            throw new IllegalArgumentException("No workspace " + workspaceID);
        }
        checkSnapshotCreate(workspace.getRepositoryID());
        // The snapshot is a locked, inactive copy linking the very same revision rows as the
        // workspace.
        SnapshotEntity snapshot = copySnapshot(workspace, title);
        snapshot.setActive(false);
        snapshot.setLocked(true);
        // Locking the revisions the workspace links means workspace and snapshot keep sharing
        // them: a later newModel or newSymbol creates a new revision and relinks only the
        // workspace. These flag changes are on managed entities and reach the database when the
        // persistence context flushes.
        for (ChartModelEntity model : em.createNamedQuery("ModelService.modelsInSnapshot", ChartModelEntity.class)
                .setParameter("snapshotID", workspaceID)
                .getResultList()) {
            model.setRevisionLocked(true);
        }
        for (SymbolEntity symbol : em.createNamedQuery("SymbolService.symbolsInSnapshot", SymbolEntity.class)
                .setParameter("snapshotID", workspaceID)
                .getResultList()) {
            symbol.setRevisionLocked(true);
        }
        return DBRepositoryService.snapshotMap(snapshot, true);
    }

    /**
     * Creates the next revision of a model in a workspace.
     *
     * @param dirID The workspace
     * @param typeID The model
     * @param user The message of the revision log
     * @return The ids of the new revisions by entity type
     */
    @Override
    public Map<String, Collection<Long>> newModel(long dirID, long typeID, Date timestamp, String user)
            throws LockException, OutOfDateException {
        ChartModelEntity model = em.find(ChartModelEntity.class, typeID);
        if (model == null) {
            throw new IllegalArgumentException("No model " + typeID);
        }
        // Write access is checked for this model in its repository before any lock is taken.
        if (!isWritable(ChartModelEntity.class, model.getRepositoryEntity().getId(), typeID)) {
            throw new AccessDeniedException("User cannot change the model " + typeID);
        }
        // The edit lock, with its check against the client's timestamp, must succeed before the
        // copy is made.
        lockModel(model, timestamp);
        // dirID is the snapshot in which the new revision replaces the old one.
        ChartModelEntity copy = createModelRevision(dirID, typeID);
        RevisionLogEntity log = new RevisionLogEntity(getUser(), copy, RevisionLogType.NEW_MODEL_BY_USER, user);
        em.persist(log);
        // The new revision starts with a fresh log whose only entry is this one, whatever copyOf
        // left in the log field.
        copy.setRevisionLog(new ArrayList<>(List.of(log)));
        // Keys are entity class names; no symbol revision is created here, so the symbol list is
        // empty.
        Map<String, Collection<Long>> result = new HashMap<>();
        result.put("ChartModelEntity", new ArrayList<>(List.of(copy.getId())));
        result.put("SymbolEntity", new ArrayList<>());
        return result;
    }

    /**
     * Locks the revision of a symbol.
     *
     * @param user The message of the revision log
     * @return The log entry
     */
    @Override
    public ValueMap lockSymbol(long symbolID, Date timestamp, String user)
            throws LockException, OutOfDateException, RevisionException {
        SymbolEntity symbol = em.find(SymbolEntity.class, symbolID);
        if (symbol == null) {
            throw new IllegalArgumentException("No symbol " + symbolID);
        }
        // Same order as for models: privilege, then edit lock with timestamp check, then the
        // revision-lock test, which throws RevisionException for a symbol already locked.
        checkSnapshotLock(symbol.getRepositoryEntity().getId());
        lockSymbol(symbol, timestamp);
        if (symbol.isRevisionLocked()) {
            throw new RevisionException();
        }
        symbol.setRevisionLocked(true);
        RevisionLogEntity log = new RevisionLogEntity(getUser(), symbol, RevisionLogType.LOCKED_SYMBOL_BY_USER, user);
        em.persist(log);
        symbol.getRevisionLog().add(log);
        // Only the symbol itself is locked; the models showing it are not changed.
        updateRepositoryLastModified(symbol.getRepositoryEntity());
        return DBSymbolService.revisionLogMap(log, symbol.getRevision(), symbol.getParentRevision());
    }

    /**
     * Creates the next revision of a symbol in a workspace. The models of the workspace that show
     * the symbol show the new revision; a model whose revision is locked gets a new revision
     * first.
     *
     * @param modelID The workspace
     * @param typeID The symbol
     * @param user The message of the revision log
     * @return The ids of the new revisions by entity type
     */
    @Override
    public Map<String, Collection<Long>> newSymbol(long modelID, long typeID, Date timestamp, String user)
            throws LockException, OutOfDateException {
        SymbolEntity symbol = em.find(SymbolEntity.class, typeID);
        if (symbol == null) {
            throw new IllegalArgumentException("No symbol " + typeID);
        }
        if (!isWritable(SymbolEntity.class, symbol.getRepositoryEntity().getId(), typeID)) {
            throw new AccessDeniedException("User cannot change the symbol " + typeID);
        }
        // The edit lock with its timestamp check runs on the old revision, which otherwise stays
        // as it is.
        lockSymbol(symbol, timestamp);
        SymbolEntity copy = copyOf(symbol);
        // The copy keeps the uuid that ties all revisions of the symbol together, which
        // maxSymbolRevision and the snapshot link rely on.
        copy.setUuid(symbol.getUuid());
        // One above the highest revision of the uuid. Example: copying revision 3 while revision 5
        // exists gives revision 6 with parent 3.
        copy.setRevision(maxSymbolRevision(symbol.getUuid()) + 1);
        copy.setParentRevision(symbol.getRevision());
        copy.setRevisionLocked(false);
        copy.setLocked(null);
        copy.setLockedBy(null);
        copy.setLastModified(new Date());
        copy.setLastModifiedBy(getUser());
        copy.setLanguages(new ArrayList<>());
        // Language rows are copied and pointed at the new revision.
        for (SymbolLanguageEntity lang : symbol.getLanguages()) {
            SymbolLanguageEntity langCopy = copyOf(lang);
            langCopy.setSymbolEntity(copy);
            copy.getLanguages().add(langCopy);
        }
        // This entry becomes the copy's whole log and is also the trigger of the model log entries
        // written below.
        RevisionLogEntity log = new RevisionLogEntity(getUser(), copy, RevisionLogType.NEW_SYMBOL_BY_USER, user);
        copy.setRevisionLog(new ArrayList<>(List.of(log)));
        // persist and flush give the copy its id, which is written into the SQL that copies the
        // old revision's property rows to the new one.
        em.persist(copy);
        em.flush();
        new NativeQuery.Longs(em, "INSERT INTO symbol_property (fk_symbol, plugin_uuid, property_name, property_value) "
                + "SELECT " + copy.getId() + ", plugin_uuid, property_name, property_value FROM symbol_property WHERE fk_symbol IN ?")
                .setListParam(1, List.of(symbol.getId()))
                .executeUpdate();

        Map<String, Collection<Long>> result = new HashMap<>();
        result.put("SymbolEntity", new ArrayList<>(List.of(copy.getId())));
        List<Long> models = new ArrayList<>();
        // Models of the workspace that show the old symbol, without repeats.
        for (Long id : new LinkedHashSet<>(em.createNamedQuery("ModelService.modelIdsShowingSymbolInSnapshot", Long.class)
                .setParameter("snapshotID", modelID)
                .setParameter("symbolID", typeID)
                .getResultList())) {
            ChartModelEntity model = em.find(ChartModelEntity.class, id);
            // A locked model first gets a new revision in the workspace, whose vertices are then
            // repointed; an open model is changed in place and not listed in the result.
            if (model.isRevisionLocked()) {
                model = createModelRevision(modelID, id);
                RevisionLogEntity modelLog = new RevisionLogEntity(getUser(), model,
                        RevisionLogType.NEW_MODEL_CONTAINS_SYMBOL, user);
                modelLog.setTrigger(log);
                em.persist(modelLog);
                models.add(model.getId());
            }
            // The vertex copies made by createModelRevision keep the symbol references of the
            // originals, so matching the old symbol id finds them in both cases.
            for (VertexEntity vertex : model.getVertexEntities()) {
                if (vertex.getSymbolEntity().getId() == typeID) {
                    vertex.setSymbolEntity(copy);
                }
            }
        }
        result.put("ChartModelEntity", models);
        // The workspace link is swapped from the old symbol revision to the new one, removing
        // before adding as for models.
        em.createNamedQuery("SymbolService.removeFromSnapshot")
                .setParameter(1, modelID)
                .setParameter(2, typeID)
                .executeUpdate();
        em.createNamedQuery("HistoryService.addSymbolToSnapshot")
                .setParameter(1, modelID)
                .setParameter(2, copy.getId())
                .setParameter(3, copy.getUuid())
                .executeUpdate();
        updateRepositoryLastModified(copy.getRepositoryEntity());
        return result;
    }

    /**
     * Writes a change of a model revision to its log, with a picture of the model.
     *
     * @param trigger The message
     * @param message The model drawn as SVG
     */
    @Override
    public ValueMap addLogEntryToModel(long entityID, String trigger, String message) {
        ChartModelEntity model = em.find(ChartModelEntity.class, entityID);
        if (model == null) {
            throw new IllegalArgumentException("No model " + entityID);
        }
        // Stored as CHANGES_IN_REVISION with both texts; no lock or revision flag changes.
        RevisionLogEntity log = new RevisionLogEntity(getUser(), model, RevisionLogType.CHANGES_IN_REVISION, trigger, message);
        em.persist(log);
        model.getRevisionLog().add(log);
        // Flushed so the entry is written before it is mapped into the result.
        em.flush();
        return DBSymbolService.revisionLogMap(log, model.getRevision(), model.getParentRevision());
    }

    @Override
    public ValueMap addLogEntryToSymbol(long entityID, String message) {
        SymbolEntity symbol = em.find(SymbolEntity.class, entityID);
        if (symbol == null) {
            throw new IllegalArgumentException("No symbol " + entityID);
        }
        // The symbol form takes a single text; otherwise it matches addLogEntryToModel.
        RevisionLogEntity log = new RevisionLogEntity(getUser(), symbol, RevisionLogType.CHANGES_IN_REVISION, message);
        em.persist(log);
        symbol.getRevisionLog().add(log);
        em.flush();
        return DBSymbolService.revisionLogMap(log, symbol.getRevision(), symbol.getParentRevision());
    }

    /**
     * The revisions of a model in a repository.
     *
     * @param modelID The repository
     * @param user The UUID of the model
     */
    @Override
    public List<ValueMap> getModelRevisions(long modelID, String user) {
        List<ValueMap> result = new ArrayList<>();
        for (ChartModelEntity model : em.createNamedQuery("RevisionService.modelRevisions", ChartModelEntity.class)
                .setParameter("repositoryID", modelID)
                .setParameter("uuid", user)
                .getResultList()) {
            // Each revision is checked for read access on its own, so unreadable revisions are
            // left out rather than failing the call.
            if (isReadable(ChartModelEntity.class, modelID, model.getId())) {
                result.add(revisionInfo("ChartModelEntity", model.getId(), model.getRevision(), model.getParentRevision(),
                        model.isRevisionLocked(), model.getWorkflowState()));
            }
        }
        return result;
    }

    /**
     * The revisions of a symbol in a repository.
     *
     * @param symbolID The repository
     * @param user The UUID of the symbol
     */
    @Override
    public List<ValueMap> getSymbolRevisions(long symbolID, String user) {
        List<ValueMap> result = new ArrayList<>();
        for (SymbolEntity symbol : em.createNamedQuery("RevisionService.symbolRevisions", SymbolEntity.class)
                .setParameter("repositoryID", symbolID)
                .setParameter("uuid", user)
                .getResultList()) {
            if (isReadable(SymbolEntity.class, symbolID, symbol.getId())) {
                // Symbols have no workflow state, so null is passed.
                result.add(revisionInfo("SymbolEntity", symbol.getId(), symbol.getRevision(), symbol.getParentRevision(),
                        symbol.isRevisionLocked(), null));
            }
        }
        return result;
    }

    /**
     * The log entries of every revision of a model.
     *
     * @param modelID The repository
     * @param user The UUID of the model
     */
    @Override
    public List<ValueMap> getAllLogEntriesForModel(long modelID, String user) {
        List<ValueMap> result = new ArrayList<>();
        for (ChartModelEntity model : em.createNamedQuery("RevisionService.modelRevisions", ChartModelEntity.class)
                .setParameter("repositoryID", modelID)
                .setParameter("uuid", user)
                .getResultList()) {
            if (!isReadable(ChartModelEntity.class, modelID, model.getId())) {
                continue;
            }
            // Each entry keeps the revision numbers of the revision it belongs to.
            for (RevisionLogEntity entry : model.getRevisionLog()) {
                result.add(DBSymbolService.revisionLogMap(entry, model.getRevision(), model.getParentRevision()));
            }
        }
        // Entries of all readable revisions are merged and sorted oldest first; every map needs a
        // non-null timestamp for the sort.
        result.sort((a, b) -> a.getDate(Key.TIMESTAMP).compareTo(b.getDate(Key.TIMESTAMP)));
        return result;
    }

    /**
     * The log entries of every revision of a symbol.
     *
     * @param symbolID The repository
     * @param user The UUID of the symbol
     */
    @Override
    public List<ValueMap> getAllLogEntriesForSymbol(long symbolID, String user) {
        List<ValueMap> result = new ArrayList<>();
        for (SymbolEntity symbol : em.createNamedQuery("RevisionService.symbolRevisions", SymbolEntity.class)
                .setParameter("repositoryID", symbolID)
                .setParameter("uuid", user)
                .getResultList()) {
            if (!isReadable(SymbolEntity.class, symbolID, symbol.getId())) {
                continue;
            }
            for (RevisionLogEntity entry : symbol.getRevisionLog()) {
                result.add(DBSymbolService.revisionLogMap(entry, symbol.getRevision(), symbol.getParentRevision()));
            }
        }
        // Same merge and oldest-first sort as for models.
        result.sort((a, b) -> a.getDate(Key.TIMESTAMP).compareTo(b.getDate(Key.TIMESTAMP)));
        return result;
    }

    private ValueMap revisionInfo(String entityType, long id, Integer revision, Integer parentRevision,
            boolean locked, String workflowState) {
        // Typed OTHER and tagged with the given entity type name, such as "ChartModelEntity"; keys
        // are string literals, not Key constants.
        ValueMap vm = new ValueMap(ValueMap.Type.OTHER, entityType);
        vm.putLong("id", id);
        vm.putInteger("revision", revision);
        vm.putInteger("parentRevision", parentRevision);
        vm.putBoolean("revisionLocked", locked);
        vm.putString("workflowState", workflowState);
        return vm;
    }

    private int maxSymbolRevision(String uuid) {
        Integer max = em.createNamedQuery("RevisionService.maxSymbolRevision", Integer.class)
                .setParameter("uuid", uuid)
                .getSingleResult();
        // The query yields null when the uuid has no revision, which counts as 0, so a first
        // revision would be numbered 1; the query is given only the uuid, with no repository.
        return max == null ? 0 : max;
    }

    /**
     * A new workspace of the same repository holding the revisions of the given one.
     */
    private SnapshotEntity copySnapshot(SnapshotEntity source, String title) {
        SnapshotEntity copy = new SnapshotEntity(title);
        copy.setRepository(source.getRepository());
        copy.setCreationDate(new Date());
        copy.setConfig(source.getConfig());
        // The source is recorded as parent, so workspaces and snapshots form a tree.
        copy.setParent(source);
        copy.setLocked(false);
        // persist and flush give the copy an id before the named queries copy the model and symbol
        // link rows, parameter 1 being the new snapshot and 2 the source.
        em.persist(copy);
        em.flush();
        em.createNamedQuery("RevisionService.copySnapshotModels")
                .setParameter(1, copy.getId())
                .setParameter(2, source.getId())
                .executeUpdate();
        em.createNamedQuery("RevisionService.copySnapshotSymbols")
                .setParameter(1, copy.getId())
                .setParameter(2, source.getId())
                .executeUpdate();
        updateRepositoryLastModified(source.getRepository());
        return copy;
    }

    private void checkSnapshotCreate(long repositoryID) {
        Privileges privileges = getPrivileges(repositoryID);
        // No privileges for the repository counts the same as lacking the privilege.
        if (privileges == null || !privileges.hasPrivilege(Privileges.Privilege.SNAPSHOT_CREATE)) {
            throw new AccessDeniedException("User cannot create workspaces in this repository");
        }
    }

    private void checkSnapshotLock(long repositoryID) {
        Privileges privileges = getPrivileges(repositoryID);
        if (privileges == null || !privileges.hasPrivilege(Privileges.Privilege.SNAPSHOT_LOCK)) {
            throw new AccessDeniedException("User cannot lock revisions in this repository");
        }
    }

    /**
     * A new, unsaved entity with the persistent values of the given one: every mapped field except
     * the id, read-only column mirrors and the one-to-many and many-to-many collections, which
     * the caller fills for the copy.
     */
    @SuppressWarnings("unchecked")
    private static <T> T copyOf(T entity) {
        try {
            // The runtime class is used, so a subclass instance is copied as that subclass; it
            // needs a no-argument constructor of any visibility.
            Class<T> type = (Class<T>) entity.getClass();
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T copy = constructor.newInstance();
            // Walks up the class chain so fields declared in superclasses are copied too.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Skipped are static and transient fields, the id so persist assigns a new
                    // one, and collection and one-to-one fields. Many-to-one and other references
                    // are kept as the same object, so a copied vertex still points to the original
                    // symbol and a copied edge to the original vertices.
                    if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                            || field.isAnnotationPresent(Id.class) || field.isAnnotationPresent(Transient.class)
                            || field.isAnnotationPresent(OneToMany.class) || field.isAnnotationPresent(ManyToMany.class)
                            || field.isAnnotationPresent(OneToOne.class)) {
                        continue;
                    }
                    Column column = field.getAnnotation(Column.class);
                    // Columns not written on insert are left unset on the copy.
                    if (column != null && !column.insertable()) {
                        continue;
                    }
                    field.setAccessible(true);
                    // The value is assigned as is, so mutable values such as dates are shared
                    // between original and copy.
                    field.set(copy, field.get(entity));
                }
            }
            return copy;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot copy " + entity.getClass().getName(), ex);
        }
    }
}
