/*
 * Manages one repository directory backed by an H2 database file: it creates, opens, upgrades,
 * moves and closes it, and hands out service proxies that run each call in its own JPA
 * transaction. The JDBC pool and entity manager factory are built lazily from a connection string
 * that depends on the database name found in the directory. close() disposes both, and later calls
 * rebuild them on demand. create() fills a new database from the bundled SQL script and leaves it
 * closed. update() converts a directory with no H2 file from the Derby layout, then runs H2 schema
 * upgrades, asking the user through Swing dialogs.
 */
package se.pelrabex.mt.datasources;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.h2.jdbc.JdbcSQLException;
import org.h2.jdbcx.JdbcConnectionPool;

import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.features.Features;
import se.pelrabex.mt.datasources.update.DBMSSwitchDriver;
import se.pelrabex.mt.datasources.update.DatabaseLockedException;
import se.pelrabex.mt.datasources.update.DerbyDataSource;
import se.pelrabex.mt.datasources.update.DerbyDatabaseUpdater;
import se.pelrabex.mt.datasources.update.H2UpdateDriver;
import se.pelrabex.mt.server.DatabaseHealer;
import se.pelrabex.mt.server.DatabaseUpdater;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.web.beans.store.ClientCall;
import se.pelrabex.mt.web.beans.store.MTStorageBean;
import se.pelrabex.mt.web.beans.store.MTStorageLocal;

/**
 * Facade for the local storage, encapsulating storage engine details.
 *
 */
public class LocalDataSourceImpl implements LocalDataSource {

    /**
     * Prefix for every H2 URL built here; the file URL adds a path and lock mode, and the warm-up
     * URL adds 'mem:db'.
     */
    public static final String CONN_STRING = "jdbc:h2:";

    private final MTStore store;

    /**
     * Not final because move() replaces it when the folder is relocated.
     */
    private File repositoryDir;

    /**
     * Holds one proxy per service interface; close() clears it.
     */
    private final Map<Class<?>, Object> serviceMap;

    private boolean open = false;
    /**
     * Set only by update(); true once the Derby switch (if one is needed) and the H2 upgrade have
     * both succeeded or weren't needed.
     */
    private boolean updated = false;

    private EntityManagerFactory emf;

    /**
     * Resolved from the directory by getDBName(), set to the given name by create(), or forced to
     * 'data' during a Derby conversion.
     */
    private String dbName;
    /**
     * Filled only by create() or setVersion(); null for a repository that has only been
     * constructed.
     */
    private Integer version;

    private JdbcConnectionPool connectionPool;

    private final Features features;

    public LocalDataSourceImpl(MTStore store, File repositoryDir, Features features) {
        this.features = features;
        this.store = store;
        this.repositoryDir = repositoryDir;
        this.serviceMap = new HashMap<>();

        // A directory with no *h2.db file leaves dbName null here; update() assigns it later, and
        // getDBName() would give 'OLD_OR_UNKNOWN' if asked first.
        if (!isOld()) {
            getDBName();
        }
    }

    public void move(File newParent) throws IOException {
        // The moved folder keeps its name; if that name already exists under newParent, nothing
        // moves and repositoryDir stays the same.
        File newDir = new File(newParent, repositoryDir.getName());
        if (!newDir.exists()) {
            FileUtil.moveFolder(repositoryDir, newDir);
            repositoryDir = newDir;
        }
    }

    @Override
    public File getDirectory() {
        return repositoryDir;
    }

