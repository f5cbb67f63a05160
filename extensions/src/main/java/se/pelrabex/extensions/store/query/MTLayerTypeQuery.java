/*
 * Narrows a query to layer types. It selects them all, only the unused ones, by IDs or UUIDs, or
 * through a named query, then filters by pattern or missing translations. Results are sorted by a
 * column, ascending or descending, in a language and locale. Each step returns MTLayerTypeQuery,
 * so chains keep the type.
 */
package se.pelrabex.extensions.store.query;

import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A query on the layer types of a workspace.
 */
public interface MTLayerTypeQuery extends MTQuery, MTPatternQuery, MTSortableQuery {

    MTLayerTypeQuery select(List<Long> ids);

    MTLayerTypeQuery selectByUUID(List<String> uuids);

    MTLayerTypeQuery selectAll();

    MTLayerTypeQuery selectUnused();

    MTLayerTypeQuery selectByNamedQuery(MTNamedQuery namedQuery);

    MTLayerTypeQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    MTLayerTypeQuery withMissingTranslations();

    MTLayerTypeQuery sort(SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale);
}
