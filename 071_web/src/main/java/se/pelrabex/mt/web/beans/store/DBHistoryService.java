/*
 * Stores and queries history data for repository entities: a history path and edited flag on each
 * entity, and removal histories keyed by model or snapshot plus entity UUID. A snapshot's removal
 * history drives getRemovedModels and getRemovedSymbols. These match each removed UUID against
 * stored rows with the same path and keep the highest revision per UUID. restoreModel and
 * restoreSymbol link a removed entity back into a snapshot with positional named queries, delete
 * its removal-history row, and then ask DBRevisionService to check for missing symbols. Writes
 * also update the owning repository's last-modified date through helpers from AbstractDBService,
 * which also supplies the entity manager em.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import se.pelrabex.mt.server.HistoryService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.DescriptionTypeEntity;
import se.pelrabex.mt.web.beans.entities.DocumentTypeEntity;
import se.pelrabex.mt.web.beans.entities.EdgeEntity;
import se.pelrabex.mt.web.beans.entities.ExternalDocEntity;
import se.pelrabex.mt.web.beans.entities.HistoryEnabled;
import se.pelrabex.mt.web.beans.entities.ListEntity;
import se.pelrabex.mt.web.beans.entities.ModelRemovalHistoryEntity;
import se.pelrabex.mt.web.beans.entities.SnapshotEntity;
import se.pelrabex.mt.web.beans.entities.SnapshotRemovalHistoryEntity;
import se.pelrabex.mt.web.beans.entities.SymbolEntity;
import se.pelrabex.mt.web.beans.entities.VariableEntity;
import se.pelrabex.mt.web.beans.entities.VertexEntity;

public class DBHistoryService extends AbstractDBService implements HistoryService {
    public DBHistoryService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * Each map names its entity by "entityType", a simple class name, and by "entityID". If
     * findEntity does not know the type or finds no row, the map is skipped without error. Path
     * and edited flag are set on the managed entity, so they are saved with the transaction
     * without an explicit merge.
     */
    @Override
    public void updateHistories(Collection<ValueMap> maps) {
        for (ValueMap vm : maps) {
            HistoryEnabled history = findEntity(vm.getString("entityType"), vm.getLong("entityID"));
            if (history != null) {
                history.setHistoryPath(vm.getString("path"));
                history.setHistoryEdited(vm.getBoolean("edited"));
                // The repository is resolved for each entity, so a batch that spans several
                // repositories updates the timestamp of each one.
                updateRepositoryLastModified(getRepositoryId(history));
            }
        }
    }

    /**
     * Each row is read in column order: model id, entity UUID, path. The nextLong/nextString calls
     * must follow the named query's select list. The result maps use the same keys that
     * saveRemovalHistoryForModels reads.
     */
    @Override
    public List<ValueMap> getRemovalHistoryForModels(List<Long> modelIDList) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("HistoryService.modelRemovalHistories")
                .setParameter("idList", modelIDList).getResultList());
        List<ValueMap> result = new ArrayList<>();
        while (rs.nextRow()) {
            ValueMap vm = new ValueMap(ValueMap.Type.OTHER, "RemovalHistory");
            vm.putLong("modelID", rs.nextLong());
            vm.putString("entityUUID", rs.nextString());
            vm.putString("path", rs.nextString());
            result.add(vm);
        }
        return result;
    }

    /**
     * Upserts by the composite key (modelID, entityUUID): an existing row gets the new path, and
     * otherwise a new row is persisted. Entries with a null or empty path are skipped entirely, so
     * they neither create a row nor change an existing one.
     */
    @Override
    public void saveRemovalHistoryForModels(List<ValueMap> removed) {
        for (ValueMap vm : removed) {
            long modelID = vm.getLong("modelID");
            String entityUUID = vm.getString("entityUUID");
            String path = vm.getString("path");
            if (path != null && !path.isEmpty()) {
                ModelRemovalHistoryEntity.ModelRemovalHistoryID pk = new ModelRemovalHistoryEntity.ModelRemovalHistoryID(modelID, entityUUID);
                ModelRemovalHistoryEntity r = em.find(ModelRemovalHistoryEntity.class, pk);
                if (r == null) {
                    r = new ModelRemovalHistoryEntity(modelID, entityUUID, path);
                    em.persist(r);
                } else {
                    r.setHistoryPath(path);
                }
                // The repository timestamp is updated only while the model row still exists. For a
                // model id with no row, the history is still saved but no repository is touched.
                Optional.ofNullable(em.find(ChartModelEntity.class, modelID)).
                    map(model -> model.getRepositoryEntity()).
                    ifPresent(DBHistoryService.this::updateRepositoryLastModified);
            }
        }
    }

    /**
     * Same as getRemovalHistoryForModels, but keyed by snapshot id, with "snapshotID" as the map
     * key.
     */
    @Override
    public List<ValueMap> getRemovalHistoryForSnapshots(List<Long> snapshotIDList) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("HistoryService.snapshotRemovalHistories")
                .setParameter("idList", snapshotIDList).getResultList());
        List<ValueMap> result = new ArrayList<>();
        while (rs.nextRow()) {
            ValueMap vm = new ValueMap(ValueMap.Type.OTHER, "RemovalHistory");
            vm.putLong("snapshotID", rs.nextLong());
            vm.putString("entityUUID", rs.nextString());
            vm.putString("path", rs.nextString());
            result.add(vm);
        }
        return result;
    }

    /**
     * Upserts by (snapshotID, entityUUID) like the model variant, but every entry is written
     * whatever its path value. The repository is looked up through the snapshot id once per entry.
     */
    @Override
    public void saveRemovalHistoryForSnapshots(List<ValueMap> removed) {
        for (ValueMap vm : removed) {
            long snapshotID = vm.getLong("snapshotID");
            String entityUUID = vm.getString("entityUUID");
            String path = vm.getString("path");
            SnapshotRemovalHistoryEntity.SnapshotRemovalHistoryID pk = new SnapshotRemovalHistoryEntity.SnapshotRemovalHistoryID(snapshotID, entityUUID);
            SnapshotRemovalHistoryEntity r = em.find(SnapshotRemovalHistoryEntity.class, pk);
            if (r == null) {
                r = new SnapshotRemovalHistoryEntity(snapshotID, entityUUID, path);
                em.persist(r);
            } else {
                r.setHistoryPath(path);
            }
            updateRepositoryLastModifiedWithSnapshotId(snapshotID);
        }
    }

    /**
     * Builds a UUID-to-path map from the snapshot's removal history, then queries candidate model
     * rows by UUID. A row counts only if its path equals the recorded path, and among matches the
     * highest revision wins. Example: UUID u recorded with path "/a" and rows (id 7, rev 1, "/a"),
     * (id 9, rev 3, "/a"), (id 12, rev 4, "/b") gives 9. The order of the result follows HashMap
     * iteration and is not defined.
     */
    @Override
    public List<Long> getRemovedModels(long snapshotId) {
        Map<String, String> historyMap = new HashMap<>();
        getRemovalHistoryForSnapshots(Arrays.asList(snapshotId)).stream().
            forEach(vm -> historyMap.put(vm.getString("entityUUID"), vm.getString("path")));
        List<Long> result = new ArrayList<>();
        if (!historyMap.isEmpty()) {
            Map<String, Map.Entry<Integer, Long>> revMap = new HashMap<>();
            // UUIDs go to the query in groups through subLists with size 500. revMap collects
            // results across all groups, so a UUID's best revision is kept even if its rows arrive
            // in different groups.
            subLists(historyMap.keySet(), 500, uuids -> {
                JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("HistoryService.removedModels")
                        .setParameter("uuidList", uuids).getResultList());
                while (rs.nextRow()) {
                    long modelId = rs.nextLong();
                    String modelUUID = rs.nextString();
                    int rev = rs.nextInteger();
                    String path = rs.nextString();
                    if (Objects.equals(path, historyMap.get(modelUUID))) {
                        Map.Entry<Integer, Long> entry = revMap.get(modelUUID);
                        // The strict comparison means that when two rows tie on revision, the
                        // first one seen is kept.
                        if (entry == null || (rev > entry.getKey())) {
                            revMap.put(modelUUID, new AbstractMap.SimpleEntry<>(rev, modelId));
                        }
                    }
                }
            });
            revMap.values().stream().
                map(Map.Entry::getValue).
                forEach(result::add);
        }
        return result;
    }

    /**
     * Same algorithm as getRemovedModels, run over symbol rows through the removedSymbols query.
     */
    @Override
    public List<Long> getRemovedSymbols(long snapshotId) {
        Map<String, String> historyMap = new HashMap<>();
        getRemovalHistoryForSnapshots(Arrays.asList(snapshotId)).stream().
            forEach(vm -> historyMap.put(vm.getString("entityUUID"), vm.getString("path")));
        List<Long> result = new ArrayList<>();
        if (!historyMap.isEmpty()) {
            Map<String, Map.Entry<Integer, Long>> revMap = new HashMap<>();
            subLists(historyMap.keySet(), 500, uuids -> {
                JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("HistoryService.removedSymbols")
                        .setParameter("uuidList", uuids).getResultList());
                while (rs.nextRow()) {
                    long symbolId = rs.nextLong();
                    String symbolUUID = rs.nextString();
                    int rev = rs.nextInteger();
                    String path = rs.nextString();
                    if (Objects.equals(path, historyMap.get(symbolUUID))) {
                        Map.Entry<Integer, Long> entry = revMap.get(symbolUUID);
                        if (entry == null || (rev > entry.getKey())) {
                            revMap.put(symbolUUID, new AbstractMap.SimpleEntry<>(rev, symbolId));
                        }
                    }
                }
            });
            revMap.values().stream().
                map(entry -> entry.getValue()).
                forEach(result::add);
        }
        return result;
    }

    /**
     * Returns null when the snapshot or model does not exist, the model belongs to another
     * repository, or a model with the same UUID is already in the snapshot. Otherwise each
     * vertex's symbol is remapped to the symbol with the same UUID in the snapshot, restoring it
     * first if it is absent. The model is then linked and its id is returned.
     */
    @Override
    public Long restoreModel(long snapshotId, long modelId) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotId);
        if (snapshot == null) {
            return null;
        }
        ChartModelEntity model = em.find(ChartModelEntity.class, modelId);
        if (model != null && model.getRepositoryEntity().getId() == snapshot.getRepository().getId()) {
            if (modelInSnapshot(snapshotId, model.getUuid()) != null) {
                return null;
            }
            Map<String, Long> vertexSymbolMap = new HashMap<>();
            // Maps old symbol ids to the ids resolved for the snapshot. symbolInSnapshot and
            // restoreSymbol then run once per distinct symbol, not once per vertex that uses it.
            Map<Long, Long> symbolRestoreMap = new HashMap<>();
            model.getVertexEntities().stream().forEach(vertex -> {
                long currentSymbolId = vertex.getSymbolEntity().getId();
                if (symbolRestoreMap.containsKey(currentSymbolId)) {
                    vertexSymbolMap.put(vertex.getUuid(), symbolRestoreMap.get(currentSymbolId));
                } else {
                    Long newSymbolId = symbolInSnapshot(snapshotId, vertex.getSymbolEntity().getUuid());
                    if (newSymbolId != null) {
                        symbolRestoreMap.put(currentSymbolId, newSymbolId);
                        vertexSymbolMap.put(vertex.getUuid(), newSymbolId);
                    } else {
                        // If restoreSymbol returns null, the vertex gets no mapping and keeps its
                        // current symbol. restoreSymbol also updates the timestamp and runs the
                        // missing-symbol check itself.
                        newSymbolId = restoreSymbol(snapshotId, currentSymbolId);
                        if (newSymbolId != null) {
                            symbolRestoreMap.put(currentSymbolId, newSymbolId);
                            vertexSymbolMap.put(vertex.getUuid(), newSymbolId);
                        }
                    }
                }
                // Vertices whose resolved symbol id equals the current one are dropped from the
                // map. For example, symbol 5 that is already in the snapshot resolves to 5 and
                // needs no change. If no vertex remains, the model is linked as it is.
                if (Objects.equals(vertex.getSymbolEntity().getId(), vertexSymbolMap.get(vertex.getUuid()))) {
                     vertexSymbolMap.remove(vertex.getUuid());
                }
            });
            boolean addedToSnapshot = false;
            if (!vertexSymbolMap.isEmpty()) {
                // Model must be created in a new revision in the target
                // snapshot if it happens to be revision locked.
                if (model.isRevisionLocked()) {
                    // model is reassigned here, so the vertex loop below and the returned id both
                    // refer to the new revision.
                    model = createService(DBRevisionService.class).createModelRevision(snapshotId, model.getId());
                    addedToSnapshot = true;
                }
                // Vertices are matched by UUID rather than by entity instance. The lookup
                // therefore applies to whichever revision model now refers to, as long as its
                // vertices carry the same UUIDs.
                model.getVertexEntities().stream().forEach(vertex -> {
                    if (vertexSymbolMap.containsKey(vertex.getUuid())) {
                        vertex.setSymbolEntity(em.find(SymbolEntity.class, vertexSymbolMap.get(vertex.getUuid())));
                    }
                });
            }
            if (!addedToSnapshot) {
                // Only link reference if no new revision was created for
                // the snapshot.
                em.createNamedQuery("HistoryService.addModelToSnapshot")
                        .setParameter(1, snapshotId)
                        .setParameter(2, model.getId())
                        .setParameter(3, model.getUuid())
                        .executeUpdate();
            }
            // The removal-history row is deleted after linking, so the model no longer appears in
            // getRemovedModels. The missing-symbol check runs last, so it sees the new link and
            // the remapped symbols.
            deleteRemovalHistory(snapshotId, model.getUuid());
            createService(DBRevisionService.class).checkMissingSymbolInSnapshot(snapshotId);
            updateRepositoryLastModified(snapshot.getRepository());
            return model.getId();
        }
        return null;
    }

    /**
     * Links the existing symbol row into the snapshot rather than copying it, so the returned id
     * is the given symbolId. Returns null for a missing snapshot or symbol, a symbol from another
     * repository, or a UUID already present in the snapshot.
     */
    @Override
    public Long restoreSymbol(long snapshotId, long symbolId) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotId);
        if (snapshot == null) {
            return null;
        }
        SymbolEntity symbol = em.find(SymbolEntity.class, symbolId);
        if (symbol != null && symbol.getRepositoryEntity().getId() == snapshot.getRepository().getId()) {
            if (symbolInSnapshot(snapshotId, symbol.getUuid()) != null) {
                return null;
            }
            em.createNamedQuery("HistoryService.addSymbolToSnapshot")
                    .setParameter(1, snapshotId)
                    .setParameter(2, symbolId)
                    .setParameter(3, symbol.getUuid())
                    .executeUpdate();
            deleteRemovalHistory(snapshotId, symbol.getUuid());
            createService(DBRevisionService.class).checkMissingSymbolInSnapshot(snapshotId);
            updateRepositoryLastModified(snapshot.getRepository());
            return symbolId;
        }
        return null;
    }

    /**
     * Returns the id from the first row for that UUID in the snapshot, or null. Callers treat
     * non-null as "already present" and, in restoreModel, as the replacement symbol id.
     */
    private Long symbolInSnapshot(long snapshotId, String uuid) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("HistoryService.symbolInSnapshot")
                .setParameter(1, snapshotId)
                .setParameter(2, uuid)
                .getResultList());
        if (rs.nextRow()) {
            return rs.nextLong();
        }
        return null;
    }

    private Long modelInSnapshot(long snapshotId, String uuid) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("HistoryService.modelInSnapshot")
                .setParameter(1, snapshotId)
                .setParameter(2, uuid)
                .getResultList());
        if (rs.nextRow()) {
            return rs.nextLong();
        }
        return null;
    }

    /**
     * If no row exists, nothing happens and the repository timestamp is not updated.
     */
    private void deleteRemovalHistory(long snapshotID, String entityUUID) {
        SnapshotRemovalHistoryEntity.SnapshotRemovalHistoryID pk = new SnapshotRemovalHistoryEntity.SnapshotRemovalHistoryID(snapshotID, entityUUID);
        SnapshotRemovalHistoryEntity history = em.find(SnapshotRemovalHistoryEntity.class, pk);
        if (history != null) {
            em.remove(history);
            updateRepositoryLastModifiedWithSnapshotId(snapshotID);
        }
    }

    /**
     * Maps a simple class name to one of nine HistoryEnabled entity classes. Any other string,
     * including null, returns null, and callers then skip the entry.
     */
    private HistoryEnabled findEntity(String entityType, Long entityID) {
        if ("SymbolEntity".equals(entityType)) {
            return em.find(SymbolEntity.class, entityID);
        }
        if ("ChartModelEntity".equals(entityType)) {
            return em.find(ChartModelEntity.class, entityID);
        }
        if ("VariableEntity".equals(entityType)) {
            return em.find(VariableEntity.class, entityID);
        }
        if ("DescriptionTypeEntity".equals(entityType)) {
            return em.find(DescriptionTypeEntity.class, entityID);
        }
        if ("ListEntity".equals(entityType)) {
            return em.find(ListEntity.class, entityID);
        }
        if ("ExternalDocEntity".equals(entityType)) {
            return em.find(ExternalDocEntity.class, entityID);
        }
        if ("DocumentTypeEntity".equals(entityType)) {
            return em.find(DocumentTypeEntity.class, entityID);
        }
        if ("VertexEntity".equals(entityType)) {
            return em.find(VertexEntity.class, entityID);
        }
        if ("EdgeEntity".equals(entityType)) {
            return em.find(EdgeEntity.class, entityID);
        }
        return null;
    }

    /**
     * Must cover the same types as findEntity. Vertices resolve their repository through their
     * symbol and edges through their model, while the other types read it from their own
     * repository link or id.
     */
    private Long getRepositoryId(HistoryEnabled history) {
        if (history instanceof SymbolEntity) {
            SymbolEntity symbol = (SymbolEntity) history;
            return symbol.getRepositoryEntity().getId();
        }
        if (history instanceof ChartModelEntity) {
            ChartModelEntity model = (ChartModelEntity) history;
            return model.getRepositoryEntity().getId();
        }
        if (history instanceof VariableEntity) {
            VariableEntity variable = (VariableEntity) history;
            return variable.getRepositoryID();
        }
        if (history instanceof DescriptionTypeEntity) {
            DescriptionTypeEntity descriptionType = (DescriptionTypeEntity) history;
            return descriptionType.getRepositoryEntity().getId();
        }
        if (history instanceof ListEntity) {
            ListEntity list = (ListEntity) history;
            return list.getRepositoryID();
        }
        if (history instanceof ExternalDocEntity) {
            ExternalDocEntity externalDoc = (ExternalDocEntity) history;
            return externalDoc.getRepositoryEntity().getId();
        }
        if (history instanceof DocumentTypeEntity) {
            DocumentTypeEntity documentType = (DocumentTypeEntity) history;
            return documentType.getRepositoryEntity().getId();
        }
        if (history instanceof VertexEntity) {
            VertexEntity vertex = (VertexEntity) history;
            return vertex.getSymbolEntity().getRepositoryEntity().getId();
        }
        if (history instanceof EdgeEntity) {
            EdgeEntity edge = (EdgeEntity) history;
            return edge.getModelEntity().getRepositoryEntity().getId();
        }
        return null;
    }
}
