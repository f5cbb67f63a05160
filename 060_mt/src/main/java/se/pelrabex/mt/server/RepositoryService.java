package se.pelrabex.mt.server;

import java.util.List;

public interface RepositoryService extends Service {

    public boolean referenceIdExists(long repID, String reference);

    /**
     * Gets all repository headers.
     * 
     * @return list with saved repository headers
     */
    public List<ValueMap> getRepositoryHeaders();

    /**
     * Gets all repositories.
     * 
     * @return list with saved repositories
     */
    public List<ValueMap> getRepositories();

    /**
     * Gets all repositories without count.
     * 
     * @return list with saved repositories
     */
    public List<ValueMap> getRepositoriesWithoutCount();

    /**
     * Gets the repository ValueMaps with the IDs specified. 
     * @param ids list of repository IDs
     * @return a list of lite Repositories (not including configuration)
     */
    public List<ValueMap> getRepositoriesById(List<Long> ids);

    /**
     *  Gets the repository ValueMaps with the IDs specified. 
     *  @param ids list of repository IDs
     * @return list of lite Repository value maps. These repositories do not include the configuration.
     */
    public List<ValueMap> getRepositoryHeadersById(List<Long> ids);

    /**
     * Gets all repository templates.
     * 
     * @return list with saved repository templates
     */
    public List<ValueMap> getRepositoryTemplateHeaders();

    @TransactionRequired
    public ValueMap getLiteRepository();

    /**
     * Gets model count by repositoryID.
     * 
     * @param repositoryID - ID of the repository
     * @return number of models for the repository
     */
    public long getModelCount(long repositoryID);

    public long getSymbolCount(long repositoryID);

    /**
     * Saves a repository.
     * 
     * @param repository
     * @return ID of the saved repository
     */
    @TransactionRequired
    public long saveRepository(ValueMap repository);

    @TransactionRequired
    public void markRepositoryAsRemoved(long repositoryID);

    @TransactionRequired
    public void removeRepository(long repID);

    @TransactionRequired
    public void removeWorkspace(long workspaceID);

    /**
     * Toggles the template property for a repository
     * 
     * @param repID
     * @param template
     */
    @TransactionRequired
    public void setTemplate(long repID, boolean template);

    /**
     * Returns a list with all repository configurations.
     * 
     * @return list with all saved repository configurations
     */
    public List<ValueMap> getRepositoryConfigurations();

    /**
     * Returns a list with all saved snapshot headers in a repository
     * 
     * @param repositoryID
     * @return list with all saved snapshot headers in a repository 
     */
    public List<ValueMap> getSnapshotHeadersInRepository(long repositoryID);

    /**
     * Returns a list with all saved snapshots in a repository
     * 
     * @param repositoryID
     * @return list with all saved snapshot in the repository 
     */
    public List<ValueMap> getSnapshotsInRepository(long repositoryID);

    /**
     * Returns a list with all saved child snapshots for a snapshot in a repository
     * 
     * @param repositoryID
     * @param snapshotID
     * @return list with all saved child snapshots for a snapshot in a repository 
     */
    public List<ValueMap> getChildSnapshots(long repositoryID, long snapshotID);

    /**
     * Returns a list with all saved child snapshot headers for a snapshot in a repository
     * 
     * @param repositoryID
     * @param snapshotID
     * @return list with all saved child snapshot headers for a snapshot in a repository 
     */
    public List<ValueMap> getChildSnapshotHeaders(long repositoryID, long snapshotID);

    /**
     * Returns a list with all saved snapshot headers
     * 
     * @param snapshotIDs
     * @return list with all saved snapshot headers 
     */
    public List<ValueMap> getSnapshotHeaders(List<Long> snapshotIDs);

    /**
     * Returns a list with all saved snapshots
     * 
     * @param repositoryID
     * @param snapshotIDs
     * @return list with all saved snapshot
     */
    public List<ValueMap> getSnapshots(long repositoryID, List<Long> snapshotIDs);

    /**
     * Saves a snapshot.
     * 
     * @param snapshot
     * @return ID of the saved snapshot
     */
    @TransactionRequired
    public long saveSnapshot(ValueMap snapshot);

    /**
     * Saves a configuration for a repository
     * 
     * @param repositoryID
     * @param configuration
     */
    @TransactionRequired
    public void saveConfiguration(long repositoryID, String configuration);

    /**
     * Gets all repository configuration templates.
     * 
     * @return list with the saved repository configuration templates
     */
    public List<ValueMap> getConfigurationTemplates();

    /**
     * Creates configuration template.
     * 
     * @param name
     * @param description
     * @param configuration
     * @return
     */
    @TransactionRequired
    public long createConfigurationTemplate(String name, String description, String configuration);

    @TransactionRequired
    public long createColorScheme(String name, String description, boolean defaultColorScheme);

    /**
     * Saves a configuration template.
     * 
     * @param configurationTemplateID
     * @param name
     * @param configuration
     */
    @TransactionRequired
    public void saveConfigurationTemplate(long configurationTemplateID, String name, String configuration);

    /**
     * Removes configuration template.
     * 
     * @param configurationTemplateID
     * @return true if operation succeeded, false otherwise
     */
    @TransactionRequired
    public boolean removeConfigurationTemplate(long configurationTemplateID);

    /**
     * Lock repository
     * 
     * @param repositoryID
     * @return lockID, null if repository could not be locked
     */
    @TransactionRequired
    public Short lockRepository(long repositoryID);

