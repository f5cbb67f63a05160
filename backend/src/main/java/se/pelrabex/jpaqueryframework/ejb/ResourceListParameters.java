/*
 * Binds the paging, sorting and filtering query parameters of a list request. Every field is a
 * String, so JAX-RS accepts any text, such as "abc" for startAt, without rejecting the request. A
 * parameter that is absent leaves its field null.
 */
package se.pelrabex.jpaqueryframework.ejb;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.QueryParam;

/**
 * Paging, sorting and filtering parameters of a list request. The values are kept as sent; the
 * query bean checks them and answers 400 for values it cannot use.
 */
public class ResourceListParameters {

    @QueryParam(QueryParameters.START_AT)
    @Parameter(description = "Index of the first item to return.", schema = @Schema(type = "integer", defaultValue = "0"))
    private String startAt;

    /**
     * The documented default of 10 matches QueryParameters.DEFAULT_PAGE_SIZE.
     */
    @QueryParam(QueryParameters.MAX_RESULTS)
    @Parameter(description = "Number of items to return.", schema = @Schema(type = "integer", defaultValue = "10"))
    private String maxResults;

    @QueryParam(QueryParameters.SORT_BY)
    @Parameter(description = "Path of the attribute to sort by.")
    private String sortBy;

    /**
     * Kept as text, so a value such as "yes" reaches the query bean unchanged.
     */
    @QueryParam(QueryParameters.ASCENDING)
    @Parameter(description = "Sort order.", schema = @Schema(type = "boolean", defaultValue = "true"))
    private String ascending;

    @QueryParam(QueryParameters.FILTER)
    @Parameter(description = "Case-insensitive text match; '*' is a wildcard.")
    private String filter;

    @QueryParam(QueryParameters.FILTER_FIELDS)
    @Parameter(description = "Comma-separated paths that the filter searches.")
    private String filterFields;

    public String getStartAt() {
        return startAt;
    }

    public String getMaxResults() {
        return maxResults;
    }

    public String getSortBy() {
        return sortBy;
    }

    public String getAscending() {
        return ascending;
    }

    public String getFilter() {
        return filter;
    }

    public String getFilterFields() {
        return filterFields;
    }
}
