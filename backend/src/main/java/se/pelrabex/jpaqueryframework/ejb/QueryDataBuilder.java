package se.pelrabex.jpaqueryframework.ejb;

import java.util.List;

/**
 * Handed to custom query parameters and restriction modifiers while a query is prepared.
 */
public final class QueryDataBuilder {

    private final QueryData queryData;

    QueryDataBuilder(QueryData queryData) {
        this.queryData = queryData;
    }

    public QueryData getQueryData() {
        return queryData;
    }

    public QueryPathData getPathData() {
        return queryData.getPathData();
    }

    /**
     * Sets the restrictions that pick the collection element a sort through a collection uses.
     */
    public QueryDataBuilder withSortRestrictions(List<QuerySortRestriction> sortRestrictions) {
        queryData.getSortRestrictions().clear();
        queryData.getSortRestrictions().addAll(sortRestrictions);
        return this;
    }
}
