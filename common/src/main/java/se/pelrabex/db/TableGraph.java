package se.pelrabex.db;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The tables that hang off a root table through foreign keys: the root, every table with a
 * foreign key to the root, every table with a foreign key to one of those, and so on. Skipped
 * tables, and the tables reached only through them, are left out.
 */
public class TableGraph {

    private final DbSchema schema;
    private final Table root;
    private final Map<String, Table> tables = new LinkedHashMap<>();

    public TableGraph(DbSchema schema, Table root) {
        this(schema, root, Collections.emptySet());
    }

    public TableGraph(DbSchema schema, Table root, Set<String> skippedTables) {
        this.schema = schema;
        this.root = root;
        Set<String> skipped = skippedTables.stream().map(DbSchema::key).collect(Collectors.toSet());
        tables.put(DbSchema.key(root.getName()), root);
        Deque<Table> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            Table parent = queue.poll();
            for (Table table : schema.getTables()) {
                String key = DbSchema.key(table.getName());
                if (tables.containsKey(key) || skipped.contains(key)) {
                    continue;
                }
                for (Table.ForeignKey fk : table.getForeignKeys()) {
                    if (fk.referencedTable().equalsIgnoreCase(parent.getName())) {
                        tables.put(key, table);
                        queue.add(table);
                        break;
                    }
                }
            }
        }
    }

    DbSchema getSchema() {
        return schema;
    }

    Table getRoot() {
        return root;
    }

    /**
     * @return the tables of the graph, root first
     */
    List<Table> getTables() {
        return new ArrayList<>(tables.values());
    }

    Table getTable(String name) {
        return tables.get(DbSchema.key(name));
    }

    boolean contains(String name) {
        return tables.containsKey(DbSchema.key(name));
    }
}