    /**
     * Unlock repository
     * 
     * @param repositoryID
     * @param lockID
     * @return true if repository was successfully unlocked, false otherwise
     */
    @TransactionRequired
    public boolean unlockRepository(long repositoryID, short lockID);

    @TransactionRequired
    public void lockModelRevisions(List<Long> modelIDs);

    @TransactionRequired
    public void lockSymbolRevisions(List<Long> symbolIDs);

    @TransactionRequired
    public void lockSnapshot(long parentID, long snapshotID);

    /**
     * Gets all publish profile headers.
     * 
     * @return list with saved publish profile headers
     */
    public List<ValueMap> getPublishProfileHeaders(long repositoryID);

    /**
     * Fetches publish profiles.
     * 
     * @param publishProfileIDs to fetch
     * @return list with saved publish profiles
     */
    public List<ValueMap> getPublishProfiles(List<Long> publishProfileIDs);

    /**
     * Saves a publish profile.
     * 
     * @param publishProfile
     * @return ID of the saved publish profile
     */
    @TransactionRequired
    public long savePublishProfile(ValueMap publishProfile);

    /**
     * Removes publish profile.
     * 
     * @param publishProfileID
     */
    @TransactionRequired
    public void removePublishProfile(long publishProfileID);

    /**
     * Returns ValueMap holding the color scheme header for the repository.
     * 
     * @param repID
     * @return ValueMap
     */
    public ValueMap getColorSchemeHeaderRepId(long repID);

    /**
     * Gets color schemes.
     * 
     * @param colorSchemeIDs
     * @return list with ValueMaps holding color scheme data
     */
    public List<ValueMap> getColorSchemes(List<Long> colorSchemeIDs);

    /*
     * Get color scheme headers.
     * @return - return  a list of ValueMap objects with the header information for each color scheme.
     */
    public List<ValueMap> getColorSchemeHeaders();

    public ValueMap getColorSchemeHeaderTitle(String title);

    /**
     * Saves a color scheme.
     * 
     * @param colorSchemeHeader
     * @return ID of the saved color scheme
     */
    @TransactionRequired
    public long saveColorScheme(ValueMap colorSchemeHeader);

    /**
     * Saves the data of a color scheme.
     * 
     * @param colorSchemeID
     * @param colorSchemeName
     * @param colorSchemeXML
     * @param createUndo
     */
    @TransactionRequired
    public void saveColorSchemeData(long colorSchemeID, String colorSchemeName, String colorSchemeXML, boolean createUndo);

    @TransactionRequired
    public void saveDefaultColorScheme(long colorSchemeID, boolean defaultColorScheme);

    /**
     * Removes color scheme.
     * 
     * @param colorSchemeID
     */
    @TransactionRequired
    public void removeColorScheme(long colorSchemeID);
    
    /**
     * Gets all directories.
     * 
     * @return list with all saved directories
     */
    public List<ValueMap> getDirectories();

    /**
     * Gets the directories with the IDs specified. 
     * @param ids list of directory IDs
     * @return a list of directories value maps that match the input IDs
     */
    public List<ValueMap> getDirectoriesById(List<Long> ids);

    /**
     * Saves a directory.
     * 
     * @param directory
     * @return ID of the saved directory
     */
    @TransactionRequired
    public long saveDirectory(ValueMap directory);

    /**
     * Removes a directory.
     * 
     * @param directoryID
     */
    @TransactionRequired
    public void removeDirectory(long directoryID);

    /**
     * Complete a workspace
     * 
     * @param workspaceID
     * @param username
     */
    @TransactionRequired
    public void archiveDraft(long workspaceID, String username);

    @TransactionRequired
    public void rejectDraft(long workspaceID, String usernameInAdminRole);

    public Long findDraft(String user);

    final class Key {

        public static final String ID = "id";

        public static final String UUID = "uuid";

        public static final String NAME = "name";

        public static final String TEMPLATE = "template";

        public static final String CONFIGURATION = "configuration";

        public static final String CREATION_DATE = "creationDate";

        public static final String OWNER = "owner";

        public static final String STATUS = "status";

        public static final String LAST_MODIFIED_DATE = "lastModifiedDate";

        public static final String LOCKED = "locked";

        public static final String DRAFT = "draft";

        public static final String PARENT_ID = "parentID";

        public static final String PARENT = "parent";

        public static final String REPOSITORY_ID = "repositoryID";

        public static final String DIRECTORY_ID = "directoryID";

        public static final String TYPE = "type";

        public static final String DESCRIPTION = "description";

        public static final String DATA = "data";

        public static final String COLOR_SCHEME_ID = "colorSchemeID";

        public static final String DEFAULT_COLOR_SCHEME = "defaultColorScheme";

        public static final String DEFAULT_LANGUAGE_NAME = "defaultLanguageName";

        public static final String DEFAULT_LANGUAGE_LOCALE = "defaultLanguageLocale";

        public static final String COLOR_SCHEME_NAME = "colorSchemeName";

        public static final String COLOR_SCHEME_XML = "colorSchemeXML";

        public static final String ADDED_USERS = "addedUsers";

        public static final String REMOVED_USERS = "removedUsers";

        /**
         *  Key to get ancestor ids.
         */
        public static final String ANCESTOR = "ancestor";

        public static final String ACTIVE = "active";

        public static final String MODEL_COUNT = "modelCount";

        public static final String PERMISSIONS_ENABLED = "permissionsEnabled";
    }
}
