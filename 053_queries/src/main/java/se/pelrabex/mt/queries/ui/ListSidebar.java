/*
 * Shows the stored queries of the current workspace in a QueryViewer and wraps it with a toolbar
 * for refreshing, creating, copying and removing queries, or for opening a shown result in the
 * editor. Listeners on the data provider, the store's languages and repository state, the provider
 * helper and the document sources keep the list in step, and most of them do nothing unless
 * workspaceActive is set. Loading, creating, copying and removing run on SwingWorkers registered
 * with swingWorkerTracker, so closing the repository can wait for them before the list is emptied.
 * The toolbar is rebuilt by updateToolbar whenever the viewer switches between the query list and
 * results, and the action fields are replaced on each rebuild. The constructor registers the
 * listeners, and dispose removes the ones it names.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.QueryListener;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.SwingWorkerTracker;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Sidebar panel that also listens to the document source service, so a newly added document source
 * reloads the list and closes open editor pages for queries that are not fixed.
 */
public class ListSidebar extends javax.swing.JPanel implements ServiceHandler.ServiceListener<DocumentSource> {

    /**
     * Used for the warnings from loadQueries' stale workers; worker failures are logged instead
     * through a logger named after the anonymous worker class.
     */
    private final static Logger LOG = Logger.getLogger(ListSidebar.class.getName());

    private final Shell shell;
    private final QueryDataProvider dataProvider;
    private final Binder binder;
    private final QueryBuilderFactory builderFactory;
    private final MTExportService exportService;
    private final QueryListener dataProviderListener;
    private final MTLanguageListener languageListener;
    private final MTRepositoryStateListener repositoryStateListener;
    private final ChangeListener providerListener;
    /**
     * The create, copy and delete actions are null until updateToolbar builds them, which it only
     * does in list mode for an editable workspace with lists enabled; hence the null checks in the
     * listeners.
     */
    private Action copyAction;
    private Action deleteAction;
    private Action createAction;
    private Action pinAction;
    /**
     * Recreated on every updateToolbar call; loadQueries and the viewer's load callbacks swap its
     * icon for a spinner and back.
     */
    private JButton refreshButton;
    /**
     * Shared spinner used by the viewer's before-load callback and stopped once the viewer reports
     * it is showing queries; loadQueries uses its own spinner per call instead.
     */
    private final UIBarsLoadIcon loadIcon;
    private final Supplier<List<MTQueryActionProvider>> actionProviders;
    private final ProviderHelper providerHelper;
    private final RepositoryConfiguration configuration;
    private final QueryViewer viewer;
    private final PinnedQueries pinnedQueries;
    private final ServiceHandler<DocumentSource> documentSources;
    /**
     * Computed by initWorkspace: true only when lists are enabled, the workspace exists and is
     * unlocked, and the current user holds MANAGE_LISTS. It gates the create, copy and delete
     * actions, viewer editing and the edit state of newly opened editors.
     */
    private boolean listsEditable;
    /**
     * Set when a workspace opens (or is already open at construction) and cleared on
     * repositoryClosing; read by the listeners and by worker threads to drop work that arrives
     * after the close.
     */
    private boolean workspaceActive;
    private final DocumentCacheControl documentCacheControl;
    /**
     * Every worker is registered when started and deregistered in its done() finally block, which
     * lets repositoryClosing wait for outstanding work.
     */
    private final SwingWorkerTracker swingWorkerTracker = new SwingWorkerTracker();
    /**
     * Records pages that already carry a change listener from this panel, so reopening a page does
     * not stack another listener; weak keys let closed pages be collected.
     */
    private final Set<Page> listenedPages = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Creates new form ListSidebar
     */
    public ListSidebar(
            Shell shell,
            QueryDataProvider dataProvider,
            QueryBuilderFactory builderFactory,
            Binder binder,
            Supplier<List<MTQueryActionProvider>> actionProviders,
            MTExportService exportService,
            ServiceHandler<DocumentSource> documentSources,
            ProviderHelper providerHelper,
            ContentSelectorFactory selectorFactory,
            RepositoryConfiguration configuration,
            PinnedQueries pinnedQueries,
            DocumentCacheControl documentCacheControl) {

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
        // Must run before the viewer and breadcrumb are added, because pnlContent and pnlOuter are
        // created there.
        initComponents();

        this.loadIcon = new UIBarsLoadIcon(new Dimension(24, 24), 4);

        // Starts with an empty list; the real queries arrive through loadQueries. this::openQuery
        // is the callback the viewer uses to open a query.
        viewer = new QueryViewer(new ArrayList<>(),
                true,
                dataProvider.getSession().getStore(),
                configuration,
                shell,
                providerHelper,
                actionProviders,
                getAttributeHelper(),
                documentSources,
                selectorFactory,
                this::openQuery,
                false,
                pinnedQueries,
                true);
        viewer.setSearchFieldActive(true);

        pnlContent.add(viewer);
        // The breadcrumb sits at the top of pnlOuter, above the inner panel holding the toolbar
        // and viewer.
        pnlOuter.add(new QueryBreadcrumb(viewer, Babel.getInstance().getString("ListSidebar.title")), BorderLayout.NORTH);

        // Each event is ignored unless a workspace is active and lists are enabled, and viewer
        // updates are posted to the event dispatch thread since the provider may fire from any
        // thread.
        dataProvider.addListener(dataProviderListener = new QueryListener() {
            @Override
            public void querySaved(StoredQuery query) {
                if (workspaceActive && configuration.isListsEnabled()) {
                    SwingUtilities.invokeLater(() -> {
                        // Removing before adding keeps a query that is saved again from being
                        // added on top of its existing entry.
                        viewer.removeQuery(query);
                        viewer.addQuery(query);
                    });
                }
            }

            @Override
            public void queryRemoved(StoredQuery query) {
                if (workspaceActive && configuration.isListsEnabled()) {
                    SwingUtilities.invokeLater(() -> viewer.removeQuery(query));
                }
            }

            @Override
            public void queriesUpdated() {
                if (workspaceActive && configuration.isListsEnabled()) {
                    // A bulk change reloads the whole list rather than patching single entries.
                    SwingUtilities.invokeLater(() -> loadQueries());
                }
            }
        });
        // Adding a language reloads the list; a removed language is passed to the viewer; edits
        // and language switches are ignored here.
        dataProvider.getSession().getStore().addLanguageListener(languageListener = new MTLanguageListener() {
            @Override
            public void languageAdded(MTLanguage language) {
                loadQueries();
            }

            @Override
            public void languageEdited(MTLanguage language) {
            }

            @Override
            public void languageRemoved(MTLanguage language) {
                viewer.languageRemoved(language);
            }

            @Override
            public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
            }
        });

