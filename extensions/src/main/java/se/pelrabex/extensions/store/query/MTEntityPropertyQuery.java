/*
 * Narrows a query to entity properties, selected all or by UUID, matched by pattern and sorted.
 * withSymbolFilter and withModelFilter each take a list of MTNamedQuery rather than a single one,
 * and each step returns MTEntityPropertyQuery.
 */
package se.pelrabex.extensions.store.query;

import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A query on the entity properties of a workspace.
 */
public interface MTEntityPropertyQuery extends MTQuery, MTPatternQuery, MTSortableQuery {

    MTEntityPropertyQuery selectAll();

    MTEntityPropertyQuery selectByUUID(List<String> uuids);

    MTEntityPropertyQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    MTEntityPropertyQuery withSymbolFilter(List<MTNamedQuery> filter);

    MTEntityPropertyQuery withModelFilter(List<MTNamedQuery> filter);

    MTEntityPropertyQuery sort(SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale);
}
