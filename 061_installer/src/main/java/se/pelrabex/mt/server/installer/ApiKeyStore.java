/*
 * Writes a generated API key into api_keys inside a transaction of its own. rotate looks up the
 * row by application name, then either updates its secret columns in place or inserts a new row
 * under a fresh UUID. When the table has an fk_user column, a user row with that UUID is created
 * first and referenced by the key. Every write must change exactly one row, and any SQL or runtime
 * failure rolls the whole rotation back before it is rethrown.
 */
package se.pelrabex.mt.server.installer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.UUID;

/**
 * The API keys are generated in the ApiKey class, in this class the replacing of the existing API keys are done.
 */
final class ApiKeyStore {

	private ApiKeyStore() {
	}

	static void rotate(Connection connection, ApiKey key) throws SQLException {
		// With auto-commit off the caller may already hold an open transaction, so rotation
		// refuses rather than commit or roll back the caller's work.
		if (!connection.getAutoCommit()) {
			throw new SQLException("API-key rotation requires its own transaction.");
		}

		connection.setAutoCommit(false);
		// Set only after a commit or a successful rollback; if the rollback itself fails,
		// auto-commit is not switched back on.
		boolean finished = false;
		try {
			boolean userRequired = hasUserColumn(connection);
			String uuid = findKey(connection, key.applicationName());

			if (uuid == null) {
				// A new key row takes a random UUID, which is also the paired user's user_id when
				// fk_user exists.
				uuid = UUID.randomUUID().toString();
				if (userRequired) {
					// The user row must exist before the key row that points at it through
					// fk_user.
					createUser(connection, uuid, key.applicationName());
				}
				insertKey(connection, uuid, key, userRequired);
			} else {
				try (PreparedStatement statement = connection.prepareStatement(
						"UPDATE api_keys SET fingerprint = ?, api_key = ?, salt = ?, hash_version = ?,\n"
								+ "    expires_at = ?, status = ? WHERE uuid = ?")) {
					// bindSecret fills parameters 1 to 6 in the same order as this SET list, which
					// leaves 7 for the UUID.
					bindSecret(statement, key);
					statement.setString(7, uuid);
					requireOneRow(statement.executeUpdate());
				}
			}

			connection.commit();
			finished = true;
		} catch (SQLException | RuntimeException ex) {
			try {
				connection.rollback();
				finished = true;
			} catch (SQLException rollbackFailure) {
				// The original failure is still the one thrown, with the rollback error attached
				// to it as suppressed.
				ex.addSuppressed(rollbackFailure);
			}
			throw ex;
		} finally {
			if (finished) {
				connection.setAutoCommit(true);
			}
		}
	}

	/**
	 * Checks whether the api_keys table has an fk_user column.
	 */
	private static boolean hasUserColumn(Connection connection) throws SQLException {
		// WHERE 1 = 0 returns no rows but still exposes the table's column metadata, so the schema
		// is probed without reading any data.
		try (Statement statement = connection.createStatement();
				ResultSet rows = statement.executeQuery("SELECT * FROM api_keys WHERE 1 = 0")) {
			ResultSetMetaData metadata = rows.getMetaData();
			for (int i = 1; i <= metadata.getColumnCount(); i++) {
				if ("fk_user".equalsIgnoreCase(metadata.getColumnName(i))) {
					return true;
				}
			}
			return false;
		}
	}

	private static String findKey(Connection connection, String applicationName) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT uuid FROM api_keys WHERE application_name = ?")) {
			statement.setString(1, applicationName);
			try (ResultSet rows = statement.executeQuery()) {
				// If several rows share the application name, only the first UUID returned is
				// used.
				return rows.next() ? rows.getString(1) : null;
			}
		}
	}

	private static void createUser(Connection connection, String uuid, String applicationName) throws SQLException {
		// The user gets the application name as first name, an empty last name, administrator 1,
		// privilege 0 and disabled 1.
		try (PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO users (user_id, first_name, last_name, administrator, privilege, disabled,\n"
						+ "    last_seen, global_id, avatar) VALUES (?, ?, '', 1, 0, 1, NULL, NULL, NULL)")) {
			statement.setString(1, uuid);
			statement.setString(2, applicationName);
			requireOneRow(statement.executeUpdate());
		}
	}

	private static void insertKey(Connection connection, String uuid, ApiKey key, boolean userRequired)
			throws SQLException {
		// fk_user and a tenth placeholder are appended together only when the column exists, so
		// the column list and the parameter count always match.
		String sql = "INSERT INTO api_keys (fingerprint, api_key, salt, hash_version, expires_at, status, uuid, "
				+ "application_name, created_at" + (userRequired ? ", fk_user" : "") + ") "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?" + (userRequired ? ", ?" : "") + ")";

		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			bindSecret(statement, key);
			statement.setString(7, uuid);
			statement.setString(8, key.applicationName());
			statement.setTimestamp(9, Timestamp.valueOf(LocalDateTime.now()));
			if (userRequired) {
				statement.setString(10, uuid);
			}
			requireOneRow(statement.executeUpdate());
		}
	}

	/**
	 * Shared by the UPDATE and the INSERT, which both list these six columns first in this order.
	 */
	private static void bindSecret(PreparedStatement statement, ApiKey key) throws SQLException {
		statement.setString(1, key.fingerprint());
		statement.setString(2, key.apiKey());
		statement.setString(3, key.salt());
		statement.setInt(4, key.hashVersion());
		statement.setTimestamp(5, Timestamp.valueOf(key.expiresAt()));
		statement.setString(6, key.status());
	}

	/**
	 * An UPDATE that matches no row, for example because the row vanished after findKey, throws
	 * here and sends rotate into its rollback.
	 */
	private static void requireOneRow(int count) throws SQLException {
		if (count != 1) {
			throw new SQLException("API-key rotation expected to change one row, but changed " + count + '.');
		}
	}
}
