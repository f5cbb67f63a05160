/*
 * Opens connections to the embedded Derby database named "data" inside a repository directory, and
 * shuts the Derby engine down. Apart from the directory, name and version getters, the remaining
 * LocalDataSource operations throw UnsupportedOperationException.
 */
package se.pelrabex.mt.datasources.update;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.ui.Shell;

public final class DerbyDataSource implements LocalDataSource {

    /**
     * create=false makes the connection fail rather than create an empty database. upgrade=true
     * lets Derby upgrade an older on-disk format.
     */
    public static final String CONNECTION_STRING = "jdbc:derby:data;create=false;upgrade=true";
    private File repositoryDir;

    public DerbyDataSource(File repositoryDir) {
        this.repositoryDir = repositoryDir;
    }

    @Override
    public Connection createConnection() throws SQLException {
        // This JVM-wide property is reset before each connection, so the relative name "data"
        // resolves inside this repository directory.
        System.setProperty("derby.system.home", repositoryDir.getAbsolutePath());
        String driver = "org.apache.derby.jdbc.EmbeddedDriver";
        try {
            // Driver loading failures are only logged; the connection attempt below still runs.
            Class.forName(driver).newInstance();
        } catch (InstantiationException ex) {
            Logger.getLogger(DerbyDataSource.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(DerbyDataSource.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(DerbyDataSource.class.getName()).log(Level.SEVERE, null, ex);
        }

        return DriverManager.getConnection(CONNECTION_STRING, "pelrabex", "pelrabex");
    }

    /**
     * Always null; this source reports no version.
     */
    public Integer getVersion() {
        return null;
    }

    @Override
    public void close() {
        try {            
            // Derby signals a completed engine shutdown by throwing SQLException, so reaching the
            // catch is the normal path.
            DriverManager.getConnection("jdbc:derby:;shutdown=true");
        } catch (SQLException e) {
            System.out.println("Shutting down derby");
        }
    }

    @Override
    public File getDirectory() {
        return repositoryDir;
    }


    public void open() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getName() {
        return "Derby data source";
    }

    public boolean isOpen() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isUpdated() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void update(Shell shell) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public <T> T getService(Class<T> serviceInterface) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public <T> T getRestService(Class<T> service) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void create(String name, String configXML, File defaultColorProfile, UserIdentity user) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void move(File newParent) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
