/*
 * Answers set-membership lookups against the store by building SQL text and running it through the
 * store's raw SQL call. Each public finder copies its input ids into a set and drains it in
 * batches of at most 1000 with removeFirstNElements. For each batch it fills a Query by textual
 * placeholder substitution and walks the returned Result rows into a set of pairs, so duplicate
 * rows collapse. Finders with two inputs nest a second batching loop inside the first and rebuild
 * the inner set for each outer batch. Between batches each finder checks the thread's interrupt
 * flag and stops with InterruptedException, discarding partial results.
 */
package se.pelrabex.mt.matrix.service;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.matrix.model.RelationHolder;

/**
 * Looks up matrix data with native SQL queries run directly against the store.
 */
public class NativeMatrixStore {

    /**
     * Supplies the current workspace and runs the generated SQL; every query built by this class
     * goes through it.
     */
    private final MTStore store;

    public NativeMatrixStore(MTStore store) {
        this.store = store;
    }

    /**
     * The :symbols placeholder appears twice, and one substitution fills both. A relation is
     * returned when either end vertex's symbol is in the batch, limited to models linked to the
     * current workspace snapshot.
     */
    private static final String RELATIONS = "SELECT    v1.fk_symbol, v2.fk_symbol, m.uuid " +
                                            "FROM    vertex v1, vertex v2, edge e, model m, snapshot_model sm " +
                                            "WHERE    e.edge_type = :relationType AND    " +
                                            "e.from_vertex = v1.id AND    " +
                                            "e.to_vertex = v2.id AND    " +
                                            "e.fk_model = m.model_id AND    " +
                                            "sm.fk_model = m.model_id AND    " +
                                            "sm.fk_snapshot = :workspace AND    " +
                                            "(v1.fk_symbol IN :symbols OR v2.fk_symbol IN :symbols)";
    /**
     * An edge whose two symbols fall into different batches is read once per batch, and the result
     * set then holds whatever RelationHolder's equality makes of the repeats.
     */
    public Set<RelationHolder> findRelations(Collection<Long> usedSymbols, String relationType) throws InterruptedException {

        Set<RelationHolder> relations = new HashSet<>();
        // Copying keeps the caller's collection intact, because batching removes elements, and it
        // drops duplicate ids.
        usedSymbols = new HashSet<>(usedSymbols);

        Set<Long> subset;
        // With 2500 symbols this runs three queries of 1000, 1000 and 500 ids; an empty input runs
        // none and returns an empty set.
        while ((subset = removeFirstNElements(usedSymbols, 1000)).size() > 0) {
            // workspace() is read again for every batch, so each query uses the store's workspace
            // at that moment.
            Result result = new Query(RELATIONS)
                    .setParameter("relationType", relationType)
                    .setParameter("workspace", workspace())
                    .setNumberList("symbols", subset)
                    .execute();
            // Columns are read by 1-based position in SELECT order: from symbol, to symbol, model
            // uuid.
            while (result.nextRow()) {
                relations.add(new RelationHolder(
                        result.getLong(1),
                        result.getLong(2),
                        result.getString(3)
                ));
            }

            // Thread.interrupted clears the flag before throwing, and rows already gathered are
            // lost because the set is never returned.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
        }

	    return relations;
    }

