/*
 * Selects model IDs for one model sub-query in three stages and stores them in the shared
 * QueryResult under ChartModelEntity. The package-private constructor reads every criterion from
 * the sub-query XML element through QueryXMLReader and passes them to the private constructor.
 * That constructor stores them and resolves the revision flags against the SearchSpace.
 * executeQuery first picks a starting ID list from one selection source chosen by priority, then
 * runs the AccessBean readability filter on it. Next it narrows the list with one
 * QueryBean.filterModels call when any filter criterion is set, and finally sorts it. hasSelection
 * tells the owning Query whether this sub-query selects anything at all.
 */
package se.pelrabex.mt.backend.ejb.beans.query;

import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.mt.backend.dto.query.MtbQueryContextType;
import se.pelrabex.mt.backend.dto.query.MtbQueryType;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.SortColumn;
import se.pelrabex.mt.backend.ejb.beans.SqlBean;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilter;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilterType;
import se.pelrabex.mt.backend.ejb.beans.query.list.ListBean;
import se.pelrabex.mt.backend.ejb.beans.query.plugin.MTNamedQuery;
import se.pelrabex.mt.backend.ejb.beans.query.plugin.MTQueryProvider;
import se.pelrabex.mt.backend.ejb.beans.relations.RelationBean;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.ListEntity;
import se.pelrabex.mt.backend.web.db.entities.SubscriberEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.tpp2.generators.sql.SqlScriptResult;

public class ModelSubQuery extends SubQuery {
    private final QueryBean queryBean;
    private final ListBean listBean;
    private final AccessBean accessBean;
    private final SqlBean sqlBean;
    private final RelationBean relationBean;

    /**
     * selectAll, or selectSubset together with an ID list, sends executeQuery to
     * QueryBean.selectModels; owningSubset is only passed along to QueryBean, never tested here.
     */
    private final boolean selectAll;
    private final boolean selectSubset;
    private final boolean owningSubset;

    /**
     * Alternative selection sources, checked in executeQuery in this field order when the
     * selectModels route is not taken; the first non-null one wins and the rest are ignored.
     */
    private final List<Long> selectIdList;
    private final List<String> selectUUIDList;
    private final ListEntity selectList;
    private final MTNamedQuery namedQuery;
    /**
     * Contexts handed to a nested named query; built once in the constructor, with overrideContext
     * taking precedence over the contexts read from XML.
     */
    private final Set<MtbQueryContextType> contexts;
    private final boolean selectFavorites;

    /**
     * Filter criteria: null means the criterion is absent, while an empty list is still a
     * criterion and is passed on to filterModels.
     */
    private final Instant withChangesSince;
    private final List<String> modelTypes;
    /**
     * These hold what SearchSpace returned for the XML flags, so they can differ from what the
     * element said.
     */
    private final boolean onlyLockedRevisions;
    private final boolean includeInitialRevisions;

    private final String titlePattern;
    private final LanguageEntity titleLanguage;

    /**
     * Sorting happens only when both sortColumn and sortLanguage are non-null; sortLocale is
     * passed to sortModels and ascending decides whether the sorted list is reversed.
     */
    private final SortColumn sortColumn;
    private final boolean ascending;
    private final LanguageEntity sortLanguage;
    private final Locale sortLocale;

    private final List<UserEntity> approvers;
    /**
     * Each user or subscriber list pairs with a nullable Boolean that goes unchanged to
     * filterModels; the Boolean alone never triggers filtering, only a non-null list does.
     */
    private final Boolean includeNoApprovers;

    private final List<UserEntity> reviewers;
    private final Boolean includeNoReviewers;

    private final List<UserEntity> maintainers;
    private final Boolean includeNoMaintainers;

    private final List<SubscriberEntity> subscribers;
    private final Boolean includeNoSubscribers;

    private final List<UserEntity> creators;
    private final List<UserEntity> owners;
    private final List<GroupEntity> groups;
    private final List<UserEntity> lastModifiedBy;
    private final List<WorkflowState> workflowStates;

