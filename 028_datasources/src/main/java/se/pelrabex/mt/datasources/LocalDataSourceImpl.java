/*
 * Manages one repository that lives in a directory as an H2 database, reached through a lazily
 * built JDBC connection pool and JPA EntityManagerFactory that share one file-based connection
 * string. New repositories are filled by a bundled SQL script plus seed rows, and existing ones
 * are patched and healed on open. Service interfaces are served by dynamic proxies: each call
 * builds a fresh MTStorageBean with its own EntityManager and routes the interface and method name
 * through bean.call inside one transaction. update converts repositories that have no h2.db file
 * from Derby and upgrades older H2 schemas, asking the user on the Swing event thread. close
 * clears the pool, factory and proxy cache, so the next connection or service request rebuilds
 * them.
 */
package se.pelrabex.mt.datasources;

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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.sql.DataSource;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.h2.jdbc.JdbcSQLException;
import org.h2.jdbcx.JdbcConnectionPool;

import se.pelrabex.ejb.store.ClientCall;
import se.pelrabex.ejb.store.MTStorageBean;
import se.pelrabex.ejb.store.MTStorageLocal;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.datasources.update.DBMSSwitchDriver;
import se.pelrabex.mt.datasources.update.DatabaseLockedException;
import se.pelrabex.mt.datasources.update.DerbyDataSource;
import se.pelrabex.mt.datasources.update.DerbyDatabaseUpdater;
import se.pelrabex.mt.datasources.update.H2UpdateDriver;
import se.pelrabex.mt.server.DatabaseHealer;
import se.pelrabex.mt.server.DatabaseUpdater;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.tools.file.FileUtil;

public class LocalDataSourceImpl implements LocalDataSource  {
	
    /**
     * Prefix only; getConnectionString appends the absolute directory, the database name and the
     * FILE_LOCK=File option.
     */
    public static final String CONN_STRING = "jdbc:h2:";
    private final MTStore store;

    /**
     * Not final because move can point it at a new location.
     */
    private File repositoryDir;
    /**
     * One proxy per service interface, reused until close clears the map.
     */
    private final Map<Class<?>, Object> serviceMap;
    private boolean open=false;
    private boolean updated=false;
    private EntityManagerFactory emf;
    /**
     * Base name of the single *h2.db file, "data" after a Derby switch, or the placeholder set
     * when zero or several such files exist.
     */
    private String dbName;
    private Integer version;
    private JdbcConnectionPool connectionPool;

    /**
     * For a repository with no h2.db file, dbName stays null here and update later sets it.
     */
    public LocalDataSourceImpl(MTStore store, File repositoryDir) {
	this.store=store;
	this.repositoryDir=repositoryDir;
	this.serviceMap=new HashMap<Class<?>, Object>();
	if (!isOld()) {
	    getDBName(); //resolve the DB name up front
	}
    }

