package se.pelrabex.mt.server;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Provides lookup methods.
 */
public interface QueryService extends Service {

    /**
     * Get all models.
     * 
     * @param reportID
     * @param loadLockedModels
     * @param loadRemovedModels if true, removed models will also be loaded
     * @param onlyOwnedObjects
     * @param modelTypeIDs
     * @return
     */
    public List<Long> selectModels(long reportID, boolean loadLockedModels, boolean loadRemovedModels, boolean onlyOwnedObjects,
            List<Long> modelTypeIDs);

    public List<Long> selectModelsByUUID(long reportID, boolean loadLockedModels, boolean loadRemovedModels, List<String> modelUUIDs);

    /**
     * Filter models based on filter values.
     * 
     * @param reportID
     * @param parentDirs
     * @param modelTypeIDs
     * @param loadLockedModels
     * @param loadRemovedModels if true, removed models will also be loaded
     * @param title
     * @param ownerID
     * @param lastModified
     * @param ownerIDs
     * @param locked
     * @param groupIDs
     * @param template
     * @param lastModifiedByIDs
     * @param draft
     * @param revNumbers
     * @return list with filtered ID:s for the model in the specified directory
     */
    public List<Long> filterModels(long reportID, List<Long> parentDirs, List<String> modelTypeIDs, boolean loadLockedModels,
            boolean loadRemovedModels, String title, Long ownerID, Date lastModified, List<String> ownerIDs, Boolean locked,
            List<String> groupIDs, Boolean template, List<String> lastModifiedByIDs, Boolean draft, List<Long> revNumbers,
            Boolean active, List<String> types, List<String> workflowStateIDs, List<Long> directoryIDs, List<String> descriptionTypeIDs,
            List<String> userIDs, Boolean published, Collection<String> userGuids, Collection<Map.Entry<String, String>> properties);

    /**
     * Sort models based on sorting params.
     * 
     * @param reportID
     * @param modelIDs
     * @param sortColumn
     * @param userID
     * @param locale
     * @return list with sorted ID:s for the given models
     */
    public List<Long> sortModels(long reportID, List<Long> modelIDs, SortColumn sortColumn, long userID, Locale locale);

    /**
     * @param loadRemovedModels if true, removed models will also be loaded
     */
    public List<Long> selectSymbolsInLockedModels(long reportID, boolean loadRemovedModels);

    /**
     * @param loadRemovedSymbols if true, removed symbols will also be loaded
     */
    public List<Long> selectSymbols(long repositoryID, boolean loadLockedSymbols, boolean loadRemovedSymbols);

    public List<Long> selectSymbolsByUUID(long repositoryID, List<String> symbolIDs);

    public List<Long> selectSymbolsByModelIDs(long modelID, List<Long> symbolTypeIDs, boolean loadRemovedSymbols, boolean loadLockedSymbols);

    public List<Long> selectSymbolsByModels(long repositoryID, List<String> after);

    /**
     * Filter symbols based on filter values.
     * 
     * @param reportID
     * @param parentIDs
     * @param symbolTypeIDs list with type ID:s for the symbols that should be added to the returned result
     * @param loadLockedModels
     * @param loadRemovedSymbols if true, removed symbols will also be loaded
     * @param title
     * @param ownerID
     * @param modifiedDate
     * @param locked
     * @param loadDrafts
     * @param ownerIDs
     * @param groupIDs
     * @param revNumbers
     * @return list with filtered ID:s for the symbols in the specified set
     */
    public List<Long> filterSymbols(long reportID, List<Long> parentIDs, List<String> symbolTypeIDs, boolean loadLockedModels, boolean loadRemovedSymbols,
            String title, Long ownerID, Date modifiedDate, Boolean locked, Boolean loadDrafts, List<String> ownerIDs, List<String> groupIDs, List<Long> revNumbers,
            List<String> descriptionTypeIDs, Collection<String> userGuids, List<String> userIDs, List<String> types,
            Collection<Map.Entry<String, String>> properties);

