/*
 * Runs one statement typed in the editor and packages the outcome for display. execute first
 * rewrites the text through parseQuery, which expands functions, turns a table-name shorthand into
 * a SELECT and substitutes ? parameters. It then runs the statement through the store when no
 * connection is set, or over the JDBC connection otherwise, and times the call. It reads the raw
 * list it gets back by its first element: a String message, an Integer update count, or a list of
 * column names followed by one list per row. That list is converted into an SQLResult.
 */
package se.pelrabex.mt.sqleditor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import se.pelrabex.extensions.store.MTStore;

public class SQLExecutor {

    /**
     * Holds either an update outcome (a count or a message, with null columns and rows) or a query
     * result; isUpdate tells them apart by whether the row array is absent.
     */
    public static class SQLResult {

        private final int rowCount;
        private final String updateMessage;
        private final Object[] columnNames;
        private final Object[][] resultSet;
        private final long time;

        public static SQLResult update(int updateCount, long time) {
            return new SQLResult(updateCount, null, null, null, time);
        }

        public static SQLResult update(String message, long time) {
            return new SQLResult(0, message, null, null, time);
        }

        public static SQLResult select(Object[] columnNames, Object[][] resultSet, long time) {
            // The row count is taken from the row array, so for a query result it always equals
            // the number of returned rows.
            return new SQLResult(resultSet.length, null, columnNames, resultSet, time);
        }

        private SQLResult(int rowCount, String updateMessage, Object[] columnNames, Object[][] resultSet, long time) {
            this.rowCount = rowCount;
            this.updateMessage = updateMessage;
            this.columnNames = columnNames;
            this.resultSet = resultSet;
            this.time = time;
        }

        public boolean isUpdate() {
            return resultSet == null;
        }

        public String getUpdateMessage() {
            // A count-only result reads, for example, 3 rows updated; a message result returns its
            // message unchanged.
            return updateMessage == null ? (rowCount + " rows updated.") : updateMessage;
        }

        public int getRowCount() {
            return rowCount;
        }

        public Object[] getColumnNames() {
            return columnNames;
        }

        public Object[][] getResultSet() {
            return resultSet;
        }

        public long getTime() {
            return time;
        }
    }

    private final MTStore store;
    private final Connection connection;
    private final SQLFunctions functions;
    private final Consumer<String> log;

    public SQLExecutor(MTStore store, Connection connection, SQLFunctions functions, Consumer<String> log) {
        this.store = store;
        this.connection = connection;
        this.functions = functions;
        this.log = log;
    }

    public Optional<SQLResult> execute(String query, String params) throws Exception {
        query = parseQuery(query, params);
        // Null means function expansion failed and its message has already been logged.
        if (query == null) {
            return Optional.empty();
        }
        long time = System.currentTimeMillis();
        // Without a connection, the statement goes to the store instead of to JDBC.
        List result = connection == null ? store.runUnsafeSQL(query) : runWithConnection(connection, query);
        time = System.currentTimeMillis() - time;
        if (result.get(0) instanceof String) {
            return Optional.of(SQLResult.update((String) result.get(0), time));
        }
        if (result.get(0) instanceof Integer) {
            return Optional.of(SQLResult.update((Integer) result.get(0), time));
        }
        // Removing the header row leaves only data rows, so the indexes of resultSet match row
        // numbers.
        Object[] columnNames = ((List) result.remove(0)).toArray();
        Object[][] resultSet = new Object[result.size()][];
        for (int i = 0; i < result.size(); i++) {
            resultSet[i] = ((List) result.get(i)).toArray();
        }
        return Optional.of(SQLResult.select(columnNames, resultSet, time));
    }