    /**
     * Moves only when the target does not exist yet; otherwise this is a silent no-op and
     * repositoryDir is unchanged.
     */
    public void move(File newParent) throws IOException {
	File newDir=new File(newParent, repositoryDir.getName());
	if (!newDir.exists()) {
	    FileUtil.moveFolder(repositoryDir, newDir);
	    repositoryDir=newDir;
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
     * dbName is set before createConnection so the pool's URL names the new database, which H2
     * creates on first connection. The finally block disposes the pool even on failure, so callers
     * must call open afterwards.
     */
    public synchronized void create(String name, String configXML, File defaultColorProfile, String username, String firstName, String lastName) throws Exception {
	this.dbName=name;
	try (Connection conn=createConnection()) {
	    createDataForNewRepository(conn, configXML, username, firstName, lastName);
	    createDefaultColorProfile(conn, defaultColorProfile);
	    this.version=H2UpdateDriver.getLatestVersion();
	} finally {
	    close(); //because it has already been opened
	}
    }

    public synchronized void open() {
	try (Connection conn=createConnection()) {
	    try (Statement s=conn.createStatement()) {
		// Adds the status column to repositories created before it existed; any failure is
		// swallowed so opening continues.
		s.executeUpdate("ALTER TABLE repository ADD COLUMN IF NOT EXISTS status varchar(50) NOT NULL DEFAULT 'ONLINE'");
	    } catch (Exception ex) {
		//ignore if the column exists
	    }
	    // Healing tasks are chosen by the schema version read from this connection, and they run
	    // before the entity manager factory is built.
	    DatabaseHealer healer=new DatabaseHealer(conn);
	    int currentVersion=DatabaseUpdater.getCurrentVersion(conn);
	    healer.runTasksFor(currentVersion, DatabaseHealer.DatabaseVendor.H2);
	    // Built here so a mapping or connection failure surfaces as the RuntimeException below and
	    // open stays false.
	    getEntityManagerFactory();
	    open=true;
	} catch (Exception ex) {
	    throw new RuntimeException("Failed to start db/create entity manager", ex);
	}
    }

    @Override
    public synchronized void close() {
	serviceMap.clear();
	try {
	    if (emf!=null) emf.close();
	    Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Shutting down database...");
	    getConnectionPool().dispose();
	    connectionPool=null;
	    emf=null;			
	    open=false;
	} catch (Exception ex) {
	    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,null,ex);
	}
    }

    @Override
    public synchronized Connection createConnection() throws SQLException {
	try {
	    return getConnectionPool().getConnection();
	} catch(JdbcSQLException ex) {
	    if (ex.getMessage().contains("Locked by another process")) {
		throw new DatabaseLockedException(ex);
	    } else {
		throw ex;
	    }
	}
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceInterface) {
	T service=(T)serviceMap.get(serviceInterface);
	if (service==null) {
	    service=createProxy(serviceInterface);
	    serviceMap.put(serviceInterface, service);
	}
	return service;
    }

    /**
     * Served by the same local proxy as getService.
     */
    public <T> T getRestService(Class<T> service) {
	return getService(service);
    }

    public Integer getVersion() {
	return version;
    }

    public void setVersion(Integer version) {
	this.version=version;
    }

    /**
     * Runs the whole create path against an in-memory H2 database, builds a factory for it, makes
     * one service call through a proxy, then disposes everything. Unlike createProxy, one
     * EntityManager is shared by every call on this proxy.
     */
    static void exerciseForFasterStartup() throws Exception {
	String connectionString="jdbc:h2:mem:db";
	JdbcConnectionPool connectionPool=JdbcConnectionPool.create(connectionString, "repouser", "repouser");
	
	try (Connection connection = connectionPool.getConnection()) {
	    connection.setAutoCommit(true);
	    createDataForNewRepository(connection, "", "user", "user", "user");
	}
	EntityManagerFactory emf=getEntityManagerFactory(connectionString);
	MTStorageLocal bean=new MTStorageBean();
	EntityManager em=emf.createEntityManager();
	Method setEMMethod=bean.getClass().getMethod("setEntityManager", EntityManager.class);
	setEMMethod.invoke(bean, em);
	Method setDSMethod=bean.getClass().getMethod("setDataSource", javax.sql.DataSource.class);
	setDSMethod.invoke(bean, connectionPool);
	Method setUserNameMethod=bean.getClass().getMethod("setUserName", String.class);
	setUserNameMethod.invoke(bean, "user");
		
	Class<RepositoryService> serviceInterface=RepositoryService.class;
	ClassLoader cl=serviceInterface.getClassLoader();
	RepositoryService service=(RepositoryService) Proxy.newProxyInstance(cl, new Class[] {serviceInterface}, (Object proxy, Method method, Object[] args) -> {
	    try {
		em.getTransaction().begin();
		// The ClientCall callbacks are empty, so any message the bean sends or any user notice is
		// discarded.
		Object result=bean.call(new ClientCall() {
		    @Override
		    public void send(Map<String, Object> message) {
		    }

		    @Override
		    public void informUser(String username, Category category, Map<String, Object> message) {
		    }
		}, serviceInterface.getSimpleName(), method.getName(), args);
		em.getTransaction().commit();
		return result;
	    } catch (Exception ex) {
		if (em.getTransaction().isActive()) em.getTransaction().rollback();
		throw ex;
	    }
	});
	service.getRepositoriesById(new ArrayList<>(List.of(1L)));
	connectionPool.dispose();
	emf.close();
    }

    /**
     * Created on first use with the current connection string; synchronized so two threads cannot
     * create two pools.
     */
    private synchronized JdbcConnectionPool getConnectionPool() {
	if (connectionPool==null) {
	    connectionPool=JdbcConnectionPool.create(getConnectionString(), "repouser", "repouser");
	}
	return connectionPool;
    }

    @SuppressWarnings("unchecked")
    private <T> T createProxy(Class<T> serviceInterface) {
	ClassLoader cl=serviceInterface.getClassLoader();
	return (T) Proxy.newProxyInstance(cl, new Class[] {serviceInterface}, (Object proxy, Method method, Object[] args) -> {
	    // Only logs; the call still proceeds on the event thread.
	    logWrongThread(method, serviceInterface.getSimpleName(), serviceInterface.getName());
	    MTStorageLocal bean=new MTStorageBean();
	    EntityManager em=getEntityManagerFactory().createEntityManager();
	    Method setEMMethod=bean.getClass().getMethod("setEntityManager", EntityManager.class);
	    setEMMethod.invoke(bean, em);
	    Method setDSMethod=bean.getClass().getMethod("setDataSource", DataSource.class);
	    setDSMethod.invoke(bean, getConnectionPool());
	    Method setUserNameMethod=bean.getClass().getMethod("setUserName", String.class);
	    MTUser user=store.getCurrentUser();
	    // Falls back to the name "user" when no one is logged in.
	    setUserNameMethod.invoke(bean, user==null ? "user": user.getUserName());
	    try {
		em.getTransaction().begin();
		Object result=bean.call(new ClientCall() {
		    @Override
		    public void send(Map<String, Object> message) {
		    }

		    @Override
		    public void informUser(String username, Category category, Map<String, Object> message) {
		    }
		}, serviceInterface.getSimpleName(), method.getName(), args);
		// Commits only on normal return; on an exception an active transaction is rolled back, the
		// exception is rethrown, and the EntityManager is closed either way.
		em.getTransaction().commit();
		return result;
	    } catch (Exception ex) {
		if (em.getTransaction().isActive()) em.getTransaction().rollback();
		throw ex;
	    } finally {
		em.close();
	    }
	});
    }

    /**
     * The exception is thrown and caught only so the log carries a stack trace showing who called
     * from the EDT.
     */
    static void logWrongThread(Method method, String simpleName, String name) {
	if (SwingUtilities.isEventDispatchThread()) {
	    String m=simpleName+"."+method.getName()+"()";
	    String msg="Can not call "+m+" from EDT";
	    try {
		throw new RuntimeException(msg);
	    } catch(Exception ex) {
		Logger.getLogger(name).log(Level.SEVERE, "Invalid call from EDT", ex);
	    }
	}
    }

    /**
     * Runs in two phases. For a repository with no h2.db file, Derby is checked first: NOT_NEEDED
     * asks the user before switching, SUCCESSFUL switches without asking, and any other result
     * leaves updated false and stops. The H2 phase then resets updated: a newer schema closes the
     * repository with a message, an older one is upgraded, and a current one just sets updated.
     */
    public void update(Shell shell) {
	if (!isUpdated()) {
	    boolean isOld=isOld();
	    if (isOld) {
		DerbyDatabaseUpdater derbyUpdater=new DerbyDatabaseUpdater();
		DerbyDataSource oldRepo=new DerbyDataSource(repositoryDir);
		DerbyDatabaseUpdater.UpdateResult result=derbyUpdater.checkAndUpdate(oldRepo, true);
		boolean noDerbyUpdateNeeded=result==DerbyDatabaseUpdater.UpdateResult.NOT_NEEDED;
		if (noDerbyUpdateNeeded || result==DerbyDatabaseUpdater.UpdateResult.SUCCESSFUL) {
		    // Fixes the H2 name before the switch, since getDBName finds no h2.db file in an old
		    // repository.
		    this.dbName="data";
		    try {
			// Blocks this thread while the dialog and the switch run on the event thread; errors
			// thrown there arrive wrapped and are rethrown unchecked.
			SwingUtilities.invokeAndWait(() -> {
			    if (noDerbyUpdateNeeded) { //If we actually updated derby it's ok not to ask the user
				JLabel message=new JLabel("<html><center>"+Babel.getInstance().getString("galvovan.repository.update.createdWithOlderVersion")+"</html></center>");
				int answer=JOptionPane.showConfirmDialog(shell==null ? null : shell.getShellFrame(), message , Babel.getInstance().getString("galvovan.repository.update.updateRepository"), JOptionPane.YES_NO_OPTION);
				if (answer!=JOptionPane.YES_OPTION) return;
			    }
			    DBMSSwitchDriver dbmsSwitch=new DBMSSwitchDriver(oldRepo, LocalDataSourceImpl.this);
			    updated=dbmsSwitch.performSwitch();
			});
		    } catch(InvocationTargetException | InterruptedException ex) {
			updated=false;
			throw new RuntimeException(ex);
		    }
		}
		if (!updated) return; //If we couldn't or didn't want to update derby then we continue no further
	    } 

	    try {
		// Cleared so the flag reflects only the outcome of the H2 check below.
		updated=false;
		final AtomicBoolean okToUpgrade=new AtomicBoolean(false);
		if (H2UpdateDriver.isNewerVersion(this)) {
		    close();
		    // updated stays false here, so callers see the repository as not usable.
		    JOptionPane.showMessageDialog(shell==null ? null : shell.getShellFrame(), 
			    Babel.getInstance().getString("galvovan.repository.update.createdWithNewerVersion"));
		} else if (H2UpdateDriver.needsUpdate(this)) {
		    SwingUtilities.invokeAndWait(() -> {
			// A repository just switched from Derby already had its consent or needed none, so the
			// user is not asked a second time.
			if (!isOld && !okToUpgrade.get()) {
			    JLabel message=new JLabel("<html><center>"+Babel.getInstance().getString("galvovan.repository.update.createdWithOlderVersion")+"</html></center>");
			    int answer=JOptionPane.showConfirmDialog(shell==null ? null : shell.getShellFrame(), message , Babel.getInstance().getString("galvovan.repository.update.updateRepository"), JOptionPane.YES_NO_OPTION);
			    if (answer!=JOptionPane.YES_OPTION) {
				// Declining closes the repository and leaves updated false.
				close();
				return;
			    }
			}
			H2UpdateDriver h2Updater=new H2UpdateDriver(shell, this);
			updated=h2Updater.update();
		    });
		} else {
		    updated=true;
		}
	    } catch(InterruptedException | InvocationTargetException | SQLException ex) {
		updated=false;
		throw new RuntimeException(ex);
	    }
	}
    }

    public boolean isUpdated() {
	return updated;
    }

    /**
     * Computed once and cached. For example "model.h2.db" drops its six-character ".h2.db" suffix
     * to give "model".
     */
    private String getDBName() {
	if (dbName==null) {
	    File[] children=repositoryDir.listFiles((File dir, String name) -> {
		return name.endsWith("h2.db");
	    });
	    if (children==null || children.length!=1) {
		this.dbName="OLD_OR_UNKNOWN";
	    } else {
		this.dbName=children[0].getName().substring(0, children[0].getName().length()-".h2.db".length());
	    }
	} 
	return dbName;
    }

    /**
     * True when the directory holds no h2.db file or cannot be listed, since listFiles returns
     * null in that case.
     */
    private boolean isOld() {
	File[] children=repositoryDir.listFiles((File dir, String name) -> {
	    return name.endsWith("h2.db");
	});
	return children==null || children.length==0;
    }

    /**
     * For directory /repos/a and name model this gives jdbc:h2:/repos/a/model;FILE_LOCK=File.
     */
    private String getConnectionString() {
	return CONN_STRING+repositoryDir.getAbsolutePath()+"/"+getDBName()+";FILE_LOCK=File";
    }

    /**
     * Cached until close nulls it; the pool and this factory use the same URL and credentials.
     */
    private synchronized EntityManagerFactory getEntityManagerFactory() {
	if (emf==null) {
	    emf=getEntityManagerFactory(getConnectionString());
	}
	return emf;
    }

    /**
     * The context class loader is swapped so Persistence locates the persistence unit through this
     * module's loader, then restored. The eclipselink.classloader property points entity loading
     * at the same loader.
     */
    static EntityManagerFactory getEntityManagerFactory(String connectionString) {
	ClassLoader oldCL=Thread.currentThread().getContextClassLoader();
	Thread.currentThread().setContextClassLoader(LocalDataSourceImpl.class.getClassLoader());
	Map props=new HashMap();
	props.put("javax.persistence.jdbc.url", connectionString);
	props.put("javax.persistence.jdbc.user", "repouser");
	props.put("javax.persistence.jdbc.password", "repouser");
	props.put("eclipselink.classloader", LocalDataSourceImpl.class.getClassLoader());
	EntityManagerFactory emf=Persistence.createEntityManagerFactory("modeling-tool-local-PU", props);
	Thread.currentThread().setContextClassLoader(oldCL);
	return emf;
    }

    /**
     * Order matters: the script creates the schema, then rows are stamped and seeded, and uuid
     * columns are added last so that the default user and group inserted just before also receive
     * a uuid.
     */
    static void createDataForNewRepository(Connection conn, String configXML, String username, String firstName, String lastName) throws Exception {
	try (Statement s=conn.createStatement()) {
	    InputStream stream=LocalDataSourceImpl.class.getResourceAsStream("/sql/mt_h2.sql");
	    executeBatchScript(s, stream);
	}
	setRepositoryDates(conn);
	updateLanguage(conn);
	insertDefaultUser(conn, username, firstName, lastName);
	createUniqueIdForUsersAndGroups(conn);
	setConfiguration(conn, configXML);
    }

    /**
     * Lines are joined with spaces and split on every semicolon. The script must therefore use ';'
     * only as a statement end and must not use -- comments, which would swallow the rest of the
     * joined text. Empty fragments, such as the one after the final ';', are skipped, and a
     * failing command is printed before its error is rethrown.
     */
    public static void executeBatchScript(Statement s, InputStream stream) throws IOException, SQLException {
	BufferedReader r=new BufferedReader(new InputStreamReader(stream));
	StringBuilder buf=new StringBuilder();
	String line;
	while((line=r.readLine())!=null) {
	    buf.append(line);
	    buf.append(" ");
	}
	r.close();
	String sqlBatch=buf.toString();
	String[] commands=sqlBatch.split(";");
	for (String command : commands) {
	    if (!command.trim().isEmpty()) {
		try {
		    s.execute(command);
		} catch (SQLException ex) {
		    System.out.println(command);
		    throw ex;
		}
	    }
	}
    }

    /**
     * Expects a name ending in ".clr": "office.clr" becomes scheme "office". The absolute path is
     * stored as scheme_data, and scheme 1 becomes the repository's scheme; a null file skips both
     * steps.
     */
    private static void createDefaultColorProfile(Connection conn, File defProf) throws Exception {
	if (defProf!=null) {
	    String name=defProf.getName();
	    name=name.substring(0, name.length()-".clr".length());
	    String path=defProf.getAbsolutePath();
	    execute(conn, "INSERT INTO color_scheme (id, scheme_name, scheme_data) VALUES (1, ?, ?)", name, path);
	    execute(conn, "UPDATE repository SET fk_color_scheme = 1");
	}
    }

    private static void createUniqueIdForUsersAndGroups(Connection conn) throws Exception {
	// The column is added with a '' default so existing rows stay valid, then each row's value is
	// replaced through the updatable result set with a random UUID.
	try (Statement stat=conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE)) {
	    stat.execute("ALTER TABLE users ADD COLUMN uuid varchar(36) DEFAULT '' NOT NULL");
	    ResultSet rs=stat.executeQuery("SELECT UUID, USER_ID FROM USERS");
	    while (rs.next()) {
		String uuid=UUID.randomUUID().toString();
		rs.updateString(1, uuid);
		rs.updateRow();
	    }
	    rs.close();
	    stat.execute("ALTER TABLE users_group ADD COLUMN uuid varchar(36) DEFAULT '' NOT NULL");
	    rs=stat.executeQuery("SELECT uuid, GROUP_ID FROM users_group");
	    while (rs.next()) {
		String uuid=UUID.randomUUID().toString();
		rs.updateString(1, uuid);
		rs.updateRow();
	    }
	    rs.close();				
	}
    }

