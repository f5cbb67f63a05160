/*
 * Suggests SQL completions for a partly typed word. Keywords, function names from SQLFunctions,
 * and table and column names read once from the bundled schema script are stored in character
 * prefix trees, and each entry is tagged with its kind. A plain prefix is matched against the
 * shared syntax tree. A prefix containing a dot is split into an alias and a column part; the
 * alias is resolved to a table by scanning the statement text, and that table's column tree is
 * searched. A blank prefix instead lists the columns of known tables named in the statement, plus
 * all functions.
 */
package se.pelrabex.mt.sqleditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import se.pelrabex.mt.tools.text.PrefixTree;

public class AutoCompletion {

    /**
     * A suggested text with a set of kind tags such as sql, fn, table or column; each constructor
     * copies the given tags into its own set, and ordering ignores case.
     */
    public static class Completion implements Comparable<Completion> {

        private final String value;
        private final Set<String> tags = new HashSet<>();

        public Completion(String value) {
            this.value = value;
        }

        public Completion(String value, String tag) {
            this.value = value;
            this.tags.add(tag);
        }

        public Completion(String value, Set<String> tags) {
            this.value = value;
            this.tags.addAll(tags);
        }

        public String getValue() {
            return value;
        }

        /**
         * Returns the live tag set, so a caller's changes alter this completion and any tree entry
         * holding it.
         */
        public Set<String> getTags() {
            return tags;
        }

        @Override
        public String toString() {
            return getValue();
        }

        @Override
        public int compareTo(Completion o) {
            return value.compareToIgnoreCase(o.value);
        }
    }

    /**
     * Parsed schema script, shared by all instances and filled on first construction by
     * loadMtContent.
     */
    private static ScriptParser.Content mtContent;

    private final CompletionTree syntaxCompletions;
    /**
     * Column trees keyed by table name exactly as the schema script spells it; names from
     * findTables and findTable are looked up here.
     */
    private final Map<String, CompletionTree> columnCompletions;
    private final SQLFunctions mtFunctions;

    /**
     * Fills the syntax tree in this order: keywords tagged sql, then tables tagged table (building
     * a column tree for each table), then function names tagged fn.
     */
    public AutoCompletion(SQLFunctions functions) {
        mtFunctions = functions;
        syntaxCompletions = new CompletionTree();
        columnCompletions = new HashMap<>();
        sqlSyntaxCompletions().forEach(sql -> syntaxCompletions.add(sql, "sql"));
        loadMtCompletions(syntaxCompletions, columnCompletions);
        functions.all().forEach(f -> syntaxCompletions.add(f, "fn"));
    }

    public List<Completion> completions(String sql, String prefix) {
        // Newlines become spaces so the space-based table and alias scans work on a single line of
        // text.
        sql = sql.replace("\n", " ");
        if (prefix.isBlank()) {
            // With nothing typed, looks up every known table found in the statement with an empty
            // completion and retags the results as column; all function names are then appended.
            List<Completion> result = findTables(sql).stream()
                    .map(columnCompletions::get)
                    .filter(tree -> tree != null)
                    .flatMap(tree -> tree.match(new Completion("")).stream())
                    .map(c -> new Completion(c.getValue(), "column"))
                    .collect(Collectors.toList());
            mtFunctions.all().stream()
                    .map(f -> new Completion(f, "fn"))
                    .forEach(result::add);
            return result;
        }
        if (prefix.contains(".")) {
            return columnCompletions(sql, prefix);
        }
        // Cuts the typed prefix off each match so only the text still to insert remains; for
        // example, prefix sel and match select give lect with tag sql.
        return syntaxCompletions.match(new Completion(prefix)).stream()
                .map(c -> new Completion(c.getValue().substring(prefix.length()), c.getTags()))
                .collect(Collectors.toList());
    }

    public Optional<Completion> longestCompletion(String sql, String prefix) {
        sql = sql.replace("\n", " ");
        if (prefix.isBlank()) {
            return Optional.empty();
        }
        if (prefix.contains(".")) {
            return longestColumnCompletion(sql, prefix);
        }
        // An empty remainder means the typed text already is the longest shared completion;
        // mapping it to null turns the result into an empty Optional.
        return syntaxCompletions.longestCommon(new Completion(prefix))
                .map(c -> new Completion(c.getValue().substring(prefix.length()), c.getTags()))
                .map(c -> c.getValue().isEmpty() ? null : c);
    }

    private List<Completion> columnCompletions(String sql, String prefix) {
        // A one-character prefix that contains a dot can only be the dot itself, which leaves no
        // alias to resolve.
        if (prefix.length() == 1) {
            // '.' typed
            return new ArrayList<>();
        }
        // Splits at the last dot: prefix o.na gives alias o and column prefix na.
        int idx = prefix.lastIndexOf(".");
        String identifier = prefix.substring(0, idx);
        String columnPrefix = prefix.substring(idx + 1);
        // If no alias match is found, or the table has no column tree, the map to null empties the
        // Optional and an empty list is returned.
        return findTable(sql, identifier)
                .map(columnCompletions::get)
                .map(completions -> completions.match(new Completion(columnPrefix)).stream()
                        .map(c -> new Completion(c.getValue().substring(columnPrefix.length()), c.getTags()))
                        .collect(Collectors.toList()))
                .orElse(new ArrayList<>());
    }