    /**
     * Pairs each model in the batch with the symbols of its vertices, restricted to models in the
     * current workspace snapshot and to symbols in the batch.
     */
    private static final String MODEL_SYMBOLS = "SELECT    v.fk_model, v.fk_symbol " +
                                                "FROM    vertex v, snapshot_model sm " +
                                                "WHERE    sm.fk_model = v.fk_model AND    " +
                                                "sm.fk_snapshot = :workspace AND    " +
                                                "v.fk_model IN :models AND    " +
                                                "v.fk_symbol IN :symbols";
    /**
     * Returns distinct (model id, symbol id) entries; SimpleEntry compares by key and value, so
     * repeated rows collapse.
     */
    public Set<Map.Entry<Long, Long>> findModelSymbols(Collection<Long> usedModels,
                                                              Collection<Long> usedSymbols) throws InterruptedException {

        Set<Map.Entry<Long, Long>> participatesIn = new HashSet<>();

        usedModels = new HashSet<>(usedModels);
        Set<Long> modelSubset;
        // With 2500 models and 1500 symbols, the nested loops run 3 × 2 = 6 queries, one for each
        // pair of model batch and symbol batch.
        while ((modelSubset = removeFirstNElements(usedModels, 1000)).size() > 0) {

            // Rebuilt for every model batch because the inner loop empties it; built once outside,
            // later model batches would get no symbols.
            Set<Long> allSymbols = new HashSet<>(usedSymbols);
            Set<Long> symbolSubset;
            while ((symbolSubset = removeFirstNElements(allSymbols, 1000)).size() > 0) {
                Result result = new Query(MODEL_SYMBOLS)
                        .setParameter("workspace", workspace())
                        .setNumberList("models", modelSubset)
                        .setNumberList("symbols", symbolSubset)
                        .execute();

                while (result.nextRow()) {
                    participatesIn.add(new AbstractMap.SimpleEntry<>(
                            result.getLong(1),
                            result.getLong(2)
                    ));
                }

                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            }
        }

        return participatesIn;
    }

    private static final String MODEL_DOCUMENTS = "SELECT    l.fk_model, l.source_id, l.doc_id " +
                                                  "FROM    object_link l " +
                                                  "WHERE    l.fk_model IN :models AND    " +
                                                  "l.source_id IN :sources AND    " +
                                                  "l.doc_id IN :documents";
    /**
     * Each DocumentID is split into its source and id strings. The ids are batched by 1000, while
     * the full set of sources goes into every query.
     */
    public Set<Map.Entry<Long, Document.DocumentID>> findModelDocuments(Collection<Long> usedModels,
                                                                               Collection<Document.DocumentID> usedDocuments) throws InterruptedException {

        Set<Map.Entry<Long, Document.DocumentID>> connections = new HashSet<>();

        usedModels = new HashSet<>(usedModels);
        Set<Long> modelSubset;
        while ((modelSubset = removeFirstNElements(usedModels, 1000)).size() > 0) {

            // Sources and ids are recomputed for each model batch because the id set is drained
            // below; duplicate strings collapse in the sets.
            Set<String> sources = usedDocuments.stream().map(Document.DocumentID::getSource).collect(Collectors.toSet());
            Set<String> allDocuments = usedDocuments.stream().map(Document.DocumentID::getId).collect(Collectors.toSet());
            Set<String> documentSubset;
            while ((documentSubset = removeFirstNElements(allDocuments, 1000)).size() > 0) {
                Result result = new Query(MODEL_DOCUMENTS)
                        .setNumberList("models", modelSubset)
                        .setStringList("sources", sources)
                        .setStringList("documents", documentSubset)
                        .execute();

                // Each row rebuilds a DocumentID from the source and id columns, keyed by the
                // model id.
                while (result.nextRow()) {
                    connections.add(new AbstractMap.SimpleEntry<>(
                            result.getLong(1),
                            new Document.DocumentID(result.getString(2), result.getString(3))
                    ));
                }

                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            }
        }

        return connections;
    }

    private static final String SYMBOL_DOCUMENTS = "SELECT    l.fk_symbol, l.source_id, l.doc_id " +
                                                   "FROM    object_link l " +
                                                   "WHERE    l.fk_symbol IN :symbols AND    " +
                                                   "l.source_id IN :sources AND    " +
                                                   "l.doc_id IN :documents";
    /**
     * Same batching as findModelDocuments, but links are matched on their symbol id instead of
     * their model id.
     */
    public Set<Map.Entry<Long, Document.DocumentID>> findSymbolDocuments(Collection<Long> usedSymbols,
                                                                                Collection<Document.DocumentID> usedDocuments) throws InterruptedException {

        Set<Map.Entry<Long, Document.DocumentID>> connections = new HashSet<>();

        usedSymbols = new HashSet<>(usedSymbols);
        Set<Long> symbolSubset;
        while ((symbolSubset = removeFirstNElements(usedSymbols, 1000)).size() > 0) {

            // Recomputed for each symbol batch because the inner loop drains allDocuments.
            Set<String> sources = usedDocuments.stream().map(Document.DocumentID::getSource).collect(Collectors.toSet());
            Set<String> allDocuments = usedDocuments.stream().map(Document.DocumentID::getId).collect(Collectors.toSet());
            Set<String> documentSubset;
            while ((documentSubset = removeFirstNElements(allDocuments, 1000)).size() > 0) {
                Result result = new Query(SYMBOL_DOCUMENTS)
                        .setNumberList("symbols", symbolSubset)
                        .setStringList("sources", sources)
                        .setStringList("documents", documentSubset)
                        .execute();

                while (result.nextRow()) {
                    connections.add(new AbstractMap.SimpleEntry<>(
                            result.getLong(1),
                            new Document.DocumentID(result.getString(2), result.getString(3))
                    ));
                }

                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
             }
        }

        return connections;
    }

