package se.pelrabex.jpaqueryframework.ejb;

import java.util.List;

/**
 * A condition on one attribute: its value is one of the values, none of them, or the greatest
 * value among the rows that share the resource's identifying attribute.
 */
public final class QueryRestriction<T> {

    enum Type {
        IN,
        NOT_IN,
        MAX_EQ
    }

    private final ResourceSingleAttribute<?, ?> attribute;
    private final Type type;
    private final List<T> values;

    private QueryRestriction(ResourceSingleAttribute<?, ?> attribute, Type type, List<T> values) {
        this.attribute = attribute;
        this.type = type;
        this.values = values;
    }

    public static <T> QueryRestriction<T> in(ResourceSingleAttribute<?, ?> attribute, List<T> values) {
        return new QueryRestriction<>(attribute, Type.IN, List.copyOf(values));
    }

    public static <T> QueryRestriction<T> notIn(ResourceSingleAttribute<?, ?> attribute, List<T> values) {
        return new QueryRestriction<>(attribute, Type.NOT_IN, List.copyOf(values));
    }

    /**
     * Keeps the rows whose value is the greatest among the rows with the same identity, for example
     * the latest revision of each model.
     */
    public static <T> QueryRestriction<T> maxEq(ResourceSingleAttribute<?, ?> attribute) {
        return new QueryRestriction<>(attribute, Type.MAX_EQ, List.of());
    }

    public ResourceSingleAttribute<?, ?> attribute() {
        return attribute;
    }

    Type type() {
        return type;
    }

    public List<T> values() {
        return values;
    }
}
