package se.pelrabex.jpaqueryframework.ejb;

import java.util.Set;

/**
 * Names and defaults of the query parameters that every list request understands.
 */
public final class QueryParameters {

    public static final int DEFAULT_PAGE_SIZE = 10;

    public static final String START_AT = "startAt";
    public static final String MAX_RESULTS = "maxResults";
    public static final String SORT_BY = "sortBy";
    public static final String ASCENDING = "ascending";
    public static final String FILTER = "filter";
    public static final String FILTER_FIELDS = "filterFields";
    public static final String PROJECTION = "projection";
    public static final String FIELDS = "fields";

    /**
     * Parameters that never restrict on an attribute.
     */
    public static final Set<String> RESERVED_QUERY_PARAM_NAMES = Set.of(START_AT, MAX_RESULTS, SORT_BY,
            ASCENDING, FILTER, FILTER_FIELDS, PROJECTION, FIELDS);

    private QueryParameters() {
    }
}
