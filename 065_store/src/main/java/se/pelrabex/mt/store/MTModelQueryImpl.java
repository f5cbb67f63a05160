/*
 * Builds and runs an immutable query for model IDs. A selection mode picks a starting set of IDs,
 * optional filters narrow that set through the query service, and an optional sort orders it. Each
 * builder method (select, with, sort) returns a new instance that carries this one's settings with
 * one group replaced, and it leaves the receiver's final fields unchanged, so queries are composed
 * by chaining. The element-based constructor and serializeSubQuery use the same child element
 * names, so a stored query can be rebuilt. getState exposes the settings read-only, and
 * executeSubQuery turns them into the ID list: selection first, filtering only when a filter is
 * set, then sorting, with descending order made by reversing.
 */
package se.pelrabex.mt.store;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.server.QueryService;

/**
 * Query whose results are model IDs. Within each instance, a null list or object field means that
 * criterion is off, while the primitive flags carry their own defaults.
 */
public class MTModelQueryImpl extends MTQueryImpl implements MTModelQuery {

    /**
     * Selection flags. The builder methods set at most one selection mode per instance, and each
     * select method clears the others.
     */
    private final boolean selectAll;
    private final boolean selectFavorites;
    /**
     * With selectSubset set, the ID or UUID list names the roots given to selectSubset or
     * selectSubsetByUUID rather than the exact models. getState tells the ID case from the UUID
     * case by which list is non-null.
     */
    private final boolean selectSubset;
    /**
     * Only read together with selectSubset. The plain select methods reset it to false, and the
     * filter and sort builders carry it over unchanged.
     */
    private final boolean owningSubset;
    /**
     * When non-null and selectSubset is false, these exact IDs are the starting set. When
     * selectSubset is true, they are subset roots instead.
     */
    private final List<Long> selectIdList;
    private final List<String> selectUUIDList;
    private final MTList selectList;
    private final MTNamedQuery namedQuery;
    /**
     * Never null after construction, because the main constructor replaces a null with an empty
     * list.
     */
    private final List<ResultContext> contexts;
    private final Date withChangesSince;
    /**
     * Holds type ID strings produced by ModelType.getID, not ModelType objects, so the list can be
     * written out and passed to the service directly.
     */
    private final List<String> modelTypes;
    private final boolean onlyLockedRevisions;
    private final boolean includeInitialRevisions;
    /**
     * Stores the validated pattern with the exact-match and ignore-case flags already folded in by
     * MTPatternQuery.addFlags. It is therefore not the raw text the caller passed.
     */
    private final String titlePattern;
    private final MTLanguage titleLanguage;
    /**
     * Sorting happens only when both sortColumn and sortLanguage are non-null. sortLocale may be
     * null and is passed to the service as it is.
     */
    private final SortColumn sortColumn;
    private final boolean ascending;
    private final MTLanguage sortLanguage;
    private final Locale sortLocale;
    private final List<MTUserHeader> approvers;
    /**
     * These include-no flags are boxed so they can be absent. They go to filterModels unchanged,
     * next to the matching user or subscriber list.
     */
    private final Boolean includeNoApprovers;
    private final List<MTUserHeader> reviewers;
    private final Boolean includeNoReviewers;
    private final List<MTUserHeader> maintainers;
    private final Boolean includeNoMaintainers;
    private final List<MTSubscriber> subscribers;
    private final Boolean includeNoSubscribers;
    private final List<MTUserHeader> creators;
    private final List<MTUserHeader> owners;
    private final List<MTGroupHeader> groups;
    private final List<MTUserHeader> lastModifiedBy;
    private final List<WorkflowState> workflowStates;
    /**
     * Any non-null value, FALSE included, turns on the missing-translation criterion in getState
     * and triggers the filter step in executeSubQuery.
     */
    private final Boolean withMissingTranslations;
    /**
     * Always this instance's own HashSet, so filters that are equal collapse into one, and no
     * other instance shares the set.
     */
    private final Collection<MTAttributeFilter> attributeFilters;
    private final Collection<Document.DocumentID> documents;

    /**
     * Creates an empty query: no selection mode, no filters and no sort. The attribute filter
     * argument is an empty set, so attributeFilters is non-empty only once filters are added
     * later.
     */
    MTModelQueryImpl(MTQueryImpl q, Collection<MTAttributeFilterType> types) {
        this(q, types, null, false, false, false, false, null, null, null, null, null, null, false, false, null, null,
                null, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, new HashSet<>(), null);
    }