    /**
     * The role filter is a fixed quoted literal, and placeholder substitution skips text inside
     * quotes, so it is never rewritten.
     */
    private static final String MAINTAINERS = "SELECT    m.fk_model, m.fk_user " +
                                              "FROM    maintainers m " +
                                              "WHERE    m.fk_model IN :models AND    " +
                                              "m.fk_user IN :users AND    " +
                                              "m.workflow_role = 'MAINTAINER'";
    /**
     * Returns distinct (model id, user) entries for users holding the maintainer role. Both inputs
     * are batched by 1000, nested as in findModelSymbols.
     */
    public Set<Map.Entry<Long, String>> findMaintainers(Collection<Long> usedModels, Collection<String> usedUsers) throws InterruptedException {

        Set<Map.Entry<Long, String>> maintainers = new HashSet<>();

        usedModels = new HashSet<>(usedModels);
        Set<Long> modelSubset;
        while ((modelSubset = removeFirstNElements(usedModels, 1000)).size() > 0) {

            // Refilled for each model batch since the inner loop drains it.
            Set<String> allUsers = new HashSet<>(usedUsers);
            Set<String> userSubset;
            while ((userSubset = removeFirstNElements(allUsers, 1000)).size() > 0) {
                Result result = new Query(MAINTAINERS)
                        .setNumberList("models", modelSubset)
                        .setStringList("users", userSubset)
                        .execute();

                while (result.nextRow()) {
                    maintainers.add(new AbstractMap.SimpleEntry<>(
                            result.getLong(1),
                            result.getString(2)
                    ));
                }

                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            }
        }

        return maintainers;
    }

    private static final String APPROVERS = "SELECT    m.fk_model, m.fk_user " +
                                            "FROM    maintainers m " +
                                            "WHERE    m.fk_model IN :models AND    " +
                                            "m.fk_user IN :users AND    " +
                                            "m.workflow_role = 'APPROVER'";
    /**
     * Same nested batching as findMaintainers, filtered on the approver role.
     */
    public Set<Map.Entry<Long, String>> findApprovers(Collection<Long> usedModels, Collection<String> usedUsers) throws InterruptedException {

        Set<Map.Entry<Long, String>> approvers = new HashSet<>();

        usedModels = new HashSet<>(usedModels);
        Set<Long> modelSubset;
        while ((modelSubset = removeFirstNElements(usedModels, 1000)).size() > 0) {

            Set<String> allUsers = new HashSet<>(usedUsers);
            Set<String> userSubset;
            while ((userSubset = removeFirstNElements(allUsers, 1000)).size() > 0) {
                Result result = new Query(APPROVERS)
                        .setNumberList("models", modelSubset)
                        .setStringList("users", userSubset)
                        .execute();

                while (result.nextRow()) {
                    approvers.add(new AbstractMap.SimpleEntry<>(
                            result.getLong(1),
                            result.getString(2)
                    ));
                }

                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            }
        }

        return approvers;
    }


