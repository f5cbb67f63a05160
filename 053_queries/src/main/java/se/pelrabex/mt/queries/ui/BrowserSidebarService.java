/*
 * Registers the query browser as a sidebar in an OSGi component and builds its BrowserSidebar
 * panel lazily. The bind methods store injected services in atomic references, a copy-on-write
 * list and a handler, and getContent passes them to the panel the first time it is asked, building
 * it on the Swing event thread. While active, a binder listener marks the selected QueryEditor
 * page active and the others inactive; deactivate disposes the panel, closes pinned queries and
 * removes that listener. Adding or removing an action provider refreshes the actions of every open
 * query editor.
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

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderAdapter;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.BinderListener;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class BrowserSidebarService implements Sidebar {

    /**
     * Each injected service is held in an atomic reference so a value set by a bind method is
     * visible to whichever thread reads it later.
     */
    private final AtomicReference<Binder> binder = new AtomicReference<>();
    private final AtomicReference<QueryDataProvider> queryDataProvider = new AtomicReference<>();
    private final AtomicReference<QueryBuilderFactoryImpl> builderFactory = new AtomicReference<>();
    /**
     * Built on the first call to getContent and kept; null until then.
     */
    private BrowserSidebar panel;
    private final AtomicReference<MTExportService> exportService = new AtomicReference<>();
    /**
     * Copy-on-write so getActionProviders can copy it while providers are added or removed.
     */
    private final List<MTQueryActionProvider> actionProviders = new CopyOnWriteArrayList<>();
    private final ServiceHandler<DocumentSource> documentSources = new ServiceHandler<>();
    private final AtomicReference<DocumentCacheControl> documentCacheControl = new AtomicReference<>();
    /**
     * True between activate and deactivate; removeDocumentSource passes its negation on to the
     * handler.
     */
    private final AtomicBoolean active = new AtomicBoolean(false);
    private PinnedQueries pinnedQueries;
    private BinderListener binderListener;

    protected void activate(ComponentContext ctx) {
        active.set(true);
        // Activation reads the binder, so setBinder must have run first.
        binder.get().addBinderListener(binderListener = new BinderAdapter() {
            @Override
            public void pageSelected(BinderEvent evt) {
                for (Page page : binder.get().findAllPages()) {
                    if (page instanceof QueryEditor queryEditorPage) {
                        // Identity check against the selected page; with no page selected, orElse
                        // gives null and every query editor is marked inactive.
                        queryEditorPage.setActive(page
                                == binder.get().getSelectedPage().orElse(null));
                    }
                }
            }
        });
    }

    protected void deactivate(ComponentContext ctx) {
        active.set(false);
        if (panel != null) {
            panel.dispose();
        }
        // pinnedQueries comes from setPinnedQueriesService, which must have run before
        // deactivation.
        pinnedQueries.closePinnedQueries();
        binder.get().removeBinderListener(binderListener);

    }

    protected void setBinder(Binder binder) {
        this.binder.set(binder);
    }

    protected void setQueryDataProvider(QueryDataProvider dataProvider) {
        this.queryDataProvider.set(dataProvider);
    }

    protected void setQueryBuilderFactory(QueryBuilderFactory builderFactory) {
        // Casts to the implementation because its context supplies the shell and helpers used in
        // getContent; any other QueryBuilderFactory fails here with a ClassCastException.
        this.builderFactory.set((QueryBuilderFactoryImpl) builderFactory);
    }

    protected synchronized void addActionProvider(MTQueryActionProvider provider) {
        this.actionProviders.add(provider);
        // Each change reaches editors already open; new editors read the list through the supplier
        // handed to the panel.
        updateActions();
    }

    protected synchronized void removeActionProvider(MTQueryActionProvider provider) {
        this.actionProviders.remove(provider);
        updateActions();
    }

    protected void setDocumentCacheControl(DocumentCacheControl documentCacheControl) {
        this.documentCacheControl.set(documentCacheControl);
    }

    protected void setExportService(MTExportService exportService) {
        this.exportService.set(exportService);
    }

    protected void addDocumentSource(DocumentSource source) {
        this.documentSources.add(source);
    }

    protected void removeDocumentSource(DocumentSource source) {
        this.documentSources.remove(source, !active.get());
    }

    protected void setPinnedQueriesService(PinnedQueriesService pinnedQueriesService) {
        this.pinnedQueries = pinnedQueriesService.getPinnedQueries();
    }

    public PinnedQueries getPinnedQueries() {
        return pinnedQueries;
    }

    @Override
    public String getID() {
        return "se.pelrabex.query.browser";
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("QuerySidebar.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t32/binocular.png"));
    }

    @Override
    public Icon getMediumIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/binocular.png"));
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/binocular.png"));
    }

    @Override
    public JComponent getContent() {
        if (panel == null) {
            // The panel is a Swing component, so it is built on the event thread even when
            // getContent is called from another thread.
            invokeAndWait(() -> {
                // A method reference is passed instead of a list, so the panel gets a fresh copy
                // of the providers on each call.
                panel = new BrowserSidebar(this.builderFactory.get().getContext().getShell(), this.queryDataProvider.get(),
                        this.builderFactory.get(), binder.get(), this::getActionProviders, exportService.get(),
                        context().getProviderHelper(), context().getAttributeHelper(), documentSources,
                        context().getContentSelector(), context().getConfiguration(), pinnedQueries,
                        documentCacheControl.get());
            });
        }
        return panel;
    }

    @Override
    public SidebarSettings getSettings() {
        return null;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void focusLost() {
        if (panel != null) {
            panel.focusLost();
        }
    }

    void editQuery(StoredQuery query) {
        // Requires getContent to have run first, since panel is null before that.
        panel.editQuery(query);
    }

    private synchronized List<MTQueryActionProvider> getActionProviders() {
        // Returns a copy, so callers can iterate while providers change.
        return new ArrayList<>(actionProviders);
    }

    private void updateActions() {
        SwingUtilities.invokeLater( () -> {
            // Pages are picked by their content being a StoredQuery and their component is cast to
            // QueryEditor, so each such page must be backed by one.
            binder.get().findAllPages().stream().filter((p) -> (p.getContent() instanceof StoredQuery)).map((p) -> (QueryEditor) p.getComponent()).forEach((editor) -> {
                editor.updateActions();
            });
        });
    }

    private void invokeAndWait(Runnable swingRunner) {
        // SwingUtilities.invokeAndWait throws an Error when called on the event thread, so the
        // task runs directly there.
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(swingRunner);
            } catch (InterruptedException ex) {
                // If the wait is interrupted, the problem is logged and the interrupt status is
                // kept, and getContent can then return null.
                Thread.currentThread().interrupt();
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "", ex);
            } catch (InvocationTargetException ex) {
                // A failure inside the task is passed on to the caller.
                throw new IllegalStateException(ex.getCause());
            }
        }
    }

    private Context context() {
        // Depends on the factory set by setQueryBuilderFactory.
        return builderFactory.get().getContext();
    }

}