    /**
     * Rebuilds a query from the child elements that serializeSubQuery writes, one read per field,
     * using the same names. The list, named query, languages and subscribers are resolved through
     * this query's store, and the attribute filters are read with the given filter types and the
     * workspace. A missing contexts element yields an empty list.
     */
    MTModelQueryImpl(MTQueryImpl q, Collection<MTAttributeFilterType> types, Element parent) {
        this(q, types,
                Optional.ofNullable(readContexts(parent, "contexts")).
                    orElse(new ArrayList<>()),
                readBoolean(parent, "select-all"),
                readBoolean(parent, "select-favorites"),
                readBoolean(parent, "select-subset"),
                readBoolean(parent, "owning-subset"),
                readLongList(parent, "select-id-list"),
                readStringList(parent, "select-uuid-list"),
                readMTList(q.getStore().getCurrentRepository(), parent, "select-list"),
                readNamedQuery(parent, "select-named-query", q.getStore().getQueryProviders()),
                readDate(parent, "with-changes-since"),
                readStringList(parent, "model-types"),
                readBoolean(parent, "only-locked-revisions"),
                readBoolean(parent, "include-initial-revisions"),
                readText(parent, "title-pattern"),
                readLanguage(q.getStore(), parent, "title-language"),
                readSortColumn(parent, "sort-column"),
                readBoolean(parent, "ascending"),
                readLanguage(q.getStore(), parent, "sort-language"),
                readLocale(parent, "sort-locale"),
                readUsers(parent, "approvers"),
                readBooleanObject(parent, "include-no-approvers"),
                readUsers(parent, "reviewers"),
                readBooleanObject(parent, "include-no-reviewers"),
                readUsers(parent, "maintainers"),
                readBooleanObject(parent, "include-no-maintainers"),
                readSubscribers(q.getStore(), parent, "subscribers"),
                readBooleanObject(parent, "include-no-subscribers"),
                readUsers(parent, "creators"),
                readUsers(parent, "owners"),
                readGroups(parent, "groups"),
                readUsers(parent, "last-modified-by"),
                readWorkflowStates(parent, "workflow-states"),
                readBooleanObject(parent, "with-missing-translations"),
                readAttributeFilters(q.getWorkspace(), parent, types),
                readDocuments(parent, "documents")
        );
    }

    /**
     * Takes every setting explicitly. The builder methods call it with this instance as q and the
     * current values, changing only the ones they set. Only contexts and attributeFilters are
     * normalised here. Every other list and object is kept by reference, exactly as passed.
     */
    public MTModelQueryImpl(
            MTQueryImpl q, Collection<MTAttributeFilterType> types, List<ResultContext> contexts,
            boolean selectAll, boolean selectFavorites, boolean selectSubset, boolean owningSubset,
            List<Long> selectIdList, List<String> selectUUIDList, MTList selectList, MTNamedQuery namedQuery,
            Date withChangesSince, List<String> modelTypes,
            boolean onlyLockedRevisions, boolean includeInitialRevisions,
            String titlePattern, MTLanguage titleLanguage, SortColumn sortColumn, boolean ascending, MTLanguage sortLanguage,
            Locale sortLocale, List<MTUserHeader> approvers, Boolean includeNoApprovers, List<MTUserHeader> reviewers,
            Boolean includeNoReviewers, List<MTUserHeader> maintainers, Boolean includeNoMaintainers,
            List<MTSubscriber> subscribers, Boolean includeNoSubscribers, List<MTUserHeader> creators,
            List<MTUserHeader> owners, List<MTGroupHeader> groups, List<MTUserHeader> lastModifiedBy, 
            List<WorkflowState> workflowStates,
            Boolean withMissingTranslations, Collection<MTAttributeFilter> attributeFilters,
            Collection<Document.DocumentID> documents) {
        super(MTModel.class, q, types, new HashSet<>());
        // Defaulting here lets getState and writeContexts use contexts without a null check.
        this.contexts = Optional.ofNullable(contexts).orElse(new ArrayList<>());
        this.selectAll = selectAll;
        this.selectFavorites = selectFavorites;
        this.selectSubset = selectSubset;
        this.owningSubset = owningSubset;
        this.selectIdList = selectIdList;
        this.selectUUIDList = selectUUIDList;
        this.selectList = selectList;
        this.namedQuery = namedQuery;
        this.withChangesSince = withChangesSince;
        this.modelTypes = modelTypes;
        this.onlyLockedRevisions = onlyLockedRevisions;
        this.includeInitialRevisions = includeInitialRevisions;
        this.titlePattern = titlePattern;
        this.titleLanguage = titleLanguage;
        this.sortColumn = sortColumn;
        this.ascending = ascending;
        this.sortLanguage = sortLanguage;
        this.sortLocale = sortLocale;
        this.approvers = approvers;
        this.includeNoApprovers = includeNoApprovers;
        this.reviewers = reviewers;
        this.includeNoReviewers = includeNoReviewers;
        this.maintainers = maintainers;
        this.includeNoMaintainers = includeNoMaintainers;
        this.subscribers = subscribers;
        this.includeNoSubscribers = includeNoSubscribers;
        this.creators = creators;
        this.owners = owners;
        this.groups = groups;
        this.lastModifiedBy = lastModifiedBy;
        this.workflowStates = workflowStates;
        this.withMissingTranslations = withMissingTranslations;
        // Copying into a new set keeps the caller's collection, and the set of the query this one
        // was built from, separate from this instance. withAttributeValues relies on that when it
        // adds a filter.
        this.attributeFilters = attributeFilters == null ? new HashSet<>() : new HashSet<>(attributeFilters);
        this.documents = documents;
    }

