/*
 * Converts a Derby schema that keeps each object kind in its own table into one shared SYMBOL
 * table. run first counts every row it will touch, for progress. copySymbols then copies each
 * kind's rows into SYMBOL with new ids, records old id to new id per kind in idMap, and drops the
 * old tables. The later steps read idMap to rewrite references in VERTEX, MODEL_BREAKDOWN,
 * DESCRIPTION and OBJECT_LINK, so the copy must come first. The statements stat and stat2 and the
 * current result set rs are shared fields, so checkInterrupted can close them from any step.
 */
package se.pelrabex.mt.datasources.update;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConvertToSymbolUpdater {

    /**
     * Only asked whether the user has interrupted the update.
     */
    private DerbyDatabaseUpdater updater;
    private Connection connection;
    private UpdateProgressBar progressBar;
    /**
     * Read-only statement used for counts, source-table scans and DDL.
     */
    private Statement stat;
    /**
     * Updatable forward-only statement, so scanned rows can be rewritten in place with updateLong
     * and updateRow.
     */
    private Statement stat2;
    private ResultSet rs;
    /**
     * Sum of the row counts of all converted and rewritten tables; the denominator of the progress
     * percentage.
     */
    private long totalObjectCount = 0;
    /**
     * Starts at 1, so the first progress text reads "1 of N".
     */
    private long currentObjectCount = 1;
    /**
     * Advanced once per progress step, so during the copy each inserted SYMBOL row takes the next
     * value, skipping any key in usedPrimaryKeys.
     */
    private long nextSymbolId = 1;
    private Set<Long> usedPrimaryKeys = new HashSet<Long>();
    /**
     * Keyed by the unquoted kind name, for example "JOIN", not "\"JOIN\"". The rewrite steps look
     * up the DO_TYPE or OBJECT_TYPE column values here, so those values must equal the kind names
     * passed to copySymbols.
     */
    private Map<String, Map<Long, Long>> idMap = new HashMap<String, Map<Long, Long>>();
    /**
     * Reserved words are double-quoted so the SQL parses; this array is used only for counting.
     */
    private String[] tableNames = new String[]{
        "BUSINESS_OBJECT",
        "DECISION",
        "ENDPOINT",
        "EXTERNAL_SYSTEM",
        "INDIVIDUAL",
        "INTERESTED_PARTY",
        "\"JOIN\"",
        "LAYOUT",
        "LOCATION",
        "ORGANISATION",
        "\"POSITION\"",
        "PROBLEM",
        "\"PROCEDURE\"",
        "PROJECT",
        "REQUIREMENT",
        "\"ROLE\"",
        "\"TEXT\"",
        "\"TIME\"",
        "\"INDICATOR\"",
        "TARGET"
    };

    public ConvertToSymbolUpdater(DerbyDatabaseUpdater updater, Connection connection, UpdateProgressBar progressBar) {
        this.updater = updater;
        this.connection = connection;
        this.progressBar = progressBar;
    }

    /**
     * The order is fixed: counting sets the progress total, and the copy fills idMap before the
     * four rewrite steps read it.
     */
    public void run() throws Exception {
        stat = connection.createStatement();
        stat2 = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        countObjects();
        copySymbols();
        updateVertices();
        updateBreakdowns();
        updateDescriptions();
        updateLinks();
        stat.close();
        stat2.close();
    }

    private void countObjects() throws Exception {
        for (String table : tableNames) {
            rs = stat.executeQuery("SELECT COUNT(*) FROM " + table);
            rs.next();
            totalObjectCount += rs.getLong(1);
        }
        rs.close();
        rs = stat.executeQuery("SELECT COUNT(*) FROM VERTEX");
        rs.next();
        totalObjectCount += rs.getLong(1);
        rs.close();
        rs = stat.executeQuery("SELECT COUNT(*) FROM MODEL_BREAKDOWN");
        rs.next();
        totalObjectCount += rs.getLong(1);
        rs.close();
        rs = stat.executeQuery("SELECT COUNT(*) FROM DESCRIPTION");
        rs.next();
        totalObjectCount += rs.getLong(1);
        rs.close();
        rs = stat.executeQuery("SELECT COUNT(*) FROM OBJECT_LINK");
        rs.next();
        totalObjectCount += rs.getLong(1);
        rs.close();

        while (usedPrimaryKeys.contains(nextSymbolId)) {
            nextSymbolId++;
        }
    }

    /**
     * Rows whose kind and id have no mapping keep a NULL FK_SYMBOL. The DELETE removes them before
     * the column is made NOT NULL, which would fail while such rows remained.
     */
    private void updateVertices() throws Exception {
        rs = stat2.executeQuery("SELECT * FROM VERTEX");
        while (rs.next()) {
            String type = rs.getString("DO_TYPE");
            long id = rs.getLong("DO_ID");
            Long newId = getIdMap(type).get(id);
            if (newId != null) {
                rs.updateLong("FK_SYMBOL", newId);
                rs.updateRow();
            }
            updateProgress();
        }
        rs.close();
        stat.executeUpdate("DELETE FROM VERTEX WHERE FK_SYMBOL IS NULL");
        stat2.executeUpdate("ALTER TABLE VERTEX ALTER COLUMN FK_SYMBOL NOT NULL");
    }

    /**
     * Uses its own local updatable statement and result set, closed in finally, rather than the
     * shared fields. Rows with a non-null FK_EDGE are left unchanged.
     */
    private void updateBreakdowns() throws Exception {
        Statement stat = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        try {
        ResultSet rs = stat.executeQuery("SELECT * FROM MODEL_BREAKDOWN");
        while (rs.next()) {
            // The value is read only so that wasNull can report whether FK_EDGE is NULL.
            rs.getLong("FK_EDGE");
            if (rs.wasNull()) {
                // String.valueOf turns a NULL DO_TYPE into "null", which just finds an empty map
                // and no mapping.
                String type = String.valueOf(rs.getString("DO_TYPE"));
                long id = rs.getLong("DO_ID");
                Long newId = getIdMap(type).get(id);
                if (newId != null) {
                    rs.updateLong("FK_SYMBOL", newId);
                    rs.updateRow();
                }
            }
            updateProgress();
        }
        rs.close();
        } finally {
            stat.close();
        }
    }

    /**
     * For type MODEL the old id is written unchanged into FK_MODEL; every other type is mapped to
     * its new SYMBOL id, and unmapped rows are left as they are.
     */
    private void updateDescriptions() throws Exception {
        rs = stat2.executeQuery("SELECT * FROM DESCRIPTION");
        while (rs.next()) {
            String type = rs.getString("OBJECT_TYPE");
            long id = rs.getLong("OBJECT_ID");
            if (type.equals("MODEL")) {
                rs.updateLong("FK_MODEL", id);
                rs.updateRow();
            } else {
                Long newId = getIdMap(type).get(id);
                if (newId != null) {
                    rs.updateLong("FK_SYMBOL", newId);
                    rs.updateRow();
                }
            }
            updateProgress();
        }
        rs.close();
    }

    /**
     * Same rule as updateDescriptions: MODEL ids go unchanged into FK_MODEL, and other types are
     * mapped into FK_SYMBOL when a mapping exists.
     */
    private void updateLinks() throws Exception {
        rs = stat2.executeQuery("SELECT * FROM OBJECT_LINK");
        while (rs.next()) {
            String type = rs.getString("OBJECT_TYPE");
            long id = rs.getLong("OBJECT_ID");
            if (type.equals("MODEL")) {
                rs.updateLong("FK_MODEL", id);
                rs.updateRow();
            } else {
                Long newId = getIdMap(type).get(id);
                if (newId != null) {
                    rs.updateLong("FK_SYMBOL", newId);
                    rs.updateRow();
                }
            }
            updateProgress();
        }
        rs.close();
    }

    private void updateProgress() throws Exception {
        // The interruption check runs only on every tenth object, for example at counts 10, 20 and
        // 30.
        if ((currentObjectCount % 10) == 0) {
            checkInterrupted();
        }
        progressBar.setProgressText("Converting symbols (" + currentObjectCount + " of " + totalObjectCount + ")");
        // Float division avoids truncating to 0: 25 of 200 gives 12.5, which is cut to 12 percent.
        progressBar.setProgress((int) ((float) currentObjectCount / totalObjectCount * 100));
        currentObjectCount++;
        nextSymbolId++;
        while (usedPrimaryKeys.contains(nextSymbolId)) {
            nextSymbolId++;
        }
    }

    /**
     * Creates an empty map on first use, so a lookup for an unknown kind gets null instead of
     * throwing.
     */
    private Map<Long, Long> getIdMap(String type) {
        Map<Long, Long> map = idMap.get(type);
        if (map == null) {
            map = new HashMap<Long, Long>();
            idMap.put(type, map);
        }
        return map;
    }

    /**
     * Copies and drops the tables one kind at a time, then repoints QLIK_VIEW_SYMBOL_PROPERTY and
     * seeds the ID_GEN counter for SYMBOL.
     */
    private void copySymbols() throws Exception {
        copySymbols("BUSINESS_OBJECT", "BUSINESS_OBJECT", "BUSINESS_OBJECT", "SYMBOL", null, null);
        copySymbols("DECISION", "DECISION", "DECISION", "DECISION_TYPE", null, null);
        copySymbols("ENDPOINT", "ENDPOINT", "ENDPOINT");
        copySymbols("EXTERNAL_SYSTEM", "EXTERNAL_SYSTEM", "EXTERNAL_SYSTEM", "TYPE", null, null);
        copySymbols("INDIVIDUAL", "INDIVIDUAL", "INDIVIDUAL", "SYMBOL", null, null);
        copySymbols("INTERESTED_PARTY", "INTERESTED_PARTY", "INTERESTED_PARTY");
        copySymbols("JOIN", "\"JOIN\"", "JOIN");
        copySymbols("LAYOUT", "LAYOUT", "LAYOUT");
        copySymbols("LOCATION", "LOCATION", "LOCATION");
        copySymbols("ORGANISATION", "ORGANISATION", "ORGANISATION");
        copySymbols("POSITION", "\"POSITION\"", "POSITION");
        copySymbols("PROBLEM", "PROBLEM", "PROBLEM", "TYPE", null, null);
        copySymbols("PROCEDURE", "\"PROCEDURE\"", "PROCEDURE", "PROCEDURE_TYPE", null, null);
        copySymbols("PROJECT", "PROJECT", "PROJECT");
        copySymbols("REQUIREMENT", "REQUIREMENT", "REQUIREMENT");
        copySymbols("ROLE", "\"ROLE\"", "ROLE");
        copySymbols("TEXT", "\"TEXT\"", "TEXT", null, "BACKG_COLOR", "BORDER_COLOR");
        copySymbols("TIME", "\"TIME\"", "TIME");
        copySymbols("INDICATOR", "\"INDICATOR\"", "INDICATOR", "SYMBOL", null, null);
        copySymbols("TARGET", "TARGET", "TARGET", "SYMBOL", null, null);

        // The foreign-key rewrite must come after INDICATOR is copied, because it reads that
        // kind's map. The constraint is added only afterwards, once FK_INDICATOR holds SYMBOL ids.
        updateForeignKeys();
        restoreConstraints();
        // After n copied rows currentObjectCount is n + 1, so that is the value stored for
        // 'SYMBOL'.
        stat.executeUpdate("INSERT INTO ID_GEN VALUES('SYMBOL', " + currentObjectCount + ")");
    }

    /**
     * The 20 positional parameters must follow SYMBOL's column order. Columns 6 to 8 come from the
     * optional alternate-symbol and colour columns named by the caller.
     */
    private void copySymbols(String type, String tableName, String discriminator, String altSymbolColumn, String bgColumn, String borderColumn) throws Exception {
        rs = stat.executeQuery("SELECT * FROM " + tableName);
        // type is the unquoted key into idMap; tableName may be quoted for SQL.
        Map<Long, Long> map = getIdMap(type);
        PreparedStatement ps = connection.prepareStatement("INSERT INTO SYMBOL VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        // ENDPOINT keeps its older key column ENDPOINT_ID, as the version 8 step reads it.
        String idColumn = "ENDPOINT".equals(type) ? "ENDPOINT_ID" : "ID";
        try {
        while (rs.next()) {
            long id = rs.getLong(idColumn);
            String uuid = rs.getString("UUID");
            String summary = rs.getString("SUMMARY");
            String title = rs.getString("TITLE");
            String ikon = rs.getString("IKON");
            // getLong returns 0 for SQL NULL, so wasNull is checked to keep NULL instead of a 0
            // key.
            Long status = rs.getLong("FK_OBJECT_STATUS");
            if (rs.wasNull()) {
                status = null;
            }
            Long category = rs.getLong("FK_CATEGORY");
            if (rs.wasNull()) {
                category = null;
            }
            String altSymbol = null;
            if (altSymbolColumn != null) {
                altSymbol = rs.getString(altSymbolColumn);
                if (altSymbol != null) {
                    altSymbol = altSymbol.trim();
                }
            }
            // Tables without colour columns write -1 to columns 7 and 8. The boxed int is never
            // null, so setInt writes -1 and not NULL.
            int bg = -1;
            if (bgColumn != null) {
                bg = rs.getInt(bgColumn);
            }
            int border = -1;
            if (borderColumn != null) {
                border = rs.getInt(borderColumn);
            }
            ps.clearParameters();
            setLong(1, ps, nextSymbolId);
            setString(2, ps, uuid);
            setString(3, ps, summary);
            setString(4, ps, title);
            setString(5, ps, ikon);
            setString(6, ps, altSymbol);
            setInt(7, ps, bg);
            setInt(8, ps, border);
            setLong(9, ps, status);
            setLong(10, ps, category);
            // Column 11 and columns 15 to 18 get the same constant values for every row.
            setLong(11, ps, 1L);
            setString(12, ps, discriminator);
            // One date per row fills both column 13 and column 14.
            Date date = new Date(System.currentTimeMillis());
            ps.setDate(13, date);
            ps.setDate(14, date);
            ps.setString(15, "user");
            ps.setLong(16, 1L);
            ps.setInt(17, 31);
            ps.setString(18, "user");
            ps.setNull(19, Types.TIMESTAMP);
            ps.setNull(20, Types.VARCHAR);

            ps.executeUpdate();
            // A repeated old id in one table would overwrite the earlier mapping.
            map.put(id, nextSymbolId);
            // Also moves nextSymbolId on for the next row.
            updateProgress();
        }
        } finally {
            ps.close();
        }
        // The table is dropped only after every row is copied. If an insert throws, the finally
        // closes ps and the source table remains.
        stat.executeUpdate("DROP TABLE " + tableName);
        rs.close();
    }

    private void copySymbols(String type, String tableName, String discriminator) throws Exception {
        copySymbols(type, tableName, discriminator, null, null, null);
    }

    /**
     * Rewrites every FK_INDICATOR from the old INDICATOR id to the new SYMBOL id.
     */
    private void updateForeignKeys() throws Exception {
        rs = stat2.executeQuery("SELECT FK_INDICATOR FROM QLIK_VIEW_SYMBOL_PROPERTY");
        while (rs.next()) {
            long oldId = rs.getLong("FK_INDICATOR");
            Long newId = getIdMap("INDICATOR").get(oldId);
            rs.updateLong("FK_INDICATOR", newId);
            rs.updateRow();
        }
        rs.close();
    }

    private void restoreConstraints() throws SQLException {
        stat.executeUpdate("ALTER TABLE QLIK_VIEW_SYMBOL_PROPERTY ADD CONSTRAINT FK_INDICATOR_QLIK_VIEW_SYMBOL_PROPERTY FOREIGN KEY(FK_INDICATOR) REFERENCES SYMBOL (ID) ON DELETE CASCADE");
    }

    /**
     * Null maps to SQL NULL typed as VARCHAR; setLong and setInt do the same with BIGINT and
     * INTEGER.
     */
    private void setString(int index, PreparedStatement ps, String value) throws SQLException {
        if (value != null) {
            ps.setString(index, value);
        } else {
            ps.setNull(index, Types.VARCHAR);
        }
    }

    private void setLong(int index, PreparedStatement ps, Long value) throws SQLException {
        if (value != null) {
            ps.setLong(index, value);
        } else {
            ps.setNull(index, Types.BIGINT);
        }
    }

    private void setInt(int index, PreparedStatement ps, Integer value) throws SQLException {
        if (value != null) {
            ps.setInt(index, value);
        } else {
            ps.setNull(index, Types.INTEGER);
        }
    }

    /**
     * Closes the shared statements and result set, then throws InterruptedException to abort run.
     * The local statement in updateBreakdowns is closed by its own finally.
     */
    private void checkInterrupted() throws Exception {
        if (updater.isInterrupted()) {
            if (stat != null) {
                stat.close();
            }
            if (stat2 != null) {
                stat2.close();
            }
            if (rs != null) {
                rs.close();
            }
            throw new InterruptedException();
        }
    }
}
