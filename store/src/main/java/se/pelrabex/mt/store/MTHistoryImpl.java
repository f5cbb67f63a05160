package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.HistoryService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

/**
 * The history of one stored entity: a path of ":"-separated, unique components naming the states
 * the entity has been exported or merged in, and whether it was edited since the last of them.
 * The server marks an entity edited whenever it is saved. Merging compares two histories by their
 * paths: one path starting with the other means the first descends from the second.
 */
public class MTHistoryImpl extends AbstractMTImpl implements MTHistory, BulkSaveable {

    private final String entityType;
    private final MTHistoryEnabled entity;
    private String path;
    private boolean edited;

    /**
     * History of a new entity: an empty path, and edited, as the server keeps a new entity.
     *
     * @param entityType the server's entity type name, for example "SymbolEntity"
     */
    public MTHistoryImpl(MTStoreImpl store, String entityType, MTHistoryEnabled entity) {
        this(store, entityType, entity, null, null);
    }

    /**
     * History of a stored entity. A null path counts as empty, a null edited flag as edited.
     */
    public MTHistoryImpl(MTStoreImpl store, String entityType, MTHistoryEnabled entity, String path,
            Boolean edited) {
        super(store);
        this.entityType = entityType;
        this.entity = entity;
        this.path = (path == null) ? "" : path;
        this.edited = (edited == null) ? true : edited;
    }

    @Override
    public synchronized String getPath() {
        return path;
    }

    @Override
    public synchronized boolean isEdited() {
        return edited;
    }

    @Override
    public synchronized void update(String path, boolean edited) {
        this.path = (path == null) ? "" : path;
        this.edited = edited;
    }

    /**
     * Ends the current state: an edited entity, or one with no path yet, gets a new path component
     * and is no longer edited, and the history is saved. An unchanged history is left as it is.
     */
    @Override
    public void lock() {
        if (lockPath()) {
            save();
        }
    }

    /**
     * As lock, but the save is queued on the bulk operations.
     */
    @Override
    public void lock(MTBulkOperations mto) {
        if (lockPath()) {
            mto.saveHistory(this);
        }
    }

    @Override
    public void save() throws MTAccessException {
        try {
            List<ValueMap> histories = new ArrayList<>();
            histories.add(getBulkSaveValueMap());
            service(HistoryService.class).updateHistories(histories);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error saving history:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * The entity's ID is read now, so a history made before its entity was first saved carries the
     * saved ID.
     */
    @Override
    public synchronized ValueMap getBulkSaveValueMap() {
        ValueMap vm = new ValueMap(ValueMap.Type.OTHER, "History");
        vm.putString(HistoryService.Key.ENTITY_TYPE, entityType);
        vm.putLong(HistoryService.Key.ENTITY_ID, entity.getID());
        vm.putString(HistoryService.Key.ENTITY_UUID, entity.getUUID());
        vm.putString(HistoryService.Key.PATH, path);
        vm.putBoolean(HistoryService.Key.EDITED, edited);
        return vm;
    }

    /**
     * Nothing to take over: the history's state is already the one sent.
     */
    @Override
    public void postBulkSave(BulkOperationResult result) {
    }

    private synchronized boolean lockPath() {
        if (!edited && !path.isEmpty()) {
            return false;
        }
        String component = UUID.randomUUID().toString();
        path = path.isEmpty() ? component : path + ":" + component;
        edited = false;
        return true;
    }

    @Override
    public String toString() {
        return entityType + "[" + path + (edited ? ", edited" : "") + "]";
    }
}
