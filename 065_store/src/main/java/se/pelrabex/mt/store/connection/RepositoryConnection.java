package se.pelrabex.mt.store.connection;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.repoconfig.ConfigurationHandler;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * Base for connections bound to one repository. Settings live in memory in props and are persisted
 * to repository.properties under getSettingsDirectory(). Every change fires a property change
 * event whose name is the key.
 */
public abstract class RepositoryConnection extends DataSourceConnection implements MTRepositoryConnection {

    private final Properties props = new Properties();

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    protected Long workspaceID;

    /**
     * Create a repository connection.
     *
     * @param store the store that facilitates the connection
     * @param factory creates data source for this connection
     */
    public RepositoryConnection(MTStoreImpl store, DataSourceFactory factory) {
        super(store, factory);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(property, l);
    }

    /**
     * Returns the location of settings associated with this repository.
     *
     * @return directory containing properties related to this repository
     */
    public abstract File getSettingsDirectory();

    /**
     * Returns the ID of the repository associated with this connection.
     *
     * @return Long or null if none(/currently) available
     */
    public abstract Long getRepositoryID();
    /**
     * Returns the UUID of the repository associated with this connection.
     *
     * @return String or null if none(/currently) available
     */
    public abstract String getRepositoryUUID();

    /**
     * Returns the name of the current repository.
     *
     * @return String or null if none(/currently) available
     */
    public abstract String getName();

    /**
     * Returns the current model count for this repository.
     *
     * @return int
     */
    public abstract int getModelCount();

    /**
     * Returns the date the repository was created.
     *
     * @return Date
     */
    public abstract Date getCreated();

    /**
     * Returns the date of the last modification to the repository.
     *
     * @return Date
     */
    public abstract Date getLastModified();

    /**
     * Deletes a repository.
     *
     * @return success
     */
    public abstract boolean delete();

    /**
     * Renames the repository.
     * @param newName new repository name
     * @return success
     */
    public abstract boolean renameTo(String newName);

    /**
     * Initialise repository.
     */
    abstract void initializeRepository();

    /**
     * Gets current workspace.
     *
     * @return workspace ID.
     */
    public Long getWorkspaceID() {
        return workspaceID;
    }

    /**
     * Sets current workspace.
     *
     * @param workspaceID workspace ID
     */
    public void setWorkspaceID(Long workspaceID) {
        this.workspaceID = workspaceID;
    }

    /**
     * Updates current workspace within the store.
     */
    public void updateWorkspace() {
        // Acts only when open, with an ID set that differs from the store's current workspace.
        // Configuration is reapplied before workspaceOpened notifies listeners.
        Long current = getStore().getCurrentWorkspace() == null ? null
                : getStore().getCurrentWorkspace().getID();
        if (isOpen() && getWorkspaceID() != null && !getWorkspaceID().equals(current)) {
            getStore().updateWorkspace(getWorkspaceID());
            setupConfiguration();
            getStore().workspaceOpened();
        }
    }

    /**
     * Returns whether this local repository is the same version as the application.
     *
     * @return true if current, false otherwise
     */
    public boolean isCurrentVersion() {
        return true;
    }

    public void updateToCurrentVersion() {
    }

    @Override
    public void open() {
        // Order matters. The store is pointed at this connection before color profile setup and
        // initializeRepository run. Properties are written after setupColorProfile, which may set
        // hasCheckedDefaultProfiles. repositoryOpened fires only once everything else has
        // succeeded.
        getDataSource().open();
        getStore().setDataSourceConnection(this);
        setupColorProfile();
        initializeRepository();
        storeProperties();
        setupConfiguration();
        try {
            super.open();
        } catch (Exception ex) {
            // open() declares no checked exceptions, so any failure from super.open() is rethrown
            // unchecked.
            throw new RuntimeException(ex);
        }
        getStore().repositoryOpened();
    }

    @Override
    public void close() {
        // Runs before repositoryClosing, while the store still has a current language and
        // repository to read. Properties are stored again afterwards to catch changes made by
        // closing listeners.
        savePropertiesOnClose();
        getStore().repositoryClosing();
        storeProperties();
        removeConfiguration();
        // Cleared so updateWorkspace does nothing until a workspace ID is set again.
        setWorkspaceID(null);
        super.close();
    }

    /**
     * Stores any properties provided. To be used when configuring repository on setup.
     *
     * @param props map of properties keys and values
     */
    public void storePropertiesForNewRepository(Map<String, String> props) {
        // Each entry goes through setStringProperty so listeners fire per key. The file is written
        // once at the end.
        props.entrySet().stream().forEach((entry)
                -> setStringProperty(entry.getKey(), entry.getValue()));
        storeProperties();
    }

    private void setupConfiguration() {
        MTWorkspace ws = getStore().getCurrentWorkspace();
        ConfigurationHandler configHandler = getStore().getConfigurationHandler();

        if (ws != null && configHandler != null) {
            configHandler.setupConfiguration(ws);
        }
    }

