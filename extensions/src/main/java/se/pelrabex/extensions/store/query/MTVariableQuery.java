/*
 * Declares how a variable query picks its entries: by ID, key, type, named query or unused
 * document roots. It then narrows them by pattern or by change date, and sorts them. Each method
 * declared here returns MTVariableQuery, so the calls chain.
 */
package se.pelrabex.extensions.store.query;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A query on the variables of a workspace.
 */
public interface MTVariableQuery extends MTQuery, MTPatternQuery, MTDateFilterQuery, MTSortableQuery {

    MTVariableQuery select(List<Long> ids);

    MTVariableQuery selectByKeys(List<String> keys);

    MTVariableQuery selectAll();

    MTVariableQuery selectUnusedDocumentRoots();

    MTVariableQuery selectByNamedQuery(MTNamedQuery namedQuery);

    MTVariableQuery selectByTypes(List<String> types);

    MTVariableQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    MTVariableQuery withChangesSince(Date date);

    /**
     * Redeclares the inherited sort with a variable return type, so sorting keeps the chain typed.
     */
    MTVariableQuery sort(SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale);
}
