/*
 * Narrows a query to document types. It selects them all, only the unused ones, by IDs or UUIDs,
 * or through a named query, then filters by pattern, change date or missing translations. Results
 * are sorted by a SortColumn in a given language and locale. Every step returns
 * MTDocumentTypeQuery, so calls chain.
 */
package se.pelrabex.extensions.store.query;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A query on the document types of a workspace.
 */
public interface MTDocumentTypeQuery extends MTQuery, MTPatternQuery, MTDateFilterQuery, MTSortableQuery {

    MTDocumentTypeQuery select(List<Long> ids);

    MTDocumentTypeQuery selectByUUID(List<String> uuids);

    MTDocumentTypeQuery selectAll();

    MTDocumentTypeQuery selectUnused();

    MTDocumentTypeQuery selectByNamedQuery(MTNamedQuery namedQuery);

    MTDocumentTypeQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    MTDocumentTypeQuery withChangesSince(Date date);

    MTDocumentTypeQuery withMissingTranslations();

    MTDocumentTypeQuery sort(SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale);
}