    private String parseQuery(String query, String paramString) {
        // Trimming and flattening newlines lets the keyword checks and the single-space split work
        // on one line.
        query = query.trim().replace("\n", " ");

        try {
            query = functions.apply(query);
        } catch (SQLFunctions.InvalidFunctionCallException ex) {
            log.accept(ex.getMessage());
            return null;
        }

        // Any text that neither starts with a known statement keyword nor equals a trace command
        // is read as shorthand: the first word is the table and the following words are the
        // columns.
        if (!query.toLowerCase().startsWith("select")
                && !query.toLowerCase().startsWith("delete")
                && !query.toLowerCase().startsWith("update")
                && !query.toLowerCase().startsWith("alter")
                && !query.toLowerCase().startsWith("insert")
                && !query.toLowerCase().startsWith("create")
                && !query.toUpperCase().equals("SET TRACE_LEVEL_SYSTEM_OUT 3")
                && !query.toUpperCase().equals("SET TRACE_LEVEL_SYSTEM_OUT 1")) {

            // Examples: orders id name becomes SELECT id, name FROM orders; orders becomes SELECT
            // * FROM orders; count orders becomes SELECT COUNT(*) FROM orders, and any words after
            // the table in the count form are dropped.
            String[] result = query.split(" ");
            boolean isCount = result[0].equalsIgnoreCase("count");

            query = "SELECT ";
            if (!isCount && result.length > 1) {
                if (!isCount) {
                    for (int i = 1; i < result.length; i++) {
                        query += result[i];
                        if (i < result.length - 1) {
                            query += ", ";
                        }
                    }
                } else {
                    query += "COUNT(" + result[2] + ")";
                }
            } else {
                query += isCount ? "COUNT(*)" : "*";
            }

            query += " FROM " + result[isCount ? 1 : 0];

        }
        int i;
        // Parameters are comma-separated, stripped of all spaces and inserted as raw text into
        // each ? in order, so the user does any quoting; for example, a=? and b=? with 1, 'x'
        // gives a=1 and b='x'. quoteReplacement keeps $ and backslashes literal. With an empty
        // parameter string, the ? marks stay as they are.
        if (query.contains("?") && !paramString.isEmpty()) {
            String[] params = paramString.split(",");
            i = 0;

            while (query.contains("?")) {
                query = query.replaceFirst("\\?", Matcher.quoteReplacement(params[i++].replace(" ", "")));
            }
        }
        return query;
    }

    private List runWithConnection(Connection conn, String query) {
        try {
            // Data-changing and schema statements go through executeUpdate and return their
            // affected count as a single Integer.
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
                // Everything else, including a SELECT built from shorthand, is run as a query.
                try (PreparedStatement stat = conn.prepareStatement(query);
                        ResultSet rs = stat.executeQuery();) {
                    return createResultSetData(rs);
                }
            }
        } catch (SQLException ex) {
            // The failure is logged and then rethrown unchecked, with the query text as the
            // message.
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            throw new RuntimeException(query, ex);
        }
    }

    private List createResultSetData(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int colCount = md.getColumnCount();
        List columnNames = new ArrayList();
        // JDBC column indexes start at 1.
        for (int i = 1; i <= colCount; i++) {
            columnNames.add(md.getColumnName(i));
        }

        List rowList = new ArrayList();
        // The header row goes first, because execute removes element 0 as the column names.
        rowList.add(columnNames);

        while (rs.next()) {
            List data = new ArrayList();
            for (int i = 1; i <= colCount; i++) {
                Object o = getValue(rs, md, i);
                // wasNull turns primitive defaults such as 0 or false from getInt or getBoolean
                // back into null when the SQL value is NULL.
                data.add(rs.wasNull() ? null : o);
            }
            rowList.add(data);
        }
        return rowList;
    }

    private Object getValue(ResultSet rs, ResultSetMetaData md, int column) throws SQLException {
        // Binary and blob columns are shown as a placeholder instead of their content.
        switch (md.getColumnType(column)) {
            case java.sql.Types.NULL:
                return null;
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return rs.getInt(column);
            case java.sql.Types.BIGINT:
                return rs.getLong(column);
            case java.sql.Types.VARCHAR:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.CLOB:
            case java.sql.Types.NVARCHAR:
                return rs.getString(column);
            case java.sql.Types.DOUBLE:
                return rs.getDouble(column);
            case java.sql.Types.FLOAT:
                return rs.getFloat(column);
            case java.sql.Types.BINARY:
            case java.sql.Types.BLOB:
                // Reading the value, even though it is discarded, makes wasNull in
                // createResultSetData refer to this column rather than the previous one.
                rs.getObject(column);
                return "<binary data>";
            case java.sql.Types.BOOLEAN:
                return rs.getBoolean(column);
            case java.sql.Types.TIMESTAMP:
                return rs.getTimestamp(column);
            case java.sql.Types.DATE:
                return rs.getDate(column);
            case java.sql.Types.LONGNVARCHAR:
                return rs.getString(column);
            // Any other type falls back to the driver's default object mapping.
            default:
                return rs.getObject(column);
        }
    }
}
