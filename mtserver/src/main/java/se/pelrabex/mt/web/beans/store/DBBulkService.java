/*
 * executeBulkOperations hands each operation to execute. execute picks a database service with
 * createService based on the operation type, fills missing id fields from earlier results, saves
 * or removes the object, and records the new id. The BulkOperationResult is shared by every step:
 * it is both the output and the UUID-to-id lookup table. An operation can therefore only refer to
 * objects whose operations come earlier in the list, for example a SAVE_VERTEX before the
 * SAVE_EDGE that uses it. Exceptions other than the two caught ones leave the loop, and later
 * operations are not run.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.util.List;
import java.util.Map;

import se.pelrabex.mt.server.BulkOperation;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.BulkService;
import se.pelrabex.mt.server.EdgeService;
import se.pelrabex.mt.server.LayerService;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VertexService;

/**
 * Database implementation of the bulk service: a batch of saves and removals from one workspace
 * run in one transaction, in order. Objects created in the batch are known to later operations by
 * UUID, so a new vertex may refer to a model saved earlier in the same batch. Operations refused
 * because of a lock or an out-of-date client copy are recorded by UUID and the rest go on.
 */
public class DBBulkService extends AbstractDBService implements BulkService {

    public DBBulkService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * The uuid is read before execute so that the catch blocks can report under it. Removal
     * operations carry no ValueMap, so they never have a uuid.
     */
    @Override
    public BulkOperationResult executeBulkOperations(List<BulkOperation> operations) {
        BulkOperationResult result = new BulkOperationResult();
        for (BulkOperation operation : operations) {
            Object data = operation.getData();
            String uuid = data instanceof ValueMap vm ? vm.getString("uuid") : null;
            try {
                execute(operation, result);
            } catch (LockException ex) {
                // Without a uuid there is no key to report the refusal under, so the operation is
                // passed over and the loop goes on.
                if (uuid != null) {
                    result.setLocked(uuid);
                }
            } catch (OutOfDateException ex) {
                if (uuid != null) {
                    result.setOutOfDate(uuid);
                }
            }
        }
        return result;
    }

