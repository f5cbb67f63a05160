/*
 * Content filter over the store's lists: with no search it selects all lists, and a search turns a
 * list query into a pattern query in the given language.
 */
package se.pelrabex.mt.selectors.filters;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTListQuery;
import se.pelrabex.extensions.store.query.MTQuery;

public class ListFilter extends AbstractContentFilter {

    public ListFilter(MTStore store) {
        super(store);
    }

    @Override
    MTQuery filterContent(MTQuery query, String searchString, MTLanguage language) {
        // Any query that is not a list query passes through unchanged, and the search string goes
        // to withPattern exactly as given.
        if (query instanceof MTListQuery) {
            return ((MTListQuery) query).withPattern(searchString, language, false, true);
        }
        return query;
    }

    @Override
    MTQuery allContent() {
        return createQuery().lists().selectAll();
    }
}
