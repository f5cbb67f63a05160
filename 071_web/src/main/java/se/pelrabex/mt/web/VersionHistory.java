/*
 * Reads version change records from the jdbc/mt-server data source, which the constructor looks up
 * through JNDI. If that lookup fails, the data source stays null and isConnected reports false. In
 * that case isDatabaseEmpty returns false and isVersionHistoryEmpty returns true without touching
 * the database. getVersionHistory lists each version_history row, oldest first by updated_time, as
 * a map keyed fromVersion, toVersion, success, updated and message.
 */
package se.pelrabex.mt.web;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class VersionHistory {

    private DataSource dataSource;

    public VersionHistory() {
        try {
            InitialContext ic = new InitialContext();
            dataSource = (DataSource) ic.lookup("jdbc/mt-server");
        } catch (NamingException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "No data source found", ex);
        }
    }

    public boolean isConnected() {
        return dataSource != null;
    }

    /**
     * Opens and closes one connection only to show that connecting works; any exception, not just
     * SQLException, counts as invalid.
     */
    public boolean isValidUser() {
        if (dataSource == null) {
            return true;
        }
        try (Connection connection = dataSource.getConnection()) {
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns false with no data source or no working connection. Otherwise table names are
     * compared in lower case, so a table reported as VERSION still counts as present.
     */
    public boolean isDatabaseEmpty() throws SQLException {
        if (isConnected() && isValidUser()) {
        } else {
            return false;
        }
        try (Connection connection = dataSource.getConnection()) {
            Set<String> tables = new HashSet<>();
            try (ResultSet rset = connection.getMetaData().getTables(null, null, "%", null)) {
                while (rset.next()) {
                    tables.add(rset.getString("TABLE_NAME").toLowerCase());
                }
            }
            return !tables.contains("version");
        }
    }

    public boolean isVersionHistoryEmpty() throws SQLException {
        // Short-circuits, so getVersionHistory runs only after both checks pass.
        return !isConnected() || !isValidUser() || getVersionHistory().isEmpty();
    }

    public List<Map<String, Object>> getVersionHistory() throws SQLException {
        List<Map<String, Object>> result = new ArrayList<>();
        try (Connection connection = dataSource.getConnection()) {
            // Without a version_history table the list is simply empty instead of the query
            // failing.
            if (getTableNames(connection).contains("version_history")) {
                try (Statement stat = connection.createStatement();
                    ResultSet rset = stat.executeQuery("SELECT * FROM version_history ORDER BY updated_time")) {
                    while (rset.next()) {
                        Map<String, Object> row = new HashMap<>();
                        row.put("fromVersion", rset.getInt("from_version"));
                        row.put("toVersion", rset.getInt("to_version"));
                        row.put("success", rset.getBoolean("success"));
                        row.put("updated", formatDate(rset.getDate("updated_time")));
                        row.put("message", rset.getString("message"));
                        result.add(row);
                    }
                }
            }
        }
        return result;
    }

    private static String formatDate(Date date) {
        // rset.getDate yields a java.sql.Date, whose toInstant throws
        // UnsupportedOperationException, hence the copy into a plain java.util.Date. ISO_DATE on a
        // LocalDateTime keeps only the yyyy-MM-dd part and drops the time.
        LocalDateTime dt = LocalDateTime.ofInstant(new Date(date.getTime()).toInstant(), ZoneId.systemDefault());
        return dt.format(DateTimeFormatter.ISO_DATE);
    }

    private static Set<String> getTableNames(Connection connection) throws SQLException {
        Set<String> tables = new HashSet<>();
        try (ResultSet rset = connection.getMetaData().getTables(null, null, "%", null)) {
            while (rset.next()) {
                tables.add(rset.getString("TABLE_NAME").toLowerCase());
            }
        }
        return tables;
    }
}
