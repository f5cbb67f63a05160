/*
 * Builds a PinnedQueries manager on activation from services bound beforehand and immediately
 * registers the document query sidebar; deactivation closes all pinned sidebars. Binding or
 * unbinding a query action provider refreshes the actions of every open stored-query editor on the
 * event thread. Pinned sidebars ask the bound browser service to edit a query.
 */
package se.pelrabex.mt.queries.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;

public class PinnedQueriesService {

    private static final Logger LOG = Logger.getLogger(PinnedQueriesService.class.getName());

    private final List<MTQueryActionProvider> actionProviders = new CopyOnWriteArrayList<>();

    private final AtomicReference<Binder> binder = new AtomicReference<>();

    private final AtomicReference<QueryBuilderFactoryImpl> builderFactory = new AtomicReference<>();

    private final AtomicReference<QueryDataProvider> dataProvider = new AtomicReference<>();

    private final ServiceHandler<DocumentSource> documentSources = new ServiceHandler<>();

    private final AtomicReference<DocumentCacheControl> cacheControl = new AtomicReference<>();

    /**
     * Its negation tells the document source handler whether a removal happens while the component
     * is inactive.
     */
    private final AtomicBoolean active = new AtomicBoolean(false);

    private PinnedQueries pinnedQueries;

    private BrowserSidebarService browserService;

    protected void activate(ComponentContext ctx) {
        active.set(true);
        // The data provider and builder factory must be bound before this point; the cache control
        // is read once here, so a later setCacheControl does not reach the manager.
        this.pinnedQueries = new PinnedQueries(ctx.getBundleContext(), this.dataProvider.get(), this.context().getConfiguration(),
                this.context().getShell(), this::getActionProviders, this.context().getProviderHelper(),
                this.context().getAttributeHelper(), documentSources, this.context().getContentSelector(),
                this::editQuery, cacheControl.get());
        this.pinnedQueries.registerPinnedDocumentQuery();
    }

    protected void deactivate(ComponentContext ctx) {
        active.set(false);
        // Requires activate to have run, since pinnedQueries is created there.
        this.pinnedQueries.closePinnedQueries();
    }

    protected void setBinder(Binder binder) {
        this.binder.set(binder);
    }

    protected void setDataProvider(QueryDataProvider dataProvider) {
        this.dataProvider.set(dataProvider);
    }

    protected void setBuilderFactory(QueryBuilderFactory builderFactory) {
        this.builderFactory.set((QueryBuilderFactoryImpl)builderFactory);
    }

    protected synchronized void addActionProvider(MTQueryActionProvider provider) {
        this.actionProviders.add(provider);
        // Open editors are refreshed on every add and remove, so their action lists follow the
        // bound providers.
        updateActions();
    }

    protected synchronized void removeActionProvider(MTQueryActionProvider provider) {
        this.actionProviders.remove(provider);
        updateActions();
    }

    protected void addDocumentSource(DocumentSource source) {
        this.documentSources.add(source);
    }

    protected void removeDocumentSource(DocumentSource source) {
        this.documentSources.remove(source, !active.get());
    }

    protected void setBrowserService(BrowserSidebarService browserService) {
        this.browserService = browserService;
    }

    protected void setCacheControl(DocumentCacheControl cacheControl) {
        this.cacheControl.set(cacheControl);
    }

    protected void removeCacheControl(DocumentCacheControl cacheControl) {
        // Clears the reference whichever instance is passed.
        this.cacheControl.set(null);
    }

    public PinnedQueries getPinnedQueries() {
        // Null until activate has run.
        return pinnedQueries;
    }

    private void editQuery(StoredQuery query) {
        if(this.browserService != null) {
            this.browserService.editQuery(query);
        } else {
            // Sidebars receive this method as their edit callback, so editing from a pinned
            // sidebar fails with this exception when no browser service is bound.
            throw new RuntimeException("Browser service is null, editQuery should never be called without BrowserService");
        }
    }

    private synchronized List<MTQueryActionProvider> getActionProviders() {
        return new ArrayList<>(this.actionProviders);
    }

    private void updateActions() {
        // Runs later on the event thread; each page whose content is a stored query is taken to
        // hold a QueryEditor as its component, and the binder must be bound when the task runs.
        SwingUtilities.invokeLater(() -> binder.get().findAllPages()
                .stream().filter(p -> p.getContent() instanceof StoredQuery)
                .map(p -> (QueryEditor)p.getComponent())
                .forEach(editor -> editor.updateActions()));
    }

    private Context context() {
        return this.builderFactory.get().getContext();
    }
}
