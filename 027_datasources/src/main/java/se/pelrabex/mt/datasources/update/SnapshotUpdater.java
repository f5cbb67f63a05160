/*
 * Creates one snapshot row with id 1, named 'Default' and dated at the repository's creation time,
 * then links every model and every symbol to that snapshot. The creation date is read first
 * because the snapshot insert needs it, and the two link inserts come after it because they point
 * at snapshot id 1.
 */
package se.pelrabex.mt.datasources.update;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class SnapshotUpdater {
    
    private Connection connection;
    private Timestamp repoCreated;
    
    public SnapshotUpdater(Connection connection) {
        this.connection = connection;
    }
    
    public void run() throws SQLException {
        //Get repo creation date
        Statement stat = connection.createStatement();
        try {
            ResultSet rs = stat.executeQuery("SELECT creation_date FROM repository");
            // Only the first row of repository is read, and its creation_date is kept in
            // repoCreated for the insert below.
            rs.next();
            repoCreated = rs.getTimestamp("creation_date");
            rs.close();
            
            //Create snapshot with the creation date of repository
            PreparedStatement ps = connection.prepareStatement("INSERT INTO snapshot VALUES (1, 'Default', ?, 0, NULL, 1)");
            try {
                ps.setTimestamp(1, repoCreated);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            
            //Add all models and symbols to snapshot
            stat.executeUpdate("INSERT INTO snapshot_model SELECT 1, model_id, uuid FROM model");
            stat.executeUpdate("INSERT INTO snapshot_symbol SELECT 1, id, uuid FROM symbol");
        } finally {
            // The finally block closes the statement even when an insert fails, and the caller's
            // connection stays open.
            stat.close();
        }
    }
}