    private static void setRepositoryDates(Connection conn) throws Exception {
	// One timestamp is used for both columns so creation and last-modified dates are equal.
	Timestamp ts=new Timestamp(new Date().getTime());
	try (Statement stat=conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
		ResultSet rs=stat.executeQuery("SELECT * FROM repository")) {
	    // The result of next is not checked, so an empty repository table fails at
	    // updateTimestamp.
	    rs.next(); //there is only ever one repository row
	    rs.updateTimestamp("creation_date", ts);
	    rs.updateTimestamp("last_modified_date", ts);
	    rs.updateRow();
	}
    }

    private static void updateLanguage(Connection conn) throws Exception {
	// The JVM default locale picks the language: "sv" gives Swedish values and any other language
	// gives English. The update has no WHERE clause, so every user_language row is changed.
	String iso=Locale.getDefault().getLanguage();
	String uuid=UUID.randomUUID().toString();
	String name="sv".equals(iso) ? "Svenska" : "English";
	String ikon="sv".equals(iso) ? "FLAG_SWEDEN" : "FLAG_GREAT_BRITAIN";
	execute(conn, "UPDATE user_language SET uuid='"+uuid+"', language_name='"+name+"', ikon='"+ikon+"'");

	// The description type's title and summary are localized through Babel, and every row gets the
	// same values.
	String descTypeName=Babel.getInstance().getString("Description");
	String descTypeSummary=Babel.getInstance().getString("A_describing_text_for_the_object.");
	execute(conn, "UPDATE language_description_type SET title=?, summary=?", descTypeName, descTypeSummary);
    }

