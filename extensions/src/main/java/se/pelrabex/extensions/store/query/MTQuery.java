/*
 * Entry point for querying a workspace. Each selector method, such as models() or lists(), starts
 * a query of one kind, whose own methods narrow and sort it. execute() runs the query and may
 * throw MTAccessException, and serialize writes it into an XML element. The nested State interface
 * exposes the settings an implementation reads. Pairs of is and get methods say whether a
 * selection or filter is set and what its values are, and isFiltered combines the filter flags
 * into one answer.
 */
package se.pelrabex.extensions.store.query;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.WorkflowState;

/**
 * A query on the content of a workspace. A query is built by choosing what to select (models(),
 * symbols(), documents()...) and narrowing that with the methods of the returned query; each
 * step returns a new query. execute runs it.
 */
public interface MTQuery {

    /**
     * @return what the query selects and how it narrows and sorts it
     */
    State getState();

    /**
     * Each selector returns the typed query of its kind, whose methods are redeclared to return
     * that kind again, so a chain never falls back to MTQuery.
     */
    MTModelQuery models();

    MTSymbolQuery symbols();

    MTDocumentQuery documents();

    MTDocumentSourceQuery documentSources();

    MTColorSchemeQuery colorSchemes();

    /**
     * Publish profiles are the only kind returned as a MutablePublishProfileQuery.
     */
    MutablePublishProfileQuery publishProfiles();

    MTAttributeTypeQuery attributeTypes();

    MTDocumentTypeQuery documentTypes();

    MTLayerTypeQuery layerTypes();

    MTListQuery lists();

    MTImageQuery images();

    MTVariableQuery variables();

    MTTimestampQuery timestamps();

    MTPluginDataQuery pluginData();

    /**
     * Gives the same MTPluginDataQuery type as pluginData(); State carries an isWorkspaceData flag
     * next to the provider and data-key settings.
     */
    MTPluginDataQuery workspacePluginData();

    MTSubscriberQuery subscribers();

    MTUserQuery users();

    MTEntityPropertyQuery entityProperties();

    /**
     * Selects categories. A store that keeps no categories throws UnsupportedOperationException.
     */
    default MTCategoryQuery categories() {
        // Calling the default always throws, so only stores that override it can be asked for
        // categories.
        throw new UnsupportedOperationException();
    }

    /**
     * Selects statuses. A store that keeps no statuses throws UnsupportedOperationException.
     */
    default MTStatusQuery statuses() {
        // Like categories(), this throws unless a store overrides it.
        throw new UnsupportedOperationException();
    }

    /**
     * @return the classes of the entities the query returns
     */
    Collection<Class> getResultTypes();

    /**
     * Declared to throw MTAccessException, so every caller that runs a query has to handle it.
     */
    MTQueryResult execute() throws MTAccessException;

    /**
     * Writes the query into the element, so that it can be read again.
     */
    void serialize(Element queryElement);

    /**
     * Columns that results are sorted by.
     */
    enum SortColumn {
        /**
         * The sort methods of the typed queries take one of these, and State reports it through
         * getSortColumn.
         */
        TITLE,
        OWNER,
        GROUP,
        LAST_MODIFIED,
        LAST_MODIFIED_BY,
        REVISION,
        EMAIL,
        TITLE_OR_EMAIL
    }

    /**
     * The contexts in which result entities can be found, so that results can be listed per
     * context.
     */
    enum ResultContext {
        /**
         * Passed to storeContexts and storeContextsLockedRevisions; State lists them through
         * getContexts.
         */
        MODEL,
        SYMBOL
    }

    /**
     * The settings of a query, read by the store that runs it.
     */
    interface State {

        List<ResultContext> getContexts();

        /**
         * Each selection flag comes with a getter holding its values, such as getIDs for
         * isSelectByIDs, getUUIDs for isSelectByUUIDs and getSubset for isSelectSubset.
         */
        boolean isSelectAll();

        boolean isSelectByIDs();

        List<Long> getIDs();

        List<String> getStringIDs();

        /**
         * Document source IDs are kept as Document.DocumentID, apart from the numeric IDs of
         * getIDs and the string IDs of getStringIDs.
         */
        List<Document.DocumentID> getDocumentSourceIDs();

        boolean isSelectByUUIDs();

        List<String> getUUIDs();

        boolean isSelectList();

        MTList getList();

        boolean isSelectNamedQuery();

        MTNamedQuery getNamedQuery();

        boolean isSelectSubset();

        /**
         * Subsets exist in two forms: getSubset holds numeric root IDs, getUUIDSubset holds UUID
         * strings, and isOwningSubset is shared by both.
         */
        boolean isSelectUUIDSubset();

        boolean isOwningSubset();

        List<Long> getSubset();

        List<String> getUUIDSubset();

        boolean isSelectUnused();

        boolean isSelectByTitles();

        List<String> getTitles();

        boolean isSelectByType();

        String getType();

        boolean isSelectByKeys();

        boolean isSelectByTypes();

        boolean isSelectByModelsAndSymbols();

        boolean isSelectByModels();

        boolean isSelectBySymbols();

        List<MTModelHeader> getModels();

        List<String> getKeys();

        boolean isWithPattern();

        String getPattern();

        MTLanguage getPatternLanguage();

        boolean isWithChangesSince();

        Date getChangesDate();

        boolean isWorkspaceData();

        boolean isWithProvider();

        String getProvider();

        boolean isWithDataKey();

        String getDataKey();

        boolean isWithTypes();

        List<String> getTypes();

        boolean isWithLockedRevisions();

