package se.pelrabex.mt.server.healing;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Mark any existing locked models as APPROVED to have a consistent model state
 *
 */
public class LockedModelsNotApproved {

  /**
   * Touches every locked model whatever its current state; running it again gives the same result.
   */
  public static void fix(Connection conn) throws SQLException {
    String sql = "update model set workflow_state = 'APPROVED' where rev_locked = 1";
    try (Statement stat = conn.createStatement()) {
      stat.executeUpdate(sql);
    }
  }
}
