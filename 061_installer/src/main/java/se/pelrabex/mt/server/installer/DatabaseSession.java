/*
 * Holds the single JDBC connection the installer uses. connect loads the configured driver class
 * and opens the connection with the configured URL, user and password. close disconnects only if a
 * connection was opened, and wraps SQL failures as IOException so try-with-resources can release
 * it.
 */
package se.pelrabex.mt.server.installer;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

public class DatabaseSession implements Closeable {
	
	private static final Logger LOG = Logger.getLogger(DatabaseSession.class.getName());

	private final DatabaseConfig config;
	private final LogCallback log;
	
	private Connection connection;
	
	public DatabaseSession(DatabaseConfig config, LogCallback log) {
		this.config = config;
		this.log = log;
	}
	
	public void connect() throws SQLException, IOException {
		// A session connects at most once; a second connect throws even after disconnect, because
		// the field is never cleared.
		if (connection != null) {
			throw new IllegalStateException("Already connected");
		}
		try {
			Class.forName(config.getDriverName());
		} catch (ClassNotFoundException ex) {
			// A missing driver class is only reported; connecting still goes ahead through
			// DriverManager.
			log.error("\nCould not find database driver: ", ex);
		}

		log.write("Connecting to database...");
		String connectionString = config.getConnectionString();
		LOG.info("Connecting to database: " + connectionString);
		connection = DriverManager.getConnection(connectionString, config.getUser(), config.getPassword());
	}
	
	public void disconnect() throws SQLException, IOException {
		if (connection != null) {
			connection.close();
		}
	}
	
	public Connection getConnection() {
		return connection;
	}
	
	public boolean isConnected() {
		return connection != null;
	}
	
	@Override
	public void close() throws IOException {
		if (isConnected()) {
			try {
				disconnect();
			} catch (SQLException ex) {
				throw new IOException(ex);
			}
		}
	}
}
