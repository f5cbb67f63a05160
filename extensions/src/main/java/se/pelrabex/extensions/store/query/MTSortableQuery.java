package se.pelrabex.extensions.store.query;

import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A query whose result can be sorted by a column.
 */
public interface MTSortableQuery {

    /**
     * @param language the language of the titles sorted by
     * @param sortLocale the locale whose collation is used
     */
    MTQuery sort(MTQuery.SortColumn column, boolean ascending, MTLanguage language, Locale sortLocale);
}
