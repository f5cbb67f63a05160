/*
 * Narrows a query to colour schemes, selected by IDs or titles, through a named query, or all of
 * them, then filtered by pattern. Each method returns MTColorSchemeQuery, so calls chain without
 * casts.
 */
package se.pelrabex.extensions.store.query;

import java.util.List;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A query on the colour schemes of a workspace.
 */
public interface MTColorSchemeQuery extends MTQuery, MTPatternQuery {

    MTColorSchemeQuery select(List<Long> ids);

    MTColorSchemeQuery selectAll();

    MTColorSchemeQuery selectByTitles(List<String> titles);

    MTColorSchemeQuery selectByNamedQuery(MTNamedQuery namedQuery);

    MTColorSchemeQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);
}
