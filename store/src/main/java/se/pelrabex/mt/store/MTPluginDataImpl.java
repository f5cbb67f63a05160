package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.PluginDataService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

/**
 * A piece of plug-in data kept in a "PluginDataEntity" ValueMap. The data belongs to exactly one
 * root object: a model, symbol, document, repository or snapshot (workspace). Relations to other
 * data of the same root are collected and sent with the next save, as are changes to their
 * order; related data must be saved before the data that relates to it.
 */
public class MTPluginDataImpl extends AbstractMTImpl implements MTPluginData {

    private static final String ENTITY_TYPE = "PluginDataEntity";

    private final ValueMap vm;
    private final String providerUUID;

    private final Map<String, List<MTPluginData>> addedStrongRelations = new LinkedHashMap<>();
    private final Map<String, List<MTPluginData>> addedWeakRelations = new LinkedHashMap<>();
    private final Map<String, List<MTPluginData>> removedRelations = new LinkedHashMap<>();
    private final Map<String, List<MTPluginData>> relationOrders = new LinkedHashMap<>();

    /**
     * Wraps stored plug-in data.
     *
     * @param providerUUID the UUID of the data provider that owns the data
     */
    public MTPluginDataImpl(MTStoreImpl store, String providerUUID, ValueMap vm) {
        super(store);
        if (!ENTITY_TYPE.equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Wrong entity type name: " + vm.getEntityTypeName()
                    + ": Expected \"" + ENTITY_TYPE + "\"");
        }
        this.vm = vm;
        this.providerUUID = (providerUUID != null) ? providerUUID : vm.getString(PluginDataService.Key.PLUGIN_UUID);
    }

    /**
     * New, unsaved plug-in data with a random UUID. Exactly one of the root IDs must be set.
     *
     * @param key the kind of data within the provider
     * @param root whether this is the provider's top data item of the root object
     */
    public MTPluginDataImpl(MTStoreImpl store, String providerUUID, String key, Long modelID,
            Long symbolID, Long documentID, Long repositoryID, Long snapshotID, boolean root) {
        super(store);
        this.providerUUID = providerUUID;
        this.vm = new ValueMap(ValueMap.Type.FULL, ENTITY_TYPE);
        vm.putLong(PluginDataService.Key.ID, 0L);
        vm.putString(PluginDataService.Key.UUID, UUID.randomUUID().toString());
        vm.putString(PluginDataService.Key.PLUGIN_UUID, providerUUID);
        vm.putString(PluginDataService.Key.KEY, key);
        vm.putByteArray(PluginDataService.Key.BINARY_CONTENT, null);
        vm.putString(PluginDataService.Key.TEXT_CONTENT, null);
        vm.putLong(PluginDataService.Key.MODEL_ID, modelID);
        vm.putLong(PluginDataService.Key.SYMBOL_ID, symbolID);
        vm.putLong(PluginDataService.Key.DOCUMENT_ID, documentID);
        vm.putLong(PluginDataService.Key.REPOSITORY_ID, repositoryID);
        vm.putLong(PluginDataService.Key.SNAPSHOT_ID, snapshotID);
        vm.putBoolean(PluginDataService.Key.ROOT, root);
    }

    /**
     * Plug-in data of an object as the REST API gives it: "id", "uuid", "provider", "dataType"
     * (the key), "binaryContent" in Base64, "textContent", "root" and "objectId", the symbol the
     * data belongs to.
     */
    public MTPluginDataImpl(MTStoreImpl store, JsonData json) {
        this(store, json.getString("provider"), json.getString("dataType"), null,
                json.getLong("objectId"), null, null, null, json.getBoolean("root", Boolean.TRUE));
        Long id = json.getLong("id");
        vm.putLong(PluginDataService.Key.ID, id == null ? 0L : id);
        String uuid = json.getString("uuid");
        if (uuid != null) {
            vm.putString(PluginDataService.Key.UUID, uuid);
        }
        String binary = json.getString("binaryContent");
        if (binary != null) {
            vm.putByteArray(PluginDataService.Key.BINARY_CONTENT, Base64.getDecoder().decode(binary));
        }
        vm.putString(PluginDataService.Key.TEXT_CONTENT, json.getString("textContent"));
    }

    /**
     * Sets the last modified date of the root object as this client has seen it. The server
     * refuses a save when the root has been changed since.
     */
    public void setLastSeenDate(Date lastSeen) {
        vm.setLastSeenDate(lastSeen);
    }

    @Override
    public long getID() {
        Long id = vm.getLong(PluginDataService.Key.ID);
        return id == null ? 0L : id;
    }

    @Override
    public String getUUID() {
        return vm.getString(PluginDataService.Key.UUID);
    }

    @Override
    public void setUUID(String uuid) {
        vm.putString(PluginDataService.Key.UUID, uuid);
    }

    @Override
    public String getProviderUUID() {
        return providerUUID;
    }

    @Override
    public String getKey() {
        return vm.getString(PluginDataService.Key.KEY);
    }

    @Override
    public void setKey(String key) {
        vm.putString(PluginDataService.Key.KEY, key);
    }

    @Override
    public String getTextContent() {
        return vm.getString(PluginDataService.Key.TEXT_CONTENT);
    }

    @Override
    public void setTextContent(String text) {
        vm.putString(PluginDataService.Key.TEXT_CONTENT, text == null ? null : validate(text));
    }

    @Override
    public byte[] getBinaryContent() {
        return vm.getByteArray(PluginDataService.Key.BINARY_CONTENT);
    }

    @Override
    public void setBinaryContent(byte[] data) {
        vm.putByteArray(PluginDataService.Key.BINARY_CONTENT, data);
    }

    @Override
    public boolean isRoot() {
        return Boolean.TRUE.equals(vm.getBoolean(PluginDataService.Key.ROOT));
    }

    @Override
    public boolean isPersisted() {
        return getID() != 0L;
    }

    /**
     * New data of the same provider and root object, not itself a root item.
     */
    @Override
    public MTPluginData createPluginData(String key) {
        MTPluginDataImpl data = new MTPluginDataImpl(getStore(), providerUUID, key,
                vm.getLong(PluginDataService.Key.MODEL_ID), vm.getLong(PluginDataService.Key.SYMBOL_ID),
                vm.getLong(PluginDataService.Key.DOCUMENT_ID), vm.getLong(PluginDataService.Key.REPOSITORY_ID),
                vm.getLong(PluginDataService.Key.SNAPSHOT_ID), false);
        data.setLastSeenDate(vm.getLastSeenDate());
        return data;
    }

    @Override
    public synchronized void addRelation(String relationType, MTPluginData pluginData, boolean strong) {
        // Re-adding a relation whose removal is pending only cancels the removal.
        if (removeFrom(removedRelations, relationType, pluginData)) {
            return;
        }
        Map<String, List<MTPluginData>> added = strong ? addedStrongRelations : addedWeakRelations;
        List<MTPluginData> list = added.computeIfAbsent(relationType, k -> new ArrayList<>());
        if (!list.contains(pluginData)) {
            list.add(pluginData);
        }
    }

    @Override
    public void addRelations(String relationType, List<MTPluginData> pluginDatas, boolean strong) {
        for (MTPluginData data : pluginDatas) {
            addRelation(relationType, data, strong);
        }
    }

    /**
     * Removing a relation that was added since the last save only drops the addition. The server
     * removes strongly related data together with the relation.
     */
    @Override
    public synchronized void removeRelation(String relationType, MTPluginData pluginData) {
        if (removeFrom(addedStrongRelations, relationType, pluginData)
                || removeFrom(addedWeakRelations, relationType, pluginData)) {
            return;
        }
        if (pluginData.isPersisted()) {
            List<MTPluginData> list = removedRelations.computeIfAbsent(relationType, k -> new ArrayList<>());
            if (!list.contains(pluginData)) {
                list.add(pluginData);
            }
        }
    }

    /**
     * The order is stored with the next save.
     */
    @Override
    public synchronized void setRelationOrder(String relationType, List<MTPluginData> pluginDatas) {
        relationOrders.put(relationType, new ArrayList<>(pluginDatas));
    }

    /**
     * @return the related data as stored, in the stored order; none before the first save
     */
    @Override
    public List<MTPluginData> findRelations(String relationType) {
        List<MTPluginData> result = new ArrayList<>();
        if (!isPersisted()) {
            return result;
        }
        try {
            for (ValueMap map : service(PluginDataService.class).getRelations(relationType, getID())) {
                MTPluginDataImpl data = new MTPluginDataImpl(getStore(), providerUUID, map);
                data.setLastSeenDate(vm.getLastSeenDate());
                result.add(data);
            }
            return result;
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading plugin data relations", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public List<Long> findRelationIDs(String relationType) {
        if (!isPersisted()) {
            return new ArrayList<>();
        }
        try {
            return service(PluginDataService.class).getRelationIDs(relationType, getID());
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading plugin data relations", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @return the data as now stored, or null when it is not stored (any more)
     */
    @Override
    public MTPluginData reload() {
        if (!isPersisted()) {
            return null;
        }
        try {
            ValueMap stored = service(PluginDataService.class).getPluginData(getID());
            if (stored == null) {
                return null;
            }
            MTPluginDataImpl data = new MTPluginDataImpl(getStore(), providerUUID, stored);
            data.setLastSeenDate(vm.getLastSeenDate());
            return data;
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading plugin data", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Saves the data with its pending relation changes, then the pending relation orders.
     */
    @Override
    public synchronized void save() throws MTRemoteChangeException {
        vm.putMap(PluginDataService.Key.ADDED_STRONG_RELATIONS, toIDs(addedStrongRelations));
        vm.putMap(PluginDataService.Key.ADDED_WEAK_RELATIONS, toIDs(addedWeakRelations));
        vm.putMap(PluginDataService.Key.REMOVED_RELATIONS, toIDs(removedRelations));
        try {
            PluginDataService service = service(PluginDataService.class);
            long id = service.savePluginData(vm);
            vm.putLong(PluginDataService.Key.ID, id);
            addedStrongRelations.clear();
            addedWeakRelations.clear();
            removedRelations.clear();
            for (Map.Entry<String, List<Long>> entry : toIDs(relationOrders).entrySet()) {
                service.setRelationOrder(id, entry.getKey(), entry.getValue());
            }
            relationOrders.clear();
        } catch (LockException ex) {
            throw new MTRemoteChangeException(1, ex.getUserID(), ex.getUserFullName(),
                    ex.getObjectName(langID()), ex.getId(), ex.isModel());
        } catch (OutOfDateException ex) {
            throw new MTRemoteChangeException(0, ex.getUserID(), ex.getUserFullName(),
                    ex.getObjectName(langID()), ex.getId(), ex.isModel());
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error saving plugin data:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        } finally {
            vm.remove(PluginDataService.Key.ADDED_STRONG_RELATIONS);
            vm.remove(PluginDataService.Key.ADDED_WEAK_RELATIONS);
            vm.remove(PluginDataService.Key.REMOVED_RELATIONS);
        }
    }

    /**
     * Removes the data and the data strongly related to it. The data becomes new again.
     */
    @Override
    public synchronized void remove() {
        if (!isPersisted()) {
            return;
        }
        try {
            service(PluginDataService.class).removePluginData(idList(getID()));
            vm.putLong(PluginDataService.Key.ID, 0L);
        } catch (LockException ex) {
            throw new MTAccessException("Error removing plugin data:", new MTRemoteChangeException(1,
                    ex.getUserID(), ex.getUserFullName(), ex.getObjectName(langID()), ex.getId(), ex.isModel()));
        } catch (OutOfDateException ex) {
            throw new MTAccessException("Error removing plugin data:", new MTRemoteChangeException(0,
                    ex.getUserID(), ex.getUserFullName(), ex.getObjectName(langID()), ex.getId(), ex.isModel()));
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error removing plugin data:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MTPluginData)) {
            return false;
        }
        MTPluginData other = (MTPluginData) obj;
        return Objects.equals(getUUID(), other.getUUID()) && Objects.equals(providerUUID, other.getProviderUUID());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getUUID());
    }

    @Override
    public String toString() {
        return "MTPluginData[" + providerUUID + ", " + getKey() + ", " + getUUID() + ", " + getID() + "]";
    }

    private static boolean removeFrom(Map<String, List<MTPluginData>> map, String relationType, MTPluginData data) {
        List<MTPluginData> list = map.get(relationType);
        if (list != null && list.remove(data)) {
            if (list.isEmpty()) {
                map.remove(relationType);
            }
            return true;
        }
        return false;
    }

    /**
     * Related data must be saved first, since relations are stored by ID.
     */
    private static Map<String, List<Long>> toIDs(Map<String, List<MTPluginData>> relations) {
        Map<String, List<Long>> result = new HashMap<>();
        for (Map.Entry<String, List<MTPluginData>> entry : relations.entrySet()) {
            List<Long> ids = new ArrayList<>();
            for (MTPluginData data : entry.getValue()) {
                if (!data.isPersisted()) {
                    throw new IllegalStateException("Related plugin data " + data.getUUID() + " has not been saved.");
                }
                ids.add(data.getID());
            }
            result.put(entry.getKey(), ids);
        }
        return result;
    }
}
