package se.pelrabex.jpaqueryframework.ejb;

import java.util.List;

/**
 * Picks the element of a collection that a sort through that collection uses, for example the
 * title in one language: the attribute at the path must be one of the values.
 */
public final class QuerySortRestriction {

    private final String path;
    private final List<String> values;

    private QuerySortRestriction(String path, List<String> values) {
        this.path = path;
        this.values = values;
    }

    public static QuerySortRestriction in(String path, List<String> values) {
        return new QuerySortRestriction(path, List.copyOf(values));
    }

    String path() {
        return path;
    }

    List<String> values() {
        return values;
    }
}
