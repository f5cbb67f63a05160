/*
 * Narrows a query to images, selected by IDs or UUIDs, through a named query, or all of them, then
 * matched by pattern. Each step returns MTImageQuery, so chained calls keep that type.
 */
package se.pelrabex.extensions.store.query;

import java.util.List;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A query on the images of a workspace.
 */
public interface MTImageQuery extends MTQuery, MTPatternQuery {

    MTImageQuery select(List<Long> ids);

    MTImageQuery selectByUUID(List<String> uuids);

    MTImageQuery selectAll();

    MTImageQuery selectByNamedQuery(MTNamedQuery namedQuery);

    MTImageQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);
}
