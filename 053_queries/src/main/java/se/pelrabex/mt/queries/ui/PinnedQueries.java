/*
 * Keeps one Sidebar service registered in the OSGi bundle context for each pinned stored query,
 * holding each QuerySidebar and its registration together in a map keyed by the query's UUID.
 * Pinning and unpinning register or unregister the sidebar, record the change through the data
 * provider and notify change listeners. Work started on the Swing event thread is moved onto a
 * SwingWorker. registerPinnedQueries rebuilds the whole set in the background from the persisted
 * pinned UUIDs, and closePinnedQueries tears every registration down.
 */
package se.pelrabex.mt.queries.ui;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;

public class PinnedQueries {

    private final EventListenerList listeners = new EventListenerList();

    private final BundleContext ctx;

    private final QueryDataProvider dataProvider;

    private final RepositoryConfiguration configuration;

    private final Shell shell;

    private final ProviderHelper providerHelper;

    private final AttributeHelper attributes;

    private final ServiceHandler<DocumentSource> documentSources;

    private final Supplier<List<MTQueryActionProvider>> actionProviders;

    /**
     * Concurrent map because pin, unpin and rebuild run on worker threads as well as on the
     * caller's thread; isPinned reads only this map, not the persisted pin list.
     */
    private final Map<String, SidebarReference> openSidebars = new ConcurrentHashMap<>();

    /**
     * Handed to each sidebar as its edit callback.
     */
    private final Consumer<StoredQuery> editQuery;

    private final ContentSelectorFactory selectorFactory;

    private final DocumentCacheControl cacheControl;

    public PinnedQueries(BundleContext ctx, QueryDataProvider dataProvider, RepositoryConfiguration configuration,
            Shell shell, Supplier<List<MTQueryActionProvider>> actionProviders, ProviderHelper providerHelper,
            AttributeHelper attributes, ServiceHandler<DocumentSource> documentSources,
            ContentSelectorFactory selectorFactory, Consumer<StoredQuery> editQuery,
            DocumentCacheControl cacheControl) {

        this.ctx = ctx;
        this.dataProvider = dataProvider;
        this.configuration = configuration;
        this.shell = shell;
        this.providerHelper = providerHelper;
        this.attributes = attributes;
        this.documentSources = documentSources;
        this.editQuery = editQuery;
        this.actionProviders = actionProviders;
        this.selectorFactory = selectorFactory;
        this.cacheControl = cacheControl;
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    public void registerPinnedQueries() {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Clearing first matters because put in registerQueryService would replace an
                // existing reference without unregistering its service.
                closePinnedQueries();

                // Candidates are the common fixed queries, then the stored ones, each registered
                // only if its UUID is in the pinned list; with pinned ["a"] and stored queries "a"
                // and "b", only "a" gets a sidebar. An empty list leaves nothing registered.
                List<String> pinned = dataProvider.getPinnedQueries();
                if(!pinned.isEmpty()) {
                    registerPinnedQueries(pinned,
                            dataProvider.createCommonFixedQueries(providerHelper, true));
                }
                if(!pinned.isEmpty()) {
                    registerPinnedQueries(pinned,
                            dataProvider.findQueries());
                }
                return null;
            }
        }.execute();
    }

    public void registerPinnedDocumentQuery() {
        // The document query is registered without being checked against, or added to, the
        // persisted pinned list.
        registerQueryService(this.dataProvider.createDocumentQuery());
    }

    public void closePinnedQueries() {
        if(!openSidebars.isEmpty()) {
            // Iterates a copy of the keys because entries are removed inside the loop. An unpin on
            // another thread may have removed an entry meanwhile.
            new HashSet<>(openSidebars.keySet()).forEach(id -> {
                SidebarReference sidebar = openSidebars.remove(id);
                if(sidebar != null) {
                    sidebar.deactivate();
                }
            });
        }
        // Listeners are notified even when nothing was open.
        fireChange();
    }

    public boolean isUnpinnable(StoredQuery query) {
        return dataProvider.isUnpinnable(query);
    }

    public boolean isPinned(StoredQuery query) {
        return openSidebars.containsKey(query.getUUID());
    }

    public void pinQuery(StoredQuery query) {
        Runnable r = () -> {
            // An already pinned UUID is left as it is and fires no change.
            if(!openSidebars.containsKey(query.getUUID())) {
                registerQueryService(query);

                dataProvider.pinQuery(query);

                fireChange();
            }
        };
        // On the event thread, registration and persistence move to a worker so the UI is not
        // blocked; from any other thread they run directly.
        if(SwingUtilities.isEventDispatchThread()) {
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    r.run();
                    return null;
                }
            }.execute();
        } else {
            r.run();
        }
    }

    public void unpinQuery(StoredQuery query) {
        Runnable r = () -> {
            if(openSidebars.containsKey(query.getUUID())) {
                // The removed reference's sidebar is deactivated and its service unregistered
                // before the unpin is persisted.
                openSidebars.remove(query.getUUID()).deactivate();

                dataProvider.unpinQuery(query);

                fireChange();
            }
        };
        if(SwingUtilities.isEventDispatchThread()) {
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    r.run();
                    return null;
                }
            }.execute();
        } else {
            r.run();
        }
    }

    private void fireChange() {
        // Listeners run on the calling thread, which for pin, unpin and rebuild may be a worker
        // thread rather than the event thread.
        ChangeEvent evt = new ChangeEvent(this);
        for(ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(evt);
        }
    }

    private void registerPinnedQueries(List<String> pinned, List<StoredQuery> queries) {
        queries.stream().filter(q -> pinned.contains(q.getUUID())).forEach(
                q -> {
                    registerQueryService(q);
                }
        );
    }

    private void registerQueryService(StoredQuery query) {
        // The sidebar's unpin callback routes back through unpinQuery, so unpinning from the
        // sidebar itself also unregisters it and updates the stored pin list.
        QuerySidebar sidebar = new QuerySidebar(query, dataProvider, configuration, shell, providerHelper,
                actionProviders, attributes, documentSources, selectorFactory,
                () -> {
                    unpinQuery(query);
                },
                editQuery, cacheControl);

        // Registered under the Sidebar interface name with no service properties.
        openSidebars.put(query.getUUID(), new SidebarReference(
                ctx.registerService(Sidebar.class.getName(), sidebar, null),
                sidebar));
    }

    private record SidebarReference(ServiceRegistration<?> serviceRegistration, QuerySidebar sidebar) {

        public void deactivate() {
            // The sidebar is deactivated before its service registration is withdrawn.
            sidebar.deactivate();
            serviceRegistration.unregister();
        }
    }
}