    @Override
    public String getName() {
        return repositoryDir.getName();
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * The name is set before the first connection so that the lazily built pool's URL points at
     * '<dir>/<name>'.
     */
    public synchronized void create(String name, String configXML, File defaultColorProfile, UserIdentity userIdentity) throws Exception {
        dbName = name;
        try (Connection conn = createConnection()) {
            LocalDataSourceImpl.createDataForNewRepository(conn, configXML, userIdentity);
            LocalDataSourceImpl.createDefaultColorProfile(conn, defaultColorProfile);
            version = H2UpdateDriver.getLatestVersion();
        } finally {
            // Runs even when setup fails: it disposes the pool and resets the open flag, so a new
            // repository is always left closed and must be opened afterwards.
            close();
        }
    }

    public synchronized void open() {
        try (Connection conn = createConnection()) {
            try (Statement s = conn.createStatement()) {
                // Adds the status column to repositories that lack it; IF NOT EXISTS makes this a
                // no-op on newer ones, and any error is swallowed so opening continues.
                s.executeUpdate("ALTER TABLE repository ADD COLUMN IF NOT EXISTS status varchar(50) NOT NULL DEFAULT 'ONLINE'");
            } catch (Exception e) {
                // best-effort schema patch, failures are ignored
            }

            DatabaseHealer healer = new DatabaseHealer(conn);
            // Healing tasks are chosen by the schema version stored in the database, not by this
            // object's version field.
            int currentVersion = DatabaseUpdater.getCurrentVersion(conn);
            healer.runTasksFor(currentVersion, DatabaseHealer.DatabaseVendor.H2);

            // Building the factory here makes a persistence setup failure surface from open() as
            // the wrapped RuntimeException rather than on the first service call.
            this.getEntityManagerFactory();
            this.open = true;

        } catch (Exception ex) {
            throw new RuntimeException("Failed to start db/create entity manager", ex);
        }
    }

    @Override
    public synchronized void close() {
        // Dropping the cached proxies makes getService() build new ones; proxies already handed
        // out keep working and lazily recreate the pool and factory.
        serviceMap.clear();

        try {
            if (this.emf != null) {
                this.emf.close();
            }

            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Shutting down database...");
            // getConnectionPool() creates a pool if none exists, so closing a source that was
            // never opened builds a pool and disposes it. If emf.close() throws, this and the
            // resets below are skipped and only the log entry remains.
            this.getConnectionPool().dispose();
            connectionPool = null;
            emf = null;
            open = false;
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public synchronized Connection createConnection() throws SQLException {
        try {
            return this.getConnectionPool().getConnection();
        } catch (JdbcSQLException ex) {
            // With FILE_LOCK=File in the URL, H2 reports a database held by another process
            // through this message text; only that case becomes DatabaseLockedException, and other
            // errors pass through unchanged.
            if (ex.getMessage().contains("Locked by another process")) {
                throw new DatabaseLockedException(ex);
            } else {
                throw ex;
            }
        }
    }

    public synchronized <T> T getService(Class<T> serviceInterface) {
        // The unchecked cast holds because only createProxy(serviceInterface) ever stores under
        // that key.
        T service = (T) serviceMap.get(serviceInterface);

        if (service == null) {
            service = createProxy(serviceInterface);
            serviceMap.put(serviceInterface, service);
        }

        return service;
    }

    public <T> T getRestService(Class<T> service) {
        // Shares the cache with getService(), so both return the same proxy for an interface.
        return getService(service);
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    static void exerciseForFasterStartup() throws Exception {
        // A private in-memory database leaves every repository folder untouched while running the
        // same creation script, JPA setup and one service call as a real repository, then
        // everything is discarded.
        String connectionString = CONN_STRING + "mem:db";
        JdbcConnectionPool connectionPool = JdbcConnectionPool
                .create(connectionString, "pelrabex", "pelrabex");

        try (Connection connection = connectionPool.getConnection()) {
            connection.setAutoCommit(true);
            // Empty configuration and a throwaway identity whose getUserId() returns a new UUID on
            // each call; insertDefaultUser reads it once, so one id is used throughout.
            createDataForNewRepository(connection, "", anonymous());
        }


        EntityManagerFactory emf = LocalDataSourceImpl.getEntityManagerFactory(connectionString);

        MTStorageLocal bean = new MTStorageBean();
        EntityManager em = emf.createEntityManager();
        // The setters are looked up by reflection on the bean's concrete class and given the
        // entity manager, the pool and a fixed user id.
        Method setEMMethod = bean.getClass().getMethod("setEntityManager", EntityManager.class);
        setEMMethod.invoke(bean, em);
        Method setDSMethod = bean.getClass().getMethod("setDataSource", DataSource.class);
        setDSMethod.invoke(bean, connectionPool);
        Method setUserIdMethod = bean.getClass().getMethod("setUserId", String.class);
        setUserIdMethod.invoke(bean, "user");

        Class<RepositoryService> serviceInterface = RepositoryService.class;
        ClassLoader cl = serviceInterface.getClassLoader();
        // Same transaction handling as createProxy(), except that every call shares this one
        // entity manager and the fixed user.
        RepositoryService service = (RepositoryService) Proxy.newProxyInstance(cl, new Class[]{serviceInterface}, (Object proxy, Method method, Object[] args) -> {
            try {
                em.getTransaction().begin();
                Object result = bean.call(Collections.EMPTY_SET, new ClientCall() {
                    public void informUser(String username, ClientCall.Category category, Map<String, Object> message) {
                    }

                    public void send(Map<String, Object> message) {
                    }
                }, serviceInterface.getSimpleName(), method.getName(), args);
                em.getTransaction().commit();

                return result;
            } catch (Exception ex) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                throw ex;
            }
        });

        // A single lookup of repository id 1 runs the proxy, bean and JPA path once; the ids go in
        // as a mutable ArrayList rather than the immutable List.of result.
        service.getRepositoriesById(new ArrayList<>(List.of(1L)));

        connectionPool.dispose();
        emf.close();
    }

    private synchronized JdbcConnectionPool getConnectionPool() {
        // The pool is built from the current connection string, so dbName must be settled before
        // the first connection; a later change of name or directory reaches the pool only after
        // close() discards it.
        if (connectionPool == null) {
            connectionPool = JdbcConnectionPool
                    .create(this.getConnectionString(), "pelrabex", "pelrabex");
        }
        return connectionPool;
    }

    private <T> T createProxy(Class<T> serviceInterface) {
        ClassLoader cl = serviceInterface.getClassLoader();
        // Each invocation builds a fresh bean and entity manager, so no JPA state carries over
        // between calls; the pool and factory are the only shared resources.
        return (T) Proxy.newProxyInstance(cl, new Class[]{serviceInterface}, (Object proxy, Method method, Object[] args) -> {
            logWrongThread(method, serviceInterface.getSimpleName(), serviceInterface.getName());

            MTStorageLocal bean = new MTStorageBean();

            EntityManager em = getEntityManagerFactory().createEntityManager();
            Method setEMMethod = bean.getClass().getMethod("setEntityManager", EntityManager.class);
            setEMMethod.invoke(bean, em);
            Method setDSMethod = bean.getClass().getMethod("setDataSource", DataSource.class);
            setDSMethod.invoke(bean, getConnectionPool());
            Method setUserIdMethod = bean.getClass().getMethod("setUserId", String.class);
            // With no signed-in user, each call gets a new random UUID as its user id.
            MTUser user = store.getCurrentUser();
            setUserIdMethod.invoke(bean, user == null ? UUID.randomUUID().toString() : user.getUserId());

            try {
                em.getTransaction().begin();
                // The client callbacks do nothing, so messages the bean would send or show to
                // users are dropped here.
                Object result = bean.call(Collections.EMPTY_SET, new ClientCall() {
                    public void informUser(String username, ClientCall.Category category, Map<String, Object> message) {
                    }

                    public void send(Map<String, Object> message) {
                    }
                }, serviceInterface.getSimpleName(), method.getName(), args);
                em.getTransaction().commit();

                return result;
            } catch (Exception ex) {
                // Rolls back only if the transaction is still active, then rethrows; a checked
                // exception not declared by the interface method reaches the caller wrapped in
                // UndeclaredThrowableException by the proxy.
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                throw ex;
            } finally {
                // Closed in finally so each call's entity manager is released on success and on
                // failure.
                em.close();
            }
        });
    }

    static void logWrongThread(Method method, String simpleName, String name) {
        // Only logs a warning; the call still goes ahead on the EDT.
        if (SwingUtilities.isEventDispatchThread()) {
            String m = simpleName + '.' + method.getName() + "()";
            String msg = "Can not call " + m + " from EDT";
            try {
              // Thrown and caught at once so the log record carries a stack trace pointing at the
              // EDT caller.
              throw new RuntimeException(msg);
            } catch (Exception ex) {
              Logger.getLogger(name).log(Level.WARNING,
                  "Trying to call blocking method on EDT. This will freeze the UI. "
                  + "Consider using a SwingWorker or CompletableFuture.", ex);
            }
        }
    }

    public void update(Shell shell) {
        // Returns early once an update has succeeded; a failed or declined run leaves updated
        // false, so a later call tries again.
        if (this.isUpdated()) {
            return;
        }

        // Computed once: after a Derby conversion the directory holds an H2 file, but the H2 step
        // below still treats the repository as old and skips its own prompt.
        boolean isOld = isOld();
        if (isOld) {
            DerbyDatabaseUpdater derbyUpdater = new DerbyDatabaseUpdater();
            DerbyDataSource oldRepo = new DerbyDataSource(repositoryDir);
            // Any result other than NOT_NEEDED or SUCCESSFUL skips the switch, leaves updated
            // false and returns below.
            DerbyDatabaseUpdater.UpdateResult result = derbyUpdater.checkAndUpdate(oldRepo, true);
            boolean noDerbyUpdateNeeded = result == DerbyDatabaseUpdater.UpdateResult.NOT_NEEDED;
            if (noDerbyUpdateNeeded || result == DerbyDatabaseUpdater.UpdateResult.SUCCESSFUL) {
                // Sets the name of the H2 database the switch creates, so getConnectionString()
                // gives '<dir>/data'.
                dbName = "data";

                try {
                    // invokeAndWait blocks until the dialog and the switch finish on the EDT, so
                    // updated is set before it is tested; an exception inside arrives as
                    // InvocationTargetException.
                    SwingUtilities.invokeAndWait(() -> {
                        // A Derby repository that needed no Derby update asks the user first; one
                        // that was just updated switches without asking.
                        if (noDerbyUpdateNeeded) {
                            JLabel message = new JLabel("<html><center>"
                                + Babel.getInstance().getString("galvovan.repository.update.createdWithOlderVersion")
                                + "</html></center>");

                            int answer = JOptionPane.showConfirmDialog(shell == null
                                ? null : shell.getShellFrame(),
                                message,
                                Babel.getInstance().getString("galvovan.repository.update.updateRepository"),
                                JOptionPane.YES_NO_OPTION);

                            // JOptionPane's YES_OPTION and OK_OPTION share the value 0, so Yes
                            // continues; No or closing the dialog leaves updated false.
                            if (answer != JOptionPane.OK_OPTION) {
                                return;
                            }
                        }

                        DBMSSwitchDriver dbmsSwitch = new DBMSSwitchDriver(oldRepo, this);
                        updated = dbmsSwitch.performSwitch();
                    });
                } catch (InvocationTargetException | InterruptedException ex) {
                    updated = false;
                    throw new RuntimeException(ex);
                }
            }

            if (!updated) {
                return;
            }
        }

        try {
            // Reset so that the H2 stage alone decides the outcome.
            updated = false;
            AtomicBoolean okToUpgrade = new AtomicBoolean(false);
            // A database newer than this code handles is closed and reported to the user, and
            // updated stays false.
            if (H2UpdateDriver.isNewerVersion(this)) {
                close();
                SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(shell == null
                    ? null : shell.getShellFrame(),
                    Babel.getInstance().getString(
                        "galvovan.repository.update.createdWithNewerVersion")));
            } else if (H2UpdateDriver.needsUpdate(this)) {
                SwingUtilities.invokeAndWait(() -> {
                    // The prompt appears only for a repository that was already H2 (not one just
                    // converted) and only when multiple local repositories are enabled; otherwise
                    // the upgrade runs without asking.
                    boolean askIfUpgrade = features.isMultipleLocalReposEnabled();
                    if (!isOld && !okToUpgrade.get() && askIfUpgrade) {
                        String labelText = "<html><center>"
                            + Babel.getInstance().getString(
                                "galvovan.repository.update.createdWithOlderVersion")
                            + "</html></center>";
                        JLabel message = new JLabel(labelText);

                        int answer = JOptionPane.showConfirmDialog(shell == null
                            ? null : shell.getShellFrame(),
                            message,
                            Babel.getInstance().getString(
                                "galvovan.repository.update.updateRepository"),
                            JOptionPane.YES_NO_OPTION);

                        if (answer != JOptionPane.OK_OPTION) {
                            // Declining closes the source and leaves updated false.
                            close();
                            return;
                        }
                    }

                    H2UpdateDriver h2Updater = new H2UpdateDriver(shell, this);
                    updated = h2Updater.update();
                });
            } else {
                // The schema is already current, so nothing needs doing.
                updated = true;
            }
        } catch (InterruptedException | InvocationTargetException | SQLException ex) {
            updated = false;
            throw new RuntimeException(ex);
        }
    }

    public boolean isUpdated() {
        return updated;
    }

    private String getDBName() {
        if (dbName == null) {
            // Matches any name ending in 'h2.db'; for example, a single 'data.h2.db' gives 'data'
            // after cutting the 6-character '.h2.db'. Zero or several matches, or an unreadable
            // directory, give 'OLD_OR_UNKNOWN'.
            File[] children = repositoryDir.listFiles((dir, name) -> name.endsWith("h2.db"));
            if (children != null && children.length == 1) {
                  dbName = children[0].getName().substring(0, children[0].getName().length() - ".h2.db".length());
            } else {
                  dbName = "OLD_OR_UNKNOWN";
            }
        }
        return dbName;
    }

    private boolean isOld() {
        File[] children = repositoryDir.listFiles((dir, name) -> name.endsWith("h2.db"));
        // listFiles returns null for a missing or unreadable directory, which also counts as old.
        return children == null || children.length == 0;
    }

    public String getConnectionString() {
        // Example: directory /repos/r1 holding data.h2.db gives
        // 'jdbc:h2:/repos/r1/data;FILE_LOCK=File', using the absolute path at the time of the
        // call.
        return CONN_STRING + repositoryDir.getAbsolutePath() + "/" + this.getDBName() + ";FILE_LOCK=File";
    }

    private synchronized EntityManagerFactory getEntityManagerFactory() {
        if (emf == null) {
            emf = getEntityManagerFactory(getConnectionString());
        }

        return emf;
    }

    static EntityManagerFactory getEntityManagerFactory(String connectionString) {
        ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
        // Persistence bootstrapping finds providers and persistence.xml through the thread's
        // context class loader, so that loader is swapped to this class's loader during creation
        // and restored in finally, even if creation fails.
        Thread.currentThread().setContextClassLoader(LocalDataSourceImpl.class.getClassLoader());

        Map props = new HashMap();
        props.put("jakarta.persistence.jdbc.url", connectionString);
        props.put("jakarta.persistence.jdbc.user", "pelrabex");
        props.put("jakarta.persistence.jdbc.password", "pelrabex");
        // Also hands the same loader to EclipseLink for loading the persistence classes.
        props.put("eclipselink.classloader", LocalDataSourceImpl.class.getClassLoader());

        EntityManagerFactory emf;
        try {
            emf = Persistence.createEntityManagerFactory("modeling-tool-local-PU",
                    props);
        } finally {
            Thread.currentThread().setContextClassLoader(oldCL);
        }
        return emf;
    }

    private static void createDataForNewRepository(Connection conn,
            String configXML, UserIdentity userIdentity) throws Exception {

        try (Statement s = conn.createStatement()) {
            InputStream stream = LocalDataSourceImpl.class.getResourceAsStream("/sql/mt_h2.sql");

            LocalDataSourceImpl.executeBatchScript(s, stream);
        }

        // Each later step edits rows the script has just inserted, such as the repository row and
        // snapshot 1.
        LocalDataSourceImpl.setRepositoryDates(conn);
        LocalDataSourceImpl.updateLanguage(conn);
        LocalDataSourceImpl.insertDefaultUser(conn, userIdentity);
        LocalDataSourceImpl.setConfiguration(conn, configXML);
    }

    public static void executeBatchScript(Statement s, InputStream stream)
            throws IOException, SQLException {
        // Lines are joined with a space so a statement can span several lines, and the whole
        // script is then split at every ';'. Empty fragments, such as the one after the final ';',
        // are skipped.
        BufferedReader r = new BufferedReader(new InputStreamReader(stream));
        StringBuilder buf = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            buf.append(line);
            buf.append(" ");
        }
        r.close();

        String sqlBatch = buf.toString();
        String[] commands = sqlBatch.split(";");

        for (String command : commands) {
            if (!command.trim().isEmpty()) {
                try {
                    s.execute(command);
                } catch (SQLException ex) {
                    // The failing command is printed before rethrowing; commands that already ran
                    // are not undone here.
                    System.out.println(command);
                    throw ex;
                }
            }
        }
    }

    private static void createDefaultColorProfile(Connection conn,
            File defProf) throws Exception {
        if (defProf != null) {
            String name = defProf.getName();
            // Cuts a 4-character '.clr' suffix, so 'Default.clr' becomes the scheme name
            // 'Default'; the absolute path, not the file contents, is stored as scheme_data.
            name = name.substring(0, name.length() - ".clr".length());
            String path = defProf.getAbsolutePath();
            LocalDataSourceImpl.execute(conn, "INSERT INTO color_scheme (id, uuid, "
                    + "scheme_name, scheme_data, is_default) VALUES (1, ?, ?, ?, "
                    + "1)", UUID.randomUUID().toString(), name, path);
            // Points the repository at the scheme inserted with id 1; with no profile file neither
            // statement runs.
            LocalDataSourceImpl.execute(conn, "UPDATE repository SET fk_color_scheme = 1");
        }
    }

    private static void setRepositoryDates(Connection conn) throws Exception {
        Timestamp ts = new Timestamp(new Date().getTime());

        // An updatable forward-only result set edits the first repository row in place, giving
        // both dates the same timestamp.
        try (Statement stat = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_UPDATABLE);
                ResultSet rs = stat.executeQuery("SELECT * FROM repository")) {
            rs.next();
            rs.updateTimestamp("creation_date", ts);
            rs.updateTimestamp("last_modified_date", ts);
            rs.updateRow();
        }
    }

