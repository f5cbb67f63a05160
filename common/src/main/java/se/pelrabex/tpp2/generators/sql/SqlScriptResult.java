package se.pelrabex.tpp2.generators.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A script turned into selects by {@link SqlGenerator}. Before evaluation the values of the
 * markers it needs are supplied, either for one action object with {@link #prepare(Map)} or for
 * all of them with {@link #prepareForBatch(String, String)}. The values are ids; they are checked
 * to be numbers and go into the selects as numbers.
 */
public class SqlScriptResult
{

    public enum ResultType
    {
        DOCUMENT, MODEL, SYMBOL
    }

    /**
     * The values a script needs at evaluation time.
     */
    public enum PreparedStatementMarkers
    {
        /**
         * Id of the symbol or model the list is evaluated for.
         */
        ACTION_OBJECT_ID,
        /**
         * Id of the workspace whose models are searched.
         */
        SNAPSHOT_ID,
        REPOSITORY_ID
    }

    private final ScriptPlan.Node root;
    private final ResultType resultType;
    private final Set<PreparedStatementMarkers> neededMarkers;
    private final Map<PreparedStatementMarkers, Long> values = new EnumMap<>(PreparedStatementMarkers.class);
    private boolean batch;

    SqlScriptResult(ScriptPlan.Node root, ResultType resultType, Set<PreparedStatementMarkers> neededMarkers)
    {
        this.root = root;
        this.resultType = resultType;
        this.neededMarkers = Collections.unmodifiableSet(neededMarkers);
    }

    public ResultType getResultType()
    {
        return resultType;
    }

    public Set<PreparedStatementMarkers> getNeededMarkers()
    {
        return neededMarkers;
    }

    /**
     * Sets the marker values for {@link #evaluate(DatabaseReader)}. Markers the script does not
     * need are ignored.
     *
     * @throws IllegalArgumentException when a value is not a number
     */
    public void prepare(Map<PreparedStatementMarkers, String> markerValues)
    {
        values.clear();
        for (Map.Entry<PreparedStatementMarkers, String> entry : markerValues.entrySet()) {
            if (neededMarkers.contains(entry.getKey()))
                values.put(entry.getKey(), parse(entry.getKey(), entry.getValue()));
        }
        batch = false;
    }

    /**
     * Sets the marker values for {@link #evaluateAsBatch(DatabaseReader)}.
     *
     * @throws IllegalArgumentException when a value is not a number
     */
    public void prepareForBatch(String repositoryId, String snapshotId)
    {
        values.clear();
        values.put(PreparedStatementMarkers.REPOSITORY_ID, parse(PreparedStatementMarkers.REPOSITORY_ID, repositoryId));
        values.put(PreparedStatementMarkers.SNAPSHOT_ID, parse(PreparedStatementMarkers.SNAPSHOT_ID, snapshotId));
        batch = true;
    }

    /**
     * The ids the script selects for the action object given to {@link #prepare(Map)}.
     */
    public Collection<Long> evaluate(DatabaseReader<Long> reader)
    {
        if (batch)
            throw new IllegalStateException("Prepared for batch evaluation");
        Long actionObjectId = neededMarkers.contains(PreparedStatementMarkers.ACTION_OBJECT_ID)
            ? value(PreparedStatementMarkers.ACTION_OBJECT_ID)
            // Nothing refers to the action object: any id selects the same.
            : Long.valueOf(0L);
        ScriptPlan.Evaluation evaluation = new ScriptPlan.Evaluation(reader,
            value(PreparedStatementMarkers.REPOSITORY_ID), snapshotId(), actionObjectId);
        return new ArrayList<>(root.evaluate(evaluation).get(null));
    }

    /**
     * The ids the script selects, per action object id. The ids under the null key are those for
     * every action object without a key of its own.
     */
    public Map<Long, Collection<Long>> evaluateAsBatch(DatabaseReader<Long> reader)
    {
        if ( !batch)
            throw new IllegalStateException("Not prepared for batch evaluation");
        ScriptPlan.Evaluation evaluation = new ScriptPlan.Evaluation(reader,
            value(PreparedStatementMarkers.REPOSITORY_ID), snapshotId(), null);
        Map<Long, Collection<Long>> result = new HashMap<>();
        root.evaluate(evaluation).toMap().forEach((key, ids) -> result.put(key, new ArrayList<>(ids)));
        return result;
    }

    private Long snapshotId()
    {
        return neededMarkers.contains(PreparedStatementMarkers.SNAPSHOT_ID)
            ? value(PreparedStatementMarkers.SNAPSHOT_ID)
            : null;
    }

    private long value(PreparedStatementMarkers marker)
    {
        Long value = values.get(marker);
        if (value == null)
            throw new IllegalStateException("No value supplied for " + marker);
        return value;
    }

    private static Long parse(PreparedStatementMarkers marker, String value)
    {
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException | NullPointerException ex) {
            throw new IllegalArgumentException("The value of " + marker + " is not an id: " + value, ex);
        }
    }
}
