package se.pelrabex.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * Copies or deletes the rows that belong to one root row, following a {@link TableGraph}.
 * <p>
 * A row belongs to the root when one of its foreign keys (that is not ignored) points at the root
 * row or at a row that belongs to it. To copy, each selected row is inserted again with a new
 * primary key, and foreign keys to copied rows are pointed at the copies; the root row itself is
 * not copied, the copies point at the target root instead. To delete, the selected rows are
 * removed children first, then the root row.
 * <p>
 * All statements run on the schema's connection and take their values as parameters.
 */
public class GraphOperations {

    private static final int CHUNK = 500;

    private final TableGraph graph;
    private final DbSchema schema;
    private final long sourceRootId;
    private final Long targetRootId;
    private final Map<String, TableOperations> operations = new LinkedHashMap<>();
    private final CopySupport copySupport = new CopySupport();

    private Selection selection;

    /**
     * Prepares deleting the rows of the root row with the given id.
     */
    public GraphOperations(TableGraph graph, long rootId) {
        this(graph, rootId, null);
    }

    /**
     * Prepares copying the rows of the source root row so they belong to the target root row.
     */
    public GraphOperations(TableGraph graph, long sourceRootId, long targetRootId) {
        this(graph, sourceRootId, Long.valueOf(targetRootId));
    }

    private GraphOperations(TableGraph graph, long sourceRootId, Long targetRootId) {
        this.graph = graph;
        this.schema = graph.getSchema();
        this.sourceRootId = sourceRootId;
        this.targetRootId = targetRootId;
        for (Table table : graph.getTables()) {
            operations.put(DbSchema.key(table.getName()), new TableOperations(table));
        }
    }

    /**
     * @return the settings for a table of the graph, or empty when the graph does not hold it
     */
    public Optional<TableOperations> getTableOperations(String table) {
        return Optional.ofNullable(operations.get(DbSchema.key(table)));
    }

    /**
     * The old-to-new id mapping of the rows copied so far.
     */
    public CopySupport getCopySupport() {
        return copySupport;
    }

    /**
     * @return the number of rows that a copy or delete handles, the root row not included
     * @throws IllegalStateException when the rows cannot be read
     */
    public long getTotalCount() {
        try {
            return select().total;
        } catch (SQLException ex) {
            throw new IllegalStateException("Failed to count rows", ex);
        }
    }

    /**
     * Copies the rows. The callback gets the table just copied and the number of rows copied so
     * far.
     */
    public void copyTables(MtServerIdGenerator ids, BiConsumer<String, Long> callback) throws SQLException {
        if (targetRootId == null) {
            throw new IllegalStateException("No target root to copy to");
        }
        Selection sel = select();
        Table root = graph.getRoot();
        copySupport.put(root.getName(), sourceRootId, targetRootId);
        List<DeferredUpdate> deferred = new ArrayList<>();
        long done = 0;
        for (Table table : sel.order) {
            if (table == root) {
                continue;
            }
            done += copyTable(table, sel, ids, deferred);
            callback.accept(table.getName(), done);
        }
        for (DeferredUpdate update : deferred) {
            Optional<Object> target = copySupport.find(update.referencedTable, update.oldValue);
            if (target.isPresent()) {
                String sql = "UPDATE " + schema.quote(update.table.getName()) + " SET " + schema.quote(update.column)
                        + " = ? WHERE " + schema.quote(update.table.getPrimaryKey().get(0)) + " = ?";
                try (PreparedStatement ps = connection().prepareStatement(sql)) {
                    ps.setObject(1, target.get());
                    ps.setObject(2, update.rowId);
                    ps.executeUpdate();
                }
            }
        }
    }