        boolean isIncludeInitialRevisions();

        boolean isSort();

        /**
         * Results are sorted either by a SortColumn or, in getSortByType, by a MetaDataType, the
         * key that MTDocumentSourceQuery.sort takes.
         */
        SortColumn getSortColumn();

        MetaDataType getSortByType();

        boolean isSortAscending();

        MTLanguage getSortLanguage();

        Locale getSortLocale();

        boolean isWithDocumentTypes();

        boolean isIncludeNoDocumentTypes();

        List<MTDocumentTypeHeader> getDocumentTypes();

        boolean isWithApprovers();

        /**
         * The isIncludeNo flags for document types, approvers, reviewers, maintainers, subscribers
         * and document roots are separate from the isWith flags and the lists next to them.
         */
        boolean isIncludeNoApprovers();

        List<MTUserHeader> getApprovers();

        boolean isWithReviewers();

        boolean isIncludeNoReviewers();

        List<MTUserHeader> getReviewers();

        boolean isWithMaintainers();

        boolean isIncludeNoMaintainers();

        List<MTUserHeader> getMaintainers();

        boolean isWithSubscribers();

        boolean isIncludeNoSubscribers();

        List<MTSubscriber> getSubscribers();

        boolean isWithCreators();

        List<MTUserHeader> getCreators();

        boolean isWithOwners();

        List<MTUserHeader> getOwners();

        boolean isWithGroups();

        List<MTGroupHeader> getGroups();

        boolean isWithLastModifiedBy();

        List<MTUserHeader> getLastModifiedBy();

        boolean isWithWorkflowStates();

        List<WorkflowState> getWorkflowStates();

        boolean isWithMissingTranslations();

        boolean isWithoutHomeModel();

        boolean isWithDocumentRoots();

        boolean isIncludeNoDocumentRoots();

        List<MTVariable> getDocumentRoots();

        /**
         * Attribute filters have no isWith flag; isFiltered checks the collection for null and
         * then asks each filter whether it is filtering.
         */
        Collection<MTAttributeFilter> getAttributeFilters();

        boolean isInLockedModels();

        boolean isIncludeInitialModelRevisions();

        boolean isWithSymbolFilter();

        List<MTNamedQuery> getSymbolFilter();

        boolean isWithModelFilter();

        List<MTNamedQuery> getModelFilter();

        boolean isWithSubscriberTypes();

        Collection<MTSubscriberQuery.SubscriberType> getSubscriberTypes();

        boolean isWithSubscriberGroups();

        Collection<MTSubscriber> getSubscriberGroups();

        boolean isWithDocumentSources();

        Collection<DocumentSource> getDocumentSources();

        boolean isWithDocumentFilters();

        Collection<DocumentFilter> getDocumentFilters();

        boolean isWithDocuments();

        Collection<Document.DocumentID> getDocuments();

        /**
         * @return whether anything narrows what is selected
         */
        default boolean isFiltered() {
            // Returns true as soon as any narrowing flag holds. Selection by UUIDs and by UUID
            // subset counts as filtering, while selection by IDs, list, named query, ID subset or
            // all does not. For example, a state whose only setting is isSelectByUUIDs gives true,
            // and one whose only setting is isSelectByIDs gives false. Attribute filters count
            // only when at least one reports isFiltering, so a state holding just a filter in its
            // initial, non-filtering state gives false.
            return isWithPattern() || isWithChangesSince() || isWithProvider() || isWithDataKey()
                    || isWithTypes() || isWithLockedRevisions() || isWithDocumentTypes()
                    || isWithApprovers() || isWithReviewers() || isWithMaintainers() || isWithSubscribers()
                    || isWithCreators() || isWithOwners() || isWithGroups() || isWithLastModifiedBy()
                    || isWithWorkflowStates() || isWithMissingTranslations() || isWithoutHomeModel()
                    || isWithDocumentRoots() || isInLockedModels() || isWithSymbolFilter() || isWithModelFilter()
                    || isWithSubscriberTypes() || isWithSubscriberGroups() || isWithDocumentSources()
                    || isWithDocumentFilters() || isWithDocuments() || isWithAttributeType()
                    || isWithAttributeDataType() || isSelectByUUIDs() || isSelectUUIDSubset()
                    || (getAttributeFilters() != null && getAttributeFilters().stream().anyMatch(MTAttributeFilter::isFiltering));
        }

        /**
         * These defaults report that nothing is set, returning false or an empty list, so states
         * that do not support favourites, attribute types, categories or statuses need not
         * override them.
         */
        default boolean isSelectFavorites() {
            return false;
        }

        /**
         * isWithAttributeType and isWithAttributeDataType take part in isFiltered; left at these
         * defaults, they add nothing to it.
         */
        default boolean isWithAttributeType() {
            return false;
        }

        default List<String> getAttributeTypeUUIDs() {
            return Collections.emptyList();
        }

        default boolean isWithAttributeDataType() {
            return false;
        }

        default List<String> getAttributeDataTypes() {
            return Collections.emptyList();
        }

        /**
         * The category and status defaults report nothing set, in line with the throwing
         * categories() and statuses() of stores that keep neither.
         */
        default boolean isWithCategories() {
            return false;
        }

        default boolean isIncludeNoCategory() {
            return false;
        }

        default List<MTCategoryHeader> getCategories() {
            return Collections.emptyList();
        }

        default boolean isWithStatuses() {
            return false;
        }

        default boolean isIncludeNoStatus() {
            return false;
        }

        default List<MTStatusHeader> getStatuses() {
            return Collections.emptyList();
        }
    }
}
