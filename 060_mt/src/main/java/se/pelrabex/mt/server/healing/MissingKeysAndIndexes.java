/*
 * Adds primary keys to the model and snapshot removal history tables, foreign keys from layer_type
 * and list to repository, and two indexes on object_link. Each statement goes through runSql, so a
 * statement that fails, for example because the key or index already exists, does not stop the
 * ones after it. Vendors other than MySQL and SQL Server get only the keys and indexes, not the
 * two foreign keys.
 */
package se.pelrabex.mt.server.healing;

import java.sql.Connection;
import java.sql.Statement;

import se.pelrabex.mt.server.DatabaseHealer;

/**
 * Adds missing primary keys, foreign keys and indexes.
 */
public class MissingKeysAndIndexes {

	public static void fix(Connection con, DatabaseHealer.DatabaseVendor db) {
		runSql(con, "alter table model_removal_history add primary key (fk_model, uuid)");
		runSql(con, "alter table snapshot_removal_history add primary key (fk_snapshot, uuid)");
		// MySQL deletes a repository's layer_type rows along with it, while SQL Server blocks that
		// delete with no action.
		if (db == DatabaseHealer.DatabaseVendor.MYSQL) {
			runSql(con, "alter table layer_type add constraint fk_layer_type_repository foreign key (fk_repository) " +
					"references repository (id) on delete cascade");
		} else if (db == DatabaseHealer.DatabaseVendor.SQLSERVER) {
			runSql(con, "alter table layer_type add constraint fk_layer_type_repository foreign key (fk_repository) " +
					"references repository (id) on delete no action");
		}
		if (db == DatabaseHealer.DatabaseVendor.MYSQL) {
			runSql(con, "alter table list add constraint fk_list_repository foreign key (fk_repository) " +
					"references repository (id) on delete cascade;");
		} else if (db == DatabaseHealer.DatabaseVendor.SQLSERVER) {
			runSql(con, "alter table list add constraint fk_list_repository foreign key (fk_repository) " +
					"references repository (id) on delete no action;");
		}
		// Index names are fixed, so running this on a database that already has them fails
		// quietly.
		runSql(con, "CREATE INDEX object_link_idx1 ON object_link (source_id)");
		runSql(con, "CREATE INDEX object_link_idx2 ON object_link (doc_id)");
	}
	
	// Executes the statement and ignores any failure
	private static void runSql(Connection conn, String sql) {
		try (Statement stmt = conn.createStatement()) {
			stmt.execute(sql);
		} catch (Exception e) {};
	}
}
