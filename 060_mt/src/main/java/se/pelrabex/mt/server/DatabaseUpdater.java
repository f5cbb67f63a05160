/*
 * Brings an existing schema up to the version this server expects, or creates it from a full
 * script when no version table exists. The vendor name from JDBC metadata selects one of three
 * maps of update tasks keyed by the version they start from. update() follows that chain from the
 * stored version, running each task's SQL resource and any Java pre/post hooks, and records
 * progress in version_history. Tasks starting at version 84 or later split their script into
 * numbered patch blocks, so a rerun resumes after the last recorded patch. A DatabaseHealer is run
 * for the starting version and again after each step, and the static update helpers carry the
 * row-by-row data migrations hooked into particular steps.
 */
package se.pelrabex.mt.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Used for updating an existing database to the required version.
 */
public class DatabaseUpdater {

	/**
	 * Compared in switches against the product name the JDBC driver reports, so the text must
	 * match exactly or createTasks and createNewDatabase throw.
	 */
	public static final String MYSQL = "MySQL";
	public static final String SQLSERVER = "Microsoft SQL Server";
	public static final String H2 = "H2";

	/**
	 * Tasks whose fromVersion is at least this value run patch by patch with resumable progress;
	 * in the shown maps that is the 84 to 85 and 85 to 86 steps.
	 */
	public static final int PATCH_SUPPORT_MINIMUM_VERSION = 84;

	private static final Logger LOG = Logger.getLogger(DatabaseUpdater.class.getName());

	/**
	 * Read from metadata once, so every switch and vendor-specific helper sees the same value.
	 */
	private final String dbProdName;
	private final Connection connection;
	/**
	 * Update steps keyed by fromVersion; following getToVersion from one entry gives the next key
	 * (e.g. 45 leads to 70), so the chain must have no gaps for update() to reach the end.
	 */
	private final Map<Integer, DbUpdateTask> tasks = new HashMap<>();
	/**
	 * Given the version reached before the first step of update() and again after each step.
	 */
	private final DatabaseHealer healer;

