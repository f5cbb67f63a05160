package se.pelrabex.mt.server;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface PluginDataService extends Service {

    /**
     * Get plugin data by pluginDataID.
     * 
     * @param id
     * @return plugin data
     */
    ValueMap getPluginData(long id);

    /**
     * Get all plugin data for model.
     * 
     * @param pluginUUID
     * @param key
     * @param modelID
     *            ID of model the data describes
     * @return list with plugin data for the specified modelID and plugin arranged by order index
     */
    List<ValueMap> getPluginDataForModel(String pluginUUID, String key, long modelID);

    /**
     * Get all plugin data for symbol.
     * 
     * @param pluginUUID
     * @param key
     * @param symbolID
     *            ID of symbol the data describes
     * @return list with plugin data for the specified symbolID and plugin
     */
    List<ValueMap> getPluginDataForSymbol(String pluginUUID, String key, long symbolID);

    /**
     * Get all plugin data for document.
     * 
     * @param pluginUUID
     * @param key
     * @param documentID
     *            ID of document the data describes
     * @return list with plugin data for the specified documentID and plugin
     */
    List<ValueMap> getPluginDataForDocument(String pluginUUID, String key, long documentID);

    /**
     * Get all plugin data for repository.
     * 
     * @param repositoryID
     *            ID of repository the data describes
     * @return list with plugin data for the specified repositoryID and plugin
     */
    List<ValueMap> getPluginDataForRepository(String pluginUUID, String key, long repositoryID);

    /**
     * Get all plugin data for snapshot.
     * 
     * @param pluginUUID
     * @param key
     * @param snapshotID
     *            ID of snapshot the data describes
     * @return list with plugin data for the specified snapshotID and plugin
     */
    List<ValueMap> getPluginDataForSnapshot(String pluginUUID, String key, long snapshotID);

    /**
     * Get relations
     * 
     * @param relationType
     * @param parentID
     * @return list of plugin data for the given model or symbol ID.
     */
    List<ValueMap> getRelations(String relationType, long parentID);

    /**
     * Fast version, only returns ID:s.
     * 
     * @param relationType
     * @param parentID
     * @return Ids for the relations
     */
    List<Long> getRelationIDs(String relationType, long parentID);

    /**
     * Save plugin data.
     * 
     * @param pluginData
     * @return pluginDataID
     * @throws LockException
     * @throws OutOfDateException
     */
    @TransactionRequired
    long savePluginData(ValueMap pluginData) throws LockException, OutOfDateException;

    /**
     * Remove plugin data.
     * 
     * @param pluginDataIDs
     * @throws LockException
     * @throws OutOfDateException
     */
    @TransactionRequired
    void removePluginData(Collection<Long> pluginDataIDs) throws LockException, OutOfDateException;

    /**
     * Remove plugin data asynchronously.
     *
     * @param pluginDataID - plugin data id
     */
    @AsyncCall
    void removePluginDataAsync(long pluginDataID);
    
    /**
     * Set the relation order
     * 
     * @param parentID
     * @param relationType
     * @param pluginDataIDs
     */
    @TransactionRequired
    void setRelationOrder(long parentID, String relationType, List<Long> pluginDataIDs);

    /**
     * Remove all plugin data where parentID and pluginUUID match the params.
     * 
     * @param pluginUUID plugin uuid of plugin data to remove
     * @param parentID parent id of plugin data to remove
     */
    @TransactionRequired
    void removeAllPluginData(String pluginUUID, long parentID);

    /**
     * Get all plugin data where parentID is specified id.
     * 
     * @param pluginUUID
     * @param parentID
     * @return list of plugin data ids 
     */
    public List<Long> getAllPluginData(final String pluginUUID, final long parentID);

    /**
     * Get plugin data by ids.
     * 
     * @param ids of plugin data to fetch
     * @return list of plugin data objects
     */
    public List<ValueMap> getPluginDataByIDs(List<Long> ids);

    /**
     * Get properties by entityIds (symbol or models)
     * Retrieves manually entered properties and calculated properties from modelTables below a model element
     * 
     * @param parentId
     * @param entityIds
     * @return list of plugin data object
     */
    public List<ValueMap> getEntityProperties(long parentId, List<Long> entityIds);

    public List<Object[]> getAllRelations(Collection<Long> ids);

    /**
     * Creates plugin data.
     * @param pluginDataObjects list of key-value pairs on the form: first key: string, second value: long.
     * @return map of all created plugin data objects ids
     */
    @TransactionRequired
    public Map<String, Long> createPluginData(List<Object[]> pluginDataObjects);

    /**
     * Creates plugin relations.
     * @param pluginRelations list of key-value pairs on the form: first key: string, second value: long.
     */
    @TransactionRequired
    public void createPluginRelations(List<Object[]> pluginRelations);

    final class Key {

        public static final String ID = "id";

        public static final String UUID = "uuid";

        public static final String PLUGIN_UUID = "pluginUUID";

        public static final String KEY = "key";

        public static final String BINARY_CONTENT = "binaryContent";
        public static final String TEXT_CONTENT = "textContent";

        public static final String MODEL_ID = "modelID";

        public static final String SYMBOL_ID = "symbolID";

        public static final String DOCUMENT_ID = "documentID";

        public static final String REPOSITORY_ID = "repositoryID";

        public static final String SNAPSHOT_ID = "snapshotID";

        public static final String PARENT_ID = "parentID";

        public static final String CHILD_ID = "childID";

        public static final String RELATION_TYPE = "relationType";

        public static final String ADDED_STRONG_RELATIONS = "addedStrongRelations";

        public static final String ADDED_WEAK_RELATIONS = "addedWeakRelations";

        public static final String REMOVED_RELATIONS = "removedRelations";

        public static final String RELATION_ORDER = "relationOrder";

        public static final String ROOT = "root";

        public static final String ENTITY_DATA = "entityData";

        public static final String SYMBOL_DATA = "symbolData";

        public static final String USAGES = "usages";

        public static final String USAGES_DATA = "modelData";
    }
}
