/*
 * Implements MTQuery.State as a query that selects nothing and applies no filter, sort or
 * restriction. Every boolean flag returns false. Every getter returns null, except getContexts and
 * getAttributeFilters, which return a new empty mutable collection on each call. Code that reads a
 * getter without first checking its paired flag therefore receives null.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSubscriberQuery;

public class DefaultQueryState implements MTQuery.State {

	/**
	 * A new ArrayList on each call, so a caller adding to it changes neither this object nor other
	 * callers' lists.
	 */
	@Override
	public List<MTQuery.ResultContext> getContexts() {
		return new ArrayList<>();
	}

	@Override
	public boolean isSelectAll() {
		return false;
	}

	/**
	 * False, so the ID lists below (numeric, string and document-source) are null rather than
	 * empty.
	 */
	@Override
	public boolean isSelectByIDs() {
		return false;
	}

	@Override
	public List<Long> getIDs() {
		return null;
	}

    /**
     * Null like getIDs; no selection mode here uses string IDs.
     */
    @Override
    public List<String> getStringIDs() {
        return null;
    }

	@Override
	public List<Document.DocumentID> getDocumentSourceIDs() {
		return null;
	}

	@Override
	public boolean isSelectByUUIDs() {
		return false;
	}

	@Override
	public List<String> getUUIDs() {
		return null;
	}

	/**
	 * No list, named query, subset or UUID subset is selected, and each matching getter returns
	 * null.
	 */
	@Override
	public boolean isSelectList() {
		return false;
	}

	@Override
	public MTList getList() {
		return null;
	}

	@Override
	public boolean isSelectNamedQuery() {
		return false;
	}

	@Override
	public MTNamedQuery getNamedQuery() {
		return null;
	}

	@Override
	public boolean isSelectSubset() {
		return false;
	}

	@Override
	public boolean isSelectUUIDSubset() {
		return false;
	}

	/**
	 * False, so no subset is owned by this state.
	 */
	@Override
	public boolean isOwningSubset() {
		return false;
	}

	@Override
	public List<Long> getSubset() {
		return null;
	}

	@Override
	public List<String> getUUIDSubset() {
		return null;
	}

	/**
	 * Neither unused items nor titles, types, keys, models or symbols are selected; all of their
	 * getters return null.
	 */
	@Override
	public boolean isSelectUnused() {
		return false;
	}

	@Override
	public boolean isSelectByTitles() {
		return false;
	}

	@Override
	public List<String> getTitles() {
		return null;
	}

	@Override
	public boolean isSelectByType() {
		return false;
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public boolean isSelectByKeys() {
		return false;
	}

	@Override
	public boolean isSelectByTypes() {
		return false;
	}

	@Override
	public boolean isSelectByModelsAndSymbols() {
		return false;
	}

	@Override
	public boolean isSelectByModels() {
		return false;
	}

	@Override
	public boolean isSelectBySymbols() {
		return false;
	}

	/**
	 * Shared by the model and model-and-symbol selections; both flags are false, so this is null.
	 */
	@Override
	public List<MTModelHeader> getModels() {
		return null;
	}

	@Override
	public List<String> getKeys() {
		return null;
	}

	/**
	 * No text pattern applies, so both the pattern and the language it would be matched in are
	 * null.
	 */
	@Override
	public boolean isWithPattern() {
		return false;
	}

	@Override
	public String getPattern() {
		return null;
	}

	@Override
	public MTLanguage getPatternLanguage() {
		return null;
	}

	/**
	 * No change-date restriction applies; getChangesDate is null.
	 */
	@Override
	public boolean isWithChangesSince() {
		return false;
	}

	@Override
	public Date getChangesDate() {
		return null;
	}

	/**
	 * False, so no workspace data is requested.
	 */
	@Override
	public boolean isWorkspaceData() {
		return false;
	}

	/**
	 * No provider, data key or type restriction applies; each value getter returns null.
	 */
	@Override
	public boolean isWithProvider() {
		return false;
	}

	@Override
	public String getProvider() {
		return null;
	}

	@Override
	public boolean isWithDataKey() {
		return false;
	}

	@Override
	public String getDataKey() {
		return null;
	}

	@Override
	public boolean isWithTypes() {
		return false;
	}

	@Override
	public List<String> getTypes() {
		return null;
	}

	/**
	 * Locked and initial revisions are both excluded by default.
	 */
	@Override
	public boolean isWithLockedRevisions() {
		return false;
	}

	@Override
	public boolean isIncludeInitialRevisions() {
		return false;
	}

	/**
	 * No sorting is requested. Column, metadata type, language and locale are all null, and
	 * isSortAscending reports false; it carries no meaning while isSort is false.
	 */
	@Override
	public boolean isSort() {
		return false;
	}

	@Override
	public MTQuery.SortColumn getSortColumn() {
		return null;
	}

	@Override
	public MetaDataType getSortByType() {
		return null;
	}

	@Override
	public boolean isSortAscending() {
		return false;
	}

	@Override
	public MTLanguage getSortLanguage() {
		return null;
	}

	@Override
	public Locale getSortLocale() {
		return null;
	}

	/**
	 * Document types, approvers, reviewers, maintainers and subscribers all follow one pattern.
	 * The "with" flag is false, the "include no" flag is false, and the list is null.
	 */
	@Override
	public boolean isWithDocumentTypes() {
		return false;
	}

	@Override
	public boolean isIncludeNoDocumentTypes() {
		return false;
	}

	@Override
	public List<MTDocumentTypeHeader> getDocumentTypes() {
		return null;
	}

	@Override
	public boolean isWithApprovers() {
		return false;
	}

	@Override
	public boolean isIncludeNoApprovers() {
		return false;
	}

	@Override
	public List<MTUserHeader> getApprovers() {
		return null;
	}

	@Override
	public boolean isWithReviewers() {
		return false;
	}

	@Override
	public boolean isIncludeNoReviewers() {
		return false;
	}

	@Override
	public List<MTUserHeader> getReviewers() {
		return null;
	}

	@Override
	public boolean isWithMaintainers() {
		return false;
	}

	@Override
	public boolean isIncludeNoMaintainers() {
		return false;
	}

	@Override
	public List<MTUserHeader> getMaintainers() {
		return null;
	}

	@Override
	public boolean isWithSubscribers() {
		return false;
	}

	@Override
	public boolean isIncludeNoSubscribers() {
		return false;
	}

	@Override
	public List<MTSubscriber> getSubscribers() {
		return null;
	}

	/**
	 * Creators, owners, groups and last-modified-by users are not filtered on; each list is null.
	 */
	@Override
	public boolean isWithCreators() {
		return false;
	}

	@Override
	public List<MTUserHeader> getCreators() {
		return null;
	}

	@Override
	public boolean isWithOwners() {
		return false;
	}

	@Override
	public List<MTUserHeader> getOwners() {
		return null;
	}

    @Override
    public boolean isWithGroups() {
        return false;
    }

    @Override
    public List<MTGroupHeader> getGroups() {
        return null;
    }

    @Override
	public boolean isWithLastModifiedBy() {
		return false;
	}

	@Override
	public List<MTUserHeader> getLastModifiedBy() {
		return null;
	}

	/**
	 * No workflow-state restriction applies.
	 */
	@Override
	public boolean isWithWorkflowStates() {
		return false;
	}

	@Override
	public List<WorkflowState> getWorkflowStates() {
		return null;
	}

	/**
	 * Missing translations and home models are not used as filters.
	 */
	@Override
	public boolean isWithMissingTranslations() {
		return false;
	}

	@Override
	public boolean isWithoutHomeModel() {
		return false;
	}

	/**
	 * No document-root restriction applies, and the list of roots is null.
	 */
	@Override
	public boolean isWithDocumentRoots() {
		return false;
	}

	@Override
	public boolean isIncludeNoDocumentRoots() {
		return false;
	}

	@Override
	public List<MTVariable> getDocumentRoots() {
		return null;
	}

	/**
	 * A new empty HashSet rather than null, so callers can iterate over the attribute filters
	 * without a null check.
	 */
	@Override
	public Collection<MTAttributeFilter> getAttributeFilters() {
		return new HashSet<>();
	}

	/**
	 * Locked models and initial model revisions are excluded by default.
	 */
	@Override
	public boolean isInLockedModels() {
		return false;
	}

	@Override
	public boolean isIncludeInitialModelRevisions() {
		return false;
	}

	/**
	 * Neither symbol nor model filters apply, and both filter lists are null.
	 */
	@Override
	public boolean isWithSymbolFilter() {
		return false;
	}

	@Override
	public List<MTNamedQuery> getSymbolFilter() {
		return null;
	}

	@Override
	public boolean isWithModelFilter() {
		return false;
	}

	@Override
	public List<MTNamedQuery> getModelFilter() {
		return null;
	}

	/**
	 * No subscriber type or subscriber group restriction applies.
	 */
	@Override
	public boolean isWithSubscriberTypes() {
		return false;
	}

	@Override
	public Collection<MTSubscriberQuery.SubscriberType> getSubscriberTypes() {
		return null;
	}

	@Override
	public boolean isWithSubscriberGroups() {
		return false;
	}

	@Override
	public Collection<MTSubscriber> getSubscriberGroups() {
		return null;
	}

	/**
	 * Document sources, document filters and explicit documents are not restricted; all three
	 * collections are null.
	 */
	@Override
	public boolean isWithDocumentSources() {
		return false;
	}

	@Override
	public Collection<DocumentSource> getDocumentSources() {
		return null;
	}

	@Override
	public boolean isWithDocumentFilters() {
		return false;
	}

	@Override
	public Collection<DocumentFilter> getDocumentFilters() {
		return null;
	}

	@Override
	public boolean isWithDocuments() {
		return false;
	}

	@Override
	public Collection<Document.DocumentID> getDocuments() {
		return null;
	}

}