    private void execute(BulkOperation operation, BulkOperationResult result) throws LockException, OutOfDateException {
        long workspace = operation.getWorkspace();
        long repository = operation.getRepository();
        Object data = operation.getData();
        switch (operation.getType()) {
            // History uses its own entityID/entityUUID keys, resolved inline with the same rule as
            // resolve, so a history entry can point at an object created earlier in the batch.
            case SAVE_HISTORY -> {
                ValueMap vm = (ValueMap) data;
                Long id = vm.getLong("entityID");
                if ((id == null || id == 0L) && vm.getString("entityUUID") != null) {
                    Long known = result.getID(vm.getString("entityUUID"));
                    if (known != null) {
                        vm.putLong("entityID", known);
                    }
                }
                createService(DBHistoryService.class).updateHistories(List.of(vm));
            }
            case SAVE_DOCUMENT_TYPE -> record(result, (ValueMap) data,
                    createService(DBDocumentService.class).saveDocumentType((ValueMap) data));
            case SAVE_DOCUMENT -> record(result, (ValueMap) data,
                    createService(DBDocumentService.class).saveDocument((ValueMap) data));
            case SAVE_SUBSCRIBER -> {
                ValueMap vm = (ValueMap) data;
                // Subscribers are recorded under their email rather than a uuid, so later lookups
                // for them use the email as the key.
                long id = createService(DBNotificationService.class).saveSubscriber(vm);
                if (vm.getString("email") != null) {
                    result.setID(vm.getString("email"), id);
                }
            }
            case SAVE_COLOR_SCHEME -> record(result, (ValueMap) data,
                    createService(DBRepositoryService.class).saveColorScheme((ValueMap) data));
            case SAVE_DESCRIPTION_TYPE -> record(result, (ValueMap) data,
                    createService(DBDescriptionService.class).saveDescriptionType((ValueMap) data));
            case SAVE_IMAGE -> record(result, (ValueMap) data,
                    createService(DBImageService.class).saveImage((ValueMap) data));
            case SAVE_LIST -> record(result, (ValueMap) data,
                    createService(DBListService.class).saveList(repository, (ValueMap) data));
            case SAVE_VARIABLE -> record(result, (ValueMap) data,
                    createService(DBVariableService.class).saveVariable((ValueMap) data));
            // The symbol goes through the list-based save as a one-element list, and only the
            // first returned id is recorded.
            case SAVE_SYMBOL -> record(result, (ValueMap) data,
                    createService(DBSymbolService.class).saveSymbols(workspace, List.of((ValueMap) data)).get(0));
            case SAVE_EXTENSION_DOCUMENT -> {
                ValueMap vm = (ValueMap) data;
                // This only fills ids for objects saved earlier in this batch.
                // saveExtensionDocument then looks up any UUID still unresolved in the repository
                // itself.
                resolve(vm, "modelID", "modelUUID", result);
                resolve(vm, "symbolID", "symbolUUID", result);
                record(result, vm, createService(DBDocumentService.class).saveExtensionDocument(vm));
            }
            case SAVE_MODEL -> record(result, (ValueMap) data,
                    createService(DBModelService.class).saveModel(workspace, (ValueMap) data));
            case SAVE_VERTEX -> {
                ValueMap vm = (ValueMap) data;
                resolve(vm, VertexService.Key.MODEL_ID, VertexService.Key.MODEL_UUID, result);
                resolve(vm, VertexService.Key.SYMBOL_ID, VertexService.Key.SYMBOL_UUID, result);
                ValueMap symbol = vm.getValueMap(VertexService.Key.SYMBOL);
                if (symbol != null) {
                    // A nested symbol map may carry the symbol's uuid. It is tried only if the
                    // previous line left SYMBOL_ID missing or 0.
                    resolve(vm, VertexService.Key.SYMBOL_ID, null, result, symbol.getString("uuid"));
                }
                // saveVertices returns id/flag pairs, and only the id of the single vertex is
                // recorded.
                List<Map.Entry<Long, Boolean>> saved = createService(DBVertexService.class)
                        .saveVertices(List.of(vm), workspace);
                record(result, vm, saved.get(0).getKey());
            }
            case SAVE_EDGE -> {
                ValueMap vm = (ValueMap) data;
                // Both endpoints and the model must already be saved, either in the database or
                // earlier in this batch, for their ids to be filled.
                resolve(vm, EdgeService.Key.MODEL_ID, EdgeService.Key.MODEL_UUID, result);
                resolve(vm, EdgeService.Key.FROM_VERTEX_ID, EdgeService.Key.FROM_VERTEX_UUID, result);
                resolve(vm, EdgeService.Key.TO_VERTEX_ID, EdgeService.Key.TO_VERTEX_UUID, result);
                record(result, vm, createService(DBEdgeService.class).saveEdges(workspace, List.of(vm)).get(0));
            }
            case SAVE_LAYER -> {
                ValueMap vm = (ValueMap) data;
                resolve(vm, LayerService.Key.MODEL_ID, LayerService.Key.MODEL_UUID, result);
                record(result, vm, createService(DBLayerService.class).saveLayer(vm));
            }
            case SAVE_USER -> createService(DBUserService.class).saveUser((ValueMap) data);
            case REMOVE_VERTEX -> {
                // Removal data is a map whose "id" must be a Long; an id of another type fails the
                // cast. Removals address objects only by id, never by uuid.
                Map<String, Object> map = (Map<String, Object>) data;
                createService(DBVertexService.class).removeVertices(workspace, List.of((Long) map.get("id")));
            }
            case REMOVE_EDGE -> {
                Map<String, Object> map = (Map<String, Object>) data;
                createService(DBEdgeService.class).removeEdges(repository, List.of((Long) map.get("id")));
            }
            // Here the data is the Long id itself, not a map.
            case REMOVE_EXTENSION_DOCUMENT -> createService(DBDocumentService.class).removeExtensionDocuments(List.of((Long) data));
        }
        // Flushing after each operation writes its rows to the database before the next operation
        // runs. Database errors therefore surface while this operation is current, and later
        // queries see its rows.
        em.flush();
    }

    /**
     * Only maps that carry a "uuid" get an entry, so objects without one cannot be referred to
     * later in the batch.
     */
    private static void record(BulkOperationResult result, ValueMap vm, long id) {
        String uuid = vm.getString("uuid");
        if (uuid != null) {
            result.setID(uuid, id);
        }
    }

    /**
     * A null uuidKey means no uuid, and the map is then left unchanged.
     */
    private static void resolve(ValueMap vm, String idKey, String uuidKey, BulkOperationResult result) {
        resolve(vm, idKey, uuidKey, result, uuidKey == null ? null : vm.getString(uuidKey));
    }

    /**
     * Fills in the id of an object saved earlier in the batch when the map knows it only by UUID.
     */
    private static void resolve(ValueMap vm, String idKey, String uuidKey, BulkOperationResult result, String uuid) {
        // The id is filled in only when it is missing or 0 and the uuid was recorded earlier in
        // this batch. Example: a model saved with uuid "m1" got id 42, so a vertex with MODEL_ID 0
        // and MODEL_UUID "m1" gets MODEL_ID 42. An unknown uuid leaves the 0 in place for the
        // target service to handle.
        Long id = vm.getLong(idKey);
        if ((id == null || id == 0L) && uuid != null) {
            Long known = result.getID(uuid);
            if (known != null) {
                vm.putLong(idKey, known);
            }
        }
    }
}