        dataProvider.getSession().getStore().addRepositoryStateListener(repositoryStateListener = new MTRepositoryStateListener() {
            @Override
            public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            }

            @Override
            public void workspaceOpened(MTWorkspaceHeader workspace) {
                // The flag is set before initWorkspace so the load worker it starts does not treat
                // the workspace as closed.
                workspaceActive = true;
                initWorkspace();
            }

            @Override
            public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace)
                    throws InterruptedException, TimeoutException {
                try {
                    // Blocks until tracked workers finish; the finally block clears the flag and
                    // empties the viewer even when the wait times out or is interrupted, and
                    // workers that finish later only log a warning.
                    swingWorkerTracker.waitForWorkersToComplete();
                } finally {
                    workspaceActive = false;
                    SwingUtilities.invokeLater(() -> viewer.setQueries(new ArrayList<>()));
                }
            }
        });

        // Multiple selection lets the delete action remove several queries at once.
        viewer.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Copy needs a selected query; delete needs at least one. The delete label switches with
        // the count, e.g. 3 selected gives removeFilters and 1 gives removeSingleFilter. The
        // Delete key is rebound to the current deleteAction each time, since updateToolbar may
        // have replaced it.
        viewer.addListSelectionListener(e -> {
            if (copyAction != null) {
                copyAction.setEnabled(listsEditable && viewer.getSelectedQuery().isPresent());
            }
            if (deleteAction != null) {
                int count = viewer.getSelectedQueries().size();
                deleteAction.setEnabled(listsEditable && (count > 0));

                String title = Babel.getInstance().getString(count > 1
                        ? "QuerySidebarPanel.removeFilters"
                        : "QuerySidebarPanel.removeSingleFilter");
                deleteAction.putValue(Action.NAME, title);
                deleteAction.putValue(Action.SHORT_DESCRIPTION, title);
                getActionMap().put("delete", deleteAction);
                getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
            }
            updatePinAction();
        });
        // When the viewer switches to the query list the shared spinner stops; create is enabled
        // only in list mode, and the toolbar is rebuilt for whichever mode is now shown.
        viewer.addPropertyChangeListener("showingQueries", evt -> {
            if (evt.getNewValue() instanceof Boolean && (Boolean) evt.getNewValue()) {
                loadIcon.stop();
            }
            if (createAction != null) {
                createAction.setEnabled(listsEditable && viewer.isShowingQueries());
            }
            updateToolbar();
        });
        // The viewer hands its result actions here; they are only placed on the toolbar while
        // results are shown.
        viewer.setActionHandler(this::setResultActions);
        pinnedQueries.addChangeListener(evt -> updatePinAction());
        // A provider change reloads the list, but only while a workspace is open.
        providerHelper.addChangeListener(providerListener = evt -> {
            if (workspaceActive) {
                loadQueries();
            }
        });
        // Covers a workspace that is already open when the panel is built, for which no
        // workspaceOpened event is delivered to the listener above.
        if (dataProvider.getSession().getStore().getCurrentWorkspace() != null) {
            workspaceActive = true;
            initWorkspace();
        }
    }

    /**
     * Forwards the focus loss to the viewer.
     */
    public void focusLost() {
        viewer.focusLost();
    }

    /**
     * Unregisters the data provider, language, repository-state, provider and document-source
     * listeners that this panel added.
     */
    public void dispose() {
        dataProvider.removeListener(dataProviderListener);
        dataProvider.getSession().getStore().removeLanguageListener(languageListener);
        dataProvider.getSession().getStore().removeRepositoryStateListener(repositoryStateListener);
        providerHelper.removeChangeListener(providerListener);

        // This listener was added by initWorkspace.
        documentSources.removeServiceListener(this);
    }

    /**
     * Opens the query read-only by default.
     */
    public void openQuery(StoredQuery query) {
        openQuery(query, QueryEditState.Mode.VIEW);
    }

    public void openQuery(StoredQuery query, QueryEditState.Mode mode) {
        // An existing page for the query is reused and brought forward; set.add returns false for
        // a page seen before, so its change listener is added only once.
        binder.findPageByContent(query).ifPresentOrElse(page -> {
            if (listenedPages.add(page)) {
                page.addChangeListener(evt -> viewer.queryChanged(query));
            }
            binder.openPage(page);
        }, () -> {
            // Fixed queries get false for both of the last two flags; editing follows
            // listsEditable.
            QueryEditState editState = new QueryEditState(
                    listsEditable,
                    !query.isFixed(),
                    !query.isFixed(),
                    mode);
            Page p = new QueryEditor(
                    editState,
                    shell, query, dataProvider, builderFactory, actionProviders, exportService, providerHelper, configuration, documentSources, documentCacheControl);
            // The new page is recorded before its listener is added, so reopening it later through
            // the first branch adds no second listener.
            listenedPages.add(p);
            p.addChangeListener(evt -> viewer.queryChanged(query));
            binder.openPage(p);
        });
    }

    /**
     * In list mode this does nothing; in results mode the toolbar is rebuilt and the provider
     * actions appended, so actions from an earlier result do not linger.
     */
    private void setResultActions(List<MTQueryActionProvider.QueryAction> actions) {
        if (!viewer.isShowingQueries()) {
            updateToolbar();
            ActionHandler.addActionsToToolbar((UIToolBar) toolBar, actions, this);
        }
    }

    /**
     * Clears and rebuilds the toolbar: refresh is always present, results mode adds an
     * open-in-editor button on the right, and list mode in an editable workspace with lists
     * enabled adds create, copy and delete. Copy and delete start disabled until the selection
     * listener enables them.
     */
    private void updateToolbar() {
        UIToolBar tb = (UIToolBar) toolBar;
        tb.removeAll();
        refreshButton = tb.addLeft(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/refresh.png"))) {
            {
                putValue(
                        Action.SHORT_DESCRIPTION,
                        Babel.getInstance().getString("QueryViewer.refresh"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // The same button reloads the query list or re-runs the shown results, depending
                // on the viewer's mode.
                if (viewer.isShowingQueries()) {
                    loadQueries();
                } else {
                    viewer.refreshResults();
                }
            }
        });
        if (!viewer.isShowingQueries()) {
            // we're showing results.
            tb.addRight(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/window_right.png"))) {
                {
                    putValue(
                            Action.SHORT_DESCRIPTION,
                            Babel.getInstance().getString("QueryViewer.openInEditor"));
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Opens the query behind the current results in view mode, if there is one.
                    viewer.getResultQuery().ifPresent(ListSidebar.this::openQuery);
                }
            });
        } else if (isWorkspaceEditable() && configuration.isListsEnabled()) {
            tb.addLeft(createAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/plus.png"))) {
                {
                    putValue(
                            Action.SHORT_DESCRIPTION,
                            Babel.getInstance().getString("QuerySidebarPanel.createFilter"));
                    setEnabled(listsEditable);
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    createQuery(shell);
                }
            });
            tb.addLeft(copyAction = new AbstractAction(
                    Babel.getInstance().getString("QuerySidebarPanel.copyFilter"),
                    new HiDpiIcon(URLS.createURL("icon:t24/copy.png"))) {
                {
                    putValue(
                            Action.SHORT_DESCRIPTION,
                            Babel.getInstance().getString("QuerySidebarPanel.copyFilter"));
                    setEnabled(false);
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    viewer.getSelectedQuery().ifPresent(ListSidebar.this::copyQuery);
                }
            });

            tb.addLeft(deleteAction = new AbstractAction(Babel.getInstance().getString("QuerySidebarPanel.removeFilters"),
                    new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {
                {
                    putValue(
                            Action.SHORT_DESCRIPTION, Babel.getInstance().getString("QuerySidebarPanel.removeFilters"));
                    setEnabled(false);
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    removeQueries();
                }
            });
            // The viewer gets the same action instances as the toolbar, so enabling one enables
            // both.
            viewer.setCopyAction(copyAction);
            viewer.setRemoveAction(deleteAction);
        }
        // Rebound on every rebuild because refreshButton is a new button each time; the spinner
        // replaces its icon while the viewer loads.
        viewer.setBeforeLoad(() -> {
            refreshButton.setIcon(loadIcon);
            loadIcon.start(new Component[]{refreshButton});
        });
        viewer.setOnLoadComplete(() -> {
            refreshButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/refresh.png")));
            loadIcon.stop();
        });
        tb.revalidate();
        tb.repaint();
    }

    /**
     * False when there is no current workspace or it is locked.
     */
    private boolean isWorkspaceEditable() {
        MTWorkspace ws = dataProvider.getSession().getStore().getCurrentWorkspace();
        return ws != null && !ws.isLocked();
    }

    /**
     * Each step short-circuits, so the user's privileges are only checked when lists are enabled
     * and the workspace is editable. updateToolbar must run before loadQueries, since loadQueries
     * sets the icon on refreshButton, which updateToolbar creates.
     */
    private void initWorkspace() {
        MTStore store = dataProvider.getSession().getStore();

        listsEditable = configuration.isListsEnabled();
        listsEditable = listsEditable && isWorkspaceEditable();
        listsEditable = listsEditable && store.getCurrentUser().hasPrivileges(
                new MTUserHeader.RepositoryPrivilege[]{MTUserHeader.RepositoryPrivilege.MANAGE_LISTS});
        listsEditable = listsEditable && !store.getCurrentWorkspace().isLocked();

        if (createAction != null) {
            createAction.setEnabled(listsEditable);
        }
        viewer.setEditable(listsEditable);
        updateToolbar();
        loadQueries();
        documentSources.addServiceListener(this);
    }

    @Override
    public void serviceAdded(DocumentSource service) {
        // Runs on the event dispatch thread: reloads the list, then closes every open page whose
        // content is a stored query that is not fixed.
        SwingUtilities.invokeLater(() -> {
            loadQueries();
            binder.findAllPages().stream()
                    .filter(page -> page.getContent() instanceof StoredQuery)
                    .filter(page -> ! ((StoredQuery) page.getContent()).isFixed())
                    .forEach(page -> binder.closePage(page, true, null));
        });
    }

    @Override
    public void serviceRemoved(DocumentSource documentSource, boolean shutdown) {
    }

    /**
     * Uses the selected query, or in results mode the result query when nothing is selected; with
     * no query the action shows the pin text and icon and is disabled.
     */
    private void updatePinAction() {
        if (pinAction != null) {
            StoredQuery query = viewer.getSelectedQuery().orElse(viewer.isShowingQueries() ? null : viewer.getResultQuery().orElse(null));
            boolean isPinned = query == null ? false : pinnedQueries.isPinned(query);
            pinAction.putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getString(isPinned
                    ? "QueryViewer.unpinQuery"
                    : "QueryViewer.pinQuery"));
            pinAction.putValue(Action.SMALL_ICON, isPinned
                    ? new HiDpiIcon(URLS.createURL("icon:t24/window_sidebar_left_delete.png"))
                    : new HiDpiIcon(URLS.createURL("icon:t24/window_sidebar_left_add.png")));
            pinAction.setEnabled(query != null);
        }
    }

    /**
     * Does nothing when lists are disabled. The viewer is cleared at once and a fresh spinner is
     * used per call, so overlapping loads each stop their own icon. The query list is fetched in
     * the background and sorted by StoredQuery's natural order.
     */
    private void loadQueries() {
        if (configuration.isListsEnabled()) {

            viewer.setQueries(new ArrayList<>());

            UIBarsLoadIcon icon = new UIBarsLoadIcon(new Dimension(24, 24), 4);
            refreshButton.setIcon(icon);
            icon.start(new Component[]{refreshButton});
            swingWorkerTracker.workerStarted(new SwingWorker<List<StoredQuery>, Void>() {
                @Override
                protected List<StoredQuery> doInBackground() throws Exception {
                    // Checked here and again in done(), because the repository may close while the
                    // worker is queued or running.
                    if (workspaceActive) {
                        return dataProvider.findQueries()
                                .stream().sorted()
                                .collect(Collectors.toList());
                    } else {
                        LOG.warning("Trying to load queries after the workspace was closed. This worker was probably started before the repo was closed. Will return empty list. (1)");
                        return List.of();
                    }
                }

                @Override
                protected void done() {
                    try {
                        // get() rethrows any exception from the background fetch wrapped in an
                        // ExecutionException, which is logged below.
                        List<StoredQuery> result = get();
                        if (workspaceActive) {
                            viewer.setQueries(result);
                        } else {
                            LOG.warning("Trying to load queries after the workspace was closed. This worker was probably started before the repo was closed. Will return empty list. (2)");
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        // Deregistering and restoring the refresh icon happen in finally so a
                        // failed load still releases repositoryClosing and stops the spinner.
                        swingWorkerTracker.workerCompleted(this);
                        refreshButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/refresh.png")));
                        icon.stop();
                    }
                }
            }).execute();
        }
    }

    /**
     * The query is created off the event dispatch thread and then opened in edit mode; a failure
     * is only logged.
     */
    private void createQuery(Shell shell) {
        swingWorkerTracker.workerStarted(new SwingWorker<StoredQuery, Void>() {

            @Override
            protected StoredQuery doInBackground() throws Exception {
                return dataProvider.createQuery();
            }

            @Override
            protected void done() {
                try {
                    openQuery(get(), QueryEditState.Mode.EDIT);
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                } finally {
                    swingWorkerTracker.workerCompleted(this);
                }
            }
        }
        ).execute();
    }

    /**
     * The dialog text depends on the selection count: more than one uses the multiple-removal
     * strings, otherwise the single strings. With one query titled X the message becomes the
     * single message followed by " \"X\"?"; with none the name is empty.
     */
    private void removeQueries() {
        List<StoredQuery> toRemove = viewer.getSelectedQueries();

        String title;
        String message;
        if (toRemove.size() > 1) {
            title = Babel.getInstance().getString(
                    "QuerySidebar.removeMultipleTitle");
            message = Babel.getInstance().getString(
                    "QuerySidebar.removeMultipleMessage");
        } else {
            String listName = toRemove.size() > 0 ? "\""
                    + toRemove.get(0).getTitle() + "\"" : "";
            title = Babel.getInstance().getString(
                    "QuerySidebar.removeSingleTitle");
            message = Babel.getInstance().getString(
                    "QuerySidebar.removeSingleMessage")
                    + " " + listName + "?";
        }

        int result = RemoveDialog.showDialog(shell.getShellFrame(),
                title,
                message,
                false);

        // 1 means the removal was confirmed
        if (result == 1 && !toRemove.isEmpty()) {

            swingWorkerTracker.workerStarted(new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    // Removals run one after another; if one throws, the rest are not attempted
                    // and done() logs the error without touching the viewer or pages.
                    toRemove.forEach(dataProvider::removeQuery);
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        // After the background removal succeeds, each query is dropped from the
                        // viewer and any open page for it is closed.
                        toRemove.forEach(query -> {
                            viewer.removeQuery(query);
                            binder.findPageByContent(query).ifPresent(page -> binder.closePage(page, false, null));
                        });
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        swingWorkerTracker.workerCompleted(this);
                    }
                }
            }).execute();
        }
    }

    /**
     * The copy is created and filled in the background, with the copy suffix appended to its title
     * in every current language, then saved; the list itself is not updated here.
     */
    private void copyQuery(StoredQuery query) {

        swingWorkerTracker.workerStarted(new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                StoredQuery copy = dataProvider.createQuery();
                copy.copyValuesFrom(query);

                dataProvider.getSession().getStore().getCurrentLanguages().forEach(language -> {
                    copy.setTitle(language, copy.getTitle(language) + " " + Babel.getInstance().getString("QuerySidebarPanel.copy"));
                });

                dataProvider.saveQuery(copy);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                } finally {
                    swingWorkerTracker.workerCompleted(this);
                }
            }
        }
        ).execute();
    }

    private AttributeHelper getAttributeHelper() {
        // Requires the factory to be a QueryBuilderFactoryImpl; any other implementation fails
        // with a ClassCastException when the constructor builds the viewer.
        return ((QueryBuilderFactoryImpl) builderFactory).getContext().getAttributeHelper();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        pnlOuter = new javax.swing.JPanel();
        pnlInner = new javax.swing.JPanel();
        // Created as a UIToolBar so the casts in updateToolbar and setResultActions hold.
        toolBar = new UIToolBar(javax.swing.SwingConstants.HORIZONTAL
        );
        pnlContent = new javax.swing.JPanel();

        pnlOuter.setLayout(new java.awt.BorderLayout());

        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        pnlContent.setLayout(new java.awt.BorderLayout());

        javax.swing.GroupLayout pnlInnerLayout = new javax.swing.GroupLayout(pnlInner);
        pnlInner.setLayout(pnlInnerLayout);
        pnlInnerLayout.setHorizontalGroup(
            pnlInnerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(toolBar, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 265, Short.MAX_VALUE)
            .addComponent(pnlContent, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // The toolbar keeps a fixed 42-pixel height with an 18-pixel gap below, and the content
        // panel takes the remaining height.
        pnlInnerLayout.setVerticalGroup(
            pnlInnerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlInnerLayout.createSequentialGroup()
                .addComponent(toolBar, javax.swing.GroupLayout.PREFERRED_SIZE, 42, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(pnlContent, javax.swing.GroupLayout.DEFAULT_SIZE, 310, Short.MAX_VALUE))
        );

        pnlOuter.add(pnlInner, java.awt.BorderLayout.CENTER);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlOuter, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(pnlOuter, javax.swing.GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JToolBar toolBar;
    /**
     * Holds the QueryViewer added by the constructor.
     */
    private javax.swing.JPanel pnlContent;
    private javax.swing.JPanel pnlInner;
    /**
     * Holds the inner panel in its center and the breadcrumb at the top.
     */
    private javax.swing.JPanel pnlOuter;
    // End of variables declaration//GEN-END:variables
}