    /**
     * The given user becomes repository owner, a member of group 1 "All users", and gets a
     * repository_users row. Any row with user_id "removeme" is deleted.
     */
    private static void insertDefaultUser(Connection conn, String username, String firstName, String lastName) throws Exception {
	//the default user gets a fixed, well known password hash
	String group="All users";

	execute(conn, "INSERT INTO users VALUES(?, '6ac96a01f1a5a89e133480856d7cfcf0', ?, ?, 'USER_00', 1, 0, 0, 0, NULL)", username, firstName, lastName);
	execute(conn, "UPDATE repository SET fk_owner = ?", username);
	execute(conn, "DELETE FROM users WHERE user_id = ?", "removeme");

	execute(conn, "INSERT INTO users_group VALUES(1, 1, ?, 1)", "All users");
	execute(conn, "INSERT INTO repository_users VALUES (1, ?, 0, 31, 1)", username);
	execute(conn, "INSERT INTO users_group_user VALUES (?, 1)", username);

	if (!group.equalsIgnoreCase("All users")) {
	    execute(conn, "INSERT INTO users_group VALUES(2, 1, ?, 0)", group); 
	    execute(conn, "INSERT INTO users_group_user VALUES(?, 2)", username);
	    execute(conn, "UPDATE repository_users SET fk_group = 2");
	}
    }

    private static void setConfiguration(Connection conn, String configXML) throws Exception { 
	// Only the snapshot row with id 1 receives the configuration text.
	execute(conn, "UPDATE snapshot SET config=? WHERE id=1", configXML);
    }
    
    /**
     * Binds every argument as a string in order, so the number of arguments must match the '?'
     * placeholders in the query.
     */
    private static void execute(Connection conn, String query, String...args) throws Exception {
	try (PreparedStatement stat = conn.prepareStatement(query)) {
	    for (int i=0; i<args.length; i++) {
		stat.setString(i+1, args[i]);
	    }
	    stat.executeUpdate();
	}
    }
}
