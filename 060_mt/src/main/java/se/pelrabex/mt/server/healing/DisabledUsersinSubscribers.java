package se.pelrabex.mt.server.healing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import se.pelrabex.mt.server.DatabaseHealer;
import se.pelrabex.mt.server.DatabaseUpdater;

/**
 * Fixes issues with disabled users in the subscribers table.
 */
public class DisabledUsersinSubscribers {

	/**
	 * Runs the correct fixes, depending on vendor
	 * 
	 * @param con the connection to the database
	 * @param vendor the database vendor of the database configured for connection
	 * @throws SQLException
	 */
	public static void fix(Connection con, DatabaseHealer.DatabaseVendor vendor) throws SQLException {

		// Only MySQL and SQL Server are handled; any other vendor, H2 included, leaves the data
		// untouched.
		switch (vendor) {
		case MYSQL:
		case SQLSERVER:
			// Patch 82 changes the structure of the subscribers table
			if (DatabaseUpdater.getCurrentVersion(con) < 82) {
				fixSQL(con);
			} else {
				fixSQLForNewSubscribersTableStructure(con);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Used for the layout before version 82, where one subscribers row holds both fk_user and an
	 * e_mail.
	 */
	private static void fixSQL(Connection con) throws SQLException {
		// Delete subscriptions of all disabled users with no global id
		String sql = "DELETE\n"
				+ "FROM\n"
				+ "    subscribers\n"
				+ "WHERE\n"
				+ "    fk_user in \n"
				+ "    (select user_id from users where disabled = 1 and global_id is null)";

		try (Statement stat = con.createStatement()) {
			stat.executeUpdate(sql);
		}

		// get important user info of disabled users with global id
		sql = "SELECT\n"
				+ "    user_id,\n"
				+ "    first_name,\n"
				+ "    last_name,\n"
				+ "    global_id\n"
				+ "FROM\n"
				+ "    users\n"
				+ "WHERE\n"
				+ "    disabled = 1 AND\n"
				+ "    global_id is not null AND\n"
				+ "    exists\n"
				+ "    (select 1 from subscribers where fk_user = user_id)";

		try (Statement stat = con.createStatement();
				ResultSet rs1 = stat.executeQuery(sql)) {

			// Each user here is disabled, has a global id and still has subscriber rows; the
			// global id is then used as the e-mail address.
			while (rs1.next()) {

				// check that we can link the user to the email instead
				sql = "SELECT\n"
						+ "    *\n"
						+ "FROM\n"
						+ "    subscribers\n"
						+ "WHERE\n"
						+ "    e_mail = ?";

				try (PreparedStatement prep_sql = con.prepareStatement(sql)) {
					prep_sql.setString(1, rs1.getString("global_id"));

					try (ResultSet rs2 = prep_sql.executeQuery()) {

						// if that is possible, link by email
						if (!rs2.next()) {
							sql = "UPDATE\n"
									+ "    subscribers\n"
									+ "SET\n"
									+ "    fk_user = null,\n"
									+ "    first_name = ?,\n"
									+ "    last_name = ?,\n"
									+ "    e_mail = ?\n"
									+ "WHERE\n"
									+ "    fk_user = ?";

							// Turns every subscriber row of the user into an address-only row
							// carrying the user's first name, last name and global id.
							try (PreparedStatement prep_sql2 = con.prepareStatement(sql)) {

								prep_sql2.setString(1, rs1.getString("first_name"));
								prep_sql2.setString(2, rs1.getString("last_name"));
								prep_sql2.setString(3, rs1.getString("global_id"));
								prep_sql2.setString(4, rs1.getString("user_id"));
								prep_sql2.executeUpdate();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Used from version 82 on, where user links live in user_subscriber and address-only
	 * subscriptions in email_subscriber.
	 */
	private static void fixSQLForNewSubscribersTableStructure(Connection con) throws SQLException {
		// Delete subscriptions of all disabled users with no global id
		String sql = "DELETE\n"
				+ "FROM\n"
				+ "    user_subscriber\n"
				+ "WHERE\n"
				+ "    fk_user in \n"
				+ "    (select user_id from users where disabled = 1 and global_id is null)";

		try (Statement stat = con.createStatement()) {
			stat.executeUpdate(sql);
		}

		// get important user info of disabled users with global id
		sql = "SELECT\n"
				+ "    user_id,\n"
				+ "    first_name,\n"
				+ "    last_name,\n"
				+ "    global_id\n"
				+ "FROM\n"
				+ "    users\n"
				+ "WHERE\n"
				+ "    disabled = 1 AND\n"
				+ "    global_id is not null AND\n"
				+ "    exists\n"
				+ "    (select 1 from user_subscriber where fk_user = user_id)";

		try (Statement stat = con.createStatement();
				ResultSet rs1 = stat.executeQuery(sql)) {

			while (rs1.next()) {
				// check whether the global id already has a row in the email_subscriber table
				sql = "SELECT\n"
						+ "    *\n"
						+ "FROM\n"
						+ "    email_subscriber\n"
						+ "WHERE\n"
						+ "    e_mail = ?";

				try (PreparedStatement prep_sql = con.prepareStatement(sql)) {
					prep_sql.setString(1, rs1.getString("global_id"));

					try (ResultSet rs2 = prep_sql.executeQuery()) {
						long emailSubscriberID;
						if (rs2.next()) {
							emailSubscriberID = rs2.getLong("id");
						} else {
							// if that is not the case, copy user to the email_subscriber table
							emailSubscriberID = nextSubscriberID(con);
							sql = "INSERT INTO\n"
									+ "    email_subscriber \n"
									+ "    (id, uuid, e_mail, first_name, last_name) \n"
									+ "VALUES\n"
									+ "    (?, ?, ?, ?, ?)";

							try (PreparedStatement prep_sql2 = con.prepareStatement(sql)) {

								prep_sql2.setLong(1, emailSubscriberID);
								prep_sql2.setString(2, UUID.randomUUID().toString());
								prep_sql2.setString(3, rs1.getString("global_id"));
								prep_sql2.setString(4, rs1.getString("first_name"));
								prep_sql2.setString(5, rs1.getString("last_name"));
								prep_sql2.executeUpdate();
							}
						}

						// move the user's model subscriptions and group memberships to that row,
						// since deleting the user's user_subscriber rows deletes them too
						String[][] links = {
								{ "model_subscriber", "fk_email_subscriber", "fk_user_subscriber" },
								{ "group_subscriber_member", "fk_email_subscriber_member", "fk_user_subscriber_member" } };
						for (String[] link : links) {
							sql = "UPDATE " + link[0] + " SET " + link[1] + " = ?, " + link[2] + " = null\n"
									+ "WHERE " + link[2] + " in (select id from user_subscriber where fk_user = ?)";

							try (PreparedStatement prep_sql2 = con.prepareStatement(sql)) {

								prep_sql2.setLong(1, emailSubscriberID);
								prep_sql2.setString(2, rs1.getString("user_id"));
								prep_sql2.executeUpdate();
							}
						}

						// delete user from the user_subscriber table
						sql = "DELETE\n"
								+ "FROM\n"
								+ "    user_subscriber \n"
								+ "WHERE\n"
								+ "     fk_user = ?";
						
						try (PreparedStatement prep_sql2 = con.prepareStatement(sql)) {

							prep_sql2.setString(1, rs1.getString("user_id"));
							prep_sql2.executeUpdate();
						}
					}
				}
			}

		}
	}

	/**
	 * Takes the next id from the SUBSCRIBER row of id_gen, where the subscriber entities take
	 * theirs, and stores it there as the last id used.
	 */
	private static long nextSubscriberID(Connection con) throws SQLException {
		long id;
		try (Statement stat = con.createStatement();
				ResultSet rs = stat.executeQuery("SELECT id FROM id_gen WHERE table_id = 'SUBSCRIBER'")) {
			rs.next();
			id = rs.getLong("id") + 1;
		}
		try (PreparedStatement prep_sql = con.prepareStatement("UPDATE id_gen SET id = ? WHERE table_id = 'SUBSCRIBER'")) {
			prep_sql.setLong(1, id);
			prep_sql.executeUpdate();
		}
		return id;
	}
}
