package se.pelrabex.mt.web.beans.store;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapper class for {@link EntityManager#createNativeQuery}. It supports
 * batching of the values of one list parameter.
 * 
 * The following placeholders are substituted:
 * <br><br><b>?</b>: to be replaced by a static value, ie one specific
 * value of arbitrary type
 * <br><br><b>:list</b>: to be replaced by the current sub-set of values
 * in a list. An empty sub-set is rendered as an IN-list of a dummy
 * value (UUID for String, and {@link Long#MIN_VALUE} for Long).
 *
 * @param <ListType> The type of the values to be batched
 */
public abstract class NativeQuery<ListType> {

    private final EntityManager em;
    private final String sql;
    private final String[] params;
    private Collection<ListType> values;
    private Set<Integer> listIndices = new HashSet<>();
    private final Set<Integer> stringIndices = new HashSet<>();
    private final List<String> boundValues = new ArrayList<>();
    private int batchSize = 1000;

    private NativeQuery(EntityManager em, String sql) {
        this.em = em;
        // One slot per '?' in the SQL, including any '?' inside literals or comments.
        params = new String[countParams(sql)];
        this.sql = sql;
        this.values = values;
    }

    /**
     * Renders one batch as a parenthesised SQL IN-list.
     */
    abstract String toInList(Collection<ListType> values);

    /**
     * Set batch size for this native query. Max 1000.
     * 
     * @param batchSize the number of list values per executed statement
     */
    public NativeQuery<ListType> setBatchSize(int batchSize) {
        // Values above 1000 are rejected; the default is 1000.
        if (batchSize > 1000) {
            throw new IllegalArgumentException(
                    "Batch size > 1000 could fail in DBMS");
        }
        this.batchSize = batchSize;
        return this;
    }

    public NativeQuery<ListType> setParam(int index, Number value) {
        // Indices are 1-based, as in JDBC, and turned 0-based below.
        if (index > params.length) {
            throw new IllegalArgumentException(
                    "Index " + index + " is not within bounds "
                            + "for param count " + params.length);
        }

        index--;
        // Numbers are inlined into the SQL text as their toString. A null number ends up as the
        // text null.
        params[index] = value == null ? null : value + "";
        // A later call on the same index overrides an earlier list or string setting.
        listIndices.remove(index);
        stringIndices.remove(index);
        return this;
    }

    public NativeQuery<ListType> setParam(int index, String value) {
        if (index > params.length) {
            throw new IllegalArgumentException(
                    "Index " + index + " is not within bounds "
                            + "for param count " + params.length);
        }

        index--;
        params[index] = value;
        listIndices.remove(index);
        if (value == null) {
            stringIndices.remove(index);
        } else {
            stringIndices.add(index);
        }
        return this;
    }

    public NativeQuery<ListType> setListParam(
            int index, Collection<ListType> values) {

        if (index > params.length) {
            throw new IllegalArgumentException(
                    "Index " + index + " is not within bounds "
                            + "for param count " + params.length);
        }
        // Only one collection is accepted. The same collection may be set at several indices, and
        // each one gets the same batch.
        if (this.values != null && this.values != values) {
            throw new IllegalArgumentException(
                    "Only one list parameter is supported.");
        }

        index--;
        this.values = values;
        listIndices.add(index);
        stringIndices.remove(index);
        return this;
    }

    public JPQLResultSet getResultSet() {

        List allResults = new ArrayList<>();
        // Results of all batches are concatenated, batch by batch, into one result set.
        execute(query -> allResults.addAll(query.getResultList()));
        return new JPQLResultSet(allResults);
    }

    public void executeUpdate() {
        execute(Query::executeUpdate);
    }

    private void execute(Consumer<Query> queryHandler) {

        if (!listIndices.isEmpty() && values == null) {
            throw new IllegalStateException(
                    "List parameter has not been set.");
        }

        String preparedSql = prepareStatic();
        if (preparedSql.contains(":list")) {

            // Works on a copy so the caller's collection is not drained. Example: 2500 values with
            // batch size 1000 run three statements with 1000, 1000 and 500 values. An empty list
            // runs one statement with the dummy IN-list.
            Collection<ListType> fullList = new ArrayList<>(values);
            Collection<ListType> subset;
            boolean first = true;

            while ((subset = removeBatch(fullList)).size() > 0 || first) {
                first = false;

                String batchSql = preparedSql.replace(
                        ":list", toInList(subset));
                queryHandler.accept(createBoundQuery(batchSql));
            }

        } else {
            queryHandler.accept(createBoundQuery(preparedSql));
        }
    }

    private Query createBoundQuery(String preparedSql) {
        Query query = em.createNativeQuery(preparedSql);
        // Positional parameters ?1..?n follow the order of boundValues. Every batch binds the same
        // string values.
        for (int i = 0; i < boundValues.size(); i++) {
            query.setParameter(i + 1, boundValues.get(i));
        }
        return query;
    }

    private String prepareStatic() {

        // Rebuilt on each execute, so repeated runs do not pile up bound values.
        boundValues.clear();
        String[] parts = sql.split("\\?");
        StringBuilder builder = new StringBuilder();
        int paramIndex = 0;
        if (sql.startsWith("?")) {
            builder.append(getStaticParamValue(0)); // XXX dirty HACK, adjust
            paramIndex++;                           //     for the 1st split
        }
        for (int i = paramIndex; i < parts.length; i++) {
            builder.append(parts[i]);
            // If paramIndex is a list index just append the placeholder,
            // will be replaced with batched list values at a later stage:
            if (paramIndex < params.length) {
                // Each part is followed by the parameter of the same position. Example: "a=? and b
                // in ?" with 5 and a list gives "a=5 and b in :list".
                builder.append(getStaticParamValue(paramIndex));
            }
            paramIndex++;
        }
        return builder.toString();
    }

    private String getStaticParamValue(int index) {

        // If index is a list index then only insert list placeholder,
        // as the list will be batched and replaced later:
        if (listIndices.contains(index)) {
            return ":list";
        }
        // String values are passed as positional bind parameters:
        if (stringIndices.contains(index)) {
            boundValues.add(params[index]);
            // The number equals the count bound so far, so ?1, ?2 match the setParameter order in
            // createBoundQuery.
            return "?" + boundValues.size();
        }
        // Numbers and params never set are inlined as text; an unset one yields null.
        return params[index];
    }

    private int countParams(String sql) {

        Pattern pattern = Pattern.compile("\\?");
        Matcher matcher = pattern.matcher(sql);
        int count = 0;

        while (matcher.find()) {
            count++;
        }

        return count;
    }

    /**
     * Removes and returns up to batchSize elements from the given collection.
     */
    private List<ListType> removeBatch(Collection<ListType> collection) {

        List<ListType> result = new ArrayList<>();
        int count = 0;
        Iterator<ListType> it = collection.iterator();

        while (count++ < batchSize && it.hasNext()) {
            result.add(it.next());
            it.remove();
        }

        return result;
    }

    public static class Strings extends NativeQuery<String> {

        public Strings(EntityManager em, String sql) {
            super(em, sql);
        }

        @Override
        String toInList(Collection<String> values) {
            if (values.isEmpty()) {
                return "('" + UUID.randomUUID().toString() + "')";
            }
            // Duplicates are dropped. HashSet order is unspecified, so the IN-list order may vary.
            values = new HashSet<>(values);
            StringBuilder sb = new StringBuilder();
            Iterator<String> it = values.iterator();
            // Single quotes are doubled so values stay inside their literals
            sb.append("('").append(String.valueOf(it.next()).replace("'", "''")).append("'");
            while (it.hasNext()) {
                sb.append(",'").append(String.valueOf(it.next()).replace("'", "''")).append("'");
            }
            sb.append(")");
            return sb.toString();
        }

    }

    public static class Longs extends NativeQuery<Long> {

        public Longs(EntityManager em, String sql) {
            super(em, sql);
        }

        @Override
        String toInList(Collection<Long> values) {
            if (values.isEmpty()) {
                return "(-9223372036854775808)";
            }
            values = new HashSet<>(values);
            StringBuilder sb = new StringBuilder();
            Iterator<Long> it = values.iterator();
            // Longs need no quoting and are appended as their decimal text.
            sb.append("(").append(it.next());
            while (it.hasNext()) {
                sb.append(",").append(it.next());
            }
            sb.append(")");
            return sb.toString();
        }

    }

}