	/**
	 * Escapes a key for the bracketed attribute expression: every backslash is doubled and every
	 * '}' directly followed by ']' gets a backslash in front. The loop only runs when the text has
	 * a backslash or both '}' and ']'. Category keys are also wrapped in pipes, matching the
	 * pipe-joined category text, e.g. category key a}]b becomes |a\}]b| while status key x stays
	 * x.
	 */
	private static String escapedTpp(boolean isStatus, String string) {
		if (string.indexOf('\\') != -1 || string.indexOf('}') != -1 && string.indexOf(']') != -1) {
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < string.length(); i++) {
				final char c = string.charAt(i);
				if (c == '\\') {
					sb.append('\\');
				} else if (c == '}' && (i + 1 < string.length() && string.charAt(i + 1) == ']')) {
					sb.append('\\');
				}
				sb.append(c);
			}
			return isStatus ? sb.toString() : ("|" + sb + "|");
		} else {
			return isStatus ? string : ("|" + string + "|");
		}
	}

	/**
	 * Rewrites references written as the prefix plus a UUID, then as the prefix plus a numeric id,
	 * into an attribute match on the status or category attribute type, using the default-language
	 * key found in the maps. A reference with no known key becomes (0 0 =). For example, status:12
	 * with IDToKey {12 -> Open} becomes attribute[{([Open] $ plus the type UUID and ~)}]. Scripts
	 * without the prefix are returned unchanged.
	 */
	static String replaceStatusAndCategoryInListScript(String script, boolean isStatus, Map<String, String> UUIDToKey, Map<Long, String> IDToKey) {
		final String prefix = isStatus ? "status:" : "category:";
		final String attributeTypeUUID = isStatus ? "24f0233a-a965-4fb9-8966-e2606eedb181"
			: "bd896b28-e40f-48bb-af24-5228c9fc6a1c";
		StringBuffer buffer = new StringBuffer();
		if (script.contains(prefix)) {
			// The UUID pass runs first so the leading digits of a UUID are not taken by the
			// numeric pattern in the second pass.
			Matcher m = Pattern.compile(prefix
				+ "([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})").matcher(script);
			while (m.find()) {
				String uuid = m.group(1);
				final String key = UUIDToKey.get(uuid);
				final String attributeExpression;
				if (key != null) {
					attributeExpression = "([" + escapedTpp(isStatus, key) + "] $" + attributeTypeUUID + "~)";
				} else {
					attributeExpression = "(0 0 =)";
				}
				// quoteReplacement is needed because the expression contains '$', which
				// appendReplacement would otherwise read as a group reference.
				m.appendReplacement(buffer, Matcher.quoteReplacement("attribute[{" + attributeExpression + "}]"));
			}
			m.appendTail(buffer);
			// The second pass scans the output of the first, so it starts over with a fresh
			// buffer.
			m = Pattern.compile(prefix + "([0-9]+)").matcher(buffer.toString());
			buffer = new StringBuffer();
			while (m.find()) {
				final String id = m.group(1);
				String key;
				// A digit run too long for a long fails to parse and is handled like an unknown
				// id.
				try {
					long idLong = Long.parseLong(id);
					key = IDToKey.get(idLong);
				} catch (NumberFormatException ex) {
					key = null;
				}
				final String attributeExpression;
				if (key != null) {
					attributeExpression = "([" + escapedTpp(isStatus, key) + "] $" + attributeTypeUUID + "~)";
				} else {
					attributeExpression = "(0 0 =)";
				}
				m.appendReplacement(buffer, Matcher.quoteReplacement("attribute[{" + attributeExpression + "}]"));
			}
			m.appendTail(buffer);
		} else {
			buffer.append(script);
		}
		return buffer.toString();
	}

	/**
	 * Reads the product name and builds that vendor's task map; an unrecognised product makes
	 * createTasks throw IllegalArgumentException, so later vendor switches never see an unknown
	 * name.
	 */
	public DatabaseUpdater(Connection connection) throws SQLException {
		this.connection = connection;
		this.dbProdName = getDatabaseProductName(connection);
		Logger.getLogger(DatabaseUpdater.class.getName())
			.log(Level.INFO, "Database is '" + dbProdName + "'");
		tasks.putAll(createTasks(dbProdName));
		healer = new DatabaseHealer(connection);
	}

	/**
	 * Check if there is a need to update the database at all.
	 *
	 * @param connection database-connection to check for updates.
	 * @return true if update is needed otherwise false.
	 * @throws SQLException if db-connection doesn't work.
	 */
	public static boolean isUpdateRequired(Connection connection) throws SQLException {
		// A database without a version table always needs the full creation script.
		if (isEmpty(connection)) {
			return true;
		}
		final int currentVersion = DatabaseUpdater.getCurrentVersion(connection);
		DatabaseHealer healer = new DatabaseHealer(connection);
		// Healer work pending for the stored version counts as an update even when the version is
		// already the latest.
		return healer.hasTasksFor(currentVersion) || DatabaseUpdater.getCurrentVersion(connection) < DatabaseUpdater.getLatestVersion();
	}

	/**
	 * Get the latest version of an empty database, this method is used for
	 * creating a new database with the current latest version.
	 *
	 * @return the current latest version of the database
	 */
	public static int getLatestVersion() {
		// Reads the latest version from the H2 map; all three vendor maps end at 86, so any of
		// them would give the same answer.
		return getLatestVersion(createTasks(H2));
	}

	/**
	 * Get the biggest version in the version table in previously connected
	 * database.
	 *
	 * @param connection database-connection to check for updates.
	 * @return will return 0 if table is empty
	 * @throws SQLException if db-connection doesn't work.
	 */
	public static int getCurrentVersion(Connection connection) throws SQLException {
		// Returning 0 here keeps the query below from failing on a missing table.
		if (isEmpty(connection)) {
			return 0;
		}

		int version;
		try (Statement stat = connection.createStatement();
			ResultSet rs = stat.executeQuery("SELECT MAX(database_version) FROM version");
		) {
			// MAX over an empty table gives a single NULL row, which getInt reads as 0.
			rs.next();
			version = rs.getInt(1);
		}
		return version;
	}

	/**
	 * Verify that the database has a version newer than server supports
	 *
	 * @param connection database-connection to check for updates.
	 * @return true if version is to new
	 * @throws SQLException if db-connection doesn't work.
	 */
	public static boolean isTooNew(Connection connection) throws SQLException {
		// E.g. a stored version of 87 against a latest known toVersion of 86 is too new, because
		// no task here starts at 87.
		return DatabaseUpdater.getCurrentVersion(connection) > DatabaseUpdater.getLatestVersion();
	}

	/**
	 * Check if the database is empty, assuming it is empty if there is no
	 * version table.
	 *
	 * throws SQLException for overall database problems.
	 *
	 * @param connection database-connection to check for updates.
	 * @return true if the version table is missing.
	 * @throws SQLException if db-connection doesn't work.
	 */
	public static boolean isEmpty(Connection connection) throws SQLException {
		// getTableNames lowercases names, so an upper-case VERSION table, as H2 stores unquoted
		// names, is found too.
		return !getTableNames(connection).contains("version");
	}

	/**
	 * Picks the vendor's full schema script and runs it as one non-patch task from 0 to the latest
	 * version, so that script must leave the schema at that version. An empty H2 database is
	 * rejected rather than built.
	 */
	private void createNewDatabase() throws IOException, SQLException {
		final String scriptPath;
		switch (dbProdName) {
			case H2 -> {
				throw new RuntimeException("H2 database is empty");
			}
			case MYSQL -> scriptPath = "/sql/mt_mysql.sql";
			case SQLSERVER -> scriptPath = "/sql/mt_mssql.sql";
			default -> throw new RuntimeException("Unknown database product: " + dbProdName);
		}
		Logger.getLogger(DatabaseUpdater.class.getName())
			.log(Level.INFO, "Creating tables for empty database...");
		// fromVersion 0 is below the patch threshold, so the whole file goes through parseSQL with
		// the base no-op hooks.
		new DbUpdateTask(0, getLatestVersion(), scriptPath).run(connection);
	}

	/**
	 * Update the database from the current version to the latest.
	 *
	 * @throws Exception
	 */
	public void update() throws Exception {
		// On failure, the failure is written to history; storeVersionUpdate writes nothing unless
		// version_history already exists.
		if (isEmpty(connection)) {
			try {
				createNewDatabase();
			} catch (Exception ex) {
				storeFailedUpdate(0, getLatestVersion(), ex);
				ex.fillInStackTrace();
				throw ex;
			}
		} else {
			// Healer tasks for the starting version run before any step.
			int currentVersion = getCurrentVersion(connection);
			healer.runTasksFor(currentVersion, DatabaseHealer.DatabaseVendor.findVendor(dbProdName));
			DbUpdateTask nextTask;
			boolean updated = false;
			// Each pass looks up the task that starts at the current version; the loop ends at the
			// first version with no task.
			while ((nextTask = tasks.get(currentVersion)) != null) {
				Logger.getLogger(DatabaseUpdater.class.getName())
					.log(Level.INFO, String.format("Updating database from %d to %d", nextTask.getFromVersion(), nextTask.getToVersion()));
				try {
					// Patched tasks get their history row before running, because recordPatch only
					// UPDATEs the row for toVersion. storeVersionUpdate skips the insert when a
					// row for toVersion exists, so a resumed run keeps the earlier row and its
					// patch id.
					if (nextTask.isPatchSupported()) {
						storeVersionUpdate(nextTask.getFromVersion(), nextTask.getToVersion(), true, "Initialized");
					}
					nextTask.run(connection);
					// Older tasks are recorded only after the whole script has succeeded.
					if (!nextTask.isPatchSupported()) {
						storeVersionUpdate(nextTask.getFromVersion(), nextTask.getToVersion(), true, "OK");
					}
				} catch (Exception ex) {
					// Failure rows are written only for older tasks; a patched task keeps its row
					// with the last patch that was recorded.
					if (!nextTask.isPatchSupported()) {
						storeFailedUpdate(nextTask.getFromVersion(), nextTask.getToVersion(), ex);
					}
					// Wrapping and rethrowing stops the chain at the failing step, so later tasks
					// do not run.
					throw new RuntimeException(ex);
				}
				updated = true;
				// Moving to toVersion selects the next task; the healer then gets the new version.
				currentVersion = nextTask.getToVersion();
				healer.runTasksFor(currentVersion, DatabaseHealer.DatabaseVendor.findVendor(dbProdName));
			}

			// When no task matched the stored version (e.g. at 86), the highest-keyed task runs
			// again. In the shown maps that is 85 to 86, which is patch-supported, so only patch
			// blocks numbered above the one recorded for version 86 are applied.
			if (!updated) {
				int previousVersion = tasks.keySet()
					.stream()
					.mapToInt(Integer::intValue)
					.max()
					.orElseThrow();
				tasks.get(previousVersion).run(connection);
			}
		}
	}

	/**
	 * Builds the MySQL chain from 40 to 86, with anonymous subclasses attaching Java hooks to
	 * single steps. Hooks on tasks below 84 get patch id 0 and run once around the whole script.
	 * The 84 and 85 tasks call them around every patch, which is why the 84 hook tests the patch
	 * id.
	 */
	private static Map<Integer, DbUpdateTask> createMySQLTasks() {
		final Map<Integer, DbUpdateTask> tasks = new HashMap<>();
		tasks.put(40, new DbUpdateTask(40, 41, "/sql/3.1-patches/mt_mysql_patch.sql"));
		tasks.put(41, new DbUpdateTask(41, 42, "/sql/3.2-patches/mt_mysql_patch.sql"));
		tasks.put(42, new DbUpdateTask(42, 43, "/sql/3.4-patches/mt_mysql_patch.sql"));
		tasks.put(43, new DbUpdateTask(43, 44, "/sql/3.5-patches/mt_mysql5.5_patch.sql"));
		tasks.put(44, new DbUpdateTask(44, 45, "/sql/4.0-patches/mt_mysql5.5_patch.sql"));
		// This step jumps from 45 straight to 70, so no versions in between have tasks.
		tasks.put(45, new DbUpdateTask(45, 70, "/sql/4.1-patches/mt_mysql5.5_patch.sql"));
		tasks.put(70, new DbUpdateTask(70, 71, "/sql/4.2-patches/mt_mysql5.5_patch.sql"));
		tasks.put(71, new DbUpdateTask(71, 72, "/sql/4.3-patches/mt_mysql_patch.sql"));
		tasks.put(72, new DbUpdateTask(72, 73, "/sql/4.4-patches/mt_mysql_patch.sql") {
			@Override
			public void postScript(Connection connection, int patchId) throws SQLException {
				update73(connection);
			}
		});
		tasks.put(73, new DbUpdateTask(73, 74, "/sql/4.5-patches/mt_mysql_patch.sql"));
		tasks.put(74, new DbUpdateTask(74, 75, "/sql/5.0-patches/mt_mysql_patch.sql"));
		tasks.put(75, new DbUpdateTask(75, 76, "/sql/5.0-patches/mt_mysql_patch-u3.sql") {
			@Override
			public void preScript(Connection connection, int patchId) throws SQLException {
				// update76 reports failure as false; turning that into an exception makes update()
				// record the step as failed and stop the chain.
				if (!update76(connection, MYSQL)) {
					throw new RuntimeException("Could not update database, update76 failed.");
				}
			}
		});
		tasks.put(76, new DbUpdateTask(76, 77, "/sql/5.1-patches/mt_mysql_patch.sql") {
			@Override
			public void preScript(Connection connection, int patchId) throws SQLException {
				update77Pre(connection);
			}

			@Override
			public void postScript(Connection connection, int patchId) throws SQLException {
				update77Post(connection);
			}

		});
		tasks.put(77, new DbUpdateTask(77, 78, "/sql/5.2-patches/mt_mysql_patch.sql"));
		// Only the MySQL map adds the index creation after the u8 script.
		tasks.put(78, new DbUpdateTask(78, 79, "/sql/5.2-patches/mt_mysql_patch-u8.sql") {
			@Override
			public void postScript(Connection connection, int patchId) throws SQLException {
				update79MySQL(connection);
			}
		});
		tasks.put(79, new DbUpdateTask(79, 80, "/sql/5.3-patches/mt_mysql_patch.sql"));
		tasks.put(80, new DbUpdateTask(80, 81, "/sql/5.4-patches/mt_mysql_patch.sql") {
			@Override
			public void postScript(Connection connection, int patchId) throws SQLException {
				update80(connection, MYSQL);
			}
		});
		tasks.put(81, new DbUpdateTask(81, 82, "/sql/5.5-patches/mt_mysql_patch.sql") {
			@Override
			public void preScript(Connection connection, int patchId) throws SQLException {
				update81Pre(connection);
			}

			@Override
			public void postScript(Connection connection, int patchId) throws SQLException {
				update81Post(connection);
			}
		});
		tasks.put(82, new DbUpdateTask(82, 83, "/sql/2025.1-patches/mt_mysql_patch.sql"));
		tasks.put(83, new DbUpdateTask(83, 84, "/sql/2025.2-patches/mt_mysql_patch_84.sql"));
		tasks.put(84, new DbUpdateTask(84, 85, "/sql/2025.2-patches/mt_mysql_patch_85.sql") {
			@Override
			public void postScript(Connection connection, int patchId) throws SQLException {
				// Hooks of patch-supported tasks run around every patch; the user and group move
				// is tied to patch 5 of this script, so it runs once, after that block's SQL.
				if (patchId == 5) {
					updateUsersAndGroupsRelation(connection, MYSQL);
				}
			}
		});
		tasks.put(85, new DbUpdateTask(85, 86, "/sql/2026.1-patches/mt_mysql_patch_86.sql") {
			@Override
			public void preScript(Connection connection, int patchId) throws SQLException {
				// Runs before each patch of the 85 to 86 script, so it can run several times; its
				// UPDATE only matches rows whose uuid is still 'removed', so later runs change
				// nothing.
				update86(connection, MYSQL);
			}
		});
		return tasks;
	}

	/**
	 * Same chain and hooks as MySQL but with SQL Server scripts, except that the 78 to 79 step has
	 * no index hook.
	 */
	private static Map<Integer, DbUpdateTask> createSQLServerTasks() {
		final Map<Integer, DbUpdateTask> tasks = new HashMap<>();
		tasks.put(40, new DbUpdateTask(40, 41, "/sql/3.1-patches/mt_mssql_patch.sql"));
		tasks.put(41, new DbUpdateTask(41, 42, "/sql/3.2-patches/mt_mssql_patch.sql"));
		tasks.put(42, new DbUpdateTask(42, 43, "/sql/3.4-patches/mt_mssql_patch.sql"));
		tasks.put(43, new DbUpdateTask(43, 44, "/sql/3.5-patches/mt_mssql_patch.sql"));
		tasks.put(44, new DbUpdateTask(44, 45, "/sql/4.0-patches/mt_mssql_patch.sql"));
		tasks.put(45, new DbUpdateTask(45, 70, "/sql/4.1-patches/mt_mssql_patch.sql"));
		tasks.put(70, new DbUpdateTask(70, 71, "/sql/4.2-patches/mt_mssql_patch.sql"));
		tasks.put(71, new DbUpdateTask(71, 72, "/sql/4.3-patches/mt_mssql_patch.sql"));
		tasks.put(72, new DbUpdateTask(72, 73, "/sql/4.4-patches/mt_mssql_patch.sql") {
			@Override
			public void postScript(Connection connection, int patchId) throws SQLException {
				update73(connection);
			}
		});
		tasks.put(73, new DbUpdateTask(73, 74, "/sql/4.5-patches/mt_mssql_patch.sql"));
		tasks.put(74, new DbUpdateTask(74, 75, "/sql/5.0-patches/mt_mssql_patch.sql"));
		tasks.put(75, new DbUpdateTask(75, 76, "/sql/5.0-patches/mt_mssql_patch-u3.sql") {
			@Override
			public void preScript(Connection connection, int patchId) throws SQLException {
				if (!update76(connection, SQLSERVER)) {
					throw new RuntimeException("Could not update database, update76 failed.");
				}
			}
		});
		tasks.put(76, new DbUpdateTask(76, 77, "/sql/5.1-patches/mt_mssql_patch.sql") {
			@Override
			public void preScript(Connection connection, int patchId) throws SQLException {
				update77Pre(connection);
			}

			@Override
			public void postScript(Connection connection, int patchId) throws SQLException {
				update77Post(connection);
			}
		});
		tasks.put(77, new DbUpdateTask(77, 78, "/sql/5.2-patches/mt_mssql_patch.sql"));
		tasks.put(78, new DbUpdateTask(78, 79, "/sql/5.2-patches/mt_mssql_patch-u8.sql"));
		tasks.put(79, new DbUpdateTask(79, 80, "/sql/5.3-patches/mt_mssql_patch.sql"));
		tasks.put(80, new DbUpdateTask(80, 81, "/sql/5.4-patches/mt_mssql_patch.sql") {
			@Override
			public void postScript(Connection connection, int patchId) throws SQLException {
				update80(connection, SQLSERVER);
			}
		});
		tasks.put(81, new DbUpdateTask(81, 82, "/sql/5.5-patches/mt_mssql_patch.sql") {
			@Override
			public void preScript(Connection connection, int patchId) throws SQLException {
				update81Pre(connection);
			}

			@Override
			public void postScript(Connection connection, int patchId) throws SQLException {
				update81Post(connection);
			}
		});
		tasks.put(82, new DbUpdateTask(82, 83, "/sql/2025.1-patches/mt_mssql_patch.sql"));
		tasks.put(83, new DbUpdateTask(83, 84, "/sql/2025.2-patches/mt_mssql_patch_84.sql"));
		tasks.put(84, new DbUpdateTask(84, 85, "/sql/2025.2-patches/mt_mssql_patch_85.sql") {
			@Override
			public void postScript(Connection connection, int patchId) throws SQLException {
				if (patchId == 5) {
					updateUsersAndGroupsRelation(connection, SQLSERVER);
				}
			}
		});
		tasks.put(85, new DbUpdateTask(85, 86, "/sql/2026.1-patches/mt_mssql_patch_86.sql") {
			@Override
			public void preScript(Connection connection, int patchId) throws SQLException {
				update86(connection, SQLSERVER);
			}
		});
		return tasks;
	}

	/**
	 * H2 chain; unlike the other two it runs update43 after the 3.4 script, and like SQL Server it
	 * has no index hook at 78.
	 */
	private static Map<Integer, DbUpdateTask> createH2Tasks() {
		final Map<Integer, DbUpdateTask> tasks = new HashMap<>();
		tasks.put(40, new DbUpdateTask(40, 41, "/sql/3.1-patches/mt_h2_patch.sql"));
		tasks.put(41, new DbUpdateTask(41, 42, "/sql/3.2-patches/mt_h2_patch.sql"));
		tasks.put(42, new DbUpdateTask(42, 43, "/sql/3.4-patches/mt_h2_patch.sql") {
			@Override
			public void postScript(Connection connection, int patchId) throws SQLException {
				update43(connection);
			}
		});
		tasks.put(43, new DbUpdateTask(43, 44, "/sql/3.5-patches/mt_h2_patch.sql"));
		tasks.put(44, new DbUpdateTask(44, 45, "/sql/4.0-patches/mt_h2_patch.sql"));
		tasks.put(45, new DbUpdateTask(45, 70, "/sql/4.1-patches/mt_h2_patch.sql"));
		tasks.put(70, new DbUpdateTask(70, 71, "/sql/4.2-patches/mt_h2_patch.sql"));
		tasks.put(71, new DbUpdateTask(71, 72, "/sql/4.3-patches/mt_h2_patch.sql"));
		tasks.put(72, new DbUpdateTask(72, 73, "/sql/4.4-patches/mt_h2_patch.sql") {
			@Override
			public void postScript(Connection connection, int patchId) throws SQLException {
				update73(connection);
			}
		});
		tasks.put(73, new DbUpdateTask(73, 74, "/sql/4.5-patches/mt_h2_patch.sql"));
		tasks.put(74, new DbUpdateTask(74, 75, "/sql/5.0-patches/mt_h2_patch.sql"));
		tasks.put(75, new DbUpdateTask(75, 76, "/sql/5.0-patches/mt_h2_patch-u3.sql") {
			@Override
			public void preScript(Connection connection, int patchId) throws SQLException {
				if (!update76(connection, H2)) {
					throw new RuntimeException("Could not update database, update76 failed.");
				}
			}
		});
		tasks.put(76, new DbUpdateTask(76, 77, "/sql/5.1-patches/mt_h2_patch.sql") {
			@Override
			public void preScript(Connection connection, int patchId) throws SQLException {
				update77Pre(connection);
			}

			@Override
			public void postScript(Connection connection, int patchId) throws SQLException {
				update77Post(connection);
			}
		});
		tasks.put(77, new DbUpdateTask(77, 78, "/sql/5.2-patches/mt_h2_patch.sql"));
		tasks.put(78, new DbUpdateTask(78, 79, "/sql/5.2-patches/mt_h2_patch-u8.sql"));
		tasks.put(79, new DbUpdateTask(79, 80, "/sql/5.3-patches/mt_h2_patch.sql"));
		tasks.put(80, new DbUpdateTask(80, 81, "/sql/5.4-patches/mt_h2_patch.sql") {
			@Override
			public void postScript(Connection connection, int patchId) throws SQLException {
				update80(connection, H2);
			}
		});
		tasks.put(81, new DbUpdateTask(81, 82, "/sql/5.5-patches/mt_h2_patch.sql") {
			@Override
			public void preScript(Connection connection, int patchId) throws SQLException {
				update81Pre(connection);
			}

			@Override
			public void postScript(Connection connection, int patchId) throws SQLException {
				update81Post(connection);
			}
		});
		tasks.put(82, new DbUpdateTask(82, 83, "/sql/2025.1-patches/mt_h2_patch.sql"));
		tasks.put(83, new DbUpdateTask(83, 84, "/sql/2025.2-patches/mt_h2_patch_84.sql"));
		tasks.put(84, new DbUpdateTask(84, 85, "/sql/2025.2-patches/mt_h2_patch_85.sql") {
			@Override
			public void postScript(Connection connection, int patchId) throws SQLException {
				if (patchId == 5) {
					updateUsersAndGroupsRelation(connection, H2);
				}
			}
		});
		tasks.put(85, new DbUpdateTask(85, 86, "/sql/2026.1-patches/mt_h2_patch_86.sql") {
			@Override
			public void preScript(Connection connection, int patchId) throws SQLException {
				update86(connection, H2);
			}
		});
		return tasks;
	}

	private static String getDatabaseProductName(Connection connection) throws SQLException {
		return connection.getMetaData()
			.getDatabaseProductName();
	}

	/**
	 * Unknown products fail here, and the constructor calls this first, so the default case of
	 * createNewDatabase is not reached through a constructed updater.
	 */
	private static Map<Integer, DbUpdateTask> createTasks(String dbProdName) {
		final Map<Integer, DbUpdateTask> retVal = switch (dbProdName) {
			case MYSQL -> createMySQLTasks();
			case SQLSERVER -> createSQLServerTasks();
			case H2 -> createH2Tasks();
			default -> throw new IllegalArgumentException("Unknown database product: " + dbProdName);
		};
		return retVal;
	}

	/**
	 * Highest toVersion among the tasks, which is 86 for the shown maps; 0 only for an empty map.
	 */
	private static int getLatestVersion(Map<Integer, DbUpdateTask> tasks) {
		return tasks.values()
			.stream()
			.mapToInt(DbUpdateTask::getToVersion)
			.max()
			.orElse(0);
	}

	/**
	 * Null catalog, schema and type with pattern % list every table the metadata exposes across
	 * schemas; names are lowercased, so lookups must use lower case.
	 */
	private static Set<String> getTableNames(Connection connection) throws SQLException {
		Set<String> tables = new HashSet<>();
		try (ResultSet rset = connection.getMetaData()
			.getTables(null, null, "%", null
			)) {
			while (rset.next()) {
				tables.add(rset.getString("TABLE_NAME")
					.toLowerCase());
			}
		}
		return tables;
	}

	/**
	 * The exception message becomes the history message and can be null.
	 */
	private void storeFailedUpdate(int fromVersion, int toVersion, Exception ex) throws SQLException {
		storeVersionUpdate(fromVersion, toVersion, false, ex.getMessage());
	}

	/**
	 * Inserts at most one history row per toVersion and does nothing while version_history is
	 * absent. It commits itself when auto-commit is off, so the row is stored even if later work
	 * is rolled back.
	 */
	private void storeVersionUpdate(int fromVersion, int toVersion, boolean success, String message) throws SQLException {
		final boolean updateExists;
		final Set<String> tables = getTableNames(connection);

		if (tables.contains("version_history")) {
			// An existing row for this toVersion from an earlier attempt suppresses the insert, so
			// its flag and message are not overwritten here.
			try (PreparedStatement stat = connection.prepareStatement("SELECT * from version_history WHERE to_version = ?")) {
				stat.setInt(1, toVersion);
				try (ResultSet rs = stat.executeQuery()) {
					updateExists = rs.next();
				}
			}
			if (!updateExists) {
				try (PreparedStatement stat = connection.prepareStatement("INSERT INTO version_history (from_version, to_version, success, updated_time, message)"
					+ " VALUES (?, ?, ?, CURRENT_TIMESTAMP, ?)")) {
					stat.setInt(1, fromVersion);
					stat.setInt(2, toVersion);
					stat.setBoolean(3, success);
					stat.setString(4, message);
					stat.executeUpdate();
					if (!connection.getAutoCommit()) {
						connection.commit();
					}
				}
			}
		}
	}

	/**
	 * Replaces each PROCEDURE description type entry with one PROCESS and one ACTIVITY entry at
	 * the same list position and type, taking ids from the DESCRIPTION_TYPE_ENTRY counter. For
	 * example, counter 100 and two PROCEDURE rows give ids 100 to 103 and leave the counter at
	 * 104. The inserts are positional, so they rely on the table's four-column order at this
	 * version.
	 */
	private static void update43(Connection connection) {
		try {
			try (Statement stat = connection.createStatement()) {
				ResultSet resultSet = stat.executeQuery("SELECT id FROM id_gen WHERE table_id = 'DESCRIPTION_TYPE_ENTRY'");
				resultSet.next();
				int nextId = resultSet.getInt("id");
				resultSet.close();
				resultSet = stat.executeQuery("SELECT list_pos, fk_type FROM description_type_entry WHERE object_type = 'PROCEDURE'");
				while (resultSet.next()) {
					Long listPos = resultSet.getLong("list_pos");
					int descType = resultSet.getInt("fk_type");
					// Inserts use a second Statement because executing on stat would close the
					// result set being iterated.
					try (Statement stat2 = connection.createStatement()) {
						stat2.executeUpdate(String.format("INSERT INTO description_type_entry VALUES (%d, 'PROCESS', %d, %d)", nextId, listPos, descType));
						nextId++;
						stat2.executeUpdate(String.format("INSERT INTO description_type_entry VALUES (%d, 'ACTIVITY', %d, %d)", nextId, listPos, descType));
						nextId++;
					}
				}
				resultSet.close();
				// Old rows are deleted only after all copies exist; then the advanced counter is
				// written back.
				stat.executeUpdate("DELETE FROM description_type_entry WHERE object_type = 'PROCEDURE'");
				stat.executeUpdate("UPDATE id_gen SET id = " + nextId + " WHERE table_id = 'DESCRIPTION_TYPE_ENTRY'");
			}
		} catch (SQLException ex) {
			throw new RuntimeException("update failed", ex);
		}
	}

	/**
	 * Turns each repository's status and category tables into two description types: an option
	 * type for status and a checklist type for categories. It then creates descriptions for every
	 * model and symbol that had a status or categories. Finally it rewrites status: and category:
	 * references in list scripts and in plugin query text. Ids come from the id_gen counters read
	 * once at the start and advanced locally; the counters are written back after all
	 * repositories.
	 */
	private static void update73(Connection connection) {
		try {
			final List<Long> repositoryIDs = new ArrayList<>();
			// Each listed object type gets an entry for both new types in every repository, with
			// list_pos counting from 1 in this order.
			final List<String> objectType = Arrays.asList("TARGET", "LOCATION", "DECISION",
				"INTERESTED_PARTY", "APPLICATION_SERVICE", "INFO_AREA",
				"APPLICATION", "JOIN", "INDICATOR", "TEXT",
				"WEAKNESS", "APPLICATION_COLLABORATION", "ROLE", "POSITION",
				"POSSIBILITY", "MESSAGE", "BPMN_GROUP", "WEB_COMPONENT",
				"ARCHIVE", "NOTE", "PROCESS", "APPLICATION_COMPONENT",
				"BUSINESS_OBJECT", "INFO_GROUP", "REQUIREMENT", "PROJECT",
				"APPLICATION_FUNCTION", "PROBLEM", "RISK", "TIME",
				"STRENGTH", "CORE_DOCUMENT", "ORGANISATION", "APPLICATION_INTERACTION",
				"APPLICATION_INTERFACE", "INFO_FRAME", "ACTIVITY", "FORUM",
				"INDIVIDUAL", "TOOL", "INFO_ENTITY", "MODEL");
			long statusDescriptionTypeID;
			long categoryDescriptionTypeID;
			long nextLanguageDescriptionTypeID;
			long nextDescriptionTypeEntryID;
			long nextDescriptionID;
			long nextLanguageDescriptionID;
			try (Statement stat = connection.createStatement()) {
				// Status takes the current DESCRIPTION_TYPE counter and category the next value;
				// both move on by 2 per repository.
				try (ResultSet resultSet = stat.executeQuery("SELECT id FROM id_gen WHERE table_id = 'DESCRIPTION_TYPE'")) {
					resultSet.next();
					statusDescriptionTypeID = resultSet.getLong("id");
					categoryDescriptionTypeID = statusDescriptionTypeID + 1;
				}
				try (ResultSet resultSet = stat.executeQuery("SELECT id FROM id_gen WHERE table_id = 'LANGUAGE_DESCRIPTION_TYPE'")) {
					resultSet.next();
					nextLanguageDescriptionTypeID = resultSet.getLong("id");
				}
				try (ResultSet resultSet = stat.executeQuery("SELECT id FROM id_gen WHERE table_id = 'DESCRIPTION_TYPE_ENTRY'")) {
					resultSet.next();
					nextDescriptionTypeEntryID = resultSet.getLong("id");
				}
				try (ResultSet resultSet = stat.executeQuery("SELECT id FROM id_gen WHERE table_id = 'DESCRIPTION'")) {
					resultSet.next();
					nextDescriptionID = resultSet.getLong("id");
				}
				try (ResultSet resultSet = stat.executeQuery("SELECT id FROM id_gen WHERE table_id = 'LANGUAGE_DESCRIPTION'")) {
					resultSet.next();
					nextLanguageDescriptionID = resultSet.getLong("id");
				}
				try (ResultSet resultSet = stat.executeQuery("SELECT id FROM repository")) {
					while (resultSet.next()) {
						repositoryIDs.add(resultSet.getLong("id"));
					}
				}
			}
			for (long repositoryID : repositoryIDs) {
				// Stays -1 when no language of the repository is flagged default.
				long defaultLanguageId = -1;
				// Titles per language in query order; the default language's titles become the
				// keys, and the key maps by id and by UUID hold only default-language titles.
				Map<Long, List<String>> languageToStatusTitles = new HashMap<>();
				Map<Long, String> statusToKey = new HashMap<>();
				Map<String, String> statusUUIDToKey = new HashMap<>();
				Map<Long, List<String>> languageToCategoryTitles = new HashMap<>();
				Map<Long, String> categoryToKey = new HashMap<>();
				Map<String, String> categoryUUIDToKey = new HashMap<>();
				try (Statement stat = connection.createStatement()) {
					try (ResultSet resultSet = stat.executeQuery("SELECT id, is_default FROM user_language WHERE fk_repository = " + repositoryID)) {
						while (resultSet.next()) {
							long languageId = resultSet.getLong("id");
							languageToStatusTitles.put(languageId, new ArrayList<>());
							languageToCategoryTitles.put(languageId, new ArrayList<>());
							if (resultSet.getBoolean("is_default")) {
								defaultLanguageId = languageId;
							}
						}
					}
					try (ResultSet rset = stat.executeQuery("select ld.fk_data_object_status, ld.title, ld.fk_language, d.uuid"
						+ " from language_data_object_status ld"
						+ " inner join data_object_status d on d.id = ld.fk_data_object_status"
						+ " where d.fk_repository = " + repositoryID)) {
						while (rset.next()) {
							long statusID = rset.getLong("fk_data_object_status");
							String statusTitle = rset.getString("title");
							long languageID = rset.getLong("fk_language");
							String uuid = rset.getString("uuid");
							languageToStatusTitles.get(languageID).add(statusTitle);
							if (languageID == defaultLanguageId) {
								statusUUIDToKey.put(uuid, statusTitle);
								statusToKey.put(statusID, statusTitle);
							}
						}
					}
					try (ResultSet rset = stat.executeQuery("select ld.fk_data_object_category, ld.title, ld.fk_language, d.uuid"
						+ " from language_data_object_category ld"
						+ " inner join data_object_category d on d.id = ld.fk_data_object_category"
						+ " where d.fk_repository = " + repositoryID)) {
						while (rset.next()) {
							long categoryID = rset.getLong("fk_data_object_category");
							String categoryTitle = rset.getString("title");
							long languageID = rset.getLong("fk_language");
							String uuid = rset.getString("uuid");
							languageToCategoryTitles.get(languageID).add(categoryTitle);
							if (languageID == defaultLanguageId) {
								categoryUUIDToKey.put(uuid, categoryTitle);
								categoryToKey.put(categoryID, categoryTitle);
							}
						}
					}
				}
				// The status type uses a fixed UUID, the same one
				// replaceStatusAndCategoryInListScript writes into rewritten scripts, so rewritten
				// references point at this type.
				try (PreparedStatement prep = connection.prepareStatement("INSERT INTO description_type (id, uuid, fk_repository, data_type_descr_xml, last_modified, history_edited, input_type, icon)"
					+ " VALUES (?, '24f0233a-a965-4fb9-8966-e2606eedb181', ?, 'se.pelrabex.option.attribute', CURRENT_TIMESTAMP, 1, 'se.pelrabex.option.editor', 'icon:t16/pin.png')")) {
					prep.setLong(1, statusDescriptionTypeID);
					prep.setLong(2, repositoryID);
					prep.executeUpdate();
				}
				try (PreparedStatement prep = connection.prepareStatement("INSERT INTO language_description_type (id, title, fk_description_type, fk_language, translated, uuid, refinement)"
					+ " VALUES (?, ?, ?, ?, 1, ?, ?  )")) {
					// The refinement pairs titles by position: option i has the default language's
					// i-th title as key and this language's i-th title as value, e.g. keys [Open,
					// Done] and values [Ouvert, Fini]. Each language's list must therefore be in
					// the same order as the default one and no longer than it.
					List<String> keys = languageToStatusTitles.get(defaultLanguageId);
					for (Map.Entry<Long, List<String>> entry : languageToStatusTitles.entrySet()) {
						long languageID = entry.getKey();
						List<String> statusTitles = entry.getValue();
						String refinement = IntStream.range(0, statusTitles.size()).boxed()
							.map((Integer index) -> {
								String key = keys.get(index);
								String value = statusTitles.get(index);
								return new AbstractMap.SimpleEntry<>(key, value);
							})
							.map(e -> String.format("<option><key-column>%s</key-column>"
									+ "<value-column>%s</value-column></option>",
									e.getKey(), e.getValue()
							))
							.collect(Collectors.joining("",
								"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
								+ "<se.pelrabex.option.refinement>",
								"</se.pelrabex.option.refinement>"
							));
						// Each language gets its own row with its own id and a fresh UUID, and
						// every row is titled Status.
						long languageDescriptionTypeId = nextLanguageDescriptionTypeID++;
						prep.setLong(1, languageDescriptionTypeId);
						prep.setString(2, "Status");
						prep.setLong(3, statusDescriptionTypeID);
						prep.setLong(4, languageID);
						prep.setString(5, UUID.randomUUID().toString());
						prep.setString(6, refinement);
						prep.executeUpdate();
					}
				}
				try (PreparedStatement prep = connection.prepareStatement("INSERT INTO description_type_entry (id, object_type, list_pos, fk_type)"
					+ " VALUES (?, ?, ?, ?)")) {
					for (int i = 0; i < objectType.size(); i++) {
						long descriptionTypeEntryId = nextDescriptionTypeEntryID++;
						prep.setLong(1, descriptionTypeEntryId);
						prep.setString(2, objectType.get(i));
						prep.setInt(3, i + 1);
						prep.setLong(4, statusDescriptionTypeID);
						prep.executeUpdate();
					}
				}
				try (PreparedStatement prepCreateDescr = connection.prepareStatement("INSERT INTO description (id, uuid, fk_type, fk_symbol, fk_model, fk_repository)"
					+ " VALUES (?, ?, ?, ?, ?, ?)")) {
					try (PreparedStatement prepCreateLangDescr = connection.prepareStatement("INSERT INTO language_description (id, description_text, fk_description, fk_language, uuid, translated)"
						+ " VALUES (?, ?, ?, ?, ?, ?)")) {
						try (Statement stat = connection.createStatement()) {
							// One description per model that has a status, created on the first
							// row for that model. Each row, one per language title of the status,
							// adds a language_description whose text is the default-language key,
							// not the translated title.
							try (ResultSet resultSet = stat.executeQuery("SELECT m.model_id, ldos.fk_data_object_status, ldos.fk_language"
								+ " FROM model m"
								+ " INNER JOIN language_data_object_status ldos ON m.fk_object_status = ldos.fk_data_object_status"
								+ " WHERE m.fk_object_status IS NOT NULL AND m.fk_repository = " + repositoryID)) {
								Map<Long, Long> modelIDToDescription = new HashMap<>();
								while (resultSet.next()) {
									long modelID = resultSet.getLong("model_id");
									long statusID = resultSet.getLong("fk_data_object_status");
									long languageID = resultSet.getLong("fk_language");
									Long descriptionID = modelIDToDescription.get(modelID);
									if (descriptionID == null) {
										descriptionID = nextDescriptionID++;
										prepCreateDescr.setLong(1, descriptionID);
										prepCreateDescr.setString(2, UUID.randomUUID().toString());
										prepCreateDescr.setLong(3, statusDescriptionTypeID);
										// Model descriptions set fk_model and leave fk_symbol
										// null; the symbol pass below does the reverse.
										prepCreateDescr.setNull(4, Types.BIGINT);
										prepCreateDescr.setLong(5, modelID);
										prepCreateDescr.setLong(6, repositoryID);
										prepCreateDescr.executeUpdate();
										modelIDToDescription.put(modelID, descriptionID);
									}
									long newLanguageDescriptionId = nextLanguageDescriptionID++;
									prepCreateLangDescr.setLong(1, newLanguageDescriptionId);
									prepCreateLangDescr.setString(2, statusToKey.get(statusID));
									prepCreateLangDescr.setLong(3, descriptionID);
									prepCreateLangDescr.setLong(4, languageID);
									prepCreateLangDescr.setString(5, UUID.randomUUID().toString());
									prepCreateLangDescr.setInt(6, 1);
									prepCreateLangDescr.executeUpdate();
								}
							}
						}
						try (Statement stat = connection.createStatement()) {
							try (ResultSet resultSet = stat.executeQuery("SELECT s.id, ldos.fk_data_object_status, ldos.fk_language"
								+ " FROM symbol s"
								+ " INNER JOIN language_data_object_status ldos ON s.fk_object_status = ldos.fk_data_object_status"
								+ " WHERE s.fk_object_status IS NOT NULL AND s.fk_repository = " + repositoryID)) {
								Map<Long, Long> symbolIDToDescription = new HashMap<>();
								while (resultSet.next()) {
									long symbolID = resultSet.getLong("id");
									long statusID = resultSet.getLong("fk_data_object_status");
									long languageID = resultSet.getLong("fk_language");
									Long descriptionID = symbolIDToDescription.get(symbolID);
									if (descriptionID == null) {
										descriptionID = nextDescriptionID++;
										prepCreateDescr.setLong(1, descriptionID);
										prepCreateDescr.setString(2, UUID.randomUUID().toString());
										prepCreateDescr.setLong(3, statusDescriptionTypeID);
										prepCreateDescr.setLong(4, symbolID);
										prepCreateDescr.setNull(5, Types.BIGINT);
										prepCreateDescr.setLong(6, repositoryID);
										prepCreateDescr.executeUpdate();
										symbolIDToDescription.put(symbolID, descriptionID);
									}
									long newLanguageDescriptionId = nextLanguageDescriptionID++;
									prepCreateLangDescr.setLong(1, newLanguageDescriptionId);
									prepCreateLangDescr.setString(2, statusToKey.get(statusID));
									prepCreateLangDescr.setLong(3, descriptionID);
									prepCreateLangDescr.setLong(4, languageID);
									prepCreateLangDescr.setString(5, UUID.randomUUID().toString());
									prepCreateLangDescr.setInt(6, 1);
									prepCreateLangDescr.executeUpdate();
								}
							}
						}
					}
				}
				// Same sequence as for status, using the checklist type and the fixed UUID that
				// the category rewrite refers to.
				try (PreparedStatement prep = connection.prepareStatement("INSERT INTO description_type (id, uuid, fk_repository, data_type_descr_xml, last_modified, history_edited, input_type, icon)"
					+ " VALUES (?, 'bd896b28-e40f-48bb-af24-5228c9fc6a1c', ?, 'se.pelrabex.checklist.attribute', CURRENT_TIMESTAMP, 1, 'se.pelrabex.checklist.editor', 'icon:t16/pin2.png')")) {
					prep.setLong(1, categoryDescriptionTypeID);
					prep.setLong(2, repositoryID);
					prep.executeUpdate();
				}
				try (PreparedStatement prep = connection.prepareStatement("INSERT INTO language_description_type (id, title, fk_description_type, fk_language, translated, uuid, refinement)"
					+ " VALUES (?, ?, ?, ?, 1, ?, ?  )")) {
					List<String> keys = languageToCategoryTitles.get(defaultLanguageId);
					for (Map.Entry<Long, List<String>> entry : languageToCategoryTitles.entrySet()) {
						long languageID = entry.getKey();
						List<String> categoryTitles = entry.getValue();
						String refinement = IntStream.range(0, categoryTitles.size()).boxed()
							.map((Integer index) -> {
								String key = keys.get(index);
								String value = categoryTitles.get(index);
								return new AbstractMap.SimpleEntry<>(key, value);
							})
							.map(e -> String.format("<option><key-column>%s</key-column>"
									+ "<value-column>%s</value-column></option>",
									e.getKey(), e.getValue()
							))
							.collect(Collectors.joining("",
								"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
								+ "<se.pelrabex.checklist.refinement>",
								"</se.pelrabex.checklist.refinement>"
							));
						long languageDescriptionTypeId = nextLanguageDescriptionTypeID++;
						prep.setLong(1, languageDescriptionTypeId);
						prep.setString(2, "Category");
						prep.setLong(3, categoryDescriptionTypeID);
						prep.setLong(4, languageID);
						prep.setString(5, UUID.randomUUID().toString());
						prep.setString(6, refinement);
						prep.executeUpdate();
					}
				}
				try (PreparedStatement prep = connection.prepareStatement("INSERT INTO description_type_entry (id, object_type, list_pos, fk_type)"
					+ " VALUES (?, ?, ?, ?)")) {
					for (int i = 0; i < objectType.size(); i++) {
						long descriptionTypeEntryId = nextDescriptionTypeEntryID++;
						prep.setLong(1, descriptionTypeEntryId);
						prep.setString(2, objectType.get(i));
						prep.setInt(3, i + 1);
						prep.setLong(4, categoryDescriptionTypeID);
						prep.executeUpdate();
					}
				}
				try (PreparedStatement prepCreateDescr = connection.prepareStatement("INSERT INTO description (id, uuid, fk_type, fk_symbol, fk_model, fk_repository)"
					+ " VALUES (?, ?, ?, ?, ?, ?)")) {
					try (PreparedStatement prepCreateLangDescr = connection.prepareStatement("INSERT INTO language_description (id, description_text, fk_description, fk_language, uuid, translated)"
						+ " VALUES (?, ?, ?, ?, ?, ?)")) {
						try (Statement stat = connection.createStatement()) {
							// Groups category ids by model and then by language first, so each
							// model gets one description and each of its languages one text.
							Map<Long, Map<Long, List<Long>>> modelIDToLangToCat = new HashMap<>();
							try (ResultSet resultSet = stat.executeQuery("SELECT ldoc.fk_data_object_category, ldoc.fk_language, mc.fk_model"
								+ " FROM language_data_object_category ldoc"
								+ " INNER JOIN data_object_category doc ON doc.id = ldoc.fk_data_object_category"
								+ " INNER JOIN model_categories mc ON doc.id = mc.fk_category"
								+ " WHERE doc.fk_repository = " + repositoryID)) {
								while (resultSet.next()) {
									long modelID = resultSet.getLong("fk_model");
									long languageID = resultSet.getLong("fk_language");
									long categoryID = resultSet.getLong("fk_data_object_category");
									Map<Long, List<Long>> langToCat = modelIDToLangToCat.get(modelID);
									if (langToCat == null) {
										langToCat = new HashMap<>();
										modelIDToLangToCat.put(modelID, langToCat);
									}
									List<Long> categories = langToCat.get(languageID);
									if (categories == null) {
										categories = new ArrayList<>();
										langToCat.put(languageID, categories);
									}
									categories.add(categoryID);
								}
							}
							for (long modelID : modelIDToLangToCat.keySet()) {
								long descriptionID = nextDescriptionID++;
								prepCreateDescr.setLong(1, descriptionID);
								prepCreateDescr.setString(2, UUID.randomUUID().toString());
								prepCreateDescr.setLong(3, categoryDescriptionTypeID);
								prepCreateDescr.setNull(4, Types.BIGINT);
								prepCreateDescr.setLong(5, modelID);
								prepCreateDescr.setLong(6, repositoryID);
								prepCreateDescr.executeUpdate();
								Map<Long, List<Long>> langToCat = modelIDToLangToCat.get(modelID);
								for (long languageID : langToCat.keySet()) {
									List<Long> categories = langToCat.get(languageID);
									// The text lists the default-language keys of the categories
									// in pipe form, e.g. keys A and B give |A|B|; a lone empty key
									// would give || and is stored as empty text.
									String descriptionText = categories.stream()
										.map(categoryToKey::get)
										.collect(Collectors.joining("|", "|", "|"));
									descriptionText = descriptionText.equals("||") ? ""
										: descriptionText;
									long newLanguageDescriptionId = nextLanguageDescriptionID++;
									prepCreateLangDescr.setLong(1, newLanguageDescriptionId);
									prepCreateLangDescr.setString(2, descriptionText);
									prepCreateLangDescr.setLong(3, descriptionID);
									prepCreateLangDescr.setLong(4, languageID);
									prepCreateLangDescr.setString(5, UUID.randomUUID().toString());
									prepCreateLangDescr.setInt(6, 1);
									prepCreateLangDescr.executeUpdate();
								}
							}
						}
						try (Statement stat = connection.createStatement()) {
							Map<Long, Map<Long, List<Long>>> symbolIDToLangToCat = new HashMap<>();
							try (ResultSet resultSet = stat.executeQuery("SELECT ldoc.fk_data_object_category, ldoc.fk_language, sc.fk_symbol"
								+ " FROM language_data_object_category ldoc"
								+ " INNER JOIN data_object_category doc ON doc.id = ldoc.fk_data_object_category"
								+ " INNER JOIN symbol_categories sc ON doc.id = sc.fk_category"
								+ " WHERE doc.fk_repository = " + repositoryID)) {
								while (resultSet.next()) {
									long symbolID = resultSet.getLong("fk_symbol");
									long languageID = resultSet.getLong("fk_language");
									long categoryID = resultSet.getLong("fk_data_object_category");
									Map<Long, List<Long>> langToCat = symbolIDToLangToCat.get(symbolID);
									if (langToCat == null) {
										langToCat = new HashMap<>();
										symbolIDToLangToCat.put(symbolID, langToCat);
									}
									List<Long> categories = langToCat.get(languageID);
									if (categories == null) {
										categories = new ArrayList<>();
										langToCat.put(languageID, categories);
									}
									categories.add(categoryID);
								}
							}
							for (long symbolID : symbolIDToLangToCat.keySet()) {
								long descriptionID = nextDescriptionID++;
								prepCreateDescr.setLong(1, descriptionID);
								prepCreateDescr.setString(2, UUID.randomUUID().toString());
								prepCreateDescr.setLong(3, categoryDescriptionTypeID);
								prepCreateDescr.setLong(4, symbolID);
								prepCreateDescr.setNull(5, Types.BIGINT);
								prepCreateDescr.setLong(6, repositoryID);
								prepCreateDescr.executeUpdate();
								Map<Long, List<Long>> langToCat = symbolIDToLangToCat.get(symbolID);
								for (long languageID : langToCat.keySet()) {
									List<Long> categories = langToCat.get(languageID);
									String descriptionText = categories.stream()
										.map(categoryToKey::get)
										.collect(Collectors.joining("|", "|", "|"));
									descriptionText = descriptionText.equals("||") ? ""
										: descriptionText;
									long newLanguageDescriptionId = nextLanguageDescriptionID++;
									prepCreateLangDescr.setLong(1, newLanguageDescriptionId);
									prepCreateLangDescr.setString(2, descriptionText);
									prepCreateLangDescr.setLong(3, descriptionID);
									prepCreateLangDescr.setLong(4, languageID);
									prepCreateLangDescr.setString(5, UUID.randomUUID().toString());
									prepCreateLangDescr.setInt(6, 1);
									prepCreateLangDescr.executeUpdate();
								}
							}
						}
					}
				}
				// Rewrites are collected first and applied after the SELECT's result set is
				// closed; status references are rewritten before category ones.
				Map<Long, String> listRewrites = new HashMap<>();
				try (PreparedStatement lists = connection.prepareStatement("SELECT id, script FROM list WHERE fk_repository = " + repositoryID);
					ResultSet resultSet = lists.executeQuery();
				) {
					while (resultSet.next()) {
						long listID = resultSet.getLong("id");
						String script = resultSet.getString("script");
						script = replaceStatusAndCategoryInListScript(script, true, statusUUIDToKey, statusToKey);
						script = replaceStatusAndCategoryInListScript(script, false, categoryUUIDToKey, categoryToKey);
						listRewrites.put(listID, script);
					}
				}
				for (Map.Entry<Long, String> entry : listRewrites.entrySet()) {
					try (PreparedStatement update = connection.prepareStatement("UPDATE list SET script=? WHERE id=?")) {
						update.setString(1, entry.getValue());
						update.setLong(2, entry.getKey());
						update.executeUpdate();
					}
				}
				Map<Long, String> queryRewrites = new HashMap<>();
				// Same rewrite for the query entries that one plugin, identified by its
				// plugin_uuid, keeps in plugin_data.
				try (PreparedStatement lists = connection.prepareStatement("SELECT id, text_content FROM plugin_data WHERE plugin_uuid='93e42c60-8419-11e3-baa7-0800200c9a66' AND data_key='query' AND fk_repository = " + repositoryID);
					ResultSet resultSet = lists.executeQuery();
				) {
					while (resultSet.next()) {
						long listID = resultSet.getLong("id");
						String script = resultSet.getString("text_content");
						script = replaceStatusAndCategoryInListScript(script, true, statusUUIDToKey, statusToKey);
						script = replaceStatusAndCategoryInListScript(script, false, categoryUUIDToKey, categoryToKey);
						queryRewrites.put(listID, script);
					}
				}
				for (Map.Entry<Long, String> entry : queryRewrites.entrySet()) {
					try (PreparedStatement update = connection.prepareStatement("UPDATE plugin_data SET text_content=? WHERE id=?")) {
						update.setString(1, entry.getValue());
						update.setLong(2, entry.getKey());
						update.executeUpdate();
					}
				}
				// The next repository's pair of type ids follows directly after this one's.
				statusDescriptionTypeID += 2;
				categoryDescriptionTypeID += 2;
			}
			// Counters are written back once, after every repository has been processed.
			try (PreparedStatement prep = connection.prepareStatement("UPDATE id_gen SET id = ? WHERE table_id = ?")) {
				prep.setLong(1, categoryDescriptionTypeID + 1);
				prep.setString(2, "DESCRIPTION_TYPE");
				prep.executeUpdate();
				prep.setLong(1, nextLanguageDescriptionTypeID + 1);
				prep.setString(2, "LANGUAGE_DESCRIPTION_TYPE");
				prep.executeUpdate();
				prep.setLong(1, nextDescriptionTypeEntryID + 1);
				prep.setString(2, "DESCRIPTION_TYPE_ENTRY");
				prep.executeUpdate();
				prep.setLong(1, nextDescriptionID + 1);
				prep.setString(2, "DESCRIPTION");
				prep.executeUpdate();
				prep.setLong(1, nextLanguageDescriptionID + 1);
				prep.setString(2, "LANGUAGE_DESCRIPTION");
				prep.executeUpdate();
			}
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Splits stored text into values: drops a trailing '=> ', then one leading and one trailing
	 * pipe, then splits on pipes. For example, |a|b| gives [a, b], a=> gives [a], and an empty
	 * string gives one empty value.
	 */
	private static List<String> getValues(String str) {
		str = (str.endsWith("=> ") ? str.substring(0, str.length() - 3)
			: str);
		str = (str.startsWith("|") ? str.substring(1) : str);
		str = (str.endsWith("|") ? str.substring(0, str.length() - 1) : str);
		return Stream.of(str.split("\\|")).collect(Collectors.toList());
	}

	/**
	 * Maps each old value through the refinement update, drops values mapped to null, and rejoins
	 * the rest in the same style: pipe-wrapped input gives pipe-wrapped output, and anything else
	 * is concatenated. Returns null when nothing is left, e.g. |a| with a mapped to null gives ||
	 * and so null, which the caller treats as a description to delete.
	 */
	private static String updateValues(String oldValues, DescriptionRefinementU76.LanguageDescriptionRefinementUpdate ldru) {
		Stream<String> newValues = getValues(oldValues).stream().map(ldru::getNewValue).filter(Objects::nonNull);
		String result;
		if (oldValues.startsWith("|") && oldValues.endsWith("|")) {
			result = newValues.collect(Collectors.joining("|", "|", "|"));
		} else {
			result = newValues.collect(Collectors.joining());
		}
		if (result.isEmpty() || result.equals("||")) {
			return null;
		}
		return result;
	}

	/**
	 * Runs the refinement cleanup and, only if it succeeded, the snapshot cleanup, with
	 * auto-commit off so the cleanup can commit or roll back as one unit.
	 */
	private static boolean update76(Connection conn, String dbProductName) throws SQLException {
		// Remembered so the finally block can restore the caller's setting.
		final boolean autoCommit = conn.getAutoCommit();
		try {
			conn.setAutoCommit(false);
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
		try {
			boolean success;
			success = DatabaseUpdater.cleanupStatusAndCategoriesWithUUIDKeys(conn, dbProductName);
			if (success) {
				success = fixOldRevisionsEndingUpInTrashCan(conn);
			}
			return success;
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to run database update76 but it failed, ignoring", ex);
			return true;
		} finally {
			conn.setAutoCommit(autoCommit);
		}
	}

	/**
	 * Deletes snapshot_symbol rows whose symbol is not the highest rev of its uuid, keeping only
	 * links to the newest revision of each symbol. Returns true whenever the delete runs; SQL
	 * errors propagate to the caller.
	 */
	private static boolean fixOldRevisionsEndingUpInTrashCan(Connection conn) throws SQLException {
		final String sql = "delete from snapshot_symbol where fk_symbol not in ("
			+ "select   s.id from   symbol s"
			+ " join ("
			+ "   select uuid as uuid,   max(rev) as rev from symbol   group by uuid"
			+ " ) maxRev on s.uuid = maxRev.uuid and s.rev = maxRev.rev"
			+ ")";

		try (PreparedStatement stat = conn.prepareStatement(sql)) {
			stat.executeUpdate();
		}

		return true;
	}

	/**
	 * Rewrites option and checklist refinements, then rewrites every stored description text of
	 * those types to the new values, in one transaction. DescriptionRefinementU76 gathers each
	 * type's refinements across languages and yields the per-language updates, with new keys drawn
	 * from the supplied random-UUID generator. Text left with no values is removed by deleting its
	 * description. The method commits on success; on SQLException it rolls back and returns false.
	 */
	private static boolean cleanupStatusAndCategoriesWithUUIDKeys(Connection conn, String dbProductName) throws SQLException {
		final Map<Long, DescriptionRefinementU76> map = new HashMap<>();
		PreparedStatement updateDescType = null;
		PreparedStatement findDescs = null;
		PreparedStatement stat = null;
		try {
			String dataType = "data_type_descr_xml";
			// On SQL Server the column is cast to nvarchar(max) so it can be compared with IN
			// against string literals.
			if (dbProductName.equals(SQLSERVER)) {
				dataType = "cast(" + dataType + " as nvarchar(max))";
			}

			stat = conn.prepareStatement("select * from language_description_type where\n"
				+ "fk_description_type in (select id from description_type where\n"
				+ dataType
				+ " in ('se.pelrabex.option.attribute', 'se.pelrabex.checklist.attribute'))");
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				long descriptionTypeID = rs.getLong("fk_description_type");
				long languageID = rs.getLong("fk_language");
				String refinement = rs.getString("refinement");
				// One collector per description type, fed every language's refinement for that
				// type.
				map.computeIfAbsent(descriptionTypeID, (Long typeId) -> new DescriptionRefinementU76(
						typeId, () -> UUID.randomUUID().toString()))
					.add(languageID, refinement);
			}
			rs.close();
			final Set<Long> remove = new HashSet<>();
			final String updateString = "update language_description_type set refinement = ? where fk_description_type = ? and fk_language = ?";
			final String findDescString = "select ld.id, ld.description_text from language_description ld,"
				+ " description d, description_type dt where ld.fk_description = d.id AND d.fk_type = dt.id"
				+ " AND ld.fk_language = ? AND dt.id = ?";
			updateDescType = conn.prepareStatement(updateString);
			// An updatable forward-only cursor, so description_text can be rewritten in place with
			// updateRow while iterating.
			findDescs = conn.prepareStatement(findDescString, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			for (DescriptionRefinementU76 dru76 : map.values()) {
				for (DescriptionRefinementU76.LanguageDescriptionRefinementUpdate ldru : dru76.getUpdates()) {
					updateDescType.setString(1, ldru.refinement);
					updateDescType.setLong(2, ldru.descriptionTypeID);
					updateDescType.setLong(3, ldru.languageID);
					updateDescType.executeUpdate();
					findDescs.setLong(1, ldru.languageID);
					findDescs.setLong(2, ldru.descriptionTypeID);
					rs = findDescs.executeQuery();
					while (rs.next()) {
						final long id = rs.getLong("id");
						final String oldValue = rs.getString("description_text");
						final String newValue = updateValues(oldValue, ldru);
						// These are language_description ids; the delete below maps them to their
						// description rows.
						if (newValue == null) {
							remove.add(id);
						} else {
							rs.updateString("description_text", newValue);
							rs.updateRow();
						}
					}
					rs.close();
				}
			}
			if (!remove.isEmpty()) {
				final String remString = remove.stream()
					.map(Object::toString)
					.collect(Collectors.joining(",", "(", ")"));
				try (Statement removeStat = conn.createStatement()) {
					// MySQL rejects a DELETE whose subquery reads the table being deleted from, so
					// there the description ids are read through a derived table.
					if (dbProductName.equals(MYSQL)) {
						removeStat.executeUpdate("delete from description where id in ("
							+ " select d.id from (select id from description) as d, language_description ld"
							+ " where d.id = ld.fk_description and ld.id in "
							+ remString + ")");
					} else {
						removeStat.executeUpdate("delete from description where id in ("
							+ " select d.id from description d, language_description ld"
							+ " where d.id = ld.fk_description and ld.id in "
							+ remString + ")");
					}
				}
			}
			// Commits explicitly because update76 switched auto-commit off.
			conn.commit();
		} catch (SQLException ex) {
			Logger.getLogger(DatabaseUpdater.class.getName())
				.log(Level.SEVERE, "", ex);
			try {
				Logger.getLogger(DatabaseUpdater.class.getName())
					.log(Level.SEVERE,
						"Rolling back update because"
						+ " of previously logged exception"
					);
				conn.rollback();
			} catch (SQLException ex2) {
				Logger.getLogger(DatabaseUpdater.class.getName())
					.log(Level.SEVERE, "Failed rolling back", ex2);
			}
			return false;
		} finally {
			if (updateDescType != null) {
				updateDescType.close();
			}
			if (findDescs != null) {
				findDescs.close();
			}
			if (stat != null) {
				stat.close();
			}
		}
		return true;
	}

	/**
	 * Holds one model row's revision numbers and whether setRev changed them, so only changed rows
	 * are written back.
	 */
	private static class ModelRev {

		long modelId;
		int rev;
		Integer revFrom;
		boolean updated = false;

		public ModelRev(long modelId, int rev, Integer revFrom) {
			this.modelId = modelId;
			this.rev = rev;
			this.revFrom = revFrom;
		}

		/**
		 * Marks the row updated when rev changes, or when only revFrom changes; Objects.equals
		 * makes null match null.
		 */
		public void setRev(int rev, Integer revFrom) {
			if (this.rev != rev) {
				this.rev = rev;
				this.revFrom = revFrom;
				updated = true;
			} else if (!Objects.equals(this.revFrom, revFrom)) {
				this.revFrom = revFrom;
				updated = true;
			}
		}

	}

	/**
	 * Repairs models whose uuid and repository have several rows with the same rev by renumbering
	 * every revision of that model in a row. Rows are taken in rev then model_id order: the first
	 * gets rev 0 and a null revFrom, and each later one gets rev n and revFrom n-1. For example,
	 * revs 0, 1, 1 become 0/null, 1/0, 2/1, and only rows whose values changed are updated.
	 */
	private static void update77Pre(Connection connection) throws SQLException {
		// Grouping by rev and keeping groups with more than one row finds uuids that share a rev;
		// distinct collapses a uuid with several such revs into one entry.
		String sql = "Select distinct m.uuid, m.fk_repository\n"
			+ "   From model m\n"
			+ "   group by m.uuid, m.fk_repository, m.rev\n"
			+ "   having COUNT(m.uuid) > 1\n"
			+ "   order by m.uuid";
		Set<Map.Entry<String, Long>> duplicates = new HashSet<>();
		try (
			Statement stat = connection.createStatement();
			ResultSet rs = stat.executeQuery(sql);
		) {
			while (rs.next()) {
				duplicates.add(new AbstractMap.SimpleEntry<>(rs.getString("uuid"), rs.getLong("fk_repository")));
			}
		}
		sql = "select m.model_id, m.rev, m.rev_from from model m"
			+ " where m.uuid = ? AND m.fk_repository = ?"
			+ " order by m.rev, m.model_id";
		if (!duplicates.isEmpty()) {
			try (PreparedStatement stat = connection.prepareStatement(sql)) {
				for (Map.Entry<String, Long> entry : duplicates) {
					List<ModelRev> modelRevisions = new ArrayList<>();
					stat.setString(1, entry.getKey());
					stat.setLong(2, entry.getValue());
					try (ResultSet rs = stat.executeQuery();) {
						while (rs.next()) {
							long modelId = rs.getLong("model_id");
							int rev = rs.getInt("rev");
							// getInt returns 0 for SQL NULL, so wasNull is used to restore the
							// null.
							Integer revFrom = rs.getInt("rev_from");
							if (rs.wasNull()) {
								revFrom = null;
							}
							modelRevisions.add(new ModelRev(modelId, rev, revFrom));
						}
					}
					int rev = 0;
					Integer revFrom = null;
					for (ModelRev modelRevision : modelRevisions) {
						if (revFrom == null) {
							modelRevision.setRev(rev++, null);
							revFrom = 0;
						} else {
							modelRevision.setRev(rev++, revFrom++);
						}
						if (modelRevision.updated) {
							sql = "update model set rev = ?, rev_from = ? where model_id = ?";
							try (PreparedStatement stat2 = connection.prepareStatement(sql)) {
								stat2.setInt(1, modelRevision.rev);
								if (modelRevision.revFrom == null) {
									stat2.setNull(2, Types.INTEGER);
								} else {
									stat2.setInt(2, modelRevision.revFrom);
								}
								stat2.setLong(3, modelRevision.modelId);
								stat2.executeUpdate();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Creates a subscribers row for each enabled user, with consecutive ids from the SUBSCRIBER
	 * counter and the user id as the second and fifth positional values. Disabled users with a
	 * global_id get it cleared instead. The counter is written back at the end.
	 */
	private static void update77Post(Connection connection) {
		try {
			try (Statement stat = connection.createStatement()) {
				ResultSet resultSet = stat.executeQuery("SELECT id FROM id_gen WHERE table_id = 'SUBSCRIBER'");
				resultSet.next();
				int nextId = resultSet.getInt("id");
				resultSet.close();
				// This result set stays open while the per-user changes run on separate prepared
				// statements.
				resultSet = stat.executeQuery("SELECT user_id, global_id, disabled FROM users");
				while (resultSet.next()) {
					String username = resultSet.getString("user_id");
					String globalId = resultSet.getString("global_id");
					boolean disabled = resultSet.getBoolean("disabled");
					if (!disabled) {
						// A positional insert, so it depends on the six-column order of
						// subscribers at this version.
						try (PreparedStatement stat2 = connection.prepareStatement("INSERT INTO subscribers VALUES (?, ?, NULL, NULL, ?, 0)")) {
							stat2.setInt(1, nextId);
							stat2.setString(2, username);
							stat2.setString(3, username);
							stat2.executeUpdate();
							nextId++;
						}
					} else if (globalId != null) {
						try (PreparedStatement stat2 = connection.prepareStatement("UPDATE users SET global_id = NULL WHERE user_id = ?")) {
							stat2.setString(1, username);
							stat2.executeUpdate();
							nextId++;
						}
					}
				}
				resultSet.close();
				stat.executeUpdate("UPDATE id_gen SET id = " + nextId + " WHERE table_id = 'SUBSCRIBER'");
			}
		} catch (SQLException ex) {
			throw new RuntimeException("update failed", ex);
		}
	}

	/**
	 * Passes the vendor name to UserMigrationU80 and turns SQLException into an unchecked failure,
	 * which stops update().
	 */
	private static void update80(Connection connection, String dbProductName) {
		try {
			new UserMigrationU80().migrateUsers(connection, dbProductName);
		} catch (SQLException ex) {
			throw new RuntimeException("update failed", ex);
		}
	}

	/**
	 * Duplicate links are removed before the capability entries are added; both run before the 5.5
	 * script.
	 */
	private static void update81Pre(Connection connection) {
		update81RemoveDuplicateDocuments(connection);
		update81LinkDescriptionToCapability(connection);
	}

	private static void update81Post(Connection connection) {
		// replace the fixed 'lite' repository UUID with a random one
		try {
			try (Statement stat = connection.createStatement()) {
				stat.executeUpdate(String.format("UPDATE repository SET uuid = '%s' WHERE uuid = 'lite'", UUID.randomUUID()));
			}
		} catch (SQLException ex) {
			throw new RuntimeException("update failed to update lite UUID", ex);
		}
	}

	/**
	 * Collects duplicate object_link ids for model links and then for symbol links, and removes
	 * them all with one DELETE.
	 */
	private static void update81RemoveDuplicateDocuments(Connection connection) {
		try {
			try (Statement stat = connection.createStatement()) {
				List<Integer> idsToRemove = new ArrayList<>();
				// use the first object as the valid link and delete the others
				idsToRemove.addAll(findDuplicateObjectLinks(stat, "fk_model"));
				idsToRemove.addAll(findDuplicateObjectLinks(stat, "fk_symbol"));
				if (!idsToRemove.isEmpty()) {
					stat.executeUpdate(String.format("DELETE FROM object_link WHERE id IN (%s);",
						idsToRemove.stream().map(Object::toString).collect(Collectors.joining(", "))));
				}
			}
		} catch (SQLException ex) {
			throw new RuntimeException("update failed on update81RemoveDuplicateDocuments", ex);
		}
	}

	/**
	 * Moves each user's comma-separated group_ids into group_membership rows, one per matching
	 * customer_group, then drops the group_ids column. The set merges duplicate uuids, and uuids
	 * with no matching group add nothing. For example, group_ids a,b,a with only group a present
	 * adds one row for a.
	 */
	private static void updateUsersAndGroupsRelation(Connection connection, String dbProdName) {
		try {
			try (Statement stat = connection.createStatement()) {
				ResultSet resultSet = stat.executeQuery("SELECT u.user_id, u.group_ids FROM users u WHERE u.user_id IS NOT NULL AND u.group_ids IS NOT NULL");
				while (resultSet.next()) {
					String groupIds = resultSet.getString("group_ids");
					String userId = resultSet.getString("user_id");
					if (groupIds != null && !groupIds.isEmpty()) {
						Set<String> groupUuids = new HashSet<>(Arrays.asList(groupIds.split(",")));

						// Reached when the text holds only commas, e.g. ',,' splits into no
						// elements.
						if (groupUuids.isEmpty()) {
							continue;
						}
						List<String> groupUuidList = new ArrayList<>(groupUuids);
						// One ? placeholder per uuid, e.g. (?,?) for two uuids.
						try (PreparedStatement stat2 = connection.prepareStatement(String.format("SELECT g.id FROM customer_group g WHERE g.uuid IN %s",
							groupUuidList.stream().map(uuid -> "?").collect(Collectors.joining(",", "(", ")"))))) {
							for (int i = 0; i < groupUuidList.size(); i++) {
								stat2.setString(i + 1, groupUuidList.get(i));
							}
							ResultSet resultSet2 = stat2.executeQuery();
							while (resultSet2.next()) {
								Long groupId = resultSet2.getLong("id");
								try (PreparedStatement stat3 = connection.prepareStatement("INSERT INTO group_membership VALUES (?, ?)")) {
									stat3.setLong(1, groupId);
									stat3.setString(2, userId);
									stat3.executeUpdate();
								}
							}
						}
					}
				}
				try (Statement stat4 = connection.createStatement()) {
					// SQL Server refuses to drop a column that still has a default constraint, so
					// the constraint's generated name is looked up and dropped first.
					if (dbProdName.equals(SQLSERVER)) {
						String dropConstraintQuery = """
								DECLARE @ConstraintName NVARCHAR(128);
								DECLARE @SQL NVARCHAR(MAX);

								SELECT @ConstraintName = dc.name
								FROM sys.default_constraints dc
								JOIN sys.columns c\s
									ON c.object_id = dc.parent_object_id\s
									AND c.column_id = dc.parent_column_id
								WHERE c.object_id = OBJECT_ID('users')
								  AND c.name = 'group_ids';

								IF @ConstraintName IS NOT NULL
								BEGIN
									SET @SQL = N'ALTER TABLE users DROP CONSTRAINT ' + QUOTENAME(@ConstraintName) + ';';
									EXEC sp_executesql @SQL;
								END;
								""";
						stat4.execute(dropConstraintQuery);
					}
					stat4.execute("ALTER TABLE users DROP COLUMN group_ids");
				}
			}
		} catch (SQLException ex) {
			throw new RuntimeException("update failed on adding data to new group_membership table", ex);
		}
	}

	/**
	 * Marks repositories whose uuid is the literal 'removed' as DELETED and gives each a fresh
	 * uuid from the vendor's UUID function; any other vendor name throws.
	 */
	private static void update86(Connection connection, String databaseType) {
		try {
			try (Statement stat = connection.createStatement()) {
				switch (databaseType) {
					case MYSQL ->
						stat.executeUpdate("UPDATE repository SET status = 'DELETED', uuid = UUID() WHERE uuid = 'removed'");
					case SQLSERVER ->
						stat.executeUpdate("UPDATE repository SET status = 'DELETED', uuid = NEWID() WHERE uuid = 'removed'");
					case H2 ->
						stat.executeUpdate("UPDATE repository SET status = 'DELETED', uuid = RANDOM_UUID() WHERE uuid = 'removed'");
					default ->
						throw new IllegalStateException("Unsupported DB");
				}
			}
		} catch (SQLException ex) {
			throw new RuntimeException("update failed to move removed UUID to status", ex);
		}
	}

	/**
	 * The self-join returns every object_link row that shares doc_id and the given column with
	 * another row. The first row returned for each document and object pair is kept, and the
	 * others are returned for deletion. For example, ids 5 and 9 both linking doc D1 to model 3
	 * give [9] when 5 comes first. The column name is formatted into the SQL, and both callers
	 * pass fixed names.
	 */
	private static List<Integer> findDuplicateObjectLinks(Statement statement, String inColumn) throws SQLException {
		List<Integer> duplicateIDs = new ArrayList<>();
		String sql = String.format("""
				SELECT DISTINCT ol1.id, ol1.doc_id, ol1.%1$s
				FROM object_link ol1 \s
				INNER JOIN object_link ol2 ON ol1.doc_id = ol2.doc_id AND ol1.%1$s = ol2.%1$s AND ol1.id <> ol2.id;""",
			inColumn);

		Map<String, Integer> linkedDocuments = new HashMap<>();
		ResultSet resultSet = statement.executeQuery(sql);
		while (resultSet.next()) {
			Integer id = resultSet.getInt("id");
			String docAndModelID = resultSet.getString("doc_id") + resultSet.getInt(inColumn);
			if (linkedDocuments.containsKey(docAndModelID)) {
				// duplicate object link between document and another object
				duplicateIDs.add(id);
			} else {
				linkedDocuments.put(docAndModelID, id);
			}
		}
		return duplicateIDs;
	}

	/**
	 * Adds a CAPABILITY entry with list_pos -1 for each description type with the given uuid,
	 * using and advancing the DESCRIPTION_TYPE_ENTRY counter. The five values are positional, so
	 * they depend on the table's column order at this version.
	 */
	private static void update81LinkDescriptionToCapability(Connection connection) {
		try {
			try (Statement stat = connection.createStatement()) {
				ResultSet resultSet = stat.executeQuery("SELECT id FROM id_gen WHERE table_id = 'DESCRIPTION_TYPE_ENTRY'");
				resultSet.next();
				int nextId = resultSet.getInt("id");
				resultSet.close();
				resultSet = stat.executeQuery("SELECT id FROM description_type WHERE uuid = 'f21aef69-9772-49bd-b6c1-4f3e55fc3887'");
				while (resultSet.next()) {
					int type_id = resultSet.getInt("id");
					try (Statement stat2 = connection.createStatement()) {
						stat2.executeUpdate(String.format("INSERT INTO description_type_entry VALUES (%d, 'CAPABILITY', -1, %d, ' ')", nextId, type_id));
						nextId++;
					}
				}
				resultSet.close();
				stat.executeUpdate(String.format("UPDATE id_gen SET id = %d WHERE table_id = 'DESCRIPTION_TYPE_ENTRY'", nextId));
			}
		} catch (SQLException ex) {
			throw new RuntimeException("update failed update81LinkDescriptionToCapability", ex);
		}
	}

	/**
	 * Runs only in the MySQL 78 to 79 step, after that step's script.
	 */
	private static void update79MySQL(Connection connection) {
		try (Statement stat = connection.createStatement()) {
			stat.execute("CREATE INDEX object_link_idx1 ON object_link (source_id)");
			stat.execute("CREATE INDEX object_link_idx2 ON object_link (doc_id)");
		} catch (Exception ignore) {
			// failures creating the indexes are ignored
		}
	}

	/**
	 * One step from fromVersion to toVersion, driven by a classpath SQL script. Below
	 * PATCH_SUPPORT_MINIMUM_VERSION the script is a plain list of statements run once between
	 * preScript and postScript. At or above it, the script consists of numbered patch blocks, each
	 * run between the hooks and recorded in the patch column of version_history so that a later
	 * run skips it.
	 */
	private static class DbUpdateTask {

		private final int fromVersion;
		private final int toVersion;
		private final String scriptPath;

		/**
		 * A numbered block of a patch script with its parsed statements.
		 */
		private record Patch(int id, List<String> commands) {
		}

		/**
		 * The last patch id recorded for this toVersion, and whether that row is marked
		 * successful.
		 */
		private record AppliedPatch(int id, boolean success) {
		}

		public DbUpdateTask(int fromVersion, int toVersion, String scriptPath) {
			this.fromVersion = fromVersion;
			this.toVersion = toVersion;
			this.scriptPath = scriptPath;
		}

		public boolean isPatchSupported() {
			return fromVersion >= PATCH_SUPPORT_MINIMUM_VERSION;
		}

		public int getFromVersion() {
			return fromVersion;
		}

		public int getToVersion() {
			return toVersion;
		}

		// Hooks for custom code run before and after the SQL of each patch
		public void preScript(Connection connection, int patchId) throws SQLException {
		}

		public void postScript(Connection connection, int patchId) throws SQLException {
		}

		/**
		 * Loads the script through this class's resource lookup; a missing resource raises
		 * IOException before any SQL runs.
		 */
		public final void run(Connection connection) throws IOException, SQLException {
			final InputStream in = this.getClass().getResourceAsStream(this.scriptPath);
			if (in == null) {
				throw new IOException("Resource not found: " + scriptPath);
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
				if (isPatchSupported()) {
					// A recorded failure blocks the whole task. Otherwise only patches with a
					// higher id than the recorded one run, in ascending order, e.g. recorded patch
					// 3 with blocks 1 to 5 runs 4 and 5.
					final AppliedPatch currentPatch = findAppliedPatch(connection);

					if (!currentPatch.success()) {
						throw new IllegalStateException("Patch #%d failed, this must be solved manually in the db.".formatted(currentPatch.id()));
					}

					final List<Patch> patches = parsePatches(reader.lines().toList())
						.stream()
						.filter(p -> p.id() > currentPatch.id())
						.sorted(Comparator.comparingInt(Patch::id))
						.toList();

					for (Patch patch : patches) {
						applyPatch(connection, patch);
					}
				} else {
					// Plain tasks pass patch id 0 to both hooks.
					preScript(connection, 0);
					runSQL(connection, parseSQL(reader.lines().toList()));
					postScript(connection, 0);
				}
			}
		}

		private static List<String> parseSQL(List<String> lines) throws IOException {
			String currentCommand = "";
			boolean isComment = false;
			List<String> commands = new ArrayList<>();

			String delimiter = ";";
			final Pattern delimPattern = Pattern.compile("\\s*delimiter\\s*(.[^\\s]*)\\s*", Pattern.CASE_INSENSITIVE);

			for (String line : lines) {
				if (line.trim().isEmpty() || line.trim().startsWith("--")) {
					continue;
				}

				if (line.trim().equalsIgnoreCase("GO")) {
					// GO becomes ';', which ends the statement only while the delimiter is ';'.
					line = ";";
				}

				if (line.trim().startsWith("/*")) {
					isComment = true;
				}
				if (!isComment) {
					Matcher matcher = delimPattern.matcher(line);
					if (matcher.matches()) {
						delimiter = matcher.group(1);
					} else {
						currentCommand += line + " ";
						if (line.trim().endsWith(delimiter)) {
							// lastIndexOf cuts off only the final terminator, keeping earlier ones
							// inside the statement text.
							int idx = currentCommand.lastIndexOf(delimiter);
							currentCommand = currentCommand.substring(0, idx);
							if (!currentCommand.trim().isEmpty()) {
								commands.add(currentCommand);
							}
							currentCommand = "";
						}
					}
				}
				if (line.trim().endsWith("*/")) {
					isComment = false;
				}
			}

			return commands;
		}

		/**
		 * Runs statements in order on one Statement and stops at the first failure, printing the
		 * failing statement to standard output before rethrowing; earlier statements are not
		 * undone here.
		 */
		private void runSQL(Connection connection, List<String> commands) throws SQLException {
			try (Statement st = connection.createStatement()) {
				for (String command : commands) {
					try {
						st.execute(command);
					} catch (SQLException e) {
						System.out.println("SQL statement: " + command);
						throw e;
					}
				}
			}
		}

		/**
		 * Marker prefixes; the begin marker is followed directly by the patch number.
		 */
		private final String BEGIN_PATCH = "-- begin-patch-";
		private final String END_PATCH = "-- end-patch";

		/**
		 * Parses the patch-block format: a line starting with -- begin-patch-N opens block N and
		 * -- end-patch closes it. Ids must strictly increase, blocks may not nest or be empty, and
		 * outside blocks only lines starting with '-- ' are allowed. Rows inside a block go
		 * through parseSQL, and errors report the row's position counted from one.
		 */
		private List<Patch> parsePatches(List<String> rows) throws IOException {

			final List<Patch> patches = new ArrayList<>();

			int currentPatch = -1;
			boolean inPatch = false;
			List<String> patchSQL = new ArrayList<>();

			for (int rowNumber = 1; rowNumber <= rows.size(); rowNumber++) {
				final String row = rows.get(rowNumber - 1);

				if (row.isBlank()) {
					continue;
				}

				if (row.trim().startsWith(BEGIN_PATCH)) {
					if (inPatch) {
						throw new IllegalStateException("Line %d: Trying to begin new patch within patch #%s".formatted(rowNumber, currentPatch));
					}
					// The id is the rest of the trimmed line, e.g. -- begin-patch-12 gives 12;
					// text that is not a number throws NumberFormatException.
					final int patchId = Integer.parseInt(row.trim().substring(BEGIN_PATCH.length()));
					if (patchId <= currentPatch) {
						throw new IllegalStateException("Line %d: Patch #%s cannot come after patch #%s".formatted(rowNumber, patchId, currentPatch));
					}
					inPatch = true;
					currentPatch = patchId;
				} else if (row.trim().equals(END_PATCH)) {
					if (!inPatch) {
						throw new IllegalStateException("Line %d: Trying to end patch without matching begin-patch".formatted(rowNumber));
					}
					// Checked on raw rows, so a block holding only comment lines passes and yields
					// no statements.
					if (patchSQL.isEmpty()) {
						throw new IllegalStateException("Line %d: Empty patch #%s".formatted(rowNumber, currentPatch));
					}
					inPatch = false;
					patches.add(new Patch(currentPatch, parseSQL(patchSQL)));
					patchSQL.clear();
				} else if (inPatch) {
					patchSQL.add(row);
				} else if (!row.trim().startsWith("-- ")) {
					throw new IllegalStateException("Line %d: Statement outside of patch block not allowed: %s".formatted(rowNumber, row));
				}
			}

			if (inPatch) {
				throw new IllegalStateException("Patch #%d is never terminated.".formatted(currentPatch));
			}

			return patches;
		}

		/**
		 * Reads the patch id and success flag from the history row for toVersion. A NULL patch
		 * reads as 0, so a freshly initialised row starts from the first patch. Any SQLException,
		 * including one from reading a query that returned no row, gives patch 0 marked
		 * successful.
		 */
		private AppliedPatch findAppliedPatch(Connection connection) throws SQLException {
			try {
				final AppliedPatch patch;
				try (PreparedStatement stat = connection.prepareStatement("SELECT patch, success FROM version_history WHERE to_version = ?")) {
					stat.setInt(1, toVersion);
					try (ResultSet rs = stat.executeQuery()) {
						rs.next();
						patch = new AppliedPatch(rs.getInt("patch"), rs.getBoolean("success"));
					}
				}
				return patch;
			} catch (SQLException ex) {
				// This is the first applied patch ever
				return new AppliedPatch(0, true);
			}
		}

		/**
		 * Runs one block between the hooks, commits when auto-commit is off, then records the id,
		 * so a patch counts as applied only after its SQL and postScript have succeeded.
		 */
		private void applyPatch(Connection connection, Patch patch) throws SQLException {
			try {
				preScript(connection, patch.id());
				runSQL(connection, patch.commands());
				postScript(connection, patch.id());
				if (!connection.getAutoCommit()) {
					connection.commit();
				}
				recordPatch(connection, patch);
			} catch (SQLException ex) {
				throw ex;
			}
		}

		/**
		 * Marks the toVersion row successful with this patch id. It only updates an existing row,
		 * which update() inserts before running the task.
		 */
		private void recordPatch(Connection connection, Patch patch) throws SQLException {
			try (PreparedStatement stat = connection.prepareStatement("UPDATE version_history SET success = 1, updated_time = CURRENT_TIMESTAMP,  message = 'OK', patch = ? WHERE to_version = ?")) {
				stat.setInt(1, patch.id());
				stat.setInt(2, toVersion);
				stat.executeUpdate();
				if (!connection.getAutoCommit()) {
					connection.commit();
				}
			}
		}
	}
}