    /**
     * Sort symbols based on sorting params.
     * 
     * @param reportID
     * @param symbolIDs
     * @param sortColumn
     * @param userID
     * @param locale
     * @return list with sorted ID:s for the given symbols
     */
    public List<Long> sortSymbols(long reportID, List<Long> symbolIDs, SortColumn sortColumn, long userID, Locale locale);

    /**
     * Load the context for a number of symbolIDs.
     * 
     * @param reportID
     * @param symbolIDs
     * @param lockID - limit context to symbols used in specified locked model / null to not limit context 
     * @return
     */
    public Map<Long, Set<Long>> loadSymbolContext(long reportID, List<Long> symbolIDs, String lockID);

    /**
     * Load the context for a list of symbolIDs but only use symbols in locked models specified by workspaceGuid.
     * 
     * @param reportID
     * @param symbolIDs
     * @param workspaceGuid
     * @param includeRemoved
     * @return
     */
    public Map<Long, Set<Long>> loadSymbolContextLockedModels(long reportID, List<Long> symbolIDs, String workspaceGuid,
            boolean includeRemoved);

    /**
     * Get all documents.
     * 
     * @param reportID
     * @param loadDocumentsFromLockedModels
     * @param onlyOwnedObjects
     * @return
     */
    public List<Long> selectDocuments(long reportID, boolean loadDocumentsFromLockedModels, boolean onlyOwnedObjects);

    public List<Long> selectDocumentsByUUID(long reportID, List<String> documentIDs);

    /**
     * Filter documents based on filter values.
     * 
     * @param reportID
     * @param docDirs
     * @param docTypeIDs
     * @param loadLockedModels
     * @param title
     * @param ownerID
     * @param lastModified
     * @param draft
     * @param ownerIDs
     * @param groupIDs
     * @param revNumbers
     * @param documentTypeIDs list with type ID:s for the documents that should be included in the returned result
     * @param lastModifiedByIDs
     * @param active
     * @return list with filtered ID:s for the document in the specified directory
     */
    public List<Long> filterDocuments(long reportID, List<Long> docDirs, List<Long> docTypeIDs, Boolean loadLockedModels, String title, 
            Long ownerID, Date lastModified, Boolean draft, List<String> ownerIDs, List<String> groupIDs, List<Long> revNumbers, 
            List<String> documentTypeIDs, List<String> lastModifiedByIDs, Boolean active);

    /**
     * Sort documents based on sorting params.
     * 
     * @param reportID
     * @param documentIDs
     * @param sortColumn
     * @param userID
     * @param locale
     * @return list with sorted ID:s for the given documents
     */
    public List<Long> sortDocuments(long reportID, List<Long> documentIDs, SortColumn sortColumn, long userID, Locale locale);

    /**
     * Load the context for a number of documentIDs.
     * 
     * @param reportID
     * @param documentIDs
     * @param lockID
     * @return
     */
    public Map<Long, Set<Long>> loadDocumentContext(long reportID, List<Long> documentIDs, String lockID);

    /**
     * Load the context for a list of documentIDs but only use documents in locked models specified by workspaceGuid.
     * 
     * @param reportID
     * @param documentIDs
     * @param workspaceGuid
     * @param includeRemoved
     * @return
     */
    public Map<Long, Set<Long>> loadDocumentContextLockedModels(long reportID, List<Long> documentIDs, String workspaceGuid,
            boolean includeRemoved);

    public List<String> findDocumentUUIDs(long reportID, List<Long> documentIDs);

    /**
     * 
     * @param reportID
     * @param workspaceGuid
     * @param documentIDs
     * @param query
     * @return Map with docID as key and Set of snapshot IDs as value.
     */
    public Map<Long, Set<String>> loadDocumentSourceContext(long reportID, String workspaceGuid, List<String> documentIDs, String query);

    public Map<Long, Set<String>> loadDocumentSourceContextLockedModels(long reportID, String workspaceGuid, List<String> documentIDs,
            String query, boolean includeRemoved);

