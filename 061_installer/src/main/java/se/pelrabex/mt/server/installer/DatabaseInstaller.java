/*
 * Prepares the target database before installation. connect opens a DatabaseSession; run then
 * reads the schema version from the version table and decides what happens next. A version read
 * that fails is taken to mean an empty database, which is filled by running the create script
 * named in the configuration. Otherwise the version must lie within Installer's supported range,
 * and run records in the config whether an update is needed. Scripts are split into statements by
 * SQLParser and run in order on one Statement.
 */
package se.pelrabex.mt.server.installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseInstaller {

	private static final Logger LOG = Logger.getLogger(DatabaseInstaller.class.getName());

	private final DatabaseConfig config;
	private final Path warFile;

	/**
	 * @param config Database configuration.
	 * @param warPath Path to war file.
	 */
	public DatabaseInstaller(DatabaseConfig config, Path warPath) {
		this.config = config;
		this.warFile = warPath;
	}

	public DatabaseConfig getConfig() {
		return config;
	}

	/**
	 * Connects o the db and tests the connection.
	 *
	 * @return the connected session, or null if failed to connect.
	 */
	public DatabaseSession connect(LogCallback log) throws IOException {
		try {
			// Any SQLException from opening the session is reported through the callback and
			// becomes a null return, so callers must check for null before calling run.
			DatabaseSession session = new DatabaseSession(config, log);
			session.connect();

			return session;

		} catch (SQLException ex) {
			log.error("Failed to connect.", ex);

			return null;
		}
	}

	public boolean run(DatabaseSession session, LogCallback log) throws IOException {
		log.write("\nChecking database version:");
		log.write("--------------------------");
		Integer version;
		try {
			version = getCurrentVersion(session.getConnection());
		} catch (SQLException ex) {
			log.write("\nDatabase is empty. Creating tables");
			log.write("--------------------------");
			if (!createDatabase(session.getConnection(), log)) {
				return false;
			}

			return true;
		}

		if (version == null) {
			log.write("\n[FAILED] The database has no version number.");

			return false;
		}

		if (version < Installer.FIRST_OK_DB_VERSION) {
			log.write("\nThe database is to old to be automatically updated.");
			log.write("The database needs to be updated manually by running the appropriate database script.");

			return false;
		}

		// If database version is newer that the installer version - fail
		if (version > Installer.LATEST_DB_VERSION) {
			log.write("\n[FAILED] This database is a newer version (" + version + ") "
					+ "and cannot be updated by this installer (" + Installer.LATEST_DB_VERSION + ").");

			return false;
		}

		// The database is updated whenever it is older than the installer's version.
		config.setUpdate(version < Installer.LATEST_DB_VERSION);
		// With the latest at 86, a database at version 85 sets the update flag and one at 86 does
		// not; anything below 40 or above 86 has already returned false.
		if (config.isUpdate()) {
			log.write("\nDatabase will be updated.");
		} else {
			log.write("\nDatabase is latest version.");
		}
		return true;
	}

	private Integer getCurrentVersion(Connection conn) throws SQLException {
		Integer version;

		try(Statement stat = conn.createStatement(); ResultSet rs = stat.executeQuery("select * from version")) {
			rs.next();
			version = rs.getInt("database_version");

			// getInt returns 0 for SQL NULL, so wasNull tells a stored 0 apart from a missing
			// value, which run then rejects.
			if (rs.wasNull()) {
				version = null;
			}
		}
		try {
			// Short pause after reading the version
			Thread.sleep(500);
		} catch(Exception e) {}
		return version;
	}

	private boolean createDatabase(Connection connection, LogCallback log) {
		try {
			try (InputStream scriptInput = Files.newInputStream(this.config.getCreateDatabaseScriptPath())) {
				runScript(scriptInput, connection, log);
			}
			
			log.write("\nTables successfully created.");
			return true;

		} catch (Exception ex) {

			LOG.log(Level.SEVERE, "Failed to create database", ex);
			log.write("\n[FAILED] Failed to create database tables: " + ex.getMessage());
		}
		return false;
	}

	public void runScript(InputStream in, Connection connection, LogCallback log) throws IOException, SQLException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
			runSQL(connection, parseSQL(reader), log);
		}
	}

	private static List<String> parseSQL(BufferedReader reader) throws IOException {
		SQLParser parser = new SQLParser(reader);
		return parser.parse();
	}

	/**
	 * All commands share one Statement; the first failure stops the run and is rethrown with the
	 * failing SQL as its message, so later statements never execute.
	 */
	private void runSQL(Connection connection, List<String> commands, LogCallback log) throws SQLException {
		try (Statement stat = connection.createStatement()) {
			for (String command : commands) {
				try {
					LOG.log(Level.INFO, command);

					// Only CREATE TABLE statements produce a progress line for the user; every
					// statement goes to the logger.
					String msg = formatQuery(command);
					if (msg != null) {
						log.write(msg);
					}

					stat.execute(command);
				} catch (Exception ex) {
					throw new RuntimeException(command, ex);
				}
			}
		}
	}

	/**
	 * Captures everything after "create table" up to the first opening parenthesis; for "CREATE
	 * TABLE users (id int)" the group is "users " with its trailing space.
	 */
	private static final Pattern CREATE_TABLE_QUERY = Pattern.compile("create\\W+table\\W+([^(]+)", Pattern.CASE_INSENSITIVE);
	private String formatQuery(String query) {
		Matcher matcher = CREATE_TABLE_QUERY.matcher(query);
		if (matcher.find()) {
			return String.format("Creating table %s", matcher.group(1));
		} else {
			return null;
		}
	}
}
