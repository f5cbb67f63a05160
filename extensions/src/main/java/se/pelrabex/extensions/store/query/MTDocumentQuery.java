/*
 * Narrows a query to documents of the document store. It selects them all, only the unused ones,
 * by IDs or UUIDs, from a list or through a named query. It then filters by pattern, change date,
 * type, owner, group, creator, last modifier or document root, and sorts. The context methods
 * override MTContextQuery's versions so that they too return MTDocumentQuery, and every step
 * chains without casts.
 */
package se.pelrabex.extensions.store.query;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;

/**
 * A query on the documents of the document store of a workspace.
 */
public interface MTDocumentQuery extends MTQuery, MTPatternQuery, MTDateFilterQuery, MTSortableQuery, MTContextQuery {

    MTDocumentQuery selectUnused();

    MTDocumentQuery select(List<Long> ids);

    MTDocumentQuery selectByUUID(List<String> uuids);

    MTDocumentQuery select(MTList list);

    MTDocumentQuery selectAll();

    MTDocumentQuery selectByNamedQuery(MTNamedQuery namedQuery);

    MTDocumentQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    MTDocumentQuery withChangesSince(Date date);

    /**
     * includeNoDocumentTypes decides whether documents without any document type are kept as well
     * as those of the given types.
     */
    MTDocumentQuery withTypes(boolean includeNoDocumentTypes, MTDocumentTypeHeader... types);

    MTDocumentQuery withMissingTranslations();

    MTDocumentQuery sort(SortColumn sortColumn, boolean ascending, MTLanguage sortLanguage, Locale sortLocale);

    MTDocumentQuery withOwners(MTUserHeader... owners);

    MTDocumentQuery withGroups(MTGroupHeader... groups);

    MTDocumentQuery withCreators(MTUserHeader... creators);

    MTDocumentQuery withLastModifiedBy(MTUserHeader... modifiers);

    /**
     * Document roots are given as MTVariable values; includeNoDocumentRoots plays the same part
     * for documents without a root.
     */
    MTDocumentQuery withDocumentRoots(boolean includeNoDocumentRoots, MTVariable... roots);

    MTDocumentQuery storeContexts(ResultContext... contexts);

    /**
     * includeInitialRevisions decides whether initial revisions count among the locked revisions
     * that contexts are taken from.
     */
    MTDocumentQuery storeContextsLockedRevisions(boolean includeInitialRevisions, ResultContext... contexts);
}
