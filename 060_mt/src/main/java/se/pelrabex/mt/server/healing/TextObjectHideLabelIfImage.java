/*
 * Sets show_label to 0 on each vertex that has an image_name and whose symbol has the TEXT
 * discriminator. fix picks a vendor-specific form of this one update, and each form runs as a
 * single statement on its own Statement. Any SQLException reaches the caller.
 */
package se.pelrabex.mt.server.healing;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import se.pelrabex.mt.server.DatabaseHealer;

/**
 * Hides the label of TEXT symbols whose vertex has an image.
 */
public class TextObjectHideLabelIfImage
{   
  public static void fix(Connection con, DatabaseHealer.DatabaseVendor vendor) throws SQLException {
    
    // Any vendor other than H2, MySQL or SQL Server throws IllegalArgumentException before the
    // database is touched.
    switch(vendor) {
      case H2:
        fixH2(con);
        break;
      case MYSQL:
        fixMySQL(con);
        break;
      case SQLSERVER:
        fixSQLServer(con);
        break;
      default:
        throw new IllegalArgumentException("Not a recognized vendor: " + vendor.getVendorName());
    }
  }


  /**
   * Fix for SqlServer.
   * 
   * @param con the connection to the database
   * @throws SQLException
   */
  private static void fixSQLServer(Connection con) throws SQLException {      
    // In SQL Server's UPDATE ... FROM form, the alias v names the target table and the join with
    // symbol sits in the FROM clause.
    String sql = "UPDATE\n" +
                 "    v\n" +
                 "SET\n" +
                 "    v.show_label = 0\n" +
                 "FROM\n" +
                 "    vertex v,\n" +
                 "    symbol s\n" +
                 "WHERE\n" +
                 "    v.fk_symbol = s.id AND\n" +
                 "    s.discriminator = 'TEXT' AND\n" +
                 "    v.image_name IS NOT NULL;";
                 
    try(Statement stat = con.createStatement()) {
      stat.executeUpdate(sql);
    } 
  }
  
  /**
   * Fix for MySQL.
   * 
   * @param con the connection to the database
   * @throws SQLException
   */
  private static void fixMySQL(Connection con) throws SQLException {
    // MySQL's multi-table UPDATE lists both tables before SET, but only vertex columns are
    // changed.
    String sql = "UPDATE\n" +
                 "    vertex v,\n" +
                 "    symbol s\n" +
                 "SET\n" +
                 "    v.show_label = 0\n" +
                 "WHERE\n" +
                 "    v.fk_symbol = s.id AND\n" +
                 "    s.discriminator = 'TEXT' AND\n" +
                 "    v.image_name IS NOT NULL;";
    
    try(Statement stat = con.createStatement()) {
      stat.executeUpdate(sql);
    } 
  }
  
  /**
   * Fix for h2.
   * 
   * @param con the connection to the database
   * @throws SQLException
   */
  private static void fixH2(Connection con) throws SQLException {
    // This form keeps the join inside a subquery that collects the matching vertex ids, then
    // updates vertex rows by id.
    String sql = "UPDATE vertex toUpdate\n" +
                 "SET toUpdate.show_label = 0\n" +
                 "WHERE toUpdate.id IN (\n" +
                 "    SELECT v.id FROM vertex v, symbol s\n" +
                 "    WHERE v.fk_symbol = s.id AND\n" +
                 "    s.discriminator = 'TEXT' AND\n" +
                 "    v.image_name IS NOT NULL\n" +
                 ");";
    
    try(Statement stat = con.createStatement()) {
      stat.executeUpdate(sql);
    } 
  }
}