    Set<String> findUsedDocuments(long reportID, String workspaceGuid);
    
    /**
     * Finds all attached documents by model & symbol IDs.
     * Note: searches only for model & symbol documents. 
     * @param workspaceGuid
     * @param modelSymbolIDs
     * @return set of document IDs
     */
    Set<String> findDocumentsByModelsAndSymbols(String workspaceGuid, Collection<Long> modelSymbolIDs);

    /**
     * Finds all attached documents by model IDs.
     * @param workspaceGuid
     * @param modelIDs
     * @return set of document IDs
     */
    Set<String> findDocumentsByModels(String workspaceGuid, Collection<Long> modelIDs);
    
    /**
     * Finds all attached documents by symbol IDs.
     * @param workspaceGuid
     * @param symbolIDs
     * @return set of document IDs
     */
    Set<String> findDocumentsBySymbols(String workspaceGuid, Collection<Long> symbolIDs);
    
    /**
     * Gets all color schemes.
     * 
     * @return list with IDs for all saved color schemes
     */
    public List<Long> selectColorSchemes();

    public List<Long> selectColorSchemesByTitles(List<String> titles);

    /**
     * Filter color schemes based on filter values.
     * 
     * @param reportID
     * @param parentIDs
     * @param title
     * @param ownerID
     * @return list with filtered ID:s for color schemes
     */
    public List<Long> filterColorSchemes(long reportID, List<Long> parentIDs, String title, Long ownerID);

    /**
     * Get all publish profiles.
     * 
     * @return list with IDs for all saved publish profiles
     */
    public List<Long> selectPublishProfiles(long repositoryID);

    public List<Long> selectPublishProfilesByTitles(long repositoryID, List<String> titles);

    /**
     * Filter publish profiles based on filter values.
     * 
     * @param reportID
     * @param parentIDs
     * @param title
     * @param ownerID
     * @return list with filtered ID:s for publish profiles
     */
    public List<Long> filterPublishProfiles(long reportID, List<Long> parentIDs, String title, Long ownerID);

    /**
     * Get all description types
     * 
     * @param reportID
     * @param loadLockedEntries - if true: include entries that are locked
     * @param loadRemovedEntries - if true: include entries that are removed
     * @return list with IDs for all saved description types
     */
    public List<Long> selectDescriptionTypes(long reportID, boolean loadLockedEntries, boolean loadRemovedEntries);

    public List<Long> selectDescriptionTypesByUUID(long reportID, List<String> descriptionUUIDs);

    /**
     * Filter description types based on filter values.
     * 
     * @param reportID
     * @param title
     * @param ownerID
     * @param loadLockedEntries - if true: include entries that are locked
     * @return list with filtered ID:s for description type
     */
    public List<Long> filterDescriptionTypes(long reportID, List<Long> parentIDs, String title, Long ownerID, Date lastModified,
            Boolean loadLockedEntries);

    /**
     * Sort description types based on sorting params.
     * 
     * @param reportID
     * @param descriptionIDs
     * @param sortColumn
     * @param userID
     * @param locale
     * @return list with sorted ID:s for the given description types
     */
    public List<Long> sortDescriptionTypes(long reportID, List<Long> descriptionIDs, SortColumn sortColumn, long userID, Locale locale);

    /**
     * Get all document types
     * 
     * @param reportID
     * @param loadLockedEntries - if true: include entries that are locked
     * @param loadRemovedEntries - if true: include entries that are removed
     * @return list with IDs for all saved document types
     */
    public List<Long> selectDocumentTypes(long reportID, boolean loadLockedEntries, boolean loadRemovedEntries);

    public List<Long> selectDocumentTypesByUUID(long reportID, List<String> documentUUIDs);

    /**
     * Filter document types based on filter values.
     * 
     * @param reportID
     * @param parentIDs
     * @param title
     * @param ownerID
     * @param lastModified
     * @param loadLockedModels
     * @return list with filtered ID:s for document type
     */
    public List<Long> filterDocumentTypes(long reportID, List<Long> parentIDs, String title, Long ownerID, Date lastModified,
            Boolean loadLockedModels);