    @Override
    protected boolean hasSelection() {
        return selectAll || selectSubset ||
                selectIdList != null || selectFavorites || selectUUIDList != null || selectList != null ||
                namedQuery != null;
    }

    @Override
    public MTQuery.State getState() {
        // Returns a view over this instance's final fields, so every call sees the same settings.
        // The list getters wrap the field directly, and Collections.unmodifiableList throws a
        // NullPointerException on null, so callers check the matching is or with method before
        // they call a getter.
        return new DefaultQueryState() {

            @Override
            public List<ResultContext> getContexts() {
                return Collections.unmodifiableList(contexts);
            }

            @Override
            public boolean isSelectAll() {
                return selectAll;
            }
            @Override
            public boolean isSelectSubset() {
                // A subset is reported as an ID subset or a UUID subset depending on which list is
                // non-null. The builders set only one of the two lists.
                return selectSubset && selectIdList != null;
            }
            @Override
            public boolean isSelectUUIDSubset() {
                return selectSubset && selectUUIDList != null;
            }
            @Override
            public boolean isOwningSubset() {
                return owningSubset;
            }
            @Override
            public List<Long> getSubset() {
                return Collections.unmodifiableList(selectIdList);
            }
            @Override
            public List<String> getUUIDSubset() {
                return Collections.unmodifiableList(selectUUIDList);
            }

            @Override
            public boolean isSelectByIDs() {
                // Plain ID selection is the case with no subset and a non-null ID list, as set by
                // select(List) with non-null ids.
                return !selectSubset && selectIdList != null;
            }

            @Override
            public List<Long> getIDs() {
                return Collections.unmodifiableList(selectIdList);
            }

            @Override
            public boolean isSelectByUUIDs() {
                // The favorites check only matters if both favorites and a UUID list are set,
                // which can happen with a query read from an element. The builders never set both.
                return !selectSubset && selectUUIDList != null && !isSelectFavorites();
            }

            @Override
            public List<String> getUUIDs() {
                return Collections.unmodifiableList(selectUUIDList);
            }

            @Override
            public boolean isSelectList() {
                return selectList != null;
            }

            @Override
            public MTList getList() {
                // Returns a fresh copy rather than the stored list, so changes made by the caller
                // do not reach this query. Each call creates a new list in the current repository.
                return selectList == null ? null : copyList(selectList);
            }
            @Override
            public boolean isSelectNamedQuery() {
                return namedQuery != null;
            }
            @Override
            public MTNamedQuery getNamedQuery() {
                return namedQuery;
            }
            @Override
            public boolean isWithChangesSince() {
                return withChangesSince != null;
            }
            @Override
            public Date getChangesDate() {
                return withChangesSince;
            }

            @Override
            public boolean isWithTypes() {
                return modelTypes != null;
            }

            @Override
            public List<String> getTypes() {
                return Collections.unmodifiableList(modelTypes);
            }
            @Override
            public boolean isWithLockedRevisions() {
                return onlyLockedRevisions;
            }

            @Override
            public boolean isIncludeInitialRevisions() {
                return includeInitialRevisions;
            }

            @Override
            public boolean isWithPattern() {
                return titlePattern != null;
            }
            @Override
            public String getPattern() {
                return titlePattern;
            }
            @Override
            public MTLanguage getPatternLanguage() {
                return titleLanguage;
            }

            @Override
            public boolean isSort() {
                // Needs both the column and the language, the same condition executeSubQuery uses
                // before it sorts.
                return sortColumn != null && sortLanguage != null;
            }

            @Override
            public boolean isSortAscending() {
                return ascending;
            }

            @Override
            public SortColumn getSortColumn() {
                return sortColumn;
            }
            @Override
            public MTLanguage getSortLanguage() {
                return sortLanguage;
            }
            @Override
            public Locale getSortLocale() {
                return sortLocale;
            }

            @Override
            public boolean isWithApprovers() {
                return approvers != null;
            }

            @Override
            public boolean isIncludeNoApprovers() {
                return includeNoApprovers;
            }

            @Override
            public List<MTUserHeader> getApprovers() {
                return Collections.unmodifiableList(approvers);
            }

            @Override
            public boolean isWithReviewers() {
                return reviewers != null;
            }

            @Override
            public boolean isIncludeNoReviewers() {
                return includeNoReviewers;
            }

            @Override
            public List<MTUserHeader> getReviewers() {
                return Collections.unmodifiableList(reviewers);
            }

            @Override
            public boolean isWithMaintainers() {
                return maintainers != null;
            }

            @Override
            public boolean isIncludeNoMaintainers() {
                return includeNoMaintainers;
            }

            @Override
            public List<MTUserHeader> getMaintainers() {
                return Collections.unmodifiableList(maintainers);
            }

            @Override
            public boolean isWithSubscribers() {
                return subscribers != null;
            }

            @Override
            public boolean isIncludeNoSubscribers() {
                return includeNoSubscribers;
            }

            @Override
            public List<MTSubscriber> getSubscribers() {
                return Collections.unmodifiableList(subscribers);
            }

            @Override
            public boolean isWithCreators() {
                // Unlike the approver, reviewer, maintainer and subscriber checks, an empty
                // creator list counts as no creator criterion here. The owner, group,
                // last-modified, workflow and document checks below behave the same way.
                return creators != null && !creators.isEmpty();
            }

            @Override
            public List<MTUserHeader> getCreators() {
                return Collections.unmodifiableList(creators);
            }

            @Override
            public boolean isWithOwners() {
                return owners != null && !owners.isEmpty();
            }

            @Override
            public List<MTUserHeader> getOwners() {
                return Collections.unmodifiableList(owners);
            }

            @Override
            public boolean isWithGroups() {
                return groups != null && !groups.isEmpty();
            }

            @Override
            public List<MTGroupHeader> getGroups() {
                return Collections.unmodifiableList(groups);
            }

            @Override
            public boolean isWithLastModifiedBy() {
                return lastModifiedBy != null && !lastModifiedBy.isEmpty();
            }
            @Override
            public List<MTUserHeader> getLastModifiedBy() {
                return Collections.unmodifiableList(lastModifiedBy);
            }
            
            @Override
            public boolean isWithWorkflowStates() {
                return workflowStates != null && !workflowStates.isEmpty();
             }
            @Override
            public List<WorkflowState> getWorkflowStates() {
                return Collections.unmodifiableList(workflowStates);
            }

            @Override
            public boolean isWithMissingTranslations() {
                // Reports presence only. A stored FALSE still makes this return true.
                return withMissingTranslations != null;
            }

            @Override
            public Collection<MTAttributeFilter> getAttributeFilters() {
                // attributeFilters is never null, so this getter needs no preceding check.
                return Collections.unmodifiableCollection(attributeFilters);
            }

            @Override
            public boolean isWithDocuments() {
                return documents != null && !documents.isEmpty();
            }

            @Override
            public Collection<Document.DocumentID> getDocuments() {
                return Collections.unmodifiableCollection(documents);
            }

            @Override
            public boolean isSelectFavorites() {
                return selectFavorites;
            }
        };
    }

