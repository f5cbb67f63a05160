/*
 * Deletes snapshot_removal_history rows whose fk_snapshot matches no snapshot id, then adds a
 * cascading foreign key from that column to snapshot; only MySQL and SQL Server get this repair.
 */
package se.pelrabex.mt.server.healing;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import se.pelrabex.mt.server.DatabaseHealer;

public class SnapshotRemovalHistoryMissingConstraint {

    public static void fix(Connection conn, DatabaseHealer.DatabaseVendor vendor) throws SQLException {
        switch (vendor) {
            case MYSQL:
            case SQLSERVER:
                fixSQL(conn);
                break;
            // Any other vendor returns without touching the database or raising an error.
            default:
                break;
        }
    }

    private static void fixSQL(Connection conn) throws SQLException {
        // Orphaned rows must be removed before the foreign key can be added
        String purgeQuery = "DELETE FROM snapshot_removal_history where not exists (select * from snapshot where id = fk_snapshot)";
        String alterQuery = "ALTER TABLE snapshot_removal_history " +
                "ADD CONSTRAINT fk_snapshot_removal_history_snapshot FOREIGN KEY (fk_snapshot) REFERENCES snapshot (id) " +
                "ON DELETE CASCADE";

        // One statement runs both updates and is closed even if either throws.
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(purgeQuery);
            // With ON DELETE CASCADE, deleting a snapshot also deletes its history rows.
            stmt.executeUpdate(alterQuery);
        }
    }
}
