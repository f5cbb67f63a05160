/*
 * Reads the tables of the connection's current catalog and schema once, in the constructor,
 * through JDBC DatabaseMetaData, and keeps them in memory for lookup by name. For each table,
 * separate metadata queries give its columns, its primary key in key order, its single-column
 * foreign keys, and its nullable and auto-increment columns. Lookups after construction run no
 * further queries. Names are keyed in lower case, and quote wraps an identifier in the driver's
 * quote string for SQL text.
 */
package se.pelrabex.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The tables of the connection's current catalog and schema, with their columns, primary keys
 * and foreign keys, read once from the JDBC metadata. Table names are matched without regard to
 * case.
 */
public class DbSchema {

    private final Connection connection;
    /**
     * Keyed by lower-cased name, in the driver's listing order; two tables whose names differ only
     * in case share one key, and the later one replaces the earlier.
     */
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private final String quote;

    public DbSchema(Connection connection) throws SQLException {
        this.connection = connection;
        DatabaseMetaData meta = connection.getMetaData();
        String q = meta.getIdentifierQuoteString();
        // JDBC gives a space when the database does not support quoted identifiers; a blank or
        // null quote string becomes the empty string, so quote then returns identifiers unchanged.
        quote = q == null || q.isBlank() ? "" : q.trim();
        String catalog = connection.getCatalog();
        String schema = currentSchema(connection);
        List<String> names = new ArrayList<>();
        // Only type TABLE is listed, so views and system tables are left out; a null schema from
        // currentSchema means the search is not narrowed by schema.
        try (ResultSet rs = meta.getTables(catalog, schema, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME"));
            }
        }
        // The names are all collected and the table result set closed first, so each readTable
        // call runs its own metadata queries with no other result set from this constructor open.
        for (String name : names) {
            tables.put(key(name), readTable(meta, catalog, schema, name));
        }
    }

    private static String currentSchema(Connection connection) {
        try {
            return connection.getSchema();
        } catch (SQLException | AbstractMethodError ex) {
            // Drivers older than JDBC 4.1 may throw AbstractMethodError for getSchema rather than
            // SQLException; in either case the schema stays unknown as null.
            return null;
        }
    }

    private static TableImpl readTable(DatabaseMetaData meta, String catalog, String schema, String name)
            throws SQLException {
        List<String> columns = new ArrayList<>();
        Set<String> nullable = new HashSet<>();
        Set<String> autoIncrement = new HashSet<>();
        try (ResultSet rs = meta.getColumns(catalog, schema, name, "%")) {
            while (rs.next()) {
                String column = rs.getString("COLUMN_NAME");
                columns.add(column);
                // columnNullableUnknown counts as nullable too; only columnNoNulls marks a column
                // as required.
                if (rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls) {
                    nullable.add(key(column));
                }
                // Only an explicit YES marks a column as auto-increment; NO, and the empty string
                // that means unknown, both leave it unmarked.
                if ("YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"))) {
                    autoIncrement.add(key(column));
                }
            }
        }
        // The TreeMap orders the key columns by KEY_SEQ: for example, rows (2, b) and (1, a) give
        // the key [a, b], whatever order the driver returns them in.
        Map<Short, String> pk = new TreeMap<>();
        try (ResultSet rs = meta.getPrimaryKeys(catalog, schema, name)) {
            while (rs.next()) {
                pk.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        }
        Map<String, List<String[]>> keys = new LinkedHashMap<>();
        try (ResultSet rs = meta.getImportedKeys(catalog, schema, name)) {
            while (rs.next()) {
                String fkName = rs.getString("FK_NAME");
                String fkColumn = rs.getString("FKCOLUMN_NAME");
                // When a driver gives no FK_NAME, the column name serves as the group instead, so
                // unnamed keys on different columns stay separate.
                String group = fkName != null ? fkName : fkColumn;
                // Each array holds the referencing column, the referenced table and the referenced
                // column, in the order the ForeignKey constructor below takes them.
                keys.computeIfAbsent(group, g -> new ArrayList<>()).add(new String[]{
                    fkColumn, rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME")});
            }
        }
        List<Table.ForeignKey> foreignKeys = new ArrayList<>();
        for (Map.Entry<String, List<String[]>> entry : keys.entrySet()) {
            // Keys over several columns cannot be followed by a single id and are left out.
            if (entry.getValue().size() == 1) {
                String[] k = entry.getValue().get(0);
                foreignKeys.add(new Table.ForeignKey(entry.getKey(), k[0], k[1], k[2]));
            }
        }
        return new TableImpl(name, columns, new ArrayList<>(pk.values()), foreignKeys, nullable, autoIncrement);
    }

    /**
     * @throws IllegalArgumentException when the schema has no such table
     */
    public Table getTable(String name) {
        Table table = tables.get(key(name));
        if (table == null) {
            throw new IllegalArgumentException("No table " + name);
        }
        return table;
    }

    Collection<Table> getTables() {
        return Collections.unmodifiableCollection(tables.values());
    }

    Table findTable(String name) {
        // Unlike getTable, a name with no table gives null.
        return tables.get(key(name));
    }

    Connection getConnection() {
        return connection;
    }

    /**
     * The identifier quoted for SQL text.
     */
    String quote(String identifier) {
        // With the quote string ", the name order becomes "order"; with the empty quote string,
        // the name comes back as it is.
        return quote + identifier + quote;
    }

    static String key(String name) {
        // Locale.ROOT keeps lower-casing the same under any default locale, so lookups do not
        // change with, for example, a Turkish locale's dotted and dotless i.
        return name.toLowerCase(Locale.ROOT);
    }

    private static final class TableImpl implements Table {

        private final String name;
        private final List<String> columns;
        private final List<String> primaryKey;
        private final List<ForeignKey> foreignKeys;
        private final Set<String> nullable;
        private final Set<String> autoIncrement;

        TableImpl(String name, List<String> columns, List<String> primaryKey, List<ForeignKey> foreignKeys,
                Set<String> nullable, Set<String> autoIncrement) {
            this.name = name;
            this.columns = Collections.unmodifiableList(columns);
            this.primaryKey = Collections.unmodifiableList(primaryKey);
            this.foreignKeys = Collections.unmodifiableList(foreignKeys);
            // The two sets hold lower-cased keys from readTable, and isNullable and
            // isAutoIncrement lower-case their argument too, so column lookups ignore case; the
            // lists, wrapped as unmodifiable, keep the driver's spelling.
            this.nullable = nullable;
            this.autoIncrement = autoIncrement;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<String> getColumns() {
            return columns;
        }

        @Override
        public List<String> getPrimaryKey() {
            return primaryKey;
        }

        @Override
        public List<ForeignKey> getForeignKeys() {
            return foreignKeys;
        }

        @Override
        public boolean isNullable(String column) {
            return nullable.contains(key(column));
        }

        @Override
        public boolean isAutoIncrement(String column) {
            return autoIncrement.contains(key(column));
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