    private static final String REVIEWERS = "SELECT    m.fk_model, m.fk_user " +
                                            "FROM    maintainers m " +
                                            "WHERE    m.fk_model IN :models AND    " +
                                            "m.fk_user IN :users AND    " +
                                            "m.workflow_role = 'REVIEWER'";
    /**
     * Same nested batching as findMaintainers, filtered on the reviewer role.
     */
    public Set<Map.Entry<Long, String>> findReviewers(Collection<Long> usedModels, Collection<String> usedUsers) throws InterruptedException {

        Set<Map.Entry<Long, String>> reviewers = new HashSet<>();

        usedModels = new HashSet<>(usedModels);
        Set<Long> modelSubset;
        while ((modelSubset = removeFirstNElements(usedModels, 1000)).size() > 0) {

            Set<String> allUsers = new HashSet<>(usedUsers);
            Set<String> userSubset;
            while ((userSubset = removeFirstNElements(allUsers, 1000)).size() > 0) {
                Result result = new Query(REVIEWERS)
                        .setNumberList("models", modelSubset)
                        .setStringList("users", userSubset)
                        .execute();

                while (result.nextRow()) {
                    reviewers.add(new AbstractMap.SimpleEntry<>(
                            result.getLong(1),
                            result.getString(2)
                    ));
                }

                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            }
        }

        return reviewers;
    }


    /**
     * Read fresh on each call, so queries follow whatever workspace the store currently reports.
     */
    private long workspace() {
        return this.store.getCurrentWorkspace().getID();
    }

    private Optional<MTLanguage> language(long languageId) {
        return store.getCurrentLanguages().stream().filter(lang -> lang.getID() == languageId).findAny();
    }

    private MTLanguage language() {
        return store.getCurrentLanguage();
    }

    private Collection<MTLanguage> languages() {
        return store.getCurrentLanguages();
    }

