package se.pelrabex.tpp2.generators.sql;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;

/**
 * Selected ids per action object. The null key holds the ids selected for every action object
 * without a key of its own; an action object with a key gets exactly the ids under that key.
 */
final class Selection
{

    private final Map<Long, Set<Long>> sets = new HashMap<>();

    private Selection()
    {
    }

    static Selection empty()
    {
        return new Selection();
    }

    /**
     * The same ids for every action object.
     */
    static Selection of(Collection<Long> ids)
    {
        Selection selection = new Selection();
        selection.sets.put(null, new LinkedHashSet<>(ids));
        return selection;
    }

    /**
     * Each given action object selects itself, all others nothing.
     */
    static Selection identity(Collection<Long> actionObjects)
    {
        Selection selection = new Selection();
        for (Long id : actionObjects)
            selection.sets.put(id, new LinkedHashSet<>(Set.of(id)));
        return selection;
    }

    /**
     * Gives the action object a key of its own, empty until ids are added.
     */
    void touch(Long actionObject)
    {
        sets.computeIfAbsent(actionObject, key -> new LinkedHashSet<>());
    }

    void add(Long actionObject, Long id)
    {
        sets.computeIfAbsent(actionObject, key -> new LinkedHashSet<>()).add(id);
    }

    Set<Long> get(Long actionObject)
    {
        Set<Long> set = sets.containsKey(actionObject) ? sets.get(actionObject) : sets.get(null);
        return set == null ? Collections.emptySet() : set;
    }

    Set<Long> keys()
    {
        return sets.keySet();
    }

    Selection and(Selection other)
    {
        return merge(other, (left, right) -> {
            left.retainAll(right);
            return left;
        });
    }

    Selection or(Selection other)
    {
        return merge(other, (left, right) -> {
            left.addAll(right);
            return left;
        });
    }

    /**
     * Every key of either side is combined from the two sides' sets for that key.
     */
    private Selection merge(Selection other, BinaryOperator<Set<Long>> merger)
    {
        Selection result = new Selection();
        Set<Long> keys = new HashSet<>(sets.keySet());
        keys.addAll(other.sets.keySet());
        for (Long key : keys)
            result.sets.put(key, merger.apply(new LinkedHashSet<>(get(key)), new LinkedHashSet<>(other.get(key))));
        return result;
    }

    Map<Long, Set<Long>> toMap()
    {
        return sets;
    }
}
