package se.pelrabex.extensions.datasources;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.ui.Shell;

/**
 * The data source of a repository kept in a database in a local folder.
 */
public interface LocalDataSource extends DataSource {

    File getDirectory();

    /**
     * @return the name of the repository (the name of its folder)
     */
    String getName();

    /**
     * Creates the database of a new repository.
     *
     * @param configXML the repository configuration
     * @param defaultColorProfile the colour profile to start with
     * @param userIdentity the user who creates the repository
     */
    void create(String name, String configXML, File defaultColorProfile, UserIdentity userIdentity) throws Exception;

    void open();

    boolean isOpen();

    void close();

    Connection createConnection() throws SQLException;

    /**
     * @return the database version, or null when it is not known
     */
    Integer getVersion();

    /**
     * Updates the database to the current version, asking the user through the shell where
     * needed.
     */
    void update(Shell shell);

    /**
     * @return whether the database has the current version
     */
    boolean isUpdated();

    /**
     * Moves the repository folder into the given folder.
     */
    void move(File newParent) throws IOException;

    /**
     * @return the service, run on the local database
     */
    <T> T getService(Class<T> serviceInterface);

    <T> T getRestService(Class<T> service);
}
