/*
 * Runs raw SQL strings against the jdbc/mt-server data source and returns untyped lists. For
 * queries, element 0 holds the column names and each later element holds one row's values.
 * Statements starting with a write or DDL keyword return a one-element list with the update count,
 * and two trace-level commands are special-cased. The runSql variants accept only text starting
 * with "select", drop the header, and convert numeric columns to longs. Any statement mentioning
 * server_settings is not executed.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.annotation.Resource;
import jakarta.ejb.Stateless;
import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

@Stateless
public class SqlBean {
  @Inject
  private Logger logger;

  @Resource(mappedName = "jdbc/mt-server")
  private DataSource dataSource;

  /**
   * Accepts any statement and returns the raw shape, including the header row or the update count.
   */
  public List runUnsafeSQL(String sql) {
    return runSQLImpl(sql);
  }


  /**
   * The select check is a prefix test on the lowercased text, so leading whitespace or a comment
   * fails it. Rows 5 and 7 from "select id from x" give [5, 7]. A null or non-numeric first value
   * throws.
   */
  public List<Long> runSql(String select) throws IllegalArgumentException {
    if (!select.toLowerCase(Locale.ENGLISH).startsWith("select")) {
      throw new IllegalArgumentException("Tried to run a SQL query that was not a select query.");
    }
    List table = runSQLImpl(select);

    if (table.size() == 2 && table.get(1) instanceof Exception) {
      throw new RuntimeException((Exception) table.get(1));
    }

    // For a blocked server_settings query the list is [0], so removing index 0 leaves no rows and
    // the result is empty.
    table.remove(0); // removes column names

    List<Long> ret = new ArrayList<>();
    for (Object rowAsObject : table) {
      List row = (List) rowAsObject;
      if (row.get(0) instanceof Number) {
        ret.add(((Number) row.get(0)).longValue());
      } else {
        throw new RuntimeException("Unexpected response from select query");
      }
    }

    return ret;
  }

  /**
   * The int argument is ignored and only distinguishes this overload. Rows (1,10), (1,11), (2,20)
   * give {1:[10,11], 2:[20]}, keeping duplicates and row order per key. Rows need at least two
   * columns.
   */
  public Map<Long, List<Long>> runSql(String select, int dummyFooDontUseMe) throws IllegalArgumentException {
    if (!select.toLowerCase(Locale.ENGLISH).startsWith("select")) {
      throw new IllegalArgumentException("Tried to run a SQL query that was not a select query.");
    }

    List table = runSQLImpl(select);
    table.remove(0);

    Map<Long, List<Long>> ret = new HashMap<>();
    for (Object rowAsObject : table) {
      List row = (List) rowAsObject;
      if (row.get(0) instanceof Number && row.get(1) instanceof Number) {
        long key = ((Number) row.get(0)).longValue();
        long value = ((Number) row.get(1)).longValue();
                
        if (ret.get(key) == null) {
          List<Long> values = new ArrayList<>();
          ret.put(key, values);
        }
        ret.get(key).add(value);
      } else {
        throw new RuntimeException("Unexpected response from select query");
      }
    }

    return ret;
  }

  /**
   * Rows are returned as read, without conversion.
   */
  public List<List> runSqlWithMultipleColumns(String select) throws IllegalArgumentException {
    if (!select.toLowerCase(Locale.ENGLISH).startsWith("select")) {
      throw new IllegalArgumentException("Tried to run a SQL query that was not a select query.");
    }

    List result = runSQLImpl(select);

    result.remove(0); // removes column names
    return result;
  }


  /**
   * The server_settings test is a case-insensitive substring match on the whole text, so the name
   * inside a literal also blocks the statement. The connection closes after each call, and
   * failures are logged and rethrown with the SQL as the message.
   */
  private List runSQLImpl(String sql) {
    // Disable queries referencing server_settings table.
    if (sql.toLowerCase(Locale.ENGLISH).contains("server_settings")) {
      // The list is mutable because the runSql variants call remove(0) on it.
      return new ArrayList<>(List.of(0));
    }
    try (Connection conn = dataSource.getConnection()) {
      return runSQLImpl(conn, sql);
    } catch (Throwable t) {
      logger.log(Level.WARNING, null, t);
      throw new RuntimeException(sql, t);
    }
  }


  private List runSQLImpl(Connection conn, String query) {
    try {
      // Statements beginning with other keywords, such as "drop" or "with", fall to the query
      // branch. There executeQuery throws SQLException if no single result set is produced.
      if (query.toLowerCase().startsWith("delete")
              || query.toLowerCase().startsWith("insert")
              || query.toLowerCase().startsWith("update")
              || query.toLowerCase().startsWith("alter")
              || query.toLowerCase().startsWith("create")) {
        try (Statement stat = conn.createStatement()) {
          int result = stat.executeUpdate(query);
          List v = new ArrayList();
          v.add(result);
          return v;
        }
      } else if (query.toUpperCase().equals("SET TRACE_LEVEL_SYSTEM_OUT 3")) {
        try (Statement stat = conn.createStatement()) {
          stat.executeUpdate("SET TRACE_LEVEL_SYSTEM_OUT 3");
          return Arrays.asList("Trace level set to DEBUG");
        }
      } else if (query.toUpperCase().equals("SET TRACE_LEVEL_SYSTEM_OUT 1")) {
        try (Statement stat = conn.createStatement()) {
          stat.executeUpdate("SET TRACE_LEVEL_SYSTEM_OUT 1");
          return Arrays.asList("Trace level set to ERROR");
        }
      } else {
        try (PreparedStatement stat = conn.prepareStatement(query);
          ResultSet rs = stat.executeQuery()) {

          return createResultSetData(rs);
        }
      }
    } catch (SQLException ex) {
      logger.log(Level.WARNING, null, ex);
      throw new RuntimeException(query, ex);
    }
  }

  /**
   * wasNull refers to the getter just called in getValue, turning the 0 or false that getInt or
   * getBoolean return for SQL NULL back into null.
   */
  private List createResultSetData(ResultSet rs) throws SQLException {
    ResultSetMetaData md = rs.getMetaData();
    int colCount = md.getColumnCount();
    List columnNames = new ArrayList();
    for (int i = 1; i <= colCount; i++) {
      columnNames.add(md.getColumnName(i));
    }
    List rowList = new ArrayList();
    rowList.add(columnNames);
    while (rs.next()) {
      List data = new ArrayList();
      for (int i = 1; i <= colCount; i++) {
        Object o = getValue(rs, md, i);
        data.add(rs.wasNull() ? null : o);
      }
      rowList.add(data);
    }
    return rowList;
  }

  /**
   * Numeric types not listed, such as DECIMAL, come back from getObject as Number subclasses and
   * still pass the Number checks in runSql.
   */
  private Object getValue(ResultSet rs, ResultSetMetaData md, int column) throws SQLException {
    switch (md.getColumnType(column)) {
      case Types.LONGNVARCHAR:
      case Types.NVARCHAR:
      case Types.LONGVARCHAR:
      case Types.VARCHAR:
      case Types.CLOB:
        return rs.getString(column);
      case Types.TINYINT:
      case Types.INTEGER:
      case Types.SMALLINT:
        return rs.getInt(column);
      case Types.BIGINT:
        return rs.getLong(column);
      case Types.BINARY:
      case Types.BLOB:
        return "<binary data>";
      case Types.NULL:
        return null;
      case Types.FLOAT:
        return rs.getFloat(column);
      case Types.DOUBLE:
        return rs.getDouble(column);
      case Types.BOOLEAN:
        return rs.getBoolean(column);
      case Types.DATE:
        return rs.getDate(column);
      case Types.TIMESTAMP:
        return rs.getTimestamp(column);
      default:
        return rs.getObject(column);
    }
  }
}