    /**
     * Nullable: null leaves this criterion out, while either true or false makes executeQuery run
     * the filter step.
     */
    private final Boolean withMissingTranslations;

    /**
     * Never null after construction, so executeQuery can call isEmpty on it without a check.
     */
    private final Collection<MTAttributeFilter> attributeFilters;
    private final Collection<Document.DocumentID> documents;

    private final SearchSpace searchSpace;

    /**
     * Used only when a named query is run as a nested Query through ListBean.
     */
    private final Collection<DocumentSource> documentSources;

    /**
     * Reads each criterion from the sub-query element in the order the private constructor
     * expects. The repository of sspace resolves user, language and list references, and queryBean
     * resolves subscribers and groups. A missing contexts element becomes an empty list, so the
     * private constructor always has a fallback when overrideContext is null.
     */
    ModelSubQuery(QueryBean queryBean,
                  ListBean listBean,
                  AccessBean accessBean,
                  SqlBean sqlBean,
                  RelationBean relationBean,
                  SearchSpace sspace,
                  LanguageEntity language,
                  Collection<MTQueryProvider> queryProviders,
                  Collection<DocumentSource> documentSources,
                  Collection<MTAttributeFilterType> filterTypes,
                  Collection<MtbQueryContextType> overrideContext,
                  Element queryElement) {
        this(queryBean,
                listBean,
                accessBean,
                sqlBean,
                relationBean,
                sspace,
                language,
                documentSources,
                filterTypes,
                overrideContext,
                Optional.ofNullable(
                        QueryXMLReader.readContexts(queryElement, "contexts"))
                        .orElse(List.of()),
                QueryXMLReader.readBoolean(queryElement, "select-all"),
                QueryXMLReader.readBoolean(queryElement, "select-subset"),
                QueryXMLReader.readBoolean(queryElement, "owning-subset"),
                QueryXMLReader.readLongList(queryElement, "select-id-list"),
                QueryXMLReader.readStringList(queryElement, "select-uuid-list"),
                QueryXMLReader.readMTList(
                        sspace.getRepository(), queryElement, "select-list"),
                QueryXMLReader.readNamedQuery(
                        queryElement, "select-named-query", queryProviders),
                QueryXMLReader.readDate(queryElement, "with-changes-since"),
                QueryXMLReader.readStringList(queryElement, "model-types"),
                QueryXMLReader.readBoolean(queryElement, "only-locked-revisions"),
                QueryXMLReader.readBoolean(
                        queryElement, "include-initial-revisions"),
                QueryXMLReader.readText(queryElement, "title-pattern"),
                QueryXMLReader.readLanguage(
                        sspace.getRepository(), queryElement, "title-language"),
                QueryXMLReader.readSortColumn(queryElement, "sort-column"),
                QueryXMLReader.readBoolean(queryElement, "ascending"),
                QueryXMLReader.readLanguage(
                        sspace.getRepository(), queryElement, "sort-language"),
                QueryXMLReader.readLocale(queryElement, "sort-locale"),
                QueryXMLReader.readUsers(
                        sspace.getRepository(), queryElement, "approvers"),
                QueryXMLReader.readBooleanObject(
                        queryElement, "include-no-approvers"),
                QueryXMLReader.readUsers(
                        sspace.getRepository(), queryElement, "reviewers"),
                QueryXMLReader.readBooleanObject(
                        queryElement, "include-no-reviewers"),
                QueryXMLReader.readUsers(
                        sspace.getRepository(), queryElement, "maintainers"),
                QueryXMLReader.readBooleanObject(
                        queryElement, "include-no-maintainers"),
                QueryXMLReader.readSubscribers(
                        queryBean, queryElement, "subscribers"),
                QueryXMLReader.readBooleanObject(
                        queryElement, "include-no-subscribers"),
                QueryXMLReader.readUsers(
                        sspace.getRepository(), queryElement, "creators"),
                QueryXMLReader.readUsers(
                        sspace.getRepository(), queryElement, "owners"),
                QueryXMLReader.readGroups(queryBean, queryElement, "groups"),
                QueryXMLReader.readUsers(
                        sspace.getRepository(), queryElement, "last-modified-by"),
                QueryXMLReader.readWorkflowStates(
                        queryElement, "workflow-states"),
                QueryXMLReader.readBooleanObject(
                        queryElement, "with-missing-translations"),
                QueryXMLReader.readAttributeFilters(
                        sspace.getWorkspace(),
                        language,
                        queryElement,
                        filterTypes),
                QueryXMLReader.readDocuments(queryElement,"documents"),
                QueryXMLReader.readBoolean(queryElement, "select-favorites"));
    }

