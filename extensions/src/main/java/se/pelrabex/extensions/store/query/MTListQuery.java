/*
 * Narrows a query to lists, selected by IDs or UUIDs, through a named query, or all of them, then
 * filtered by pattern or change date and sorted. withPattern and withChangesSince are redeclared
 * to return MTListQuery rather than MTQuery.
 */
package se.pelrabex.extensions.store.query;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A query on the lists of a workspace.
 */
public interface MTListQuery extends MTQuery, MTPatternQuery, MTDateFilterQuery, MTSortableQuery {

    MTListQuery select(List<Long> ids);

    MTListQuery selectByUUID(List<String> uuids);

    MTListQuery selectAll();

    MTListQuery selectByNamedQuery(MTNamedQuery query);

    MTListQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    MTListQuery withChangesSince(Date date);

    MTListQuery sort(SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale);
}
