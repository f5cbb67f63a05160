/*
 * Narrows a query to attribute types. It selects them by IDs or UUIDs, through a named query, all
 * of them or only the unused ones, then filters by pattern, change date or missing translations,
 * and sorts. Every method returns MTAttributeTypeQuery, overriding the MTQuery-returning versions
 * of the mixed-in interfaces, so calls chain without a cast.
 */
package se.pelrabex.extensions.store.query;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A query on the attribute types of a workspace.
 */
public interface MTAttributeTypeQuery extends MTQuery, MTPatternQuery, MTDateFilterQuery, MTSortableQuery {

    MTAttributeTypeQuery select(List<Long> ids);

    MTAttributeTypeQuery selectAll();

    MTAttributeTypeQuery selectUnused();

    MTAttributeTypeQuery selectByUUID(List<String> uuids);

    MTAttributeTypeQuery selectByNamedQuery(MTNamedQuery namedQuery);

    MTAttributeTypeQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    MTAttributeTypeQuery withChangesSince(Date date);

    MTAttributeTypeQuery sort(SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale);

    MTAttributeTypeQuery withMissingTranslations();
}