    /**
     * Stores the parsed criteria. Apart from contexts, the two revision flags and
     * attributeFilters, each value is kept exactly as given, so null keeps meaning absent.
     */
    private ModelSubQuery(QueryBean queryBean,
                          ListBean listBean,
                          AccessBean accessBean,
                          SqlBean sqlBean,
                          RelationBean relationBean, SearchSpace sspace,
                          LanguageEntity language,
                          Collection<DocumentSource> documentSources,
                          Collection<MTAttributeFilterType> filterTypes,
                          Collection<MtbQueryContextType> overrideContext,
                          List<MtbQueryContextType> contexts,
                          boolean selectAll,
                          boolean selectSubset,
                          boolean owningSubset,
                          List<Long> selectIdList,
                          List<String> selectUUIDList,
                          ListEntity selectList,
                          MTNamedQuery namedQuery,
                          Instant withChangesSince,
                          List<String> modelTypes,
                          boolean onlyLockedRevisions,
                          boolean includeInitialVersions,
                          String titlePattern,
                          LanguageEntity titleLanguage,
                          SortColumn sortColumn,
                          boolean ascending,
                          LanguageEntity sortLanguage,
                          Locale sortLocale,
                          List<UserEntity> approvers,
                          Boolean includeNoApprovers,
                          List<UserEntity> reviewers,
                          Boolean includeNoReviewers,
                          List<UserEntity> maintainers,
                          Boolean includeNoMaintainers,
                          List<SubscriberEntity> subscribers,
                          Boolean includeNoSubscribers,
                          List<UserEntity> creators,
                          List<UserEntity> owners,
                          List<GroupEntity> groups,
                          List<UserEntity> lastModifiedBy,
                          List<WorkflowState> workflowStates,
                          Boolean withMissingTranslations,
                          Collection<MTAttributeFilter> attributeFilters,
                          Collection<Document.DocumentID> documents,
                          boolean selectFavorites) {
        super(language);

        this.queryBean = queryBean;
        this.listBean = listBean;
        this.accessBean = accessBean;
        this.sqlBean = sqlBean;
        this.relationBean = relationBean;
        this.searchSpace = sspace;
        this.documentSources = documentSources;
        // A non-null overrideContext replaces the XML contexts entirely, even when it is empty;
        // the HashSet drops duplicate contexts.
        this.contexts = new HashSet<> (
                Optional.ofNullable(overrideContext).orElse(contexts));

        this.selectAll = selectAll;
        this.selectSubset = selectSubset;
        this.owningSubset = owningSubset;

        this.selectIdList = selectIdList;
        this.selectUUIDList = selectUUIDList;
        this.selectList = selectList;
        this.namedQuery = namedQuery;

        this.withChangesSince = withChangesSince;
        this.modelTypes = modelTypes;
        // The stored flags are what SearchSpace.isApprovedVersions and isIncludeInitialVersions
        // return for the XML values, so the search space takes part in deciding both.
        this.onlyLockedRevisions =
                searchSpace.isApprovedVersions(onlyLockedRevisions);
        this.includeInitialRevisions =
                searchSpace.isIncludeInitialVersions(includeInitialVersions);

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

        // Copying into a HashSet drops filters that are equal to each other and keeps later
        // changes to the caller's collection out of this sub-query.
        this.attributeFilters = (attributeFilters == null) ?
                new HashSet<> () : new HashSet<> (attributeFilters);
        this.documents = documents;
        this.selectFavorites = selectFavorites;
    }