    /**
     * Deletes the rows and then the root row. The callback gets the table just emptied and the
     * number of rows deleted so far.
     */
    public void deleteTables(BiConsumer<String, Long> callback) throws SQLException {
        Selection sel = select();
        Table root = graph.getRoot();
        List<Table> order = new ArrayList<>(sel.order);
        Collections.reverse(order);
        // References that point at rows deleted earlier than the row holding them (cycles and
        // rows of one table pointing at each other) are cleared first where the column allows.
        Map<Table, Integer> position = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            position.put(order.get(i), i);
        }
        for (Table table : order) {
            if (table == root || !hasSinglePrimaryKey(table)) {
                continue;
            }
            for (Table.ForeignKey fk : table.getForeignKeys()) {
                Table referenced = graph.getTable(fk.referencedTable());
                if (referenced != null && referenced != root && position.get(referenced) <= position.get(table)
                        && table.isNullable(fk.column())) {
                    String sql = "UPDATE " + schema.quote(table.getName()) + " SET " + schema.quote(fk.column())
                            + " = NULL WHERE " + schema.quote(table.getPrimaryKey().get(0)) + " IN ";
                    executeInChunks(sql, new ArrayList<>(sel.ids.get(table)));
                }
            }
        }
        long done = 0;
        for (Table table : order) {
            if (table == root) {
                continue;
            }
            if (hasSinglePrimaryKey(table)) {
                String sql = "DELETE FROM " + schema.quote(table.getName()) + " WHERE "
                        + schema.quote(table.getPrimaryKey().get(0)) + " IN ";
                done += executeInChunks(sql, new ArrayList<>(sel.ids.get(table)));
            } else {
                for (Map.Entry<Table.ForeignKey, Set<Object>> criterion : sel.criteria.get(table).entrySet()) {
                    String sql = "DELETE FROM " + schema.quote(table.getName()) + " WHERE "
                            + schema.quote(criterion.getKey().column()) + " IN ";
                    done += executeInChunks(sql, new ArrayList<>(criterion.getValue()));
                }
            }
            callback.accept(table.getName(), done);
        }
        if (hasSinglePrimaryKey(root)) {
            String sql = "DELETE FROM " + schema.quote(root.getName()) + " WHERE "
                    + schema.quote(root.getPrimaryKey().get(0)) + " = ?";
            try (PreparedStatement ps = connection().prepareStatement(sql)) {
                ps.setLong(1, sourceRootId);
                ps.executeUpdate();
            }
        }
    }

    private long copyTable(Table table, Selection sel, MtServerIdGenerator ids, List<DeferredUpdate> deferred)
            throws SQLException {
        long copied = 0;
        if (hasSinglePrimaryKey(table)) {
            String pk = table.getPrimaryKey().get(0);
            List<Object> all = new ArrayList<>(sel.ids.get(table));
            for (int from = 0; from < all.size(); from += CHUNK) {
                List<Object> chunk = all.subList(from, Math.min(all.size(), from + CHUNK));
                List<Map<String, Object>> rows = readRows(table, pk, chunk);
                boolean generated = table.isAutoIncrement(pk);
                if (!generated && !rows.isEmpty()) {
                    long first = ids.allocate(schema, table, pk, rows.size());
                    for (int i = 0; i < rows.size(); i++) {
                        copySupport.put(table.getName(), rows.get(i).get(pk), first + i);
                    }
                }
                copied += insertRows(table, rows, pk, generated, sel, deferred);
            }
        } else {
            Set<List<Object>> seen = new HashSet<>();
            for (Map.Entry<Table.ForeignKey, Set<Object>> criterion : sel.criteria.get(table).entrySet()) {
                List<Object> all = new ArrayList<>(criterion.getValue());
                for (int from = 0; from < all.size(); from += CHUNK) {
                    List<Object> chunk = all.subList(from, Math.min(all.size(), from + CHUNK));
                    List<Map<String, Object>> rows = new ArrayList<>();
                    for (Map<String, Object> row : readRows(table, criterion.getKey().column(), chunk)) {
                        if (seen.add(new ArrayList<>(row.values()))) {
                            rows.add(row);
                        }
                    }
                    copied += insertRows(table, rows, null, false, sel, deferred);
                }
            }
        }
        return copied;
    }

    private List<Map<String, Object>> readRows(Table table, String column, List<Object> values) throws SQLException {
        String sql = "SELECT * FROM " + schema.quote(table.getName()) + " WHERE " + schema.quote(column) + " IN "
                + placeholders(values.size());
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String c : table.getColumns()) {
                        row.put(c, normalize(rs.getObject(c)));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private long insertRows(Table table, List<Map<String, Object>> rows, String pk, boolean generated, Selection sel,
            List<DeferredUpdate> deferred) throws SQLException {
        if (rows.isEmpty()) {
            return 0;
        }
        List<String> columns = new ArrayList<>(table.getColumns());
        if (generated) {
            columns.remove(pk);
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(schema.quote(table.getName())).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(schema.quote(columns.get(i)));
        }
        sql.append(") VALUES ").append(placeholders(columns.size()));
        List<Object[]> pending = new ArrayList<>();
        try (PreparedStatement ps = generated
                ? connection().prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS)
                : connection().prepareStatement(sql.toString())) {
            for (Map<String, Object> row : rows) {
                Map<String, Object> values = new LinkedHashMap<>(row);
                Object newId = pk == null || generated ? null : copySupport.find(table.getName(), row.get(pk)).orElse(null);
                if (newId != null) {
                    values.put(pk, newId);
                }
                for (Table.ForeignKey fk : table.getForeignKeys()) {
                    Object old = row.get(fk.column());
                    Table referenced = graph.getTable(fk.referencedTable());
                    if (old == null || referenced == null) {
                        continue;
                    }
                    Optional<Object> mapped = copySupport.find(referenced.getName(), old);
                    if (mapped.isPresent()) {
                        values.put(fk.column(), mapped.get());
                    } else if (pk != null && sel.ids.containsKey(referenced) && sel.ids.get(referenced).contains(old)) {
                        // The referenced row is copied later: fixed once every table is copied.
                        pending.add(new Object[]{row.get(pk), fk.column(), referenced.getName(), old});
                    }
                }
                for (int i = 0; i < columns.size(); i++) {
                    Object value = values.get(columns.get(i));
                    if (value == null) {
                        ps.setNull(i + 1, Types.NULL);
                    } else {
                        ps.setObject(i + 1, value);
                    }
                }
                if (generated) {
                    ps.executeUpdate();
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        if (keys.next()) {
                            copySupport.put(table.getName(), row.get(pk), normalize(keys.getObject(1)));
                        }
                    }
                } else {
                    ps.addBatch();
                }
            }
            if (!generated) {
                ps.executeBatch();
            }
        }
        for (Object[] p : pending) {
            Object newRowId = copySupport.find(table.getName(), p[0]).orElse(null);
            if (newRowId != null) {
                deferred.add(new DeferredUpdate(table, newRowId, (String) p[1], (String) p[2], p[3]));
            }
        }
        return rows.size();
    }

    /**
     * Runs "sql (?, ?, ...)" for chunks of the values.
     *
     * @return the total update count
     */
    private long executeInChunks(String sql, List<Object> values) throws SQLException {
        long count = 0;
        for (int from = 0; from < values.size(); from += CHUNK) {
            List<Object> chunk = values.subList(from, Math.min(values.size(), from + CHUNK));
            try (PreparedStatement ps = connection().prepareStatement(sql + placeholders(chunk.size()))) {
                for (int i = 0; i < chunk.size(); i++) {
                    ps.setObject(i + 1, chunk.get(i));
                }
                count += ps.executeUpdate();
            }
        }
        return count;
    }

    /**
     * Finds the rows that belong to the root, following foreign keys from parents to children
     * until no new rows turn up.
     */
    private Selection select() throws SQLException {
        if (selection != null) {
            return selection;
        }
        Selection sel = new Selection();
        Table root = graph.getRoot();
        sel.order = order();
        for (Table table : sel.order) {
            sel.ids.put(table, new LinkedHashSet<>());
            sel.criteria.put(table, new LinkedHashMap<>());
        }
        sel.ids.get(root).add(normalize(sourceRootId));

        Map<Table, Set<Object>> fresh = new LinkedHashMap<>();
        fresh.put(root, new LinkedHashSet<>(sel.ids.get(root)));
        while (!fresh.isEmpty()) {
            Map<Table, Set<Object>> next = new LinkedHashMap<>();
            for (Table child : sel.order) {
                if (child == root) {
                    continue;
                }
                TableOperations ops = operations.get(DbSchema.key(child.getName()));
                for (Table.ForeignKey fk : child.getForeignKeys()) {
                    if (ops.ignored.contains(DbSchema.key(fk.name()))) {
                        continue;
                    }
                    Table parent = graph.getTable(fk.referencedTable());
                    if (parent == null || !fresh.containsKey(parent) || !isPrimaryKey(parent, fk.referencedColumn())) {
                        continue;
                    }
                    Set<Object> parentIds = fresh.get(parent);
                    if (hasSinglePrimaryKey(child)) {
                        Set<Object> found = selectIds(child, fk.column(), parentIds);
                        Set<Object> added = new LinkedHashSet<>();
                        for (Object id : found) {
                            if (ops.accepts(id) && sel.ids.get(child).add(id)) {
                                added.add(id);
                            }
                        }
                        if (!added.isEmpty()) {
                            next.computeIfAbsent(child, t -> new LinkedHashSet<>()).addAll(added);
                        }
                    } else {
                        sel.criteria.get(child).computeIfAbsent(fk, k -> new LinkedHashSet<>()).addAll(parentIds);
                    }
                }
            }
            fresh = next;
        }

        long total = 0;
        for (Table table : sel.order) {
            if (table == root) {
                continue;
            }
            if (hasSinglePrimaryKey(table)) {
                total += sel.ids.get(table).size();
            } else {
                Set<List<Object>> seen = new HashSet<>();
                for (Map.Entry<Table.ForeignKey, Set<Object>> criterion : sel.criteria.get(table).entrySet()) {
                    List<Object> all = new ArrayList<>(criterion.getValue());
                    for (int from = 0; from < all.size(); from += CHUNK) {
                        List<Object> chunk = all.subList(from, Math.min(all.size(), from + CHUNK));
                        for (Map<String, Object> row : readRows(table, criterion.getKey().column(), chunk)) {
                            if (seen.add(new ArrayList<>(row.values()))) {
                                total++;
                            }
                        }
                    }
                }
            }
        }
        sel.total = total;
        selection = sel;
        return sel;
    }

    private Set<Object> selectIds(Table table, String column, Set<Object> parentIds) throws SQLException {
        String pk = table.getPrimaryKey().get(0);
        String sql = "SELECT " + schema.quote(pk) + " FROM " + schema.quote(table.getName()) + " WHERE "
                + schema.quote(column) + " IN ";
        Set<Object> result = new LinkedHashSet<>();
        List<Object> all = new ArrayList<>(parentIds);
        for (int from = 0; from < all.size(); from += CHUNK) {
            List<Object> chunk = all.subList(from, Math.min(all.size(), from + CHUNK));
            try (PreparedStatement ps = connection().prepareStatement(sql + placeholders(chunk.size()))) {
                for (int i = 0; i < chunk.size(); i++) {
                    ps.setObject(i + 1, chunk.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add(normalize(rs.getObject(1)));
                    }
                }
            }
        }
        return result;
    }

    /**
     * The tables with every table after the tables its foreign keys point at, as far as cycles
     * allow. Ignored foreign keys give way first when there is a cycle.
     */
    private List<Table> order() {
        List<Table> remaining = new ArrayList<>(graph.getTables());
        List<Table> result = new ArrayList<>();
        Set<Table> placed = new HashSet<>();
        while (!remaining.isEmpty()) {
            Table next = null;
            for (boolean withIgnored : new boolean[]{true, false}) {
                for (Table table : remaining) {
                    if (parentsPlaced(table, placed, withIgnored)) {
                        next = table;
                        break;
                    }
                }
                if (next != null) {
                    break;
                }
            }
            if (next == null) {
                // A cycle of kept foreign keys: its tables go in graph order.
                next = remaining.get(0);
            }
            remaining.remove(next);
            placed.add(next);
            result.add(next);
        }
        return result;
    }

    private boolean parentsPlaced(Table table, Set<Table> placed, boolean withIgnored) {
        TableOperations ops = operations.get(DbSchema.key(table.getName()));
        for (Table.ForeignKey fk : table.getForeignKeys()) {
            Table parent = graph.getTable(fk.referencedTable());
            if (parent == null || parent == table || placed.contains(parent)) {
                continue;
            }
            if (!withIgnored && ops.ignored.contains(DbSchema.key(fk.name()))) {
                continue;
            }
            return false;
        }
        return true;
    }

    private static boolean hasSinglePrimaryKey(Table table) {
        return table.getPrimaryKey().size() == 1;
    }

    private static boolean isPrimaryKey(Table table, String column) {
        return hasSinglePrimaryKey(table) && table.getPrimaryKey().get(0).equalsIgnoreCase(column);
    }

    private Connection connection() {
        return schema.getConnection();
    }

    private static String placeholders(int count) {
        String[] marks = new String[count];
        Arrays.fill(marks, "?");
        return "(" + String.join(", ", marks) + ")";
    }

    /**
     * Whole numbers are kept as Long, so ids read from different column types compare equal.
     */
    private static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof java.math.BigInteger) {
            return ((java.math.BigInteger) value).longValue();
        }
        if (value instanceof java.math.BigDecimal && ((java.math.BigDecimal) value).scale() <= 0) {
            return ((java.math.BigDecimal) value).longValue();
        }
        return value;
    }

    /**
     * What a copy or delete does with one table.
     */
    public class TableOperations {

        private final Table table;
        private final Set<String> ignored = new HashSet<>();
        private Predicate<Long> copyFilter;

        TableOperations(Table table) {
            this.table = table;
        }

        /**
         * The foreign key with this name is not followed when finding the rows of the table.
         * Copied rows still have it pointed at a copy when the row it names was copied.
         */
        public void addIgnoredForeignKey(String name) {
            ignored.add(DbSchema.key(name));
            selection = null;
        }

        /**
         * Only rows whose primary key passes the filter are copied (or deleted), and with them
         * only the rows that depend on those.
         */
        public void setCopyFilter(Predicate<Long> filter) {
            copyFilter = filter;
            selection = null;
        }

        private boolean accepts(Object id) {
            return copyFilter == null || !(id instanceof Long) || copyFilter.test((Long) id);
        }

        @Override
        public String toString() {
            return table.getName();
        }
    }

    /**
     * The new ids of copied rows, by table and old id.
     */
    public static class CopySupport {

        private final Map<String, Map<Object, Object>> ids = new HashMap<>();

        public boolean hasId(String table, long oldId) {
            return find(table, oldId).isPresent();
        }

        /**
         * @throws IllegalArgumentException when no row of the table with that id was copied
         */
        public long getId(String table, long oldId) {
            Object id = find(table, oldId)
                    .orElseThrow(() -> new IllegalArgumentException("No copy of " + table + " " + oldId));
            return ((Number) id).longValue();
        }

        private void put(String table, Object oldId, Object newId) {
            ids.computeIfAbsent(DbSchema.key(table), t -> new HashMap<>()).put(normalize(oldId), normalize(newId));
        }

        private Optional<Object> find(String table, Object oldId) {
            Map<Object, Object> map = ids.get(DbSchema.key(table));
            return map == null ? Optional.empty() : Optional.ofNullable(map.get(normalize(oldId)));
        }
    }

    private static final class Selection {

        private List<Table> order;
        private final Map<Table, Set<Object>> ids = new HashMap<>();
        private final Map<Table, Map<Table.ForeignKey, Set<Object>>> criteria = new HashMap<>();
        private long total;
    }

    private record DeferredUpdate(Table table, Object rowId, String column, String referencedTable, Object oldValue) {
    }
}
