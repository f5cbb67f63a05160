/*
 * A repository connection backed by a directory on disk. The factory builds a LocalDataSource for
 * the directory, and the repository's properties are loaded in the constructor. isCurrentVersion
 * requires the stored databaseVersion to equal the factory version and createdWithJdk to be at
 * least 21. updateToCurrentVersion upgrades the data source and records both values. Rename and
 * delete act directly on the directory, and a rename swaps in a new data source. Several
 * server-only members throw UnsupportedOperationException, and the repository id is fixed at 1.
 */
package se.pelrabex.mt.store.connection;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.tools.text.StringUtil;

public class LocalRepositoryConnection extends RepositoryConnection implements MTLocalRepositoryConnection {
    /**
     * Not final because renameTo replaces it with a data source for the new directory.
     */
    private LocalDataSource dataSource;
    private final Shell shell;

    public LocalRepositoryConnection(Shell shell, MTStoreImpl store, DataSourceFactory factory, File directory) {
        super(store, factory);
        this.dataSource = factory.createLocalDataSource(directory);
        this.shell = shell;
        // Runs last, after dataSource and shell are set.
        loadProperties();
    }
    
    @Override
    public boolean isServerConnection() {
        return false;
    }

    @Override
    public boolean isCurrentVersion() {
        // A missing property defaults to 0. For example, a repository with a matching version but
        // createdWithJdk 0 or 17 is not current.
        int version = getIntegerProperty("databaseVersion", 0);
        int createdJdk = getIntegerProperty("createdWithJdk", 0);

        return version == getFactory().getVersion() && createdJdk >= 21;
    }
    
    public boolean isTemplate() {
        return false;
    }
    
    public void setTemplate(boolean template) {
        throw new UnsupportedOperationException("Not supported.");
    }

    public void setStatus(String status) {
        throw new UnsupportedOperationException("Not supported.");
    }

    public void setProgress(Double progress) {
        throw new UnsupportedOperationException("Not supported.");
    }

    public Optional<Double> getProgress() {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void updateToCurrentVersion() {
        // When the update succeeds, the factory version is recorded. createdWithJdk is filled in
        // only if it is still unset, and both are stored. Otherwise the data source's own version,
        // if any, is set in memory only, because storeProperties is not called on that branch.
        this.dataSource.update(shell);

        if (this.dataSource.isUpdated()) {
            setIntegerProperty("databaseVersion", getFactory().getVersion());

            if (getIntegerProperty("createdWithJdk", 0) == 0) {
                setIntegerProperty("createdWithJdk", getJDKVersion());
            }

            storeProperties();
        }
        else if (this.dataSource.getVersion() != null) {
            setIntegerProperty("databaseVersion", this.dataSource.getVersion());
        }
    }

    /**
     * Tries to extract the JDK version from a string.
     * Handles cases like "1.7.0_05" (JDK 7u5), "1.8.271" (JDK 8u271) and "11.0.1" (JDK 11).
     * @return The major version number.
     */
    public static int getJDKVersion() {
        // For example, "1.8.0_271" reads the single digit at index 2 and gives 8. "17.0.2" cuts at
        // the first dot and gives 17, and "21-ea" cuts at the dash and gives 21. A bare "21" uses
        // the whole string.
        String version = System.getProperty("java.version");
        if(version.startsWith("1.")) {
            return Integer.parseInt(version.substring(2, 3));
        } else {
            int dot = version.indexOf(".");
            int dash = version.indexOf("-");
            int end = dot > -1 ? dot : dash > -1 ? dash : version.length();
            return Integer.parseInt(version.substring(0, end));
        }
    }

    @Override
    public LocalDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public Long getRepositoryID() {
        // A local connection has exactly one repository, so its id is constant.
        return 1L;
    }

    @Override
    public String getRepositoryUUID() {
        throw new UnsupportedOperationException("Not supported.");
    }
    
    @Override
    public File getSettingsDirectory() {
        return this.dataSource.getDirectory();
    }

    @Override
    public Date getCreated() {
        String s = getStringProperty("created");
        return s == null ? null : StringUtil.parseDate(s);
    }

    @Override
    public Date getLastModified() {
        String s = getStringProperty("lastModified");
        return s == null ? null : StringUtil.parseDate(s);
    }

    @Override
    public int getModelCount() {
        return getIntegerProperty("modelCount", 0);
    }

    @Override
    public String getName() {
        return this.dataSource.getName();
    }

    public String getStatus() {
        return "ONLINE";
    }

    @Override
    public boolean delete() {
        try {
            // An IOException is rethrown unchecked. A plain false means some file or directory
            // could not be removed.
            return deleteFile(this.dataSource.getDirectory());
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void initializeRepository() {
        // Assumes the store already has a current repository, because getTitle() is called on it
        // below without a null check.
        MTRepository currentRepository = getStore().getCurrentRepository();

        String creationDate = getStringProperty("created");
        if (creationDate != null && !creationDate.isEmpty()) {
            Date date = StringUtil.parseDate(creationDate);
            if (date != null) {
                // Creation dates stored without a time part are passed to the repository again.
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                // A date is treated as having no time part when its local hour and minute are both
                // zero.
                if (c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0) {
                    currentRepository.setCreationDate(date);
                }
            }
        }

        // The repository title follows the directory name and is saved only when the two differ,
        // which avoids an unneeded save on every open.
        if (!currentRepository.getTitle().equals(getName())) {
            currentRepository.setTitle(getName());
            currentRepository.save();
        }
    }

    @Override
    public boolean renameTo(String name) {
        // The new directory is a sibling of the old one. If File.renameTo fails, false is returned
        // and the current data source is kept.
        File newFile = new File(this.dataSource.getDirectory().getParentFile(), name);
        if (this.dataSource.getDirectory().renameTo(newFile)) {
            this.dataSource = getFactory().createLocalDataSource(newFile);
            return true;
        }
        return false;
    }

    @Override
    public void open() {
        Logger.getLogger(LocalRepositoryConnection.class.getName()).log(Level.INFO, String.format("Open local repository '%s'", getName()));
        super.open();
    }

    @Override
    public void close() {
        // The superclass closes first, then the data source, and only then does the store drop its
        // connection.
        super.close();
        getDataSource().close();
        getStore().setDataSourceConnection(null);
    }
    
    public void move(File newParent) throws IOException {
        this.dataSource.move(newParent);
    }
    
    /**
     * Deletes depth-first, because a directory must be empty before File.delete succeeds. The
     * children's results are ignored, so a child that fails makes this directory's delete return
     * false. A null listFiles result returns false without deleting anything.
     */
    private boolean deleteFile(File file) throws IOException {
        if (file.isDirectory()) {
            File[] fileArray = file.listFiles();
            if (fileArray == null) return false; // something went wrong, better not delete
            
            for (File f : fileArray) {
                deleteFile(f);
            }
        }
        
        return file.delete();
    }
}