    public Optional<Completion> longestColumnCompletion(String sql, String prefix) {
        if (prefix.length() == 1) {
            // '.' typed
            return Optional.empty();
        }
        int idx = prefix.lastIndexOf(".");
        String identifier = prefix.substring(0, idx);
        String columnPrefix = prefix.substring(idx + 1);
        return findTable(sql, identifier)
                .map(columnCompletions::get)
                .flatMap(completions -> completions.longestCommon(new Completion(columnPrefix)))
                .map(c -> new Completion(c.getValue().substring(columnPrefix.length()), c.getTags()))
                .map(c -> c.getValue().isEmpty() ? null : c);
    }

    private Optional<String> findTable(String sql, String identifier) {
        // The trailing space lets an alias at the very end of the statement satisfy the pattern's
        // closing separator; for from orders o where with alias o, group 1 is orders.
        Matcher m = tablePattern(identifier).matcher(sql + " ");
        if (m.find()) {
            return Optional.of(m.group(1));
        }
        return Optional.empty();
    }

    private List<String> findTables(String sql) {
        List<String> tables = new ArrayList<>();
        columnCompletions.keySet().forEach(table -> {
            int idx = 0;
            // An indexOf result of -1 or 0 ends the scan, so a name at the very start of the text
            // is not counted. Each occurrence needs a space or comma before it, and a space, a
            // comma or the end of the text after it; otherwise the search resumes past it.
            while (idx < sql.length() && (idx = sql.indexOf(table, idx)) > 0) {
                int start = idx;
                idx += table.length();
                if ((sql.charAt(start - 1) == ' ' || sql.charAt(start - 1) == ',')
                        && (idx == sql.length() || sql.charAt(idx) == ' ' || sql.charAt(idx) == ',')) {
                    // table found
                    tables.add(table);
                    // Stopping at the first valid occurrence keeps each table in the list at most
                    // once.
                    break;
                }
            }
        });
        return tables;
    }

    private Pattern tablePattern(String id) {
        // Matches whitespace, then a non-blank word captured as the table, then whitespace, the
        // quoted alias, and a comma, pipe or whitespace character; quoting keeps regex characters
        // in the alias literal.
        return Pattern.compile("\\s+([^\\s]+)\\s+" + Pattern.quote(id) + "[,|\\s]");
    }

    private List<String> sqlSyntaxCompletions() {
        return Arrays.asList(
                "exists", "not exists", "and", "or", "union", "is null", "is not null",
                "insert into", "values", "inner join", "outer join", "left join",
                "right join", "join", "on", "order by", "asc", "desc", "select",
                "from", "where", "group", "having", "distinct", "intersect",
                "limit", "offset", "update", "set", "as", "delete");
    }

    private void loadMtCompletions(CompletionTree syntaxCompletions, Map<String, CompletionTree> columnCompletions) {
        ScriptParser.Content content = loadMtContent();
        content.getTables().forEach(table -> {
            syntaxCompletions.add(table, "table");
            CompletionTree columns = new CompletionTree();
            content.getColumns(table).forEach(column -> columns.add(column, "column"));
            columnCompletions.put(table, columns);
        });
    }

    private static ScriptParser.Content loadMtContent() {
        if (mtContent == null) {
            // The script is read from the classpath and parsed only while no content is cached;
            // later instances reuse it.
            mtContent = new ScriptParser().run(AutoCompletion.class.getResource("/sql/mt_mysql.sql"));
        }
        return mtContent;
    }

    /**
     * Adapts PrefixTree to Completion values, with one character per tree component.
     */
    private class CompletionTree extends PrefixTree<Completion, Character> {

        public void add(String value) {
            super.add(new Completion(value));
        }

        public void add(String value, String tag) {
            super.add(new Completion(value, tag));
        }

        @Override
        protected Completion empty() {
            return new Completion("");
        }

        @Override
        protected int length(Completion value) {
            return value.getValue().length();
        }

        @Override
        protected Character componentAt(Completion value, int index) {
            return value.getValue().charAt(index);
        }

        @Override
        protected Completion merge(Completion current, boolean currentIsMatch, Completion suffix, Character component) {
            Set<String> tags = new HashSet<>(current.tags);
            tags.addAll(suffix.tags);
            if (!currentIsMatch) {
                current.tags.clear();
            }
            return new Completion(current.getValue() + component, tags);
        }

        @Override
        protected Completion sub(Completion value, int beginIndex) {
            // Keeps the tags with the remaining tail; the constructor copies them into a fresh
            // set.
            return new Completion(value.getValue().substring(beginIndex), value.tags);
        }

        @Override
        protected Completion mergeDuplicates(Completion value1, Completion value2) {
            Set<String> tags = new HashSet<>(value1.tags);
            tags.addAll(value2.tags);
            return new Completion(value1.getValue(), tags);
        }
    }
}