    private void removeConfiguration() {
        ConfigurationHandler configHandler = getStore().getConfigurationHandler();
        if (configHandler != null) {
            configHandler.removeConfiguration();
        }
    }
    /**
     * Sets up the color profile to be used by this repository.
     *
     * If no profile exists for this repository, and we have not checked if there is a default setting
     * for this installation, we look for this and use it if it exists.
     */
    private void setupColorProfile() {
        // The installation default profile is looked up once per repository. The flag is set even
        // when nothing was found or the lookup failed, so later opens skip it. updateColorScheme
        // still runs on every open.
        boolean hasChecked = getBooleanProperty("hasCheckedDefaultProfiles", false);
        if (!hasChecked) {
            MTRepository repo = getStore().getCurrentRepository();
            String path = getStringProperty("defaultColorProfile");
            if (path != null) {
                File defaultProfile = new File(path);
                if (defaultProfile != null && defaultProfile.exists()) {
                    try {
                        MTColorSchemeHeader current = repo.findColorScheme();
                        if (current == null) {
                            getStore().getServer().findColorSchemes();
                            // The last four characters are dropped from the file name, e.g.
                            // "Blue.abc" becomes "Blue".
                            String name = defaultProfile.getName().substring(0, defaultProfile.getName().length() - 4);
                            MTColorSchemeHeader scheme = getStore().getServer().findColorScheme(name);
                            if (scheme != null) {
                                repo.setColorScheme(scheme);
                                repo.save();
                            }
                        }
                    } catch (Exception ex) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                    }
                }
            }
            setBooleanProperty("hasCheckedDefaultProfiles", true);
        }
        getStore().updateColorScheme();
    }

    /**
     * Returns a string property.
     *
     * @param key key
     * @return property
     */
    @Override
    public String getStringProperty(String key) {
        return (String) props.get(key);
    }

    /**
     * Returns an integer property.
     *
     * @param key key
     * @param defaultValue value if property doesn't exist
     * @return property
     */
    public int getIntegerProperty(String key, int defaultValue) {
        try {
            // A missing, empty or non-numeric value yields defaultValue.
            return Integer.parseInt(getStringProperty(key));
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Gets a boolean property.
     *
     * @param key key
     * @param defaultValue value if property doesn't exist
     * @return property
     */
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getStringProperty(key);
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        // Only "1" is true. Any other non-empty value, including "true", is false.
        return "1".equals(value);
    }

    /**
     * Sets a string property.
     *
     * @param key key
     * @param value property value
     */
    public void setStringProperty(String key, String value) {
        String oldValue = getStringProperty(key);
        // Nothing is written or fired when the new value equals the old one.
        if (oldValue == null || !oldValue.equals(value)) {
            props.setProperty(key, value);
            pcs.firePropertyChange(key, oldValue, value);
        }
    }

    /**
     * Sets an integer property.
     *
     * @param key key
     * @param value property value
     */
    public void setIntegerProperty(String key, int value) {
        setStringProperty(key, "" + value);
    }

    /**
     * Sets a boolean property.
     *
     * @param key key
     * @param value property value
     */
    public void setBooleanProperty(String key, boolean value) {
        setStringProperty(key, value ? "1" : "0");
    }

    public Object removeProperty(String key) {
        Object val = props.remove(key);
        if (val != null) {
            // Fires only if the key existed; the new value in the event is null.
            pcs.firePropertyChange(key, val, null);
        }
        return val;
    }

    /**
     * Loads file properties.
     */
    final void loadProperties() {
        File propsFile = getPropertiesFile();
        // A missing file leaves the properties as they are. Loading merges into the current
        // entries rather than replacing them, and read errors are only logged.
        if (propsFile.exists()) {
            try (FileInputStream stream = new FileInputStream(propsFile)) {
                props.load(stream);
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Stores file properties.
     */
    final void storeProperties() {
        File propsFile = getPropertiesFile();
        // Directories are created on the first write. Write failures are logged, not thrown, so
        // the in-memory values remain.
        if (!propsFile.getParentFile().exists()) {
            propsFile.getParentFile().mkdirs();
        }
        try (FileOutputStream stream = new FileOutputStream(propsFile)) {
            // The whole file is rewritten on every call.
            props.store(stream, "");
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    private File getPropertiesFile() {
        return new File(getSettingsDirectory(), "repository.properties");
    }

    /**
     * Saves down properties when repository closes.
     */
    private void savePropertiesOnClose() {
        // save last the default language for repository
        MTLanguage lang = getStore().getCurrentLanguage();
        // With no current language, an empty string is stored.
        String langUUID = (lang == null ? "" : lang.getUUID());
        setStringProperty("repDefaultLanguage", langUUID);

        MTRepository repo = getStore().findRepository(this.getRepositoryID());

        Date lastModified = repo.getLastModifiedDate();
        if (lastModified != null) {
            setStringProperty("lastModified", StringUtil.dateTime(lastModified));
        }
        Date created = repo.getCreationDate();
        if (created != null) {
            setStringProperty("created", StringUtil.dateTime(created));
        }
        // Set as a string, not through setIntegerProperty, so a subclass override of that method
        // is not triggered here.
        long count = repo.findModelCount();
        setStringProperty("modelCount", "" + count);
        try {
            StoreService svc = getStore().service(StoreService.class);
            // If the database version can't be read, this is logged and the other values are still
            // written.
            setIntegerProperty("databaseVersion", svc.getDatabaseVersion());
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
        this.storeProperties();
    }
}
