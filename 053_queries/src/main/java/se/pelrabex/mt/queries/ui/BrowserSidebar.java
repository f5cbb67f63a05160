/*
 * Shows the stored queries of the open workspace in a sidebar panel and keeps one search editor
 * tab in the binder. The constructor builds a QueryViewer, adds a repository state listener to the
 * store and a change listener to the provider helper, and calls initWorkspace at once if a
 * workspace is already open. initWorkspace works out whether lists can be edited, then loads the
 * search query on a tracked background worker and, back on the event thread, fills the viewer and
 * opens the search editor. When the repository closes, the listener waits for those workers, saves
 * the search editor's query and empties the viewer.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.SwingWorkerTracker;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class BrowserSidebar extends JPanel {
    private static final Logger LOG = Logger.getLogger(BrowserSidebar.class.getName());
    private final Shell shell;
    private final QueryDataProvider dataProvider;
    private final Binder binder;
    private final QueryBuilderFactory builderFactory;
    private final MTExportService exportService;
    private final MTRepositoryStateListener repositoryStateListener;
    private final ChangeListener providerListener;
    private final Supplier<List<MTQueryActionProvider>> actionProviders;
    private final ProviderHelper providerHelper;
    private final RepositoryConfiguration configuration;
    private final QueryViewer viewer;
    private final PinnedQueries pinnedQueries;
    private final ServiceHandler<DocumentSource> documentSources;
    private final DocumentCacheControl documentCacheControl;
    /**
     * True only when lists are enabled in the configuration, the workspace is open and unlocked
     * and the user holds MANAGE_LISTS; initWorkspace recomputes it and it is passed to each
     * QueryEditor this class creates.
     */
    private boolean listsEditable;
    /**
     * Set when a workspace opens and cleared while the repository closes; the provider listener
     * reloads queries only while it is true.
     */
    private boolean workspaceActive;
    /**
     * The single search tab; null until the background load in initWorkspace succeeds, and
     * replaced, with the old page closed, each time that load succeeds again.
     */
    private QueryEditor searchEditor;
    /**
     * Tracks the workers started by initWorkspace so repositoryClosing can wait for them before it
     * saves and clears state.
     */
    private final SwingWorkerTracker swingWorkerTracker = new SwingWorkerTracker();

    /**
     * Creates new form BrowserSidebar
     */
    public BrowserSidebar(Shell shell, QueryDataProvider dataProvider, QueryBuilderFactory builderFactory,
            Binder binder, Supplier<List<MTQueryActionProvider>> actionProviders,
            MTExportService exportService, ProviderHelper providerHelper,
            AttributeHelper attributes, ServiceHandler<DocumentSource> documentSources,
            ContentSelectorFactory selectorFactory, RepositoryConfiguration configuration,
            PinnedQueries pinnedQueries, DocumentCacheControl documentCacheControl) {
        this.configuration = configuration;
        this.providerHelper = providerHelper;
        this.dataProvider = dataProvider;
        this.binder = binder;
        this.builderFactory = builderFactory;
        this.actionProviders = actionProviders;
        this.exportService = exportService;
        this.shell = shell;
        this.pinnedQueries = pinnedQueries;
        this.documentSources = documentSources;
        this.documentCacheControl = documentCacheControl;
        // Must run before the viewer is added below, because it creates pnlContent and gives it a
        // BorderLayout.
        initComponents();

        // The viewer starts with an empty list and calls editQuery when a query is picked;
        // loadQueries fills it later.
        this.viewer = new QueryViewer(new ArrayList<>(), false, dataProvider.getSession().getStore(),
                configuration, shell, providerHelper, actionProviders, attributes, documentSources,
                selectorFactory, this::editQuery, true, pinnedQueries, false);
        // Added with no constraint, so the viewer takes the centre of the BorderLayout and the
        // breadcrumb sits above it.
        pnlContent.add(viewer);
        pnlContent.add(new QueryBreadcrumb(viewer, Babel.getInstance().getString("QuerySidebar.title")), BorderLayout.NORTH);
        dataProvider.getSession().getStore().addRepositoryStateListener(repositoryStateListener = new MTRepositoryStateListener() {
            @Override
            public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            }

            @Override
            public void workspaceOpened(MTWorkspaceHeader workspace) {
                workspaceActive = true;
                initWorkspace();
            }

            @Override
            public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) throws InterruptedException, TimeoutException {
                // The wait can throw on interrupt or timeout; the finally block still marks the
                // workspace inactive and saves the search query, and the exception then goes back
                // to the store.
                try {
                    swingWorkerTracker.waitForWorkersToComplete();
                } finally {
                    workspaceActive = false;
                    if (searchEditor != null) {
                        // Pulls the editor's pending changes into its query before the content is
                        // saved.
                        searchEditor.updateQuery();
                        dataProvider.saveSearchQuery(searchEditor.getContent());
                    }
                    // Clearing the viewer is a Swing change, so it is queued on the event thread
                    // instead of running on the thread that delivers the closing event.
                    SwingUtilities.invokeLater(() -> {
                        viewer.setQueries(new ArrayList<>());
                    });
                }
            }
        });
        // Any change from the provider helper rebuilds the fixed query list, but only while a
        // workspace is open.
        providerHelper.addChangeListener(providerListener = evt -> {
            if (workspaceActive) {
                loadQueries();
            }
        });
        // Covers a workspace opened before this panel was built, for which no workspaceOpened
        // event will arrive.
        if (dataProvider.getSession().getStore().getCurrentWorkspace() != null) {
            workspaceActive = true;
            initWorkspace();
        }

    }

    public void focusLost() {
        viewer.focusLost();
    }

    /**
     * A missing workspace counts as not editable, so callers need no null check of their own.
     */
    private boolean isWorkspaceEditable() {
        MTWorkspace ws = dataProvider.getSession().getStore().getCurrentWorkspace();
        return ws != null && !ws.isLocked();
    }

    private void initWorkspace() {
        MTStore store = dataProvider.getSession().getStore();
        listsEditable = configuration.isListsEnabled();
        // Each step is an && with the previous value, so later checks run only when the earlier
        // ones passed; for example, with lists disabled in the configuration the value stays false
        // and neither the user's privileges nor the workspace lock is read.
        listsEditable = listsEditable && isWorkspaceEditable();
        listsEditable = listsEditable && store.getCurrentUser().hasPrivileges(
                MTUserHeader.RepositoryPrivilege.MANAGE_LISTS);
        listsEditable = listsEditable && !store.getCurrentWorkspace().isLocked();
        if (store.getCurrentWorkspace() != null) {
            pinnedQueries.registerPinnedQueries();
            swingWorkerTracker.workerStarted(new SwingWorker<StoredQuery, Void>() {
                @Override
                protected StoredQuery doInBackground() throws Exception {
                    try {
                        // Creating and reading the query runs off the event thread; any Exception
                        // is logged and becomes a null result, which done() treats as no search
                        // tab.
                        StoredQuery searchQuery = dataProvider.createSearchQuery();
                        searchQuery.getQuery();
                        return searchQuery;
                    } catch (Exception ex) {
                        LOG.log(Level.WARNING, "Tried to load query when opening browser sidebar but failed", ex);
                    }
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        // The fixed query list is reloaded even when the search query failed to
                        // load.
                        loadQueries();
                        StoredQuery searchQuery = get();
                        if (searchQuery != null) {
                            // A search tab from an earlier load is closed before the new one
                            // replaces it.
                            if (searchEditor != null) {
                                binder.closePage(searchEditor, false, () -> {
                                });
                            }
                            QueryEditState editState = new QueryEditState(listsEditable, true, true, QueryEditState.Mode.VIEW_AND_EDIT);
                            searchEditor = new QueryEditor(editState, shell, searchQuery, dataProvider, builderFactory, actionProviders,
                                    exportService, providerHelper, configuration, documentSources, documentCacheControl);
                            searchEditor.setIcon(new HiDpiIcon(URLS.createURL("icon:o24/binocular.png")));
                            searchEditor.setTag("search-tab");
                            // Attaches the search tab, then reopens the page the binder reports as
                            // selected.
                            binder.openAttachedPage(searchEditor, 1);
                            binder.getSelectedPage().ifPresent(binder::openPage);
                        }
                    } catch (ExecutionException | InterruptedException ex) {
                        // doInBackground catches every Exception itself, so get() fails here only
                        // for an Error thrown there or an interrupt; either is rethrown unchecked.
                        throw new RuntimeException(ex);
                    } finally {
                        // Reported even when done() throws, so the wait in repositoryClosing is
                        // not left waiting on this worker.
                        swingWorkerTracker.workerCompleted(this);
                    }
                }

            }).execute();
        }
    }

    /**
     * Removes the store and provider listeners and closes the search tab. After this, workspace and
     * provider events no longer reach this panel.
     */
    public void dispose() {
        viewer.dispose();
        dataProvider.getSession().getStore().removeRepositoryStateListener(repositoryStateListener);
        providerHelper.removeChangeListener(providerListener);
        if (searchEditor != null) {
            binder.closePage(searchEditor, false, () -> {
            });
        }

    }

    void loadQueries() {
        // Rebuilds the whole list each time; the viewer gets the new list as a replacement, not a
        // merge.
        List<StoredQuery> all = dataProvider.createCommonFixedQueries(providerHelper, true);
        viewer.setQueries(all);
    }

    void editQuery(StoredQuery query) {
        // Fixed queries all share the one search tab: its query is swapped and the tab brought up;
        // if no search tab exists yet, the request is dropped.
        if (query.isFixed()) {
            if (searchEditor != null) {
                searchEditor.setQuery(query);
                binder.openAttachedPage(searchEditor);
            }
        } else {
            // Other queries get their own page; an open page with the same content is reused,
            // otherwise a new view-only editor opens with the current listsEditable value.
            binder.findPageByContent(query).ifPresentOrElse(binder::openPage,
                    () -> {
                        QueryEditState editState = new QueryEditState(listsEditable, true, true, QueryEditState.Mode.VIEW);
                        binder.openPage(new QueryEditor(editState, shell, query, dataProvider,
                                builderFactory, actionProviders, exportService, providerHelper, configuration, documentSources,
                                documentCacheControl));
                    });
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        pnlContent = new javax.swing.JPanel();

        pnlContent.setLayout(new java.awt.BorderLayout());

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // pnlContent fills the panel with the default container gaps around it; 105 by 167 is its
        // preferred size and Short.MAX_VALUE lets it grow with the sidebar.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(pnlContent, javax.swing.GroupLayout.DEFAULT_SIZE, 105, Short.MAX_VALUE)
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(pnlContent, javax.swing.GroupLayout.DEFAULT_SIZE, 167, Short.MAX_VALUE)
                                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel pnlContent;
    // End of variables declaration//GEN-END:variables
}
