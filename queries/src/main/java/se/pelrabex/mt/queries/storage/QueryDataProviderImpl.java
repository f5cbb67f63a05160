/*
 * Serves the stored queries (lists) of the current workspace, each kept as a workspace plug-in
 * data entry and wrapped in a StoredQuery bound to the store. Every call reaches the store through
 * the repository session given to setSession, so that must run before any method that reads the
 * store. On activate an MTQueryProvider service is registered with the bundle context, built on
 * this provider and the helper of bound data providers; deactivate unregisters it. Fixed queries
 * are built with fixed UUIDs, icons and column filters, while pins and the search query are kept
 * as string properties of the repository connection.
 */
package se.pelrabex.mt.queries.storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.event.EventListenerList;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.configuration.Configuration;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.store.query.MTSortableQuery;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.queries.ui.models.Column;
import se.pelrabex.mt.repository.session.RepositorySession;

/**
 * Keeps the stored queries (lists) of the current workspace as workspace plug-in data, and the
 * user's pinned queries and search query as settings of the repository connection. While active
 * it offers the stored and fixed queries to other parts as named queries.
 */
public class QueryDataProviderImpl implements QueryDataProvider {

    /**
     * Returned by getProviderUUID, and used by the static findQueries to select only this
     * provider's plug-in data entries.
     */
    private static final UUID ID = UUID.fromString("93e42c60-8419-11e3-baa7-0800200c9a66");

    // The fixed queries, known by the same IDs on the server.
    private static final String MODELS = "915ff87d-cc37-4776-a7f1-516b58e966b6";
    private static final String OBJECTS = "7e23fbf4-61bf-45c1-8ae9-7249cce32c41";
    /**
     * Also checked by isUnpinnable: the document query is the one query that method refuses to
     * unpin.
     */
    private static final String DOCUMENTS = "99f47d89-1bc5-40ff-bd10-53121642f101";
    private static final String TRASH_CAN = "bc943311-9b09-4587-8b74-4bd405604b91";
    private static final String WORKFLOW = "0bed2852-a2cf-4523-9c83-6c7a80b85956";

    /**
     * Connection property holding the pinned query UUIDs joined with colons, e.g. "a:b"; read by
     * getPinnedQueries and rewritten by pinQuery and unpinQuery.
     */
    private static final String PINNED = "queries.pinned";

    /**
     * Atomic, so a session given to setSession is seen by later store() calls on any thread; each
     * call reads it anew, so a replaced session takes effect at once.
     */
    private final AtomicReference<RepositorySession> session = new AtomicReference<>();
    /**
     * Holds QueryListener instances, told after saveQuery, removeQuery and imported.
     */
    private final EventListenerList listeners = new EventListenerList();
    /**
     * Shared with the registered NamedQueryProvider, so data providers bound after activation are
     * seen by it too.
     */
    private final ProviderHelper providers = new ProviderHelper();
    /**
     * Set only in activate and unregistered in deactivate, so activate must have run first.
     */
    private ServiceRegistration<MTQueryProvider> queryProvider;

    /**
     * @return the stored queries of the store's current workspace, none without one
     */
    public static List<StoredQuery> findQueries(MTStore store) throws MTAccessException {
        List<StoredQuery> result = new ArrayList<>();
        MTWorkspace workspace = store.getCurrentWorkspace();
        if (workspace != null) {
            // Selects every workspace plug-in data entry under this provider's ID and the
            // stored-query entity key; with no current workspace the result is an empty list, not
            // null.
            for (MTPluginData data : workspace.createQuery().workspacePluginData().selectAll()
                    .withProvider(ID.toString()).withDataKey(StoredQuery.ENTITY_KEY).execute()
                    .getIterator(MTPluginData.class)) {
                result.add(new StoredQuery(store, data));
            }
        }
        return result;
    }

    protected void activate(ComponentContext ctx) {
        queryProvider = ctx.getBundleContext().registerService(MTQueryProvider.class,
                new NamedQueryProvider(this, providers), null);
    }

    protected void deactivate(ComponentContext ctx) {
        queryProvider.unregister();
    }