    @Override
    public void serializeSubQuery(Element parent) {
        // Each element name must match the one read in the element-based constructor. Renaming
        // either side stops stored queries from rebuilding that setting.
        writeContexts(parent, "contexts", contexts);
        writeBoolean(parent, "select-all", selectAll);
        writeBoolean(parent, "select-favorites", selectFavorites);
        writeBoolean(parent, "select-subset", selectSubset);
        writeBoolean(parent, "owning-subset", owningSubset);
        writeLongList(parent, "select-id-list", selectIdList);
        writeStringList(parent, "select-uuid-list", selectUUIDList);
        writeMTList(parent, "select-list", selectList);
        writeNamedQuery(parent, "select-named-query", namedQuery);
        writeDate(parent, "with-changes-since", withChangesSince);
        writeStringList(parent, "model-types", modelTypes);
        writeBoolean(parent, "only-locked-revisions", onlyLockedRevisions);
        writeBoolean(parent, "include-initial-revisions", includeInitialRevisions);
        writeText(parent, "title-pattern", titlePattern);
        writeLanguage(parent, "title-language", titleLanguage);
        writeSortColumn(parent, "sort-column", sortColumn);
        writeBoolean(parent, "ascending", ascending);
        writeLanguage(parent, "sort-language", sortLanguage);
        writeLocale(parent, "sort-locale", sortLocale);
        writeUsers(parent, "approvers", approvers);
        writeBoolean(parent, "include-no-approvers", includeNoApprovers);
        writeUsers(parent, "reviewers", reviewers);
        writeBoolean(parent, "include-no-reviewers", includeNoReviewers);
        writeUsers(parent, "maintainers", maintainers);
        writeBoolean(parent, "include-no-maintainers", includeNoMaintainers);
        writeSubscribers(parent, "subscribers", subscribers);
        writeBoolean(parent, "include-no-subscribers", includeNoSubscribers);
        writeUsers(parent, "creators", creators);
        writeUsers(parent, "owners", owners);
        writeGroups(parent, "groups", groups);
        writeUsers(parent, "last-modified-by", lastModifiedBy);
        writeWorkflowStates(parent, "workflow-states", workflowStates);
        writeBoolean(parent, "with-missing-translations", withMissingTranslations);
        // Attribute filters are written without an element name, matching readAttributeFilters,
        // which also takes none.
        writeAttributeFilters(parent, attributeFilters);
        writeDocuments(parent, "documents", documents);
    }

