/*
 * Provides the lists sidebar as a Sidebar component: its bound services are held in atomic
 * references and handed to a ListSidebar panel, which is built lazily on the Swing event thread
 * the first time getContent is called. Activation registers a listener with the provider helper
 * that resets or closes query editors whose plugin-data provider has gone. Deactivation removes
 * that listener, closes every page showing a stored query and disposes the panel if one was built.
 * Requests through openQuery or openStoredQuery are forwarded to the panel and do nothing until it
 * exists.
 */
package se.pelrabex.mt.queries.ui;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;
import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ListSidebarService implements Sidebar {

    private final AtomicReference<Binder> binder = new AtomicReference<>();

    private final AtomicReference<QueryDataProvider> dataProvider = new AtomicReference<>();

    private final AtomicReference<QueryBuilderFactoryImpl> builderFactory = new AtomicReference<>();

    /**
     * Built once by getContent and reused afterwards; it stays null until the sidebar content is
     * first requested, which is why focusLost, openStoredQuery and deactivate check it first.
     */
    private ListSidebar panel;

    private final AtomicReference<MTExportService> exportService = new AtomicReference<>();

    private final AtomicReference<BrowserSidebarService> browserService = new AtomicReference<>();

    /**
     * Copy-on-write list, so taking a snapshot while providers are being bound or unbound never
     * hits a concurrent modification error.
     */
    private final List<MTQueryActionProvider> actionProviders = new CopyOnWriteArrayList<>();

    private final ServiceHandler<DocumentSource> documentSources = new ServiceHandler<>();

    /**
     * True between activate and deactivate; removeDocumentSource passes its negation to the
     * handler.
     */
    private final AtomicBoolean active = new AtomicBoolean(false);

    /**
     * Kept in a field so deactivate can remove the very listener instance that activate
     * registered.
     */
    private ChangeListener providerListener;

    private final AtomicReference<DocumentCacheControl> documentCacheControl = new AtomicReference<>();

    protected void activate(ComponentContext ctx) {
        active.set(true);
        // When a plugin data provider disappears, reset attached editors using it and close detached ones
        context().getProviderHelper().addChangeListener(providerListener = evt -> {
            for(Page page : binder.get().findAllPages()) {
                if(page instanceof QueryEditor) {
                    QueryEditor editor = (QueryEditor)page;
                    MTQuery query = editor.getBuilder().getQuery();
                    // Only editors whose query produces plugin data are checked; an empty
                    // presenter lookup for the query's provider means that provider is no longer
                    // available.
                    if(query.getResultTypes().contains(MTPluginData.class)) {
                        if(context().getProviderHelper().getDataPresenter(query.getState().getProvider()).isEmpty()) {
                            if(binder.get().isAttached(page)) {
                                ((QueryBuilderImpl)editor.getBuilder()).setDefaultQuery();
                            } else {
                                binder.get().closePage(page, false, null);
                            }

                        }
                    }
                }
            }
        });
    }

    protected void deactivate(ComponentContext ctx) {
        active.set(false);
        // Requires the builder factory to still be bound, since context() reads through it.
        context().getProviderHelper().removeChangeListener(providerListener);

        // Every page showing a stored query is closed, so none stays open once the component is
        // inactive.
        for(Page page : binder.get().findAllPages()) {
            if(page.getContent() instanceof StoredQuery) {
                binder.get().closePage(page, false, null);
            }
        }

        if(panel != null) {
            panel.dispose();
        }
    }

    protected void addDocumentSource(DocumentSource source) {
        this.documentSources.add(source);
    }

    protected void removeDocumentSource(DocumentSource source) {
        // The second flag is true only when the component is not active, for example after
        // deactivate has run.
        this.documentSources.remove(source, !active.get());
    }

    protected void setExportService(MTExportService exportService) {
        this.exportService.set(exportService);
    }

    protected void setBuilderFactory(QueryBuilderFactory builderFactory) {
        // The cast means only a QueryBuilderFactoryImpl can be bound; any other implementation
        // fails here with a ClassCastException.
        this.builderFactory.set((QueryBuilderFactoryImpl) builderFactory);
    }

    protected void setBinder(Binder binder) {
        this.binder.set(binder);
    }

    protected void setDataProvider(QueryDataProvider dataProvider) {
        this.dataProvider.set(dataProvider);
    }

    protected void setBrowserService(BrowserSidebarService browserService) {
        this.browserService.set(browserService);
    }

    protected synchronized void addActionProvider(MTQueryActionProvider provider) {
        this.actionProviders.add(provider);
    }

    protected synchronized void removeActionProvider(MTQueryActionProvider provider) {
        this.actionProviders.remove(provider);
    }

    protected void setDocumentCacheControl(DocumentCacheControl documentCacheControl) {
        this.documentCacheControl.set(documentCacheControl);
    }

    @Override
    public String getID() {
        return "se.pelrabex.query.lists";
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("ListSidebar.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t32/list.png"));
    }

    @Override
    public Icon getMediumIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/list.png"));
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/list.png"));
    }

    @Override
    public JComponent getContent() {
        if(this.panel == null) {
            // Building runs on the event dispatch thread, inline if already there; if the wait is
            // interrupted the panel may not be built yet and null can be returned.
            invokeAndWait(() -> {
                // The panel gets a method reference to getActionProviders rather than a list, so
                // each call sees the providers bound at that moment; browserService must already
                // be bound because its pinned queries are read here.
                this.panel = new ListSidebar(this.context().getShell(), dataProvider.get(), builderFactory.get(),
                        this.binder.get(), this::getActionProviders, exportService.get(), documentSources,
                        this.context().getProviderHelper(), this.context().getContentSelector(),
                        this.context().getConfiguration(), browserService.get().getPinnedQueries(), documentCacheControl.get());
            });
        }
        return panel;
    }

    @Override
    public SidebarSettings getSettings() {
        // This sidebar offers no settings object.
        return null;
    }

    /**
     * Does nothing; the panel is disposed in deactivate instead.
     */
    @Override
    public void dispose() {

    }

    @Override
    public void focusLost() {
        if(this.panel != null) {
            this.panel.focusLost();
        }
    }

    @Override
    public void openQuery(MTQuery query, String context) {

        // A raw query is wrapped in a new stored query from the data provider so it takes the same
        // path as stored ones.
        StoredQuery sq = this.dataProvider.get().createQuery();
        sq.setQuery(query);
        openStoredQuery(sq, context);
    }

    @Override
    public void openStoredQuery(StoredQuery query, String context) {
        if(panel != null) {
            // Without a context the one-argument openQuery is used.
            if(context == null) {
                panel.openQuery(query);
            } else {
                // The context must be the exact name of a QueryEditState.Mode constant; any other
                // string, such as a misspelt or lower-case name, makes valueOf throw and the query
                // is opened as if no context were given.
                try {
                    panel.openQuery(query, QueryEditState.Mode.valueOf(context));
                } catch(Exception ex) {
                    panel.openQuery(query);
                }
            }
        }
    }

    private synchronized List<MTQueryActionProvider> getActionProviders() {
        // Returns a copy, so callers get a fixed snapshot and cannot change the bound list.
        return new ArrayList<>(this.actionProviders);
    }

    private void invokeAndWait(Runnable swingRunner) {
        // Running inline on the event thread is required because SwingUtilities.invokeAndWait
        // throws an Error when called from that thread.
        if(SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(swingRunner);
            } catch (InterruptedException ex) {
                // An interrupted wait is logged and the interrupt status is kept; the caller carries on without the result.
                Thread.currentThread().interrupt();
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "", ex);
            } catch (InvocationTargetException ex) {
                // A failure inside the task is passed on to the caller.
                throw new IllegalStateException(ex.getCause());
            }
        }
    }

    private Context context() {
        // Shell, configuration and helpers are all reached through the bound builder factory, so
        // it must be set before activate or getContent.
        return this.builderFactory.get().getContext();
    }
}
