package se.pelrabex.jpaqueryframework.ejb;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a query that custom parameters and restriction modifiers may read and extend.
 */
public final class QueryData {

    private final QueryPathData pathData;
    private final String sortBy;
    private final List<QueryRestriction<?>> restrictions = new ArrayList<>();
    private final List<QuerySortRestriction> sortRestrictions = new ArrayList<>();

    QueryData(QueryPathData pathData, String sortBy) {
        this.pathData = pathData;
        this.sortBy = sortBy;
    }

    public QueryPathData getPathData() {
        return pathData;
    }

    /**
     * The sort path of the request, or null when it names none.
     */
    public String getSortBy() {
        return sortBy;
    }

    /**
     * Restrictions added to the query besides those of the path and the request parameters.
     */
    public List<QueryRestriction<?>> getRestrictions() {
        return restrictions;
    }

    List<QuerySortRestriction> getSortRestrictions() {
        return sortRestrictions;
    }
}