    /**
     * Sort document types based on sorting params.
     * 
     * @param reportID
     * @param documentIDs
     * @param sortColumn
     * @param userID
     * @param locale
     * @return list with sorted ID:s for the given document types
     */
    public List<Long> sortDocumentTypes(long reportID, List<Long> documentIDs, SortColumn sortColumn, long userID, Locale locale);

    /**
     * Get all layer types
     * 
     * @param reportID
     * @param loadLockedEntries - if true: include entries that are locked
     * @param loadRemovedEntries - if true: include entries that are removed
     * @return list with IDs for all saved layer types
     */
    public List<Long> selectLayerTypes(long reportID, boolean loadLockedEntries, boolean loadRemovedEntries);

    public List<Long> selectLayerTypesByUUID(long reportID, List<String> layerUUIDs);

    /**
     * Filter layer types based on filter values.
     * 
     * @param reportID
     * @param title
     * @param ownerID
     * @param loadLockedEntries - if true: include entries that are locked
     * @return list with filtered ID:s for layer type
     */
    public List<Long> filterLayerTypes(long reportID, List<Long> parentIDs, String title, Long ownerID, Boolean loadLockedEntries);

    /**
     * Sort layer types based on sorting params.
     * 
     * @param reportID
     * @param documentIDs
     * @param sortColumn
     * @param userID
     * @param locale
     * @return list with sorted ID:s for the given layer types
     */
    public List<Long> sortLayerTypes(long reportID, List<Long> documentIDs, SortColumn sortColumn, long userID, Locale locale);

    /**
     * Get all value lists.
     * 
     * @return list with IDs for all saved value lists
     */
    public List<Long> selectLists(long reportID);

    public List<Long> selectListsByUUID(long reportID, List<String> listUUIDs);

    /**
     * Filter lists based on filter values.
     * 
     * @param reportID
     * @param title
     * @param ownerID
     * @param lastModified
     * @return list with filtered ID:s for lists
     */
    public List<Long> filterLists(long reportID, List<Long> parentIDs, String title, Long ownerID, Date lastModified);

    /**
     * Sort value lists based on sorting params.
     * 
     * @param reportID
     * @param listIDs
     * @param sortColumn
     * @param userID
     * @param locale
     * @return list with sorted ID:s for the given lists
     */
    public List<Long> sortLists(long reportID, List<Long> listIDs, SortColumn sortColumn, long userID, Locale locale);

    /**
     * Get all variables.
     * 
     * @param removedEntries if true, removed entries will also be loaded
     * @return list with IDs for all saved variables
     */
    public List<Long> selectVariables(long reportID, boolean removedEntries);

    public List<Long> selectVariablesByKeys(long reportID, List<String> variableKeys);

    public List<Long> selectVariablesByTypes(long reportID, List<String> types);

    /**
     * Filter variables based on filter values.
     * 
     * @param reportID
     * @param parentIDs
     * @param title
     * @param ownerID
     * @param lastModified
     * @return list with filtered ID:s for variables
     */
    public List<Long> filterVariables(long reportID, List<Long> parentIDs, String title, Long ownerID, Date lastModified);

    /**
     * Sort variables based on sorting params.
     * 
     * @param reportID
     * @param variableIDs
     * @param sortColumn
     * @param userID
     * @param locale
     * @return list with sorted ID:s for the given variables
     */
    public List<Long> sortVariables(long reportID, List<Long> variableIDs, SortColumn sortColumn, long userID, Locale locale);

    /**
     * Select all images from the database
     * 
     * @param reportID
     * @return list with IDs for all saved images
     */
    public List<Long> selectImages(long reportID);

    public List<Long> selectImagesByUUID(long reportID, List<String> imageUUIDs);

    /**
     * Filter images based on filter values.
     * 
     * @param reportID
     * @param title
     * @param ownerID
     * @return list with filtered ID:s for images
     */
    public List<Long> filterImages(long reportID, List<Long> parentIDs, String title, Long ownerID);

