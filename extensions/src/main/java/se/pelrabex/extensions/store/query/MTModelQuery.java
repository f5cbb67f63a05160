/*
 * Narrows a query to models. One selection is made: by IDs or UUIDs, from a list, the favourites,
 * a subset under root models, through a named query, or all of them. It is then combined with
 * filters on model type, revisions, pattern, change date, the people involved, workflow state,
 * subscribers, attribute values, categories, statuses and documents, and sorted. Every step
 * returns MTModelQuery, so a chain such as selectAll().withPattern(p, lang) keeps that type. The
 * defaults for categories and statuses throw unless an implementation overrides them.
 */
package se.pelrabex.extensions.store.query;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelType;

/**
 * A query on the models of a workspace.
 */
public interface MTModelQuery extends MTQuery, MTPatternQuery, MTDateFilterQuery, MTSortableQuery {

    MTModelQuery select(List<Long> ids);

    MTModelQuery selectByUUID(List<String> ids);

    MTModelQuery select(MTList list);

    MTModelQuery selectAll();

    MTModelQuery selectFavorites();

    /**
     * roots are model IDs; the one-argument default below passes false for onlyOwning, which its
     * comment describes as all breakdowns, owned or not.
     */
    MTModelQuery selectSubset(List<Long> roots, boolean onlyOwning);

    /**
     * Selects the models with all their breakdowns, owned or not.
     */
    default MTModelQuery selectSubset(List<Long> roots) {
        // Passing false makes selectSubset(ids) the same call as selectSubset(ids, false).
        return selectSubset(roots, false);
    }

    /**
     * Takes the same kind of roots as UUID strings instead of numeric IDs.
     */
    MTModelQuery selectSubsetByUUID(List<String> roots, boolean onlyOwning);

    MTModelQuery selectByNamedQuery(MTNamedQuery namedQuery);

    MTModelQuery withTypes(ModelType... types);

    MTModelQuery withCurrentRevisions();

    MTModelQuery withLockedRevisions(boolean includeInitialRevisions);

    MTModelQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    /**
     * Titles containing the pattern, in any case.
     */
    default MTModelQuery withPattern(String pattern, MTLanguage language) {
        // Fixes exactMatch to false and ignoreCase to true, so withPattern("ab", lang) equals
        // withPattern("ab", lang, false, true), which MTPatternQuery.addFlags would render as
        // "ab/i".
        return withPattern(pattern, language, false, true);
    }

    MTModelQuery withChangesSince(Date d);

    /**
     * The include-none flags of approvers, reviewers, maintainers and subscribers come before the
     * varargs, since Java allows varargs only last.
     */
    MTModelQuery withApprovers(boolean includeNoApprovers, MTUserHeader... approvers);

    MTModelQuery withReviewers(boolean includeNoReviewers, MTUserHeader... reviewers);

    MTModelQuery withCreators(MTUserHeader... creators);

    MTModelQuery withOwners(MTUserHeader... owners);

    MTModelQuery withGroups(MTGroupHeader... groups);

    MTModelQuery withLastModifiedBy(MTUserHeader... lastModifiedBy);

    MTModelQuery withMaintainers(boolean includeNoMaintainers, MTUserHeader... maintainers);

    MTModelQuery withSubscribers(boolean includeNoSubscribers, MTSubscriber... subscribers);

    MTModelQuery withWorkflowStates(WorkflowState ... workflowStates);

    MTModelQuery withMissingTranslations();

    /**
     * Takes one MTAttributeFilter per call; State.isFiltered counts an attribute filter only when
     * its isFiltering returns true.
     */
    MTModelQuery withAttributeValues(MTAttributeFilter filter);

    /**
     * Keeps what has one of the categories. A store that keeps no categories throws
     * UnsupportedOperationException.
     */
    default MTModelQuery withCategories(boolean includeNoCategory, MTCategoryHeader... categories) {
        // Calling the default always throws, whatever the arguments, so only implementations that
        // override it support category filters.
        throw new UnsupportedOperationException();
    }

    /**
     * Keeps what has one of the statuses. A store that keeps no statuses throws
     * UnsupportedOperationException.
     */
    default MTModelQuery withStatuses(boolean includeNoStatus, MTStatusHeader... statuses) {
        throw new UnsupportedOperationException();
    }

    /**
     * Documents are matched by Document.DocumentID, the same key that MTDocumentSourceQuery
     * selects by.
     */
    MTModelQuery withDocuments(Document.DocumentID ... documents);

    /**
     * The language and locale are passed along with the column and the direction.
     */
    MTModelQuery sort(SortColumn column, boolean ascending, MTLanguage language, Locale sortLocale);
}