    @Override
    protected void executeQuery(QueryResult result) {
        // models starts empty, so when no selection source is set the empty check below returns an
        // empty result at once.
        List<Long> models = new ArrayList<> ();
        // Records whether modelTypes was already applied by selectModels, so the filter step does
        // not apply it a second time.
        boolean typesFilteredInSelection = false;
        // Taken unless selectAll is set or selectSubset comes with an ID list. For example,
        // selectAll=false, selectSubset=true and selectIdList=[5, 7] goes to selectModels below.
        // selectSubset=true with only a UUID list stays here and passes the subset flags to
        // selectModelsByUUID.
        if (!selectAll && (!selectSubset || (selectIdList == null))) {
            if (selectIdList != null) {
                // The given IDs are taken as they are, with no database lookup; access and other
                // filters still apply afterwards.
                models = selectIdList;
            } else if (selectUUIDList != null) {
                // QueryBean receives a copy of the UUID list rather than the field itself.
                models = queryBean.selectModelsByUUID(searchSpace,
                        selectSubset,
                        owningSubset,
                        new ArrayList<> (selectUUIDList));
            } else if (selectList != null) {
                // A stored list must produce model IDs; any other result type is rejected before
                // its script is run.
                if (selectList.getResultType() != SqlScriptResult.ResultType.MODEL) {
                    throw new IllegalArgumentException(
                            "The list has the wrong result type: "
                                    + selectList.getResultType());
                }
                // The script's IDs are cast to a List of Long without any per-element check.
                models = (List<Long>) relationBean.executeForIDs(
                        searchSpace, selectList.getScript(), null);
            } else if (namedQuery != null) {
                // Runs the named query's XML as a full nested Query with this sub-query's
                // language, document sources and contexts, and keeps only its MODEL IDs.
                models = listBean.createQuery(
                                searchSpace,
                                namedQuery.getQueryXML(),
                                getLanguage(),
                                documentSources,
                                contexts)
                        .execute()
                        .getIDs(MtbQueryType.MODEL);
            }

        } else {
            // The type list goes to selectModels here, but only the selectAll case counts it as
            // applied. A subset selection therefore still has its types checked again in
            // filterModels.
            models = queryBean.selectModels(searchSpace,
                    selectAll,
                    selectSubset,
                    owningSubset,
                    selectIdList,
                    modelTypes);
            typesFilteredInSelection = selectAll;
        }

        //no need to continue if empty
        if(models.isEmpty()) {
            // An empty list is still recorded under ChartModelEntity rather than leaving that
            // result type unset.
            result.setIDs(ChartModelEntity.class, new ArrayList<>());
            return;
        }

        //filter by access here
        accessBean.filterReadableModels(searchSpace.getRepositoryId(), models);

        // With selectAll the types were applied in selectModels, so null here keeps filterModels
        // from applying them again.
        List<String> typesForFilter = (typesFilteredInSelection ? null : modelTypes);
        // The filter query runs only when at least one criterion is set. The includeNo flags,
        // includeInitialRevisions and titleLanguage alone never trigger it.
        if (typesForFilter != null
                || onlyLockedRevisions
                || (titlePattern != null)
                || (withChangesSince != null)
                || (approvers != null)
                || (reviewers != null)
                || (maintainers != null)
                || (subscribers != null)
                || (creators != null)
                || (owners != null)
                || (groups != null)
                || (lastModifiedBy != null)
                || (workflowStates != null)
                || (withMissingTranslations != null)
                || !attributeFilters.isEmpty()
                || (documents != null)) {

            // Each entity list becomes a list of its IDs; a null list stays null, so filterModels
            // can tell an absent criterion from an empty one.
            List<String> approverIds = null;
            if (approvers != null) {
                approverIds = new ArrayList<> ();
                for (UserEntity u : approvers) {
                    approverIds.add(u.getUserId());
                }
            }

            List<String> reviewerIds = null;
            if (reviewers != null) {
                reviewerIds = new ArrayList<> ();
                for (UserEntity u : reviewers) {
                    reviewerIds.add(u.getUserId());
                }
            }

            List<String> maintainerIDs = null;
            if (maintainers != null) {
                maintainerIDs = new ArrayList<> ();
                for (UserEntity u : maintainers) {
                    maintainerIDs.add(u.getUserId());
                }
            }

            // Subscribers and groups are passed as numeric IDs, whereas users are passed as string
            // user IDs.
            List<Long> subscriberIDs = null;
            if (subscribers != null) {
                subscriberIDs = new ArrayList<> ();
                for (SubscriberEntity s : subscribers) {
                    subscriberIDs.add(s.getId());
                }
            }

            List<String> creatorIDs = null;
            if (creators != null) {
                creatorIDs = new ArrayList<> ();
                for (UserEntity u : creators) {
                    creatorIDs.add(u.getUserId());
                }
            }

            List<String> ownerIDs = null;
            if (owners != null) {
                ownerIDs = new ArrayList<> ();
                for (UserEntity u : owners) {
                    ownerIDs.add(u.getUserId());
                }
            }

            List<Long> groupIDs = null;
            if (groups != null) {
                groupIDs = new ArrayList<> ();
                for (GroupEntity g : groups) {
                    groupIDs.add(g.getId());
                }
            }

            List<String> lastModifiedByIds = null;
            if (lastModifiedBy != null) {
                lastModifiedByIds = new ArrayList<> ();
                for (UserEntity u : lastModifiedBy) {
                    lastModifiedByIds.add(u.getUserId());
                }
            }

            // Workflow states are passed by their enum constant names.
            List<String> workflowStateNames = null;
            if (workflowStates != null) {
                workflowStateNames = new ArrayList<> ();
                for (WorkflowState s : workflowStates) {
                    workflowStateNames.add(s.name());
                }
            }

            Collection<String> filterStrings = generateAttributeFilterStrings(attributeFilters);
            Collection<Map.Entry<String,String>> documentIds = null;
            if(documents != null) {
                // Each document ID becomes a (source, id) pair for filterModels.
                documentIds = documents.stream()
                        .map(docId -> new AbstractMap.SimpleEntry<> (docId.getSource(), docId.getId()))
                        .collect(Collectors.toList());
            }

            // The list filterModels returns replaces models; titleLanguage is passed as its ID, or
            // null when no title language was given.
            models = queryBean.filterModels(models,
                    typesForFilter,
                    onlyLockedRevisions,
                    includeInitialRevisions,
                    titlePattern,
                    (titleLanguage == null) ? null : titleLanguage.getId(),
                    withChangesSince,
                    approverIds,
                    includeNoApprovers,
                    reviewerIds,
                    includeNoReviewers,
                    maintainerIDs,
                    includeNoMaintainers,
                    subscriberIDs,
                    includeNoSubscribers,
                    creatorIDs,
                    ownerIDs,
                    groupIDs,
                    lastModifiedByIds,
                    workflowStateNames,
                    withMissingTranslations,
                    filterStrings,
                    documentIds);
        }

        // With either the column or the language missing, the list keeps the order it had after
        // selection and filtering.
        if ((sortColumn != null) && (sortLanguage != null)) {
            SortColumn dbColumn = SortColumn.valueOf(
                    sortColumn.name());

            // sortModels returns the ordered list, which replaces models; the language ID and
            // locale decide how titles compare.
            models = queryBean.sortModels(searchSpace,
                    models,
                    dbColumn,
                    sortLanguage.getId(),
                    sortLocale);

            // Descending order comes from reversing the list sortModels returned, so that list
            // must allow element replacement for Collections.reverse.
            if (!ascending) {
                Collections.reverse(models);
            }
        }

        result.setIDs(ChartModelEntity.class, models);
    }

    /**
     * True when any selection source or flag is set, selectFavorites included; filter criteria
     * alone never make it true, so Query.getResultTypes skips such a sub-query.
     */
    @Override
    protected boolean hasSelection() {
        return selectAll || selectSubset
                || (selectIdList != null) || (selectUUIDList != null)
                || (selectList != null) || (namedQuery != null)
                || selectFavorites;
    }
}