    /**
     * Builds a SQL IN list from distinct numbers. An empty collection yields the single value
     * Long.MIN_VALUE, so the clause stays valid syntax. Example: [3, 5, 3] becomes (3,5) or (5,3),
     * since HashSet order is unspecified.
     */
    protected String numberInList(Collection<? extends Number> idList) {
        if (idList.isEmpty()) {
            return "(" + Long.MIN_VALUE + ")";
        }
        idList = new HashSet<>(idList);
        StringBuilder sb = new StringBuilder();
        Iterator<? extends Number> it = idList.iterator();
        sb.append("(").append(it.next());
        while (it.hasNext()) {
            sb.append(",").append(it.next());
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Same shape as numberInList, but each value is escaped and single-quoted. Example: ["a",
     * "o'k"] becomes ('a','o''k') in some order.
     */
    protected String stringInList(Collection<String> idList) {
        if (idList.isEmpty()) {
            // random placeholder that matches no stored id
            return "('" + UUID.randomUUID().toString() + "')";
        }
        idList = new HashSet<>(idList);
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = idList.iterator();
        sb.append("('").append(escape(it.next())).append("'");
        while (it.hasNext()) {
            sb.append(",'").append(escape(it.next())).append("'");
        }
        sb.append(")");
        return sb.toString();
    }

    // doubles single quotes so a value cannot end its SQL string literal
    private static String escape(String value) {
        // String.valueOf turns a null value into the text null rather than throwing.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Each setter returns a new Query, so calls must be chained and the last result executed.
     * Placeholders are filled by plain text search for ":name", and every occurrence outside a
     * quoted SQL string literal is replaced.
     * No placeholder name may be a prefix of another, or the shorter one would also rewrite the
     * longer.
     */
    private class Query {

        /**
         * Partly filled SQL text; placeholders not yet set remain as :name.
         */
        private final String sql;

        public Query(String sql) {
            this.sql = sql;
        }

        /**
         * Any placeholder left unset is sent to the store as literal text.
         */
        public Result execute() {
            return new Result(store.runUnsafeSQL(this.sql));
        }

        public Query setParameter(String name, String value) {
            // The escaped value is wrapped in quotes, so it reaches SQL as a string literal.
            return new Query(replaceOutsideLiterals(name, "'" + escape(value) + "'"));
        }

        public Query setParameter(String name, Number value) {
            // Numbers go in unquoted through string concatenation; for example, 42L gives 42.
            return new Query(replaceOutsideLiterals(name, value + ""));
        }

        public Query setStringList(String name, Collection<String> value) {
            return new Query(replaceOutsideLiterals(name, stringInList(value)));
        }

        public Query setNumberList(String name, Collection<? extends Number> value) {
            return new Query(replaceOutsideLiterals(name, numberInList(value)));
        }

        /**
         * Scans character by character and flips inLiteral at each single quote. A doubled quote
         * flips it twice, so escaped quotes leave the state unchanged. Example: with name x and
         * text a = :x AND b = ':x', only the first :x is replaced because the second sits between
         * quotes. The replacement is appended without rescanning, so quotes inside it do not
         * change the state.
         */
        private String replaceOutsideLiterals(String name, String replacement) {
            String placeholder = ":" + name;
            StringBuilder sb = new StringBuilder();
            boolean inLiteral = false;
            int i = 0;
            while (i < sql.length()) {
                if (!inLiteral && sql.startsWith(placeholder, i)) {
                    sb.append(replacement);
                    // Skipping the whole placeholder keeps its characters from also being copied
                    // into the output.
                    i += placeholder.length();
                } else {
                    char c = sql.charAt(i++);
                    if (c == '\'') {
                        inLiteral = !inLiteral;
                    }
                    sb.append(c);
                }
            }
            return sb.toString();
        }
    }

    private class Result {

        /**
         * Walks the raw list from runUnsafeSQL, whose first element is read as the header row and
         * whose remaining elements are data rows.
         */
        private final Iterator<List> it;
        private List row;
        /**
         * Maps lower-cased column names to 1-based positions, built from the header row.
         */
        private final Map<String, Integer> columns;

        Result(List result) {
            this.it = result.iterator();
            this.columns = new HashMap<>();

            // An empty result list leaves no header, and nextRow then returns false at once.
            if (it.hasNext()) {
                Object val = it.next();
                // A first element that is not a list is treated as an error message and raised
                // with its text.
                if (!(val instanceof List)) {
                    throw new RuntimeException("Query failed: " + Objects.toString(val));
                }
                List list = (List)val;
                for (int i=0; i<list.size(); i++) {
                    // Lower-casing here and in get(String) makes name lookup case-insensitive; if
                    // a name repeats, the last position wins.
                    String name = ((String)list.get(i)).toLowerCase();
                    columns.put(name, i+1);
                }
            }
        }

        /**
         * Must return true before any get call, since row stays unset until then.
         */
        public boolean nextRow() {
            if (it.hasNext()) {
                row = it.next();
                return true;
            }
            return false;
        }

        public Object get(int column) {
            Object value = row.get(column - 1);
            // A cell holding the text <NULL> is returned as null instead.
            if ("<NULL>".equals(value)) {
                return null;
            }
            return value;
        }

        public Object get(String column) {
            column = column.toLowerCase();
            if (columns.containsKey(column)) {
                return get(columns.get(column));
            }
            throw new IllegalArgumentException("No such column: " + column);
        }

        public String getString(int column) {
            return (String)get(column);
        }

        public String getString(String column) {
            return (String)get(column);
        }

        /**
         * Accepts any Number cell and narrows it to long; a null cell fails when longValue is
         * called.
         */
        public Long getLong(int column) {
            return ((Number)get(column)).longValue();
        }

        public Long getLong(String column) {
            return ((Number)get(column)).longValue();
        }

        public Integer getInt(int column) {
            return ((Number)get(column)).intValue();
        }

        public Integer getInt(String column) {
            return ((Number)get(column)).intValue();
        }

    }

    /**
     * Moves up to n elements from collection into a new set, removing them through the iterator,
     * so the source must support removal and shrinks on each call. Which elements are taken
     * follows the collection's iteration order, which is unspecified for the HashSets passed here.
     * Example: with 1200 elements and n of 1000, the first call returns 1000 and leaves 200. The
     * next call returns 200, and then an empty set ends the caller's loop.
     */
    private <T> Set<T> removeFirstNElements(Collection<T> collection, int n) {
        Set<T> result = new HashSet<T>();
        int count = 0;
        Iterator<T> it = collection.iterator();
        // count++ < n is tested before hasNext, so at most n elements are taken even when more
        // remain.
        while (count++ < n && it.hasNext()) {
            result.add(it.next());
            it.remove();
        }
        return result;
    }

}