    private static void updateLanguage(Connection conn) throws Exception {
        // Uses the JVM default locale, which can differ from Babel's current locale that supplies
        // the description texts below.
        String iso = Locale.getDefault().getLanguage();
        String uuid = UUID.randomUUID().toString();
        String name;
        if ("sv".equals(iso)) {
            name = "Svenska";
        } else {
            name = "English";
        }

        String ikon;
        if ("sv".equals(iso)) {
            ikon = "FLAG_SWEDEN";
        } else {
            ikon = "FLAG_GREAT_BRITAIN";
        }

        // There is no WHERE clause, so every user_language row gets these values.
        LocalDataSourceImpl.execute(conn, "UPDATE user_language SET uuid=?, language_name=?, ikon=?",
                uuid, name, ikon);

        String descTypeName = Babel.getInstance().getString("Description");
        String descTypeSummary = Babel.getInstance()
                .getString("A_describing_text_for_the_object.");
        // Likewise updates every language_description_type row.
        LocalDataSourceImpl.execute(conn, "UPDATE language_description_type SET title=?, summary=?",
                descTypeName, descTypeSummary);
    }

    private static UserIdentity anonymous() {
        return new UserIdentity() {
            @Override
            public String getUserId() {
                return UUID.randomUUID().toString();
            }

            @Override
            public String getEmail() {
                return "john.doe@acme.com";
            }

            @Override
            public String getFirstName() {
                return "John";
            }

            @Override
            public String getLastName() {
                return "Doe";
            }

            public boolean isRememberMe() {
                return false;
            }

            public void forgetMe() { }
        };
    }