    /**
     * Gets all text format image timestamps saved in the database
     * 
     * @param reportID
     * @return list with IDs for all saved timestamps
     */
    public List<Long> selectTimestamps(long reportID);

    public List<Long> selectTimestampsByUUID(long reportID, List<String> timestampUUIDs);

    public List<Long> selectTimestampsByType(long reportID, String type);

    /**
     * Filter text format image timestamps based on filter values.
     * 
     * @param reportID
     * @param title
     * @param ownerID
     * @return list with filtered ID:s for text format image timestamps
     */
    public List<Long> filterTimestamps(long reportID, List<Long> parentIDs, String title, Long ownerID);

    /**
     * Get all repository plugin data.
     * 
     * @param reportID
     * @return list with IDs for all repository plugin data
     */
    public List<Long> selectRepositoryPluginData(long reportID);

    public List<Long> selectRepositoryPluginDataByUUID(long reportID, List<String> pluginDataUUIDs);

    /**
     * Filter repository plugin data based on filter values.
     * 
     * @param reportID
     * @param parentIDs
     * @param pluginName
     * @param key
     * @return list with filtered ID:s for repository plugin data
     */
    public List<Long> filterRepositoryPluginData(long reportID, List<Long> parentIDs, String pluginName, String key);

    /**
     * Get all workspace plugin data.
     * 
     * @param reportID
     * @return list with IDs for all workspace plugin data
     */
    public List<Long> selectWorkspacePluginData(long reportID);

    public List<Long> selectWorkspacePluginDataByUUID(long reportID, List<String> pluginDataUUIDs);

    /**
     * Filter workspace plugin data based on filter values.
     * 
     * @param reportID
     * @param parentIDs
     * @param pluginName
     * @param key
     * @return list with filtered ID:s for workspace plugin data
     */
    public List<Long> filterWorkspacePluginData(long reportID, List<Long> parentIDs, String pluginName, String key);

    /**
     * Select all users (with at least one report / group) in the system.
     * 
     * @param reportID
     * 
     * @return list with all user IDs in the system
     */
    public List<String> selectUsers(long reportID);

    /**
     * Filter users based on filter values.
     * 
     * @param users
     * @param query
     * @return filtered list with all the user IDs in the system
     */
    public List<String> filterUsers(List<String> users, String query);

    /**
     * Sort list with user IDs based on filter params.
     * 
     * @param users
     * @param sortBy
     * @return
     */
    public List<String> sortUsers(List<String> users, SortColumn sortBy);

    /**
     * Returns all user and group subscribers.
     * 
     * @return list with all user and group subscribers
     */
    public List<Long> selectSubscribers();

    /**
     * Filter user and group subscribers based on filter values.
     * 
     * @param subscribers
     * @param title
     * @param selectedUsers
     * @param selectedGroups
     * @return filtered list with user and group subscribers
     */
    public List<Long> filterSubscribers(List<Long> subscribers, String title, Collection<String> selectedUsers, Collection<Long> selectedGroups);

    /**
     * Sort user and group subscribers based on filter params.
     * 
     * @param subscribers
     * @param sortBy
     * @return
     */
    public List<Long> sortSubscribers(List<Long> subscribers, SortColumn sortBy);

    public List<Long> selectEntityProperties(long repositoryID);

    public List<Long> selectEntityPropertiesByUUID(long repositoryID, List<String> entityUUIDs);

    public List<Long> filterEntityProperties(long repositoryID, List<Long> parentIDs, String title, Long ownerID, List<Long> modelIDs,
            List<Long> symbolIDs);

    public List<Long> sortEntityProperties(long repositoryID, List<Long> entityIDs, SortColumn sortBy, long userID, Locale locale);

    public static enum SortColumn {

        TITLE,
        OWNER,
        GROUP,
        LAST_MODIFIED,
        LAST_MODIFIED_BY,
        REVISION,
        EMAIL,
        TITLE_OR_EMAIL;
    }
}
