package se.pelrabex.mt.tools.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A prefix tree (trie) of values that are sequences of components, such as strings of
 * characters. It finds the values that start with a prefix and the longest extension all of them
 * share. Subclasses say how a value splits into components and how values are built.
 *
 * @param <V> the type of the values
 * @param <C> the type of the components
 */
public abstract class PrefixTree<V, C> {

    private final Node<V, C> root = new Node<>();

    /**
     * @return a value with no components
     */
    protected abstract V empty();

    /**
     * @return the number of components of the value
     */
    protected abstract int length(V value);

    protected abstract C componentAt(V value, int index);

    /**
     * Extends a value by one component while the common extension of a prefix is built.
     *
     * @param current        the value built so far
     * @param currentIsMatch whether the value built so far is itself one of the stored values
     * @param suffix         the rest, from this component on, of a stored value it leads to
     * @param component      the component to add
     */
    protected abstract V merge(V current, boolean currentIsMatch, V suffix, C component);

    /**
     * @return the part of the value from the component at beginIndex on
     */
    protected abstract V sub(V value, int beginIndex);

    /**
     * Combines a value with an equal one added later.
     */
    protected abstract V mergeDuplicates(V value1, V value2);

    public void add(V value) {
        Node<V, C> node = root;
        for (int i = 0; i < length(value); i++) {
            node = node.children.computeIfAbsent(componentAt(value, i), c -> new Node<>());
        }
        node.value = node.value == null ? value : mergeDuplicates(node.value, value);
    }

    /**
     * @return the stored values that start with the prefix, the prefix itself included
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<V> match(V prefix) {
        List<V> result = new ArrayList<>();
        Node<V, C> node = find(prefix);
        if (node != null) {
            collect(node, result);
        }
        if (!result.isEmpty() && result.get(0) instanceof Comparable) {
            Collections.sort((List) result);
        }
        return result;
    }

    /**
     * The longest value that every stored value starting with the prefix starts with.
     *
     * @return that value, or empty when no stored value starts with the prefix
     */
    public Optional<V> longestCommon(V prefix) {
        Node<V, C> node = find(prefix);
        if (node == null || !hasValues(node)) {
            return Optional.empty();
        }
        V current = empty();
        Node<V, C> walk = root;
        int depth = 0;
        for (int i = 0; i < length(prefix); i++) {
            C component = componentAt(prefix, i);
            Node<V, C> next = walk.children.get(component);
            current = merge(current, walk.value != null, sub(firstValue(next), depth), component);
            walk = next;
            depth++;
        }
        while (walk.value == null && walk.children.size() == 1) {
            Map.Entry<C, Node<V, C>> only = walk.children.entrySet().iterator().next();
            current = merge(current, false, sub(firstValue(only.getValue()), depth), only.getKey());
            walk = only.getValue();
            depth++;
        }
        return Optional.of(current);
    }

    private Node<V, C> find(V prefix) {
        Node<V, C> node = root;
        for (int i = 0; i < length(prefix) && node != null; i++) {
            node = node.children.get(componentAt(prefix, i));
        }
        return node;
    }

    private static <V, C> boolean hasValues(Node<V, C> node) {
        if (node.value != null) {
            return true;
        }
        for (Node<V, C> child : node.children.values()) {
            if (hasValues(child)) {
                return true;
            }
        }
        return false;
    }

    private static <V, C> V firstValue(Node<V, C> node) {
        Node<V, C> walk = node;
        while (walk.value == null) {
            walk = walk.children.values().iterator().next();
        }
        return walk.value;
    }

    private static <V, C> void collect(Node<V, C> node, List<V> result) {
        if (node.value != null) {
            result.add(node.value);
        }
        for (Node<V, C> child : node.children.values()) {
            collect(child, result);
        }
    }

    private static final class Node<V, C> {

        private final Map<C, Node<V, C>> children = new LinkedHashMap<>();
        private V value;
    }
}