    private static void insertDefaultUser(Connection conn, UserIdentity userIdentity) throws Exception {
        String userId = userIdentity.getUserId();
        // getUserId() is read once and reused, which matters for identities such as anonymous()
        // that return a new id on each call.
        LocalDataSourceImpl.execute(conn, "INSERT INTO users VALUES(?, ?, ?, 1, 0, 0, 0, ?, null)",
            userId, userIdentity.getFirstName(), userIdentity.getLastName(), userIdentity.getEmail());
        // The owner moves to the new user before the placeholder 'removeme' row is deleted, so the
        // repository never refers to the deleted user.
        LocalDataSourceImpl.execute(conn, "UPDATE repository SET fk_owner = ?", userId);
        LocalDataSourceImpl.execute(conn, "DELETE FROM users WHERE user_id = ?", "removeme");
        // Gives the new user an access row for repository 1, with a fresh UUID.
        LocalDataSourceImpl.execute(conn, "INSERT INTO repository_access VALUES (1, ?, 1, ?, NULL, 0)",
            UUID.randomUUID().toString(), userId);
    }

    private static void setConfiguration(Connection conn, String configXML) throws Exception {
        // Only snapshot 1 gets the configuration; if that row doesn't exist, nothing is updated.
        LocalDataSourceImpl.execute(conn, "UPDATE snapshot SET config=? WHERE id=1", configXML);
    }

    private static void execute(Connection conn, String query, String... args) throws Exception {
        try (PreparedStatement stat = conn.prepareStatement(query)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters start at 1; every argument is bound as a string, and the number
                // of arguments must match the placeholders.
                stat.setString(i + 1, args[i]);
            }

            stat.executeUpdate();
        }
    }
}
