package se.pelrabex.mt.queries.storage;

import java.util.List;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.repository.session.RepositorySession;

/**
 * Data provider service that keeps the stored queries (lists) of a workspace as plugin data, and
 * the user's pinned queries, search query and fixed queries.
 */
public interface QueryDataProvider extends MTDataProvider {

    RepositorySession getSession();

    void addListener(QueryListener l);

    void removeListener(QueryListener l);

    /**
     * @return whether stored queries can be edited and saved through this provider
     */
    boolean isEditable();

    /**
     * @return the stored queries of the current workspace
     */
    List<StoredQuery> findQueries();

    /**
     * @return the lists that hold relations
     */
    List<MTList> findRelations();

    /**
     * @return a new, unsaved query
     */
    StoredQuery createQuery();

    /**
     * @return a new, unsaved query holding the given query under the given title
     */
    StoredQuery createQuery(MTQuery query, String title);

    void saveQuery(StoredQuery query);

    void removeQuery(StoredQuery query);

    /**
     * @param providers the data providers, for the fixed queries on plugin data
     * @param all       whether every fixed query is included, or only those shown by default
     * @return the fixed queries every workspace offers
     */
    List<StoredQuery> createCommonFixedQueries(ProviderHelper providers, boolean all);

    /**
     * @return the fixed query on documents
     */
    StoredQuery createDocumentQuery();

    /**
     * @return the fixed query on the content in workflow
     */
    StoredQuery createWorkflowQuery();

    /**
     * @return the fixed query on removed content that can be restored
     */
    StoredQuery createTrashCanQuery();

    /**
     * @return the user's search query, as last saved
     */
    StoredQuery createSearchQuery();

    void saveSearchQuery(StoredQuery query);

    /**
     * @return the UUIDs of the queries the user has pinned
     */
    List<String> getPinnedQueries();

    void pinQuery(StoredQuery query);

    void unpinQuery(StoredQuery query);

    /**
     * @return whether the user may unpin the query
     */
    boolean isUnpinnable(StoredQuery query);
}
