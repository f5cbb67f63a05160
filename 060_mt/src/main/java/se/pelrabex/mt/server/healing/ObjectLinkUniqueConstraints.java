package se.pelrabex.mt.server.healing;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import se.pelrabex.mt.server.DatabaseHealer;

/**
 * On SQL Server, replace the object_link uniqueness constraints with unique
 * indexes that only cover rows where the linked symbol or model is not null
 *
 */
public class ObjectLinkUniqueConstraints {

  public static void fix(Connection conn, DatabaseHealer.DatabaseVendor db)
          throws SQLException {
    if (db == DatabaseHealer.DatabaseVendor.SQLSERVER) {
      runSql(conn,
             "ALTER TABLE object_link DROP CONSTRAINT unique_model_document");
      runSql(conn,
             "ALTER TABLE object_link DROP CONSTRAINT unique_symbol_document");
      // Filtered so that many rows per document may have a null symbol, since a plain SQL Server
      // unique key treats nulls as equal.
      runSql(conn,
             "CREATE UNIQUE NONCLUSTERED INDEX IX_unique_symbol_document ON object_link (doc_id, fk_symbol) WHERE fk_symbol IS NOT NULL;");
      runSql(conn,
             "CREATE UNIQUE NONCLUSTERED INDEX IX_unique_model_document ON object_link (doc_id, fk_model) WHERE fk_model IS NOT NULL;");
    }
  }

  private static void runSql(Connection conn, String sql) {
    try (Statement stmt = conn.createStatement()) {
      // Every failure is swallowed, so a rerun after the constraints are gone or the indexes exist
      // changes nothing.
      stmt.execute(sql);
    } catch(Exception e){
      // failures of single statements are ignored
    }
  }
}