    /**
     * Clears every other selection mode (all, favorites, subset, UUIDs, list, named query) and
     * keeps all filters and the sort. A copy of the IDs is used as the result set directly.
     */
    @Override
    public MTModelQuery select(List<Long> ids) {
        // With null ids the ID list stays null. Every other mode is cleared at the same time, so
        // the new query has no selection at all, and hasSelection returns false.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, false, false, false, false, ids == null ? null : new ArrayList<Long>(ids), null, null,
                null, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers,
                creators, owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    /**
     * As in select(List), the UUIDs are copied, so later changes to the caller's list don't leak
     * in. The raw ArrayList is an unchecked copy of ids.
     */
    @Override
    public MTModelQuery selectByUUID(List<String> ids) {
        // Unlike select(List), there is no null check, and new ArrayList(null) throws a
        // NullPointerException, so ids must not be null.
        return new MTModelQueryImpl(this, getAttributeFilters(), contexts,
                false, false, false, false, null, new ArrayList(ids), null,
                null, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers,
                creators, owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery select(MTList list) {
        // The list is kept by reference. getState's getList hands out copies, but executeSubQuery
        // runs this stored list itself.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, false, false, false, false, null, null, list,
                null, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers,
                creators, owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery selectAll() {
        // Setting selectAll clears the ID, UUID and list selections and the named query. All
        // filters and the sort carry over.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, true, false, false, false, null, null, null,
                null, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers,
                creators, owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery selectFavorites() {
        // Only the flag is stored here. The favorite UUIDs are read from the repository connection
        // each time executeSubQuery runs, so later changes to the favorites show up.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                                    contexts, false, true, false, false, null, null, null,
                                    null, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions,
                                    titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale,
                                    approvers, includeNoApprovers,
                                    reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers,
                                    includeNoSubscribers,
                                    creators, owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, 
                                    attributeFilters, documents);
    }

    @Override
    public MTModelQuery selectSubset(List<Long> roots, boolean onlyOwning) {
        // The roots are kept without copying. onlyOwning becomes owningSubset, which the service
        // receives along with the subset flag.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, false, false, true, onlyOwning, roots, null, null,
                null, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers,
                creators, owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery selectSubsetByUUID(List<String> roots, boolean onlyOwning) {
        // Stores the roots in the UUID list with selectSubset set, so executeSubQuery takes the
        // UUID branch and passes both subset flags to selectModelsByUUID.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, false, false, true, onlyOwning, null, roots, null,
                null, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers,
                creators, owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery selectByNamedQuery(MTNamedQuery namedQuery) {
        // The named query is run by executeSubQuery only when none of the other selection modes is
        // set. The builders make sure of that by clearing them.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, false, false, false, false, null, null, null,
                namedQuery, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern, titleLanguage,
                sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers, reviewers, includeNoReviewers,
                maintainers, includeNoMaintainers, subscribers, includeNoSubscribers, creators, owners, groups, lastModifiedBy,
                workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery withTypes(ModelType... types) {
        // Converts each type to its ID string. The result replaces any earlier types rather than
        // adding to them. Called with no types, it stores an empty non-null list, and that still
        // sends executeSubQuery into the filter step.
        final List<String> typeIDs = new ArrayList<>();
        for (ModelType type : types) {
            typeIDs.add(type.getID());
        }
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset, selectIdList, selectUUIDList, selectList,
                namedQuery, withChangesSince, typeIDs, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers,
                creators, owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery withCurrentRevisions() {
        // Clears both the locked-revision flag and the initial-revision flag, so neither survives
        // from an earlier withLockedRevisions call.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset,
                selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince, modelTypes, false, false,
                titlePattern, titleLanguage,
                sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers, reviewers,
                includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers, creators, owners,
                groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery withLockedRevisions(boolean includeInitialRevisions) {
        // Sets the locked-revision flag. includeInitialRevisions is stored beside it, but on its
        // own it does not trigger the filter step.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset,
                selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince, modelTypes, true, includeInitialRevisions,
                titlePattern, titleLanguage,
                sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers, reviewers,
                includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers, creators, owners,
                groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase) {
        // The validated pattern replaces the argument before the match flags are encoded into it.
        // The language is stored separately, and executeSubQuery sends only its ID.
        pattern = validate(pattern);
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset, selectIdList, selectUUIDList, selectList,
                namedQuery, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions,
                MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase),
                language, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers,
                creators, owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery withChangesSince(Date d) {
        // Passing null turns off the changes-since criterion, because executeSubQuery tests the
        // date for null.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset, selectIdList, selectUUIDList, selectList,
                namedQuery, d, modelTypes, onlyLockedRevisions,
                includeInitialRevisions, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale,
                approvers, includeNoApprovers, reviewers, includeNoReviewers, maintainers, includeNoMaintainers,
                subscribers, includeNoSubscribers, creators, owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery withApprovers(boolean includeNoApprovers, MTUserHeader... approvers) {
        // Arrays.asList gives a fixed-size list backed by the varargs array, and it replaces any
        // earlier approvers. With no users the list is empty but non-null, so isWithApprovers is
        // true and the filter step runs, with includeNoApprovers sent alongside.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset, selectIdList, selectUUIDList, selectList,
                namedQuery, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, Arrays.asList(approvers),
                includeNoApprovers, reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers,
                includeNoSubscribers, creators, owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery withReviewers(boolean includeNoReviewers, MTUserHeader... reviewers) {
        // Same replacement rule as withApprovers: the reviewers and includeNoReviewers both
        // replace their earlier values.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset, selectIdList, selectUUIDList, selectList,
                namedQuery, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                Arrays.asList(reviewers), includeNoReviewers, maintainers, includeNoMaintainers, subscribers,
                includeNoSubscribers, creators, owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery withCreators(MTUserHeader... creators) {
        // Replaces earlier creators. Passing no users gives an empty list that isWithCreators
        // reports as absent, but it is non-null, so it still sends executeSubQuery into the filter
        // step.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset, selectIdList, selectUUIDList, selectList,
                namedQuery, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers,
                Arrays.asList(creators), owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery withOwners(MTUserHeader... owners) {
        // Replaces earlier owners, following the same empty-list rule as withCreators.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset, selectIdList, selectUUIDList, selectList,
                namedQuery, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers,
                creators, Arrays.asList(owners), groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery withGroups(MTGroupHeader... groups) {
        // Groups are later sent to the service by their numeric IDs.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset, selectIdList, selectUUIDList, selectList,
                namedQuery, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers,
                creators, owners, Arrays.asList(groups), lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery withLastModifiedBy(MTUserHeader... lastModifiedBy) {
        // Replaces the earlier last-modified users. They are converted to user ID strings at
        // execution time.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset, selectIdList, selectUUIDList, selectList,
                namedQuery, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers,
                creators, owners, groups, Arrays.asList(lastModifiedBy), workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery withMaintainers(boolean includeNoMaintainers, MTUserHeader... maintainers) {
        // Same replacement rule as withApprovers, applied to maintainers and includeNoMaintainers.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset, selectIdList, selectUUIDList,
                selectList, namedQuery, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions,
                titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, Arrays.asList(maintainers), includeNoMaintainers, subscribers,
                includeNoSubscribers, creators, owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery withSubscribers(boolean includeNoSubscribers, MTSubscriber... subscribers) {
        // Subscribers are sent to the service by their numeric IDs, not as user ID strings.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset, selectIdList, selectUUIDList, selectList,
                namedQuery, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, maintainers, includeNoMaintainers, Arrays.asList(subscribers),
                includeNoSubscribers, creators, owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters, documents);
    }
    
    @Override
    public MTModelQuery withWorkflowStates(WorkflowState ... workflowStates) {
        // States are sent to the service by their enum constant names.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset, selectIdList, selectUUIDList, selectList,
                namedQuery, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers, creators,
                owners, groups, lastModifiedBy, Arrays.asList(workflowStates), withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public MTModelQuery withMissingTranslations() {
        // Always stores TRUE. None of the builders shown here can turn the criterion off again.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset, selectIdList, selectUUIDList, selectList,
                namedQuery, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers, creators,
                owners, groups, lastModifiedBy, workflowStates, true, attributeFilters, documents);
    }

    @Override
    public MTModelQuery withAttributeValues(MTAttributeFilter filter) {
        // Unlike the other with methods, this adds to the existing filters instead of replacing
        // them. A filter equal to one already present leaves the set unchanged. The constructor
        // copies the set once more.
        final Collection<MTAttributeFilter> newFilters = new HashSet<>(attributeFilters);
        newFilters.add(filter);
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset, selectIdList, selectUUIDList, selectList,
                namedQuery, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers,
                creators, owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, newFilters, documents);
    }

    @Override
    public MTModelQuery withDocuments(Document.DocumentID ... documents) {
        // Replaces the earlier documents. Each ID is later turned into a source and ID pair for
        // the service.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset, selectIdList, selectUUIDList, selectList,
                namedQuery, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, approvers, includeNoApprovers,
                reviewers, includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers,
                creators, owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters,
                Arrays.asList(documents));
    }

    @Override
    public MTModelQuery sort(SortColumn column, boolean ascending, MTLanguage language, Locale sortLocale) {
        // Replaces the whole sort at once. A null column or a null language disables sorting, even
        // if the other values are set.
        return new MTModelQueryImpl(this, getAttributeFilters(),
                contexts, selectAll, selectFavorites, selectSubset, owningSubset, selectIdList, selectUUIDList, selectList,
                namedQuery, withChangesSince, modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                titleLanguage, column, ascending, language, sortLocale, approvers, includeNoApprovers, reviewers, includeNoReviewers,
                maintainers, includeNoMaintainers, subscribers, includeNoSubscribers, creators, owners, groups, lastModifiedBy,
                workflowStates, withMissingTranslations, attributeFilters, documents);
    }

    @Override
    public void executeSubQuery(MTQueryResultImpl result) {
        List<Long> models = new ArrayList<>();
        // Both flags go to the service, which tells a full selection from a subset. owningSubset
        // only has an effect in the subset case.
        if (selectAll || (selectSubset && selectIdList != null)) {
            models = service(QueryService.class).selectModels(workspaceID(), selectAll,
                    selectSubset, owningSubset, selectIdList);
        } else {
            if (selectIdList != null) {
                // Plain IDs are used as they are, with no check against the workspace at this
                // point. Only the filter step, if it runs, sends them to the service.
                models = selectIdList;
            } else {
                if (selectFavorites) {
                    // Favorites are turned into model IDs by UUID, with both subset flags false,
                    // so only the listed models themselves are selected.
                    final List<String> favoriteUUIDs = getFavoriteModelUUIDs();
                    models = service(QueryService.class)
                                             .selectModelsByUUID(workspaceID(), false, false, favoriteUUIDs);
                } else {
                    if (selectUUIDList != null) {
                        // Covers both the plain UUID selection and the UUID subset, since the
                        // subset flags are passed through. The list is copied before the service
                        // gets it.
                        models = service(QueryService.class)
                                             .selectModelsByUUID(workspaceID(), selectSubset, owningSubset,
                                                                 new ArrayList<>(selectUUIDList));
                    } else {
                        if (selectList != null) {
                            // The list must produce model results. Any other result type fails
                            // here before the list is executed.
                            if (selectList.getResultType() != MTListHeader.ResultType.MODEL) {
                                throw new IllegalArgumentException("The list has the wrong result type: "
                                        + selectList.getResultType().name());
                            }
                            models = new ArrayList<>();
                            // A failure while executing or iterating the list is logged and then
                            // thrown, so a partial ID set is never filtered or returned.
                            try {
                                // Runs the list and collects its results as Long model IDs, one
                                // per iteration step.
                                final MTIterator<Long> it = selectList.execute(Long.class);
                                while (it.hasNext()) {
                                    models.add(it.next());
                                }
                            } catch (Exception ex) {
                                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                                throw new IllegalStateException("The list could not be executed", ex);
                            }
                        } else {
                            if (namedQuery != null) {
                                // Runs the named query's own query as a model query and takes its
                                // model IDs. It executes separately from this one and does not
                                // share this query's filters or sort.
                                models = namedQuery.getQuery().models().
                                        execute().getIDs(MTModel.class);
                            }
                        }
                    }
                }
            }
        }
        // The early return also skips the filter and sort service calls, for example when the
        // favorites property is empty.
        if (models.isEmpty()) {
            // nothing selected; just return the empty list
            result.setIDs(MTModel.class, new ArrayList<>());
            return;
        }

        // The service filter call happens only if at least one criterion is set.
        // includeInitialRevisions, the include-no flags and an empty attribute filter set do not
        // count on their own.
        if (modelTypes != null || onlyLockedRevisions
                || titlePattern != null || withChangesSince != null
                || approvers != null || reviewers != null || maintainers != null || subscribers != null 
                || creators != null || owners != null || groups != null
                || lastModifiedBy != null || workflowStates != null 
                || withMissingTranslations != null || !attributeFilters.isEmpty() || documents != null) {
            // Each user list becomes a list of user ID strings, built the same way for every role.
            // A null list stays null, so the service sees that criterion as off, and an empty list
            // stays empty.
            List<String> approverIds = null;
            if (approvers != null) {
                approverIds = new ArrayList<>();
                for (MTUserHeader user : approvers) {
                    approverIds.add(user.getUserId());
                }
            }
            List<String> reviewerIds = null;
            if (reviewers != null) {
                reviewerIds = new ArrayList<>();
                for (MTUserHeader user : reviewers) {
                    reviewerIds.add(user.getUserId());
                }
            }
            List<String> maintainerIDs = null;
            if (maintainers != null) {
                maintainerIDs = new ArrayList<>();
                for (MTUserHeader user : maintainers) {
                    maintainerIDs.add(user.getUserId());
                }
            }
            // Subscribers are identified by their numeric IDs, unlike the user roles.
            List<Long> subscriberIDs = null;
            if (subscribers != null) {
                subscriberIDs = new ArrayList<>();
                for (MTSubscriber subscriber : subscribers) {
                    subscriberIDs.add(subscriber.getId());
                }
            }
            List<String> creatorIDs = null;
            if (creators != null) {
                creatorIDs = new ArrayList<>();
                for (MTUserHeader user : creators) {
                    creatorIDs.add(user.getUserId());
                }
            }
            List<String> ownerIDs = null;
            if (owners != null) {
                ownerIDs = new ArrayList<>();
                for (MTUserHeader user : owners) {
                    ownerIDs.add(user.getUserId());
                }
            }
            // Groups are likewise sent by their numeric IDs.
            List<Long> groupIDs = null;
            if (groups != null) {
                groupIDs = new ArrayList<>();
                for (MTGroupHeader group : groups) {
                    groupIDs.add(group.getID());
                }
            }
            List<String> lastModifiedByIds = null;
            if (lastModifiedBy != null) {
                lastModifiedByIds = new ArrayList<>();
                for (MTUserHeader user : lastModifiedBy) {
                    lastModifiedByIds.add(user.getUserId());
                }
            }
            // Workflow states are sent by enum constant name, so a renamed constant changes what
            // the service receives.
            List<String> workflowStateNames = null;
            if (workflowStates != null) {
                workflowStateNames = new ArrayList<>();
                for (WorkflowState state : workflowStates) {
                    workflowStateNames.add(state.name());
                }
            }
            // The filter strings are generated every time, even from an empty filter set.
            final Collection<String> filterStrings = generateAttributeFilterStrings(attributeFilters);
            Collection<Map.Entry<String, String>> documentIds = null;
            if (documents != null) {
                // Each document ID becomes a (source, id) pair in insertion order, so the service
                // receives plain strings rather than DocumentID objects.
                documentIds = documents.stream()
                        .map((Document.DocumentID docId) -> new AbstractMap.SimpleEntry<>(docId.getSource(), docId.getId()))
                        .collect(Collectors.toList());
            }
            // The language is sent by its ID, or as null when no title language is set. The
            // service result replaces the starting list.
            models = service(QueryService.class).filterModels(workspaceID(), models,
                    modelTypes, onlyLockedRevisions, includeInitialRevisions, titlePattern,
                    titleLanguage == null ? null : titleLanguage.getID(), withChangesSince,
                    approverIds, includeNoApprovers, reviewerIds, includeNoReviewers,
                    maintainerIDs, includeNoMaintainers,
                    subscriberIDs, includeNoSubscribers, 
                    creatorIDs, ownerIDs, groupIDs, lastModifiedByIds, 
                    workflowStateNames, withMissingTranslations, filterStrings, documentIds);
        }
        // Needs both the column and the language, the same condition as isSort. Without them the
        // IDs keep the order of the selection or filter step.
        if (sortColumn != null && sortLanguage != null) {
            // Maps by constant name, so both SortColumn enums must declare the same names, or
            // valueOf throws an IllegalArgumentException.
            final QueryService.SortColumn dbColumn = QueryService.SortColumn.valueOf(sortColumn.name());
            models = service(QueryService.class).sortModels(workspaceID(), models, dbColumn, sortLanguage.getID(),
                    sortLocale);
            // Descending order is the reverse of the ascending service sort. For example, if the
            // service returns [4, 9, 2], the result is [2, 9, 4].
            if (!ascending) {
                Collections.reverse(models);
            }
        }
        result.setIDs(MTModel.class, models);
    }

    /**
     * Creates a new list in the current repository under a random UUID and copies only the script
     * and the UI-generated flag into it.
     */
    private MTList copyList(MTList list) {
        MTList copy = getStore().getCurrentRepository().createList(true, UUID.randomUUID().toString());
        copy.setScript(list.getScript());
        copy.setUIGenerated(list.isUIGenerated());
        return copy;
    }

    /**
     * Reads the favorite model UUIDs from one semicolon-separated connection property. A missing
     * or empty property gives an empty immutable list. String.split drops trailing empty parts, so
     * "a;b;" yields [a, b].
     */
    private List<String> getFavoriteModelUUIDs() {
        final MTRepositoryConnection connection = getStore().getRepositoryConnection();
        final String s = connection.getStringProperty("favoriteModels");
        if (s != null && !s.isEmpty()) {
            return Arrays.asList(s.split(";"));
        }
        return List.of();
    }
}
