/*
 * Shows the results of one stored query as a sidebar panel, with a toolbar above a result list.
 * The constructor builds the form and creates the list with two callbacks: one swaps the refresh
 * button's icon for an animated load icon while results load, and the other restores it
 * afterwards. It also subscribes to the data provider, so a save of the same query (matched by
 * UUID) updates the list and titles, and a removal unpins the sidebar. Results load when the shell
 * asks for content and when refresh is pressed. The toolbar is rebuilt whenever the list reports
 * new result actions, and each rebuild replaces refreshButton.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.queries.builders.filters.QueryTypeFilter;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.QueryListener;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class QuerySidebar extends javax.swing.JPanel implements Sidebar {

    private final static Logger LOG = Logger.getLogger(QuerySidebar.class.getName());

    private final StoredQuery query;
    private final ProviderHelper providers;
    private final QueryResultList list;
    /**
     * Shared by both list callbacks and the refresh action; whether it is running serves as the
     * "load in progress" flag.
     */
    private final UIBarsLoadIcon loadIcon;
    private final Consumer<StoredQuery> editQuery;
    private final Runnable unpin;
    private final QueryDataProvider dataProvider;
    /**
     * Not final because updateToolbar creates a new button on every rebuild; the load callbacks
     * read this field, so they act on the newest button.
     */
    private JButton refreshButton;
    private final DocumentCacheControl cacheControl;

    /**
     * Creates new form QuerySidebar
     */
    public QuerySidebar(final StoredQuery query, final QueryDataProvider dataProvider, final RepositoryConfiguration configuration,
            final Shell shell, final ProviderHelper providers, final Supplier<List<MTQueryActionProvider>> actionProviders,
            final AttributeHelper attributes, final ServiceHandler<DocumentSource> documentSources, final ContentSelectorFactory selectorFactory,
            final Runnable unpin, final Consumer<StoredQuery> editQuery, final DocumentCacheControl cacheControl) {
        this.query = query;
        this.providers = providers;
        this.editQuery = editQuery;
        this.unpin = unpin;
        this.dataProvider = dataProvider;
        this.cacheControl = cacheControl;
        // initComponents must run first: it creates pnlContent and toolBar, which the rest of
        // the constructor uses.
        initComponents();
        loadIcon = new UIBarsLoadIcon(new Dimension(24, 24), 4);
        // The list gets a start callback and a finish callback: start puts the load icon on the
        // refresh button, and finish stops it and puts the plain refresh icon back.
        pnlContent.add(list = new QueryResultList(query, dataProvider.getSession().getStore(),
                configuration, shell, providers, actionProviders, attributes, documentSources, selectorFactory,
                () -> {
                    refreshButton.setIcon(loadIcon);
                    // A second start while the icon runs is refused and only logged, so
                    // overlapping loads share one animation, which the first finish call ends.
                    if (!loadIcon.isRunning()) {
                        loadIcon.start(new Component[]{refreshButton});
                    } else {
                        QuerySidebar.LOG.warning("Trying to call start() on running UIBarsLoadIcon. The loading screen will be closed while work is still in progress.");
                    }
                },
                () -> {
                    loadIcon.stop();
                    refreshButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/refresh.png")));
                }
        ), BorderLayout.CENTER);
        dataProvider.addListener(new QueryListener() {
            @Override
            public void queriesUpdated() {

            }

            @Override
            public void querySaved(StoredQuery q) {
                // Only events for the query shown in this sidebar are handled; events for other
                // queries are ignored.
                if (q.getUUID()
                        .equals(query.getUUID())) {
                    // The list takes the saved instance, but the local query object is kept and
                    // only copies the title for each current language, so getTitle reflects the
                    // save while getID stays the same.
                    QuerySidebar.this.list.setResultQuery(q);
                    dataProvider.getSession().getStore().getCurrentLanguages().forEach(lang -> query.setTitle(lang, q.getTitle(lang)));
                }
            }

            @Override
            public void queryRemoved(StoredQuery q) {
                if (q.getUUID()
                        .equals(query.getUUID())) {
                    // Unpinning is queued on the Swing event thread rather than run inside the
                    // listener call.
                    SwingUtilities.invokeLater(unpin);
                }
            }
        });
        // Builds the first toolbar, which also creates refreshButton; after setActionHandler, each
        // action list from the list rebuilds the toolbar again.
        updateToolbar();
        list.setActionHandler(this::setResultActions);
    }

    @Override
    public String getID() {
        // The query UUID is the sidebar ID, the same key the save and remove listener matches on.
        return query.getUUID();
    }

    @Override
    public String getTitle() {
        return query.getTitle();
    }

    @Override
    public Icon getIcon() {
        // Falls back in order: the query's own 32 px icon, then the type icon for its result type
        // and provider, then a magnifying glass. getMediumIcon and getSmallIcon repeat this chain
        // at 24 and 16 px.
        return query.getIcon(32)
                .orElse(query.getResultType()
                        .map(type -> QueryTypeFilter.getTypeIcon(32, type, query.getQuery()
                                .getState()
                                .getProvider(), providers))
                        .orElse(new HiDpiIcon(URLS.createURL("icon:t32/magnifying_glass.png"))));
    }

    @Override
    public Icon getMediumIcon() {
        return query.getIcon(24)
                .orElse(query.getResultType()
                        .map(type -> QueryTypeFilter.getTypeIcon(24, type, query.getQuery()
                                .getState()
                                .getProvider(), providers))
                        .orElse(new HiDpiIcon(URLS.createURL("icon:t24/magnifying_glass.png"))));
    }

    @Override
    public Icon getSmallIcon() {
        return query.getIcon(16)
                .orElse(query.getResultType()
                        .map(type -> QueryTypeFilter.getTypeIcon(16, type, query.getQuery()
                                .getState()
                                .getProvider(), providers))
                        .orElse(new HiDpiIcon(URLS.createURL("icon:t16/magnifying_glass.png"))));
    }

    @Override
    public JComponent getContent() {
        // Every request for the content starts a load of results, so showing the sidebar again
        // reloads it.
        list.loadResults();
        return this;
    }

    @Override
    public SidebarSettings getSettings() {
        return null;
    }

    @Override
    public void dispose() {

    }

    @Override
    public void deactivate() {
        list.dispose();
    }

    @Override
    public void focusLost() {
        if (list != null) {
            list.focusLost();
        }
    }

    /**
     * Called by the list with its current actions; the toolbar is cleared and given its fixed
     * buttons first, so earlier actions are replaced rather than added to.
     */
    private void setResultActions(final List<MTQueryActionProvider.QueryAction> actions) {
        this.updateToolbar();
        ActionHandler.addActionsToToolbar((UIToolBar) toolBar, actions, this);
    }

    private void updateToolbar() {
        final UIToolBar tb = (UIToolBar) toolBar;
        // Removes everything, including the previous refresh button and any result actions.
        tb.removeAll();
        // The editor button appears only when the provider is editable; it passes this sidebar's
        // query to editQuery.
        if (dataProvider.isEditable()) {
            tb.addRight(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/window_right.png"))) {
                {
                    putValue(Action.SHORT_DESCRIPTION, Babel.getInstance()
                            .getString("QueryViewer.openInEditor"));
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    editQuery.accept(query);
                }
            });
        }
        // The unpin button appears only when the provider allows unpinning this particular query.
        if (dataProvider.isUnpinnable(query)) {
            tb.addRight(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/window_sidebar_left_delete.png"))) {
                {
                    putValue(Action.SHORT_DESCRIPTION, Babel.getInstance()
                            .getString(
                                    "QueryViewer.unpinQuery"));
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    unpin.run();
                }
            });
        }
        // Refresh goes on the left and the other buttons on the right; the returned button is
        // stored so the load callbacks can swap its icon.
        refreshButton = tb.addLeft(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/refresh.png"))) {
            {
                putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getString("QueryViewer.refresh"));
            }

            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // Clicks while the load icon runs are ignored, so a load in progress is not
                // started again.
                if (!QuerySidebar.this.loadIcon.isRunning()) {
                    // For document-source queries, the document caches are cleared before the
                    // results are reloaded.
                    if (isDocumentQuery()) {
                        cacheControl.clearCaches();
                    }
                    QuerySidebar.this.list.loadResults();
                }
            }
        });
        // Components were removed and added, so layout and painting must be redone for the change
        // to show.
        tb.revalidate();
        tb.repaint();
    }

    private boolean isDocumentQuery() {
        // A missing result type becomes null, which never equals DOCUMENT_SOURCES, so such queries
        // count as non-document.
        return QueryBuilderFactory.QueryType.DOCUMENT_SOURCES == this.query.getResultType()
                .orElse(null);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Created as a UIToolBar; updateToolbar and setResultActions cast toolBar to UIToolBar and
        // rely on this.
        toolBar = new UIToolBar(SwingConstants.HORIZONTAL);
        pnlContent = new javax.swing.JPanel();

        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        pnlContent.setLayout(new java.awt.BorderLayout());

        // Toolbar and content share the width between container gaps; the toolbar has a fixed 42
        // px height, and the content below it takes the remaining height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(pnlContent, GroupLayout.DEFAULT_SIZE, 422, Short.MAX_VALUE)
                                        .addComponent(toolBar, GroupLayout.DEFAULT_SIZE, 422, Short.MAX_VALUE))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(toolBar, GroupLayout.PREFERRED_SIZE, 42, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(pnlContent, GroupLayout.DEFAULT_SIZE, 455, Short.MAX_VALUE)
                                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JToolBar toolBar;
    private javax.swing.JPanel pnlContent;
    // End of variables declaration//GEN-END:variables
}
