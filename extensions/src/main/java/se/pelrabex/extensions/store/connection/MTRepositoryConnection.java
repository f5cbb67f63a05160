package se.pelrabex.extensions.store.connection;

/**
 * A connection to one repository, on a server or in a local folder.
 */
public interface MTRepositoryConnection extends MTConnection {

    Long getRepositoryID();

    /**
     * @return the workspace opened in the repository, or null before one is opened
     */
    Long getWorkspaceID();

    void setWorkspaceID(Long workspaceID);

    void open();

    boolean isOpen();

    void close();

    /**
     * @return a property stored with the repository, or null when it is not set
     */
    String getStringProperty(String key);

    void setStringProperty(String key, String value);
}
