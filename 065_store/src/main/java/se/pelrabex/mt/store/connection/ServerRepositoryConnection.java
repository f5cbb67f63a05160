/*
 * Represents one repository hosted on a remote server, reached through a shared
 * ServerDataSourceConnection. Identity, name, dates and lock state are read from the wrapped
 * MTRepository. The data source, message service and server come from the server connection, so
 * that connection must be open before open is called here. Status, clone progress and the model
 * count are cached here and change on setStatus, on close and on integer writes of "modelCount".
 * Settings are read from a per-UUID directory when the object is built.
 */
package se.pelrabex.mt.store.connection;

import java.io.File;
import java.util.Date;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.RemoteDataSource;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTDirectory;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.mt.store.MTRepositoryImpl;
import se.pelrabex.mt.store.MTStoreImpl;

/**
 * A repository connection on the server.
 *
 */
public class ServerRepositoryConnection extends RepositoryConnection implements MTServerRepositoryConnection {

    private final ServerDataSourceConnection serverConnection;

    private final MTRepository repository;

    /**
     * Cached count. Null means unknown, and getModelCount then fetches it again while the server
     * connection is open.
     */
    private Long modelCount;

    private String status;

    /**
     * Clone progress; it is reset by every setStatus call and is null unless the status is
     * CLONING.
     */
    private Double progress;

    /**
     * Creates a repository connection.
     *
     * @param store the store that facilitates the connection
     * @param factory creates data source for this connection
     * @param serverConnection represents connectivity with the server
     * @param repository the repository associated with this connection
     */
    public ServerRepositoryConnection(MTStoreImpl store, DataSourceFactory factory, ServerDataSourceConnection serverConnection, MTRepository repository) {
        super(store, factory);
        this.serverConnection = serverConnection;
        this.repository = repository;
        // The repository is used here and in loadProperties, whose settings path needs its UUID,
        // so it cannot be null when the object is built.
        status = repository.getStatus();
        loadProperties();
        modelCount = repository.getModelCount();
    }

    public String getOwner() {
        // Only MTRepositoryImpl gives an owner name; other implementations give null.
        if (repository instanceof MTRepositoryImpl)
            return ((MTRepositoryImpl)repository).getOwnerName();
        return null;
    }

    @Override
    public boolean isServerConnection() {
        return true;
    }

    public boolean isTemplate() {
        return repository == null ? false : repository.isTemplate();
    }

    public void setTemplate(boolean template) {
        if (repository != null) {
            repository.setTemplate(template);
            repository.save();
        }
    }

    /**
     * Sets the server with status information about the repository.
     *
     * @param status status description or null if online/OK
     */
    public void setStatus(String status) {
        // CLONING starts progress at 0.0, and ONLINE drops the cached model count so the next
        // getModelCount fetches it again. Null or any other status clears progress. For example,
        // setStatus("ONLINE") after a clone leaves getProgress empty and modelCount null.
        if (null == status)
            progress = null;
        else
            switch (status) {
                case "CLONING":
                    progress = 0.0;
                    break;
                case "ONLINE":
                    modelCount = null;
                    repository.findModelCount();
                    progress = null;
                    break;
                default:
                    progress = null;
                    break;
            }
        this.status = status;
    }

    public void setProgress(Double progress) {
        this.progress = progress;
    }

    @Override
    public RemoteDataSource getDataSource() {
        // This is null until the server connection has opened, and null again after it closes.
        return serverConnection.getDataSource();
    }

    public Optional<Double> getProgress() {
        return Optional.ofNullable(progress);
    }

    @Override
    public Long getRepositoryID() {
        return repository == null ? null : repository.getID();
    }

    @Override
    public String getRepositoryUUID() {
        return repository == null ? null : repository.getUUID();
    }

    @Override
    public Date getCreated() {
        return repository == null ? null : repository.getCreationDate();
    }

    @Override
    public Date getLastModified() {
        return repository == null ? null : repository.getLastModifiedDate();
    }

    @Override
    public int getModelCount() {
        // With no open server connection, an unknown count is reported as 0 instead of being
        // fetched.
        if (modelCount == null && serverConnection != null && serverConnection.isOpen()) {
            modelCount = repository.getModelCount();
        }
        return (modelCount == null) ? 0 : modelCount.intValue();
    }

    @Override
    public String getName() {
        return repository == null ? null : repository.getTitle();
    }

    /**
     * Returns the status of remote repository.
     *
     * @return status description or null if online/OK
     */
    public String getStatus() {
        return status;
    }

    public Long getDirectoryID() {
        return repository == null ? null : repository.getDirectoryId();
    }

    @Override
    public File getSettingsDirectory() {
        // Each repository gets its own directory, remote/<UUID>, under the settings path named by
        // the system property; its repository.properties is stored there.
        return new File(System.getProperty("2c8.appdata.settings") + "/remote/" + repository.getUUID());
    }

    @Override
    public boolean delete() {
        // Removal is left to the repository; true is returned once remove returns.
        repository.remove();
        return true;
    }

    @Override
    public boolean renameTo(String name) {
        repository.setTitle(name);
        repository.save();
        return true;
    }

    @Override
    protected void initializeRepository() {
    }

    public boolean syncUsers() {
        return serverConnection.syncUsers();
    }

    @Override
    public void open () {
    	// The store's current user is dereferenced for this message, so it must be set before
    	// open.
    	Logger.getLogger (ServerRepositoryConnection.class.getName ()).log (Level.INFO,
    			String.format ("Open server repository '%s' at %s with user %s",
    					getName(), getServer().getURL(), getStore().getCurrentUser().getGlobalID()));
        // RepositoryConnection.open opens getDataSource(), which is the server connection's remote
        // data source.
        super.open ();
     }

     @Override
     public void close() {
    	 // Refreshing the cached count here lets the closed connection still report it from
    	 // getModelCount.
    	 modelCount = repository.findModelCount();
    	 super.close();
    	 // After the repository closes, the store goes back to the server-level connection if it
    	 // is still open, or to no connection.
    	 DataSourceConnection conn = serverConnection.isOpen() ? serverConnection : null;
    	 getStore ().setDataSourceConnection (conn);
     }

	@Override
	public MessageService getMessageService() {
		return serverConnection.getMessageService();
	}

	public Server getServer() {
		return serverConnection.getServer();
	}

	@Override
	public ServerDataSourceConnection getServerConnection() {
		return serverConnection;
	}

	public void move (MTDirectory newParent) {
       	repository.setParentDirectory(newParent);
       	repository.save ();
	}

    /**
     * Returns state of repository lock.
     *
     * @return true if locked by admin
     */
    public boolean isLocked() {
        return repository.isLockedByAdmin();
    }

    /**
     * Keeps the cache in step when "modelCount" is written as an integer; for example,
     * setIntegerProperty("modelCount", 12) makes getModelCount return 12. Writes through
     * setStringProperty do not touch the cache.
     */
    @Override
    public void setIntegerProperty(String key, int value) {
        super.setIntegerProperty(key, value);
        if ("modelCount".equals(key)) {
            modelCount = (long) value;
        }
    }
}