    protected void setSession(RepositorySession session) {
        this.session.set(session);
    }

    protected void addDataProvider(MTDataProvider provider) {
        providers.addProvider(provider);
    }

    protected void removeDataProvider(MTDataProvider provider) {
        providers.removeProvider(provider);
    }

    @Override
    public RepositorySession getSession() {
        return session.get();
    }

    @Override
    public void addListener(QueryListener l) {
        listeners.add(QueryListener.class, l);
    }

    @Override
    public void removeListener(QueryListener l) {
        listeners.remove(QueryListener.class, l);
    }

    /**
     * Lists are edited in an open workspace that is not locked, by a user who may manage lists.
     */
    @Override
    public boolean isEditable() {
        // All three checks must pass; with no workspace the result is false before the user is
        // asked about privileges.
        MTWorkspace workspace = store().getCurrentWorkspace();
        return workspace != null && !workspace.isLocked()
                && store().getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_LISTS);
    }

    @Override
    public List<StoredQuery> findQueries() {
        try {
            return findQueries(store());
        } catch (MTAccessException ex) {
            // The checked access failure is rethrown unchecked, with its cause kept, since the
            // interface method declares no exceptions.
            throw new IllegalStateException("The lists of the workspace can not be read", ex);
        }
    }

    /**
     * Relations are the scripted lists of the repository.
     */
    @Override
    public List<MTList> findRelations() {
        // Keeps only the lists whose isStatic is false; static lists of the repository are left
        // out.
        return store().getCurrentRepository().findLists().stream()
                .filter(list -> !list.isStatic())
                .collect(Collectors.toList());
    }

    @Override
    public StoredQuery createQuery() {
        // A new query gets a fresh plug-in data entry in the current workspace and starts as all
        // models sorted by title.
        StoredQuery stored = new StoredQuery(store(), newData());
        stored.setQuery(sortByTitle(query().models().selectAll()));
        return stored;
    }

    @Override
    public StoredQuery createQuery(MTQuery query, String title) {
        StoredQuery stored = new StoredQuery(store(), newData(), query, title);
        // Marked not fixed, as a user's own list rather than one of the fixed queries.
        stored.setFixed(false);
        return stored;
    }

    @Override
    public void saveQuery(StoredQuery query) {
        try {
            query.save();
        } catch (MTRemoteChangeException ex) {
            throw new IllegalStateException("The list could not be saved", ex);
        }
        // Listeners are told only after a successful save; on MTRemoteChangeException the error is
        // rethrown unchecked and no listener hears of it. Removal below follows the same order.
        for (QueryListener l : listeners.getListeners(QueryListener.class)) {
            l.querySaved(query);
        }
    }

    @Override
    public void removeQuery(StoredQuery query) {
        try {
            query.remove();
        } catch (MTRemoteChangeException ex) {
            throw new IllegalStateException("The list could not be removed", ex);
        }
        for (QueryListener l : listeners.getListeners(QueryListener.class)) {
            l.queryRemoved(query);
        }
    }

    /**
     * Models and objects; with all, also the documents, which otherwise have a sidebar of their
     * own.
     */
    @Override
    public List<StoredQuery> createCommonFixedQueries(ProviderHelper providers, boolean all) {
        List<StoredQuery> result = new ArrayList<>();
        // With no current workspace the list is empty; otherwise the order is models, objects and,
        // only when all is true, documents, so all=false gives two entries and all=true three.
        if (store().getCurrentWorkspace() != null) {
            result.add(createModelQuery(MODELS, Babel.getInstance().getString("QueryTypeFilter.MODEL")));
            result.add(fixed(OBJECTS, Babel.getInstance().getString("QueryTypeFilter.SYMBOL"),
                    sortByTitle(query().symbols().selectAll()), "objects.png", Column.TITLE, Column.LAST_MODIFIED));
            if (all) {
                result.add(createDocumentQuery());
            }
        }
        return result;
    }

    @Override
    public StoredQuery createDocumentQuery() {
        // Unlike the other fixed queries, document sources are not sorted by title, and only the
        // title column is shown.
        return fixed(DOCUMENTS, Babel.getInstance().getString("QueryTypeFilter.DOCUMENT_SOURCES"),
                query().documentSources().selectAll(), "document_empty.png", Column.TITLE);
    }

    @Override
    public StoredQuery createWorkflowQuery() {
        // Built as the model query with the workflow UUID and title, then only the icon is
        // replaced, so it shows the same model columns.
        StoredQuery query = createModelQuery(WORKFLOW, Babel.getInstance().getString("FixedQuery.workflow"));
        query.setIconName("workflow.png");
        return query;
    }

    /**
     * The objects that no model uses any longer.
     */
    @Override
    public StoredQuery createTrashCanQuery() {
        // Objects come from selectUnused on symbols, sorted by title, with the same columns as the
        // objects query.
        return fixed(TRASH_CAN, Babel.getInstance().getString("FixedQuery.trashCan"),
                sortByTitle(query().symbols().selectUnused()), "trash.png", Column.TITLE, Column.LAST_MODIFIED);
    }

    @Override
    public StoredQuery createSearchQuery() {
        StoredQuery search = new StoredQuery(store(), newData(), new Settings(store().getRepositoryConnection()));
        // If the query read from the connection settings has no result types, it falls back to all
        // models sorted by title.
        if (search.getQuery().getResultTypes().isEmpty()) {
            search.setQuery(sortByTitle(query().models().selectAll()));
        }
        return search;
    }

    @Override
    public void saveSearchQuery(StoredQuery query) {
        // The search settings are written through a fresh Settings on the current connection; no
        // QueryListener is told.
        query.updateSearchConfig(new Settings(store().getRepositoryConnection()));
    }

    @Override
    public List<String> getPinnedQueries() {
        String pinned = store().getRepositoryConnection().getStringProperty(PINNED);
        // A missing or empty property gives an empty list; otherwise it is split on colons, e.g.
        // "a:b" gives [a, b]. A new mutable list is returned each time, so pinQuery and unpinQuery
        // can change it.
        return pinned == null || pinned.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(pinned.split(":")));
    }

    @Override
    public void pinQuery(StoredQuery query) {
        List<String> pinned = getPinnedQueries();
        // Pinning an already pinned UUID writes nothing; otherwise the UUID is appended at the
        // end, e.g. [a] and b give "a:b".
        if (!pinned.contains(query.getUUID())) {
            pinned.add(query.getUUID());
            store().getRepositoryConnection().setStringProperty(PINNED, String.join(":", pinned));
        }
    }

    @Override
    public void unpinQuery(StoredQuery query) {
        List<String> pinned = getPinnedQueries();
        // The property is rewritten only when the UUID was pinned; unpinning the last one writes
        // an empty string, which getPinnedQueries reads as no pins.
        if (pinned.remove(query.getUUID())) {
            store().getRepositoryConnection().setStringProperty(PINNED, String.join(":", pinned));
        }
    }

    /**
     * The documents stay pinned: their sidebar is always shown.
     */
    @Override
    public boolean isUnpinnable(StoredQuery query) {
        return !DOCUMENTS.equals(query.getUUID());
    }

    @Override
    public UUID getProviderUUID() {
        return ID;
    }

    /**
     * No data is kept on models, symbols or documents: every hasData answers false and every
     * createOrLoadData gives null.
     */
    @Override
    public boolean hasData(MTCompleteModel model) {
        return false;
    }

    @Override
    public boolean hasData(MTCompleteSymbol symbol) {
        return false;
    }

    @Override
    public boolean hasData(MTDocument document) {
        return false;
    }

    @Override
    public Object createOrLoadData(MTStore store, MTCompleteModel model, Collection<MTPluginData> existing) {
        return null;
    }

    @Override
    public Object createOrLoadData(MTStore store, MTCompleteSymbol symbol, Collection<MTPluginData> existing) {
        return null;
    }

    @Override
    public Object createOrLoadData(MTStore store, MTDocument document, Collection<MTPluginData> existing) {
        return null;
    }

    /**
     * Graph changes are ignored; the four callbacks here are empty.
     */
    @Override
    public void vertexAdded(MTCompleteVertex vertex) {
    }

    @Override
    public void vertexRemoved(MTCompleteVertex vertex) {
    }

    @Override
    public void edgeAdded(MTCompleteEdge edge) {
    }

    @Override
    public void edgeRemoved(MTCompleteEdge edge) {
    }

    /**
     * Titles are kept by language UUID, so they move to the new language.
     */
    @Override
    public String replaceTextData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID) {
        String text = data.getTextContent();
        // Rewrites each language attribute naming the old UUID, e.g. language="A" becomes
        // language="B" when A is swapped for B; other text is kept and null content stays null.
        return text == null ? null
                : text.replace("language=\"" + fromLangUUID + "\"", "language=\"" + toLangUUID + "\"");
    }

    @Override
    public byte[] replaceBinaryData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID) {
        byte[] current = data.getBinaryContent();
        // Binary content is returned as an unchanged copy; null stays null.
        return current == null ? null : Arrays.copyOf(current, current.length);
    }

    /**
     * Imported lists are not known to open sidebars yet.
     */
    @Override
    public void imported() {
        // Sends queriesUpdated rather than per-query events, so each listener reads the whole set
        // again.
        for (QueryListener l : listeners.getListeners(QueryListener.class)) {
            l.queriesUpdated();
        }
    }

    private MTStore store() {
        // Needs setSession to have run; every store access goes through here and reads the current
        // session each time.
        return session.get().getStore();
    }

    private MTQuery query() {
        // Needs a current workspace; createCommonFixedQueries checks for one, while the other
        // query builders rely on one being open.
        return store().getCurrentWorkspace().createQuery();
    }

    private MTPluginData newData() {
        // Each call makes a new plug-in data entry for this provider, so every query built, fixed
        // ones included, gets its own.
        return store().getCurrentWorkspace().createPluginData(this, StoredQuery.ENTITY_KEY);
    }

    private StoredQuery createModelQuery(String uuid, String title) {
        // Shared by the models and workflow queries: all models sorted by title, with revision,
        // workflow and participant columns.
        return fixed(uuid, title, sortByTitle(query().models().selectAll()), "document_empty_landscape.png",
                Column.TITLE, Column.REVISION, Column.WORKFLOW_STATE, Column.MAINTAINERS, Column.REVIEWERS,
                Column.APPROVERS, Column.SUBSCRIBERS);
    }

    private MTQuery sortByTitle(MTSortableQuery query) {
        // Ascending by title in the store's current language, compared with the JVM's default
        // locale.
        return query.sort(MTQuery.SortColumn.TITLE, true, store().getCurrentLanguage(), Locale.getDefault());
    }

    private StoredQuery fixed(String uuid, String title, MTQuery query, String icon, Column... columns) {
        StoredQuery fixed = new StoredQuery(store(), newData(), query, title);
        // The fixed UUID replaces that of the new entry, so a fixed query has the same UUID each
        // time it is built, which pinning and isUnpinnable depend on.
        fixed.setUUID(uuid);
        fixed.setIconName(icon);
        // Columns are stored as their IDs in the order given, e.g. TITLE then LAST_MODIFIED.
        fixed.setColumnFilter(Arrays.stream(columns).map(Column::getId).collect(Collectors.toList()));
        return fixed;
    }

    /**
     * The settings of the open repository, kept with its connection; no value is kept as empty.
     */
    private static final class Settings implements Configuration {

        private final MTRepositoryConnection connection;

        Settings(MTRepositoryConnection connection) {
            this.connection = connection;
        }

        @Override
        public Object get(String key) {
            String value = connection.getStringProperty(key);
            // Missing and empty values both read as null.
            return value == null || value.isEmpty() ? null : value;
        }

        @Override
        public void put(String key, Object value) {
            // Null is written as an empty string, which get reads back as null, so putting null
            // clears the value.
            connection.setStringProperty(key, value == null ? "" : value.toString());
        }
    }
}
