package se.pelrabex.mt.queries.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.xml.stream.XMLStreamException;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.actions.LockedRevisionsUI;
import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.ui.models.Column;
import se.pelrabex.mt.queries.ui.models.QueryResultModel;
import se.pelrabex.mt.queries.ui.models.QueryResultModelFactory;
import se.pelrabex.mt.queries.ui.models.QueryResultWorker;
import se.pelrabex.mt.queries.ui.models.TranslationModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.search.table.SearchResults;
import se.pelrabex.mt.ui.search.table.UIDefaultTableSearchModel;
import se.pelrabex.mt.ui.search.table.UITableSearch;

/**
 * Also listens to the document-source service handler, so a source being added, or removed while
 * the repository stays open, reruns the current query with the current column filter.
 */
public class QueryResultPanel extends JPanel implements ServiceHandler.ServiceListener<DocumentSource> {
    
    private static final Logger LOG = Logger.getLogger(QueryResultPanel.class.getName());
    
    private final MTStore store;
    private final Shell shell;
    
    private final MTExportService exportService;
    private final ProviderHelper providers;
    private final RepositoryConfiguration configuration;
    private final QueryBuilder queryBuilder;
    private final ServiceHandler<DocumentSource> documentSources;
    private final Action translationAction;
    /**
     * Not final because it is only assigned when the store has more than one current language;
     * otherwise the translation action has no toolbar button and no Ctrl+T binding.
     */
    private JButton translationButton;
    private final JButton columnFilterButton;
    /**
     * Emptied and refilled by updateCountPanel each time the count text changes, so it holds only
     * the count label, or the label followed by showAllButton.
     */
    private final JPanel countPanel;
    private final JLabel countLabel;
    /**
     * Reruns the current query with showAll set to true; it is added to countPanel only while the
     * shown QueryResultModel is not already in show-all mode.
     */
    private final JButton showAllButton;
    
    private final ActionHandler actionHandler;
    
    /**
     * Renders every Object cell, and createTable's tooltip code also uses it to build highlighted
     * tooltip text; its callback is searchUpdated, which turns search hits into a row selection.
     */
    private final QueryResultRenderer renderer;
    /**
     * Stays null until the user edits the language list in the translation column filter; setModel
     * then keeps only the entries that are still among the store's current languages, in the
     * user's order.
     */
    private List<MTLanguage> translationLanguages;
    private Optional<ActionPriorityFilter> priorityFilter = Optional.empty();
    /**
     * Only read through the Support object's getQueryID, so action providers can tell which saved
     * query, if any, is on screen.
     */
    private Optional<String> queryId = Optional.empty();
    /**
     * A copy-on-write set, so a worker's completed callback can remove itself without the lock
     * while update or repoClosing iterate over the set under synchronized (loadWorkers).
     */
    private final Set<QueryResultWorker<?>> loadWorkers = new CopyOnWriteArraySet<>();
    /**
     * Reapplied in setModel on each new QueryResultModel, because the header's reordering flag is
     * otherwise reset to true for every query model.
     */
    private boolean columnsEditable = true;
    /**
     * Holds the shared ToolTipManager dismiss delay saved when the mouse enters the table, so it
     * can be restored on exit.
     */
    private int tooltipDelay;
    /**
     * Guarded by the loadIcon monitor, because paintChildren reads it and the icon's stop callback
     * writes it.
     */
    private boolean loading;
    private final UIBarsLoadIcon loadIcon = new UIBarsLoadIcon(new Dimension(150, 150), 5);
    /**
     * Volatile because the repository state listener and the workers' completed callbacks read and
     * write it, and they may run outside the event thread.
     */
    private volatile boolean repositoryOpen = true;

    /**
     * Keeps the last column filter used for each query type, so that switching to another result
     * type and back brings back the earlier column choice (see getNewColumnFilter).
     */
    private final Map<QueryBuilderFactory.QueryType, Function<String, Optional<Integer>>> cachedColumnFilters = new HashMap<>();
    /**
     * Keyed by column id rather than by index, because the rebuilt model may order its columns
     * differently or have a different set of them; ids that are missing simply get no width.
     */
    private final Map<String, Integer> savedColumnWidths = new HashMap<>();
    /**
     * Null until an update runs while a QueryResultModel is shown; restoreSortOrderAndColumnWidth
     * leaves the model's own sort alone while it is null.
     */
    private String savedSortColumn = null;
    private boolean savedSortAscending = true;
    /**
     * Unlike the model type, this survives update's rebuild, so a reload that happens during
     * translation editing reopens the translation view of the new model.
     */
    private boolean inTranslationMode = false;
    
    /**
     * The order matters: actionHandler, the renderer, countLabel, countPanel and showAllButton
     * must all exist before the final setModel call, because setModel calls updateCountLabel and
     * actionHandler.updateActions.
     */
    public QueryResultPanel(MTStore store,
            Shell shell,
            QueryBuilder queryBuilder,
            Supplier<List<MTQueryActionProvider>> actionProviders,
            MTExportService exportService,
            ProviderHelper providers,
            ServiceHandler<DocumentSource> documentSources,
            RepositoryConfiguration configuration,
            UIToolBar actionToolbar) {
        this.store = store;
        this.shell = shell;
        this.queryBuilder = queryBuilder;
        this.exportService = exportService;
        this.providers = providers;
        this.configuration = configuration;
        this.documentSources = documentSources;
        
        actionHandler = new ActionHandler(store, this, actionToolbar, actionProviders);
        
        // Creates table through createTable, along with the scroll pane, the toolbar and the
        // bottom panel; every statement below uses them, so this must stay first.
        initComponents();
        tableScrollPane.setBorder(BorderFactory.createEmptyBorder());
        table.setShowGrid(false);
        table.setRowHeight(28);
        // With auto-resize off, columns keep their own widths and the scroll pane scrolls
        // sideways, so the widths that update saves and restoreSortOrderAndColumnWidth sets again
        // are not spread across the viewport.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setIntercellSpacing(new Dimension(2, 0));
        table.setDragEnabled(true);
        // DropMode.ON makes a drop target a row rather than a gap between rows; canImportData and
        // importData rely on rowAtPoint of the drop point naming that row.
        table.setDropMode(DropMode.ON);
        // Each callback reads the table's model when it is called, so drag, drop, copy and export
        // follow whichever model is shown at that moment.
        table.setTransferHandler(new QueryTransferHandler(this::getTransferable, this::getTransferableIcon, this::canImportData, this::importData, this::getExporter, this::getTextExporter));
        table.setFillsViewportHeight(true);
        table.setDefaultRenderer(Object.class, renderer = new QueryResultRenderer(this::searchUpdated));
        
        ActionMap map = table.getActionMap();
        // Puts TransferHandler's standard copy action into the table's action map under its own
        // name, so a key binding to that name exports the selection through the table's
        // QueryTransferHandler.
        map.put(TransferHandler.getCopyAction().getValue(Action.NAME), TransferHandler.getCopyAction());
        
        InputMap imap = getInputMap();
        imap.put(KeyStroke.getKeyStroke("ctrl C"), TransferHandler.getCopyAction().getValue(Action.NAME));
        // The second argument maps a model column to an optional routine that starts editing: only
        // the TITLE and PREFIX columns of a QueryResultModel get one (editTitle or editPrefix,
        // which check for revision locks first). The third argument is true for any model that is
        // not a QueryResultModel, such as a TranslationModel, and the last one returns the object
        // unchanged.
        table.setDefaultEditor(Object.class, new QueryResultEditor(
                table,
                (model, column) -> {
                    if (model instanceof QueryResultModel) {
                        String columnId = ((QueryResultModel<?, ?>) model).getColumnId(column);
                        if (Column.TITLE.equalsId(columnId)) {
                            return Optional.of((Runnable) this::editTitle);
                        } else if (Column.PREFIX.equalsId(columnId)) {
                            return Optional.of((Runnable) this::editPrefix);
                        } else {
                            return Optional.empty();
                        }
                    } else {
                        return Optional.empty();
                    }
                },
                model -> ! (model instanceof QueryResultModel),
                (stringValue, object) -> object));

        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Double-clicks are handled only for query results; the translation view and the
                // empty model ignore them.
                if (table.getModel() instanceof QueryResultModel) {
                    if (e.getClickCount() == 2) {
                        Point p = e.getPoint();
                        int row = table.rowAtPoint(p);
                        int column = table.columnAtPoint(p);
                        if (row >= 0) {
                            // editResult receives the click point in screen coordinates, so it can
                            // position a window it opens independently of the table's scroll
                            // position.
                            SwingUtilities.convertPointToScreen(p, table);
                            ((QueryResultModel<?, ?>) table.getModel()).editResult(row, column, table, p);
                        }
                    }
                }
            }
            
            
            @Override
            public void mousePressed(MouseEvent e) {
                // Both mousePressed and mouseReleased check isPopupTrigger, because platforms
                // differ in which of the two events carries the popup trigger.
                if (e.isPopupTrigger()) {
                    int row = table.rowAtPoint(e.getPoint());
                    // Right-clicking a row outside the selection replaces the selection with that
                    // row, while right-clicking inside a multi-row selection keeps it, so the
                    // actions shown apply to all the selected rows.
                    if (row != -1 && !table.getSelectionModel().isSelectedIndex(row)) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                    }
                    showActions(e.getPoint());
                }
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    int row = table.rowAtPoint(e.getPoint());
                    if (row != -1 && !table.getSelectionModel().isSelectedIndex(row)) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                    }
                    showActions(e.getPoint());
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // While the pointer is over the table, tooltips never time out, so long cell texts
                // can be read; the ToolTipManager is shared, so this affects the whole application
                // until mouseExited restores the saved delay.
                tooltipDelay = ToolTipManager.sharedInstance().getDismissDelay();
                ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                ToolTipManager.sharedInstance().setDismissDelay(tooltipDelay);
            }

            private void showActions(Point p) {
                actionHandler.showActions(table, p);
            }

        });
        table.getSelectionModel().addListSelectionListener(evt -> {
            // Ignores adjusting events, so that a drag selection, or the batch of changes made in
            // searchUpdated, refreshes the actions and the count label only once, when the
            // selection settles.
            if (! evt.getValueIsAdjusting()) {
                actionHandler.updateActions();
                updateCountLabel(table.getModel());
            }
        });
        
        // TOOLBAR
        columnFilterButton = ((UIToolBar) toolbar).addTop(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/table_selection_column2.png"))) {
            {
                putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getString("QueryResultPanel.columns"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // For a query model, each change in the QueryColumnFilter is applied to the model
                // at once and announced as a "columnFilter" property change with the old and new
                // filter; for a translation model, the chosen languages are applied only when the
                // popup closes.
                if (table.getModel() instanceof QueryResultModel) {
                    QueryResultModel<?, ?> model = (QueryResultModel<?, ?>) table.getModel();
                    JPopupMenu menu = new JPopupMenu();
                    QueryColumnFilter filter = new QueryColumnFilter(
                        model,
                        columnFilter -> {
                            try {
                                Function<String, Optional<Integer>> oldFilter = model.getColumnFilter();
                                Function<String, Optional<Integer>> newFilter = columnFilter.getFilter();
                                model.setColumnFilter(newFilter);
                                QueryResultPanel.this.firePropertyChange("columnFilter", oldFilter, newFilter);
                            } catch (Exception ex) {
                                // A failure while applying the filter is rethrown later on the
                                // event thread, so it escapes the filter component's callback and
                                // reaches the thread's uncaught-exception handling.
                                SwingUtilities.invokeLater(() -> {throw new RuntimeException(ex);});
                            }
                        });
                    menu.add(filter);
                    // The popup is 30 pixels wider than the filter and at most 400 pixels tall; a
                    // filter preferring 200 by 600 gives a 230 by 400 popup whose contents scroll.
                    menu.setPopupSize(filter.getPreferredSize().width + 30, Math.min(400, filter.getPreferredSize().height + 10));
                    // Aligns the popup's right edge with the button's right edge: with a
                    // 36-pixel-wide button and a 200-pixel filter, x is 36 - 200 - 30 = -194, so
                    // the 230-pixel popup spans -194 to 36.
                    menu.show(columnFilterButton, columnFilterButton.getWidth() - filter.getPreferredSize().width - 30, columnFilterButton.getHeight());
                } else if (table.getModel() instanceof TranslationModel) {
                    TranslationModel<?, ?> model = (TranslationModel<?, ?>) table.getModel();
                    JPopupMenu menu = new JPopupMenu();
                    TranslationColumnFilter filter = new TranslationColumnFilter(new ArrayList<>(store.getCurrentLanguages()), model);
                    menu.add(filter);
                    menu.pack();
                    menu.show(columnFilterButton, columnFilterButton.getWidth() - filter.getPreferredSize().width, columnFilterButton.getHeight());
                    // The listener is added after show, which still works because the invisible
                    // event only comes when the user later closes the menu.
                    menu.addPopupMenuListener(new PopupMenuListener() {
                        @Override
                        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                        }

                        @Override
                        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                            // Only an edited filter triggers a change: the languages are copied
                            // into translationLanguages, and setModel is called again on the same
                            // TranslationModel so that it reapplies setLanguages and the 350-pixel
                            // minimum column widths.
                            if (filter.isEdited()) {
                                translationLanguages = new ArrayList<>(filter.getLanguages());
                                setModel(model);
                            }
                        }

                        @Override
                        public void popupMenuCanceled(PopupMenuEvent e) {
                        }
                    });
                }
            }
        });
        
        // Column reordering in this header is reported under the same "columnFilter" property as
        // the filter popup, so listeners see the new column order through a single property.
        table.setTableHeader(new QueryResultTableHeader(table.getColumnModel(), (oldVal, newVal) -> {
            firePropertyChange("columnFilter", oldVal, newVal);
        }));
        // The renderer reads the sort state from the model, which is why the header is repainted
        // after every sort change.
        table.getTableHeader().setDefaultRenderer(createTableHeaderRenderer());
        table.getTableHeader().setBackground(Color.WHITE);
        table.getTableHeader().addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicking the column that is already sorted flips its direction, and clicking
                // another column sorts by it ascending; for example, clicking the sorted title
                // column while ascending makes it descending. The view index is converted to a
                // model index because the columns can be reordered.
                if (table.getModel() instanceof QueryResultModel) {
                    QueryResultModel model = (QueryResultModel) table.getModel();
                    int col = table.columnAtPoint(e.getPoint());
                    col = table.convertColumnIndexToModel(col);
                    String columnId = model.getColumnId(col);

                    if (Objects.equals(columnId, model.getSortColumn())) {
                        model.setSortColumn(columnId, ! model.isSortAscending());
                    } else {
                        model.setSortColumn(columnId, true);
                    }
                    table.getTableHeader().repaint();
                }
            }
            
        });
        
        JPanel p = new JPanel(new BorderLayout());
        // Fills the scroll pane's upper trailing corner, next to the header and above the vertical
        // scroll bar.
        tableScrollPane.setCorner(ScrollPaneConstants.UPPER_TRAILING_CORNER, p);
        
        translationAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/environment_edit.png"))) {
            {
                putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getString("QueryEditor.editTranslations"));
                // A null SELECTED_KEY marks the toggle as off; setModel sets it to true only while
                // a TranslationModel is shown.
                putValue(Action.SELECTED_KEY, null);
                // Starts disabled; setModel enables it only when the workspace is editable and the
                // shown query model supports translation, or when a translation view is already
                // open.
                setEnabled(false);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                toggleTranslationMode();
            }
            
        };
        // Translation editing only makes sense with more than one language, so with one language
        // there is no button and no shortcut, and translationButton stays null.
        if (store.getCurrentLanguages().size() > 1) {
            translationButton = ((UIToolBar) toolbar).addTop(translationAction);
            // Ctrl+T is bound in the WHEN_IN_FOCUSED_WINDOW map, so it toggles translation mode
            // wherever focus is inside this panel's window.
            getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_DOWN_MASK), "translate");
            getActionMap().put("translate", translationAction);
        }
        
        // A click on the viewport itself, outside the table's bounds, such as right of the last
        // column, clears the selection.
        tableScrollPane.getViewport().addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                table.clearSelection();
            }
            
        });
        
        getActionMap().put("clear-selection", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                table.clearSelection();
            }
        });
        // Escape clears the selection from anywhere in the window, like the viewport click above.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clear-selection");
        
        bottomPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIColorScheme.PELRABEX_GRAY_LIGHT));
        bottomPanel.add(new UITableSearch(table, Babel.getInstance().getString("QueryResultPanel.findInResult"), 20), BorderLayout.WEST);
        
        countLabel = new JLabel();
        Font standardFont = new Font("SansSerif", Font.PLAIN, 15);
        countLabel.setFont(standardFont);
        
        // Rerunning with showAll true keeps the current column filter; the other callers of update
        // pass false, so a later reload falls back to the partial result.
        showAllButton = new JButton(new AbstractAction(Babel.getInstance().getString("QueryResultPanel.showAll")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                update(queryBuilder.getQuery(), getColumnFilter(), true);
            }
        });
        bottomPanel.add(countPanel = new JPanel(), BorderLayout.EAST);
        
        // Puts the table in a neutral state: translation disabled, count label empty and actions
        // updated; the first query result only arrives through a later call to update.
        setModel(new DefaultTableModel());
        
        // Both registrations are undone in dispose.
        documentSources.addServiceListener(this);
        store.addRepositoryStateListener(repoStateListener);
    }

    @Override
    public void serviceAdded(DocumentSource service) {
        // Deferred to the event thread because update touches Swing state and the service
        // notification may come from another thread; update itself returns at once if the
        // repository is closed.
        SwingUtilities.invokeLater(() -> {
            update(queryBuilder.getQuery(), getColumnFilter(), false);
        });
    }

    @Override
    public void serviceRemoved(DocumentSource documentSource, boolean shutdown) {
        // Skips the rerun when the repository is closed or the removal is part of a shutdown,
        // because the sources are going away and there is nothing to query.
        if (repositoryOpen && ! shutdown) {
            SwingUtilities.invokeLater(() -> {
                update(queryBuilder.getQuery(), getColumnFilter(), false);
            });
        }
    }

    @Override
    protected void paintChildren(Graphics g) {
        // The loading icon is painted after the children, so it sits over the table, centred; in
        // an 800 by 600 panel the 150-pixel icon is drawn at x 325, y 225.
        super.paintChildren(g);
        synchronized (loadIcon) {
            if (loading) {
                int x = (getWidth() - loadIcon.getWidth()) / 2;
                int y = (getHeight() - loadIcon.getHeight()) / 2;
                loadIcon.paintIcon(null, g, x, y);
            }
        }
    }
    
    /**
     * Both settings are reapplied from columnsEditable whenever setModel installs a
     * QueryResultModel, so they hold across reloads.
     */
    public void setColumnsEditable(boolean editable) {
        columnsEditable = editable;
        columnFilterButton.setVisible(columnsEditable);
        table.getTableHeader().setReorderingAllowed(columnsEditable);
    }
    
    public ActionHandler getActionHandler() {
        return actionHandler;
    }
    
    public void setTranslationEnabled(boolean enabled) {
        // Only lasts until the next setModel, which recomputes the enabled state from the
        // workspace and the new model.
        translationAction.setEnabled(enabled);
    }
    
    public void setQueryId(String queryId) {
        this.queryId = Optional.ofNullable(queryId);
    }
    
    /**
     * Only query models are told about the language change; the header is resized and repainted
     * because column names, and so their widths, can change.
     */
    public void languageChanged() {
        if (table.getModel() instanceof QueryResultModel) {
            ((QueryResultModel<?, ?>) table.getModel()).languageChanged();
            table.getTableHeader().resizeAndRepaint();
        }
    }
    
    public void setPriorityFilter(Optional<ActionPriorityFilter> priorityFilter) {
        this.priorityFilter = priorityFilter;
    }

    /**
     * Switching to translation only happens when the model supports it, and inTranslationMode
     * makes later reloads in update reopen the translation view. Switching back reinstalls the
     * underlying query model; JTable.setModel recreates the columns, so the sort and widths saved
     * by the last update are applied again.
     */
    public void toggleTranslationMode()    {
        if (table.getModel() instanceof QueryResultModel) {
            QueryResultModel<?, ?> model = (QueryResultModel) table.getModel();
            if (model.isTranslationEnabled()) {
                inTranslationMode = true;
                setModel(model.getTranslationModel());
            }
            
            translationAction.putValue(Action.SELECTED_KEY, true);
            // translationButton is only assigned when there is more than one language, which is
            // also the only case in which the button and Ctrl+T exist to call this method.
            translationButton.repaint();
            
        } else if (table.getModel() instanceof TranslationModel) {
            inTranslationMode = false;
            QueryResultModel<?, ?> model = ((TranslationModel) table.getModel()).getDefaultModel();
            setModel(model);
            restoreSortOrderAndColumnWidth(model);
            translationAction.putValue(Action.SELECTED_KEY, null);
            translationButton.repaint();
        }
    }
    
    /**
     * Only a single selected value in a query model can be edited, and only if the model has a
     * TITLE column and allows editing this value's title. If the revision is locked, the revision
     * operation is fetched off the event thread while the shell shows busy, and the user is asked
     * how to proceed before editing starts.
     */
    public void editTitle() {
        // Start editing title of selection
        if (getSelectedValues().size() == 1 && table.getModel() instanceof QueryResultModel) {
            QueryResultModel model = (QueryResultModel) table.getModel();
            Object selectedValue = getSelectedValues().get(0);
            int column = IntStream.range(0, model.getColumnCount()).filter(col -> Column.TITLE.equalsId(model.getColumnId(col))).findAny().orElse(-1);
            if (model.isTitleEditable(Optional.of(selectedValue)) && (column != -1)) {
                if (model.isRevisionLocked(selectedValue)) {
                    // check revision lock
                    shell.setBusy(true);
                    new SwingWorker<Optional<MTRevisionOperation>, Void>() {

                        @Override
                        protected Optional<MTRevisionOperation> doInBackground() throws Exception {
                            return model.getRevisionOperation(selectedValue);
                        }

                        @Override
                        protected void done() {
                            shell.setBusy(false);
                            try {
                                Optional<MTRevisionOperation> op = get();
                                if(op.isPresent()) {
                                    Optional<UIRevisionTransitionPopup> popup =
                                            model.getRevisionTransitionDialog(selectedValue, op.get());

                                    UIRevisionTransitionPopup.Option pickedOption = UIRevisionTransitionPopup.Option.CANCEL;
                                    if (popup.isPresent()) {
                                        // The transition popup points at the title cell, a third
                                        // of the way across and halfway down: a cell at x 200, y
                                        // 56 that is 150 by 28 gives the point (250, 70).
                                        Rectangle cellRect = table.getCellRect(table.getSelectedRow(), column, false);
                                        popup.get().show(table,
                                                cellRect.x + (int)(cellRect.getWidth()/3),
                                                cellRect.y + (int)(cellRect.getHeight()/2));

                                        // The option is read right after show returns; it stays
                                        // CANCEL when the model offers no dialog, so in that case
                                        // nothing is edited.
                                        pickedOption = popup.get().getUserOption();
                                    }

                                    // Both creating new versions and editing the approved revision
                                    // continue to the inline editor; cancelling only gives focus
                                    // back to the panel.
                                    if (pickedOption == UIRevisionTransitionPopup.Option.CREATE_NEW_VERSIONS
                                            || pickedOption == UIRevisionTransitionPopup.Option.EDIT_APPROVED) {
                                        editTitleCell(model, column);
                                    }
                                    if(pickedOption == UIRevisionTransitionPopup.Option.CANCEL) {
                                        requestFocus();
                                    }
                                }
                            } catch (InterruptedException | ExecutionException e) {
                                // A failed lookup is only logged, and no editing starts.
                                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
                            }
                        }

                    }.execute();

                } else {
                    editTitleCell(model, column);
                }
            }
        }
    }

    private void editTitleCell(QueryResultModel model, int column) {
        // Editing the selected row's cell and focusing its editor lets the user type at once
        // without clicking into the cell.
        table.editCellAt(table.getSelectedRow(), column);
        table.getEditorComponent().requestFocusInWindow();
    }

    /**
     * Works like editTitle for the PREFIX column, with one extra rule: a value whose prefix is
     * locked cannot be edited at all, even before the revision check.
     */
    public void editPrefix() {
        // Start editing prefix of selection
        if (getSelectedValues().size() == 1 && table.getModel() instanceof QueryResultModel) {
            QueryResultModel model = (QueryResultModel) table.getModel();
            Object selectedValue = getSelectedValues().get(0);
            int column = IntStream.range(0, model.getColumnCount()).filter(col -> Column.PREFIX.equalsId(model.getColumnId(col))).findAny().orElse(-1);
            if (model.isPrefixEditable(Optional.of(selectedValue)) && !model.isPrefixLocked(Optional.of(selectedValue)) && (column != -1)) {
                if (model.isRevisionLocked(selectedValue)) {
                    // check revision lock
                    shell.setBusy(true);
                    new SwingWorker<Optional<MTRevisionOperation>, Void>() {

                        @Override
                        protected Optional<MTRevisionOperation> doInBackground() throws Exception {
                            return model.getRevisionOperation(selectedValue);
                        }

                        @Override
                        protected void done() {
                            shell.setBusy(false);
                            try {
                                Optional<MTRevisionOperation> op = get();
                                if(op.isPresent()) {
                                    Optional<UIRevisionTransitionPopup> popup =
                                            model.getRevisionTransitionDialog(selectedValue, op.get());

                                    UIRevisionTransitionPopup.Option pickedOption = UIRevisionTransitionPopup.Option.CANCEL;
                                    if (popup.isPresent()) {
                                        Rectangle cellRect = table.getCellRect(table.getSelectedRow(), column, false);
                                        popup.get().show(table,
                                                cellRect.x + (int)(cellRect.getWidth()/3),
                                                cellRect.y + (int)(cellRect.getHeight()/2));

                                        pickedOption = popup.get().getUserOption();
                                    }

                                    if (pickedOption == UIRevisionTransitionPopup.Option.CREATE_NEW_VERSIONS
                                            || pickedOption == UIRevisionTransitionPopup.Option.EDIT_APPROVED) {
                                        editPrefixCell(model, column);
                                    }

                                    if(pickedOption == UIRevisionTransitionPopup.Option.CANCEL) {
                                        requestFocus();
                                    }
                                }
                            } catch (InterruptedException | ExecutionException e) {
                                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
                            }
                        }

                    }.execute();

                } else {
                    editPrefixCell(model, column);
                }
            }
        }
    }

    /**
     * Starts inline editing of the selected row's prefix cell and focuses the editor.
     */
    private void editPrefixCell(QueryResultModel model, int column) {
        table.editCellAt(table.getSelectedRow(), column);
        table.getEditorComponent().requestFocusInWindow();
    }
    
    /**
     * Detaches whichever query model is live, which is the translation view's underlying model if
     * that view is shown. Ending with repoClosing clears repositoryOpen, so any update that is
     * still queued after disposal does nothing.
     */
    public void dispose() {
        if (table.getModel() instanceof QueryResultModel) {
            ((QueryResultModel) table.getModel()).detach();
        } else if (table.getModel() instanceof TranslationModel) {
            ((TranslationModel) table.getModel()).getDefaultModel().detach();
        }
        documentSources.removeServiceListener(this);
        store.removeRepositoryStateListener(repoStateListener);
        repoClosing();
    }
    
    /**
     * The returned handler may be called from any thread; it shows a QueryRemoteChangePanel popup
     * on the event thread at the given component and point. Confirming and cancelling both rerun
     * the query, so the table reflects the remote change either way, and the input always counts
     * as valid.
     */
    public MTRemoteChangeHandler getErrorHandler(Component invoker, Point p) {
        return (ex) -> {
            SwingUtilities.invokeLater(() -> {
                QueryRemoteChangePanel errorPanel = new QueryRemoteChangePanel(ex);
                createSupport().showPopup(errorPanel,
                    Optional.empty(),
                    () -> {
                        update(queryBuilder.getQuery(), getColumnFilter(), false);
                    },
                    () -> {
                        update(queryBuilder.getQuery(), getColumnFilter(), false);
                    },
                    () -> true,
                    invoker,
                    p,
                    true);
            });
        };
    }
    
    public Collection<QueryBuilder.RowId> getSelectedRowIds() {
        // A HashSet, so ids of rows that map to the same id collapse; the set is empty when no
        // query model is shown.
        Collection<QueryBuilder.RowId> result = new HashSet<>();
        if (table.getModel() instanceof QueryResultModel) {
            QueryResultModel<?, ?> model = (QueryResultModel<?, ?>) table.getModel();
            for (int row : table.getSelectedRows()) {
                result.add(model.getRowId(row));
            }
        }
        return result;
    }
    
    /**
     * Needs exactly one result type: none is logged as an error, several as info, and both return
     * without touching the table. The sort and widths are saved only while a query model is shown
     * directly, because in translation view the visible columns belong to the translation model.
     */
    public void update(MTQuery query, Function<String, Optional<Integer>> columnFilter, boolean showAll) {
        if (!repositoryOpen) {
            LOG.warning("Trying to update QueryResultPanel in closed repository, will ignore");
            return;
        }

        Collection<Class> resultTypes = query.getResultTypes();
        if (resultTypes.isEmpty()) {
            Logger.getLogger(QueryResultPanel.class.getName()).log(Level.SEVERE, "Query has no result type: {0}", query.toString()); // NOI18N
            return;
        }
        if (resultTypes.size() > 1) {
            Logger.getLogger(QueryResultPanel.class.getName()).log(Level.INFO, "Query has more than one result types: {0}", query.toString()); // NOI18N
            return;
        }
        
        final Class resultType = resultTypes.iterator().next();
        // The single result class picks the query type, which both selects the model built by
        // QueryResultModelFactory and keys the column filter cache.
        QueryBuilderFactory.QueryType newQueryType = QueryBuilderFactory.QueryType.valueOf(resultType);
        
        boolean translationMode = table.getModel() instanceof TranslationModel;
        boolean queryMode = table.getModel() instanceof QueryResultModel;
        // In translation view the live query model is the translation model's underlying model;
        // for the empty DefaultTableModel there is none, and currentQueryType becomes null.
        QueryResultModel<?, ?> queryModel = translationMode 
                ? ((TranslationModel<?, ?>) table.getModel()).getDefaultModel()
                : (queryMode ? (QueryResultModel<?, ?>) table.getModel() : null);

        QueryBuilderFactory.QueryType currentQueryType = queryModel == null ? null : QueryBuilderFactory.QueryType.valueOf(queryModel.getResultType());
        
        Function<String, Optional<Integer>> newColumnFilter = getNewColumnFilter(columnFilter, newQueryType,
                currentQueryType);

        if (queryMode) {
            savedSortColumn = queryModel.getSortColumn();
            savedSortAscending = queryModel.isSortAscending();
            savedColumnWidths.clear();
            // Walks the view columns, so the saved widths match what the user sees after any
            // reordering, and converts each index to the model column to get its id.
            for (int i = 0; i < table.getColumnCount(); i++) {
                int modelCol = table.convertColumnIndexToModel(i);
                String colId = queryModel.getColumnId(modelCol);
                savedColumnWidths.put(colId, table.getColumnModel().getColumn(i).getWidth());
            }
        }
        
        if (queryModel != null) {
            // The old model is detached before it is dropped, because it would otherwise keep
            // reacting to changes in the store.
            queryModel.detach();
        }
        // Clearing the table while loading means no stale rows can be selected or acted on;
        // setModel also blanks the count label, which is why the loading text is set right after
        // it.
        setModel(new DefaultTableModel());
        
        countLabel.setText(Babel.getInstance().getString("QueryResultPanel.loadingResults"));
        setLoading(true);
        
        // A new worker is created for each call, and the local variables it uses (query,
        // newQueryType, newColumnFilter, showAll) are fixed at this point, so a later update
        // cannot change what this worker builds.
        final QueryResultWorker<?> w = new QueryResultWorker<QueryResultModel<?, ?>>(store) {

            @Override
            protected QueryResultModel<?, ?> createModel() throws Exception {
                return QueryResultModelFactory.newInstance().createModel(
                        newQueryType,
                        store,
                        configuration,
                        shell,
                        providers,
                        getAttributeHelper(),
                        getDocumentSources(),
                        query,
                        newColumnFilter,
                        showAll, true);
            }

            @Override
            protected void modelReady(final QueryResultModel<?, ?> model) {
                // Whatever query model is shown when the result arrives is detached before the new
                // one replaces it.
                if (QueryResultPanel.this.getModel() instanceof QueryResultModel) {
                    ((QueryResultModel<?, ?>) QueryResultPanel.this.getModel()).detach();
                }
                
                if (newColumnFilter != null) {
                    model.setColumnFilter(newColumnFilter);
                }
                
                // setModel is called twice in translation mode: the first call attaches the error
                // handler and listeners to the query model, and the second shows its translation
                // view.
                setModel(model);
                if (inTranslationMode && model.isTranslationEnabled()) {
                    setModel(model.getTranslationModel());
                }

                // In translation view the visible columns are languages, so the saved query
                // columns are only applied when the plain result is shown.
                if (!inTranslationMode) {
                    restoreSortOrderAndColumnWidth(model);
                }
            }

            @Override
            protected void failed(Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                // On failure the table stays empty; the loading animation is stopped through
                // completed.
                setModel(new DefaultTableModel());
            }

            @Override
            protected void completed(boolean current) {
                // Only the current worker stops the animation, so a worker cancelled by a newer
                // update cannot hide the loading icon of the load that replaced it.
                loadWorkers.remove(this);
                if (current && repositoryOpen) {
                    setLoading(false);
                }
            }
            
        };
        
        // Holds the same lock as repoClosing, and repositoryOpen is checked again here because it
        // may have turned false after the check at the start of the method.
        synchronized (loadWorkers) {
            if (repositoryOpen) {
                // cancel previous load workers before starting a new one
                loadWorkers.forEach(QueryResultWorker::cancelLoad);
                loadWorkers.clear();
                loadWorkers.add(w);
                w.execute();
            } else {
                // A worker made after the repository closed is cancelled without ever running.
                w.cancelLoad();
            }
        }
    }
    
    public List<String> getResultColumns() {
        // Returns a new empty list when the result is not a query model, so callers never get
        // null.
        if (table.getModel() instanceof QueryResultModel) {
            return ((QueryResultModel<?, ?>) table.getModel()).getResultColumns();
        } else {
            return new ArrayList<>();
        }
    }
    
    public Function<String, Optional<Integer>> getColumnFilter() {
        // Returns null for the empty model and for the translation view; getNewColumnFilter treats
        // null as meaning no current filter.
        if (table.getModel() instanceof QueryResultModel) {
            return ((QueryResultModel<?, ?>) table.getModel()).getColumnFilter();
        } else {
            return null;
        }
    }
    
    public JDialog showPopup(JComponent content,
            Optional<String> description,
            Runnable onOk,
            Runnable onCancel,
            Supplier<Boolean> inputValid,
            Component invoker,
            Point p) {
        // Always passes true as the final argument; Support's other flags come from its own
        // showPopup method.
        return createSupport().showPopup(content, description, onOk, onCancel, inputValid, invoker, p, true);
    }

    /**
     * The sort is applied at once; the widths are applied later on the event thread, so the new
     * model's columns already exist, and only if the same model is still shown by then. With
     * auto-resize off, the preferred width set here becomes the width the column is laid out at.
     */
    private void restoreSortOrderAndColumnWidth(QueryResultModel<?, ?> model) {
        if (savedSortColumn != null) {
            model.setSortColumn(savedSortColumn, savedSortAscending);
        }
        table.getTableHeader().repaint();

        SwingUtilities.invokeLater(() -> {
            if (!savedColumnWidths.isEmpty() && table.getModel() == model) {
                for (int i = 0; i < table.getColumnCount(); i++) {
                    int modelCol = table.convertColumnIndexToModel(i);
                    String colId = model.getColumnId(modelCol);
                    Integer width = savedColumnWidths.get(colId);
                    if (width != null) {
                        table.getColumnModel().getColumn(i).setPreferredWidth(width);
                    }
                }
            }
        });
    }

    /**
     * Picks the filter for the new load and updates the per-type cache. An explicit filter wins
     * and is cached for the new type. With none given, a model of the same type keeps its current
     * filter. A change of type uses the cached filter, if any, and caches the old type's filter.
     * Example: a type A result with filter fa is shown and update runs for type B without a
     * filter, so B gets its cached filter or null and fa is cached under A; switching back to A
     * later brings fa back.
     */
    private Function<String, Optional<Integer>> getNewColumnFilter(
            Function<String, Optional<Integer>> columnFilter, QueryBuilderFactory.QueryType newQueryType, QueryBuilderFactory.QueryType currentQueryType) {
        Function<String, Optional<Integer>> newColumnFilter;
        Function<String, Optional<Integer>> currentColumnFilter = getColumnFilter();

        if (columnFilter != null) {
            newColumnFilter = columnFilter;
            cachedColumnFilters.put(newQueryType, newColumnFilter);
            // The current filter is stored under the old type only when the type really changes,
            // because storing it under the same type would overwrite the explicit filter just
            // cached.
            if (newQueryType != currentQueryType && currentColumnFilter != null) {
                cachedColumnFilters.put(currentQueryType, currentColumnFilter);
            }
        }
        else if (currentQueryType == newQueryType && currentColumnFilter != null) {
            newColumnFilter = currentColumnFilter;
        }
        else {
            newColumnFilter = cachedColumnFilters.getOrDefault(newQueryType, null);
            if(currentColumnFilter != null) {
                cachedColumnFilters.put(currentQueryType, currentColumnFilter);
            }
        }
        return newColumnFilter;
    }
    
    /**
     * Only acts when the state changes. Turning loading on starts the icon only if it is not
     * already running, so during a stop still in progress the request is ignored and the flag
     * stays false. Turning it off while the icon runs clears the flag only in the stop callback,
     * so paintChildren keeps drawing the icon until then.
     */
    private void setLoading(boolean loading) {
        synchronized (loadIcon) {
            if (this.loading != loading) {
                if (loading) {
                    if (! loadIcon.isRunning()) {
                        this.loading = true;
                        loadIcon.start(this);
                    }
                } else {
                    if (loadIcon.isRunning()) {
                        loadIcon.stop(400, evt -> {
                            // The callback takes the same monitor as paintChildren before it
                            // clears the flag and repaints.
                            synchronized (loadIcon) {
                                this.loading = false;
                                repaint();
                            }
                        });
                    } else {
                        this.loading = false;
                    }
                    loadIcon.stop(200);
                }
            }
        }
    }
    
    /**
     * The text is the format under "QueryResultPanel.partialResultCount" filled with the shown
     * rows and the total count, and the selection count is appended in parentheses, using the
     * singular key for one row. For example, 50 of 120 rows with 3 selected gives that text
     * followed by " (3 " and the "QueryResultPanel.selected" string. A translation model leaves
     * the label as it is.
     */
    private void updateCountLabel(TableModel model) {
        if (model instanceof QueryResultModel) {
            QueryResultModel<?, ?> qm = (QueryResultModel<?, ?>) model;
            String text = String.format(Babel.getInstance().getString("QueryResultPanel.partialResultCount"), qm.getRowCount(), qm.getTotalCount());
            if (table.getSelectedRowCount() > 0) {
                text = text + " (" + table.getSelectedRowCount() + " " + Babel.getInstance().getString(table.getSelectedRowCount() == 1 ? "QueryResultPanel.oneSelected" : "QueryResultPanel.selected") + ")";
            }
            countLabel.setText(text);
            updateCountPanel(!qm.isShowAll());
        } else if (!(model instanceof TranslationModel)) {
            countLabel.setText("");
            updateCountPanel(false);
        }
    }

    /**
     * The parameter means that the show-all button is wanted. The MigLayout column spec gives the
     * label one growing column, and when the button is present it adds a 15-pixel gap and a second
     * column for it.
     */
    private void updateCountPanel(boolean isShowAll) {
        countPanel.removeAll();
        
        countPanel.setLayout(new MigLayout("fill", "[grow, fill]" + (isShowAll ? "15[]": ""), "[]"));
        
        countPanel.add(countLabel);
        if (isShowAll) {
            countPanel.add(showAllButton);
        }
    }
    
    /**
     * Selects only the rows where a hit's value equals the whole search string, so partial matches
     * are highlighted but not selected. Hits in rows 4, 4 and 9 select rows 4 and 9. If there are
     * hits but none match exactly, the selection is just cleared; with no hits the selection is
     * left alone.
     */
    private void searchUpdated(SearchResults<UIDefaultTableSearchModel.DefaultSearchResult> results) {
        if (results.size() > 0) {
            List<Integer> rows = results.getResults().stream().filter(r -> r.getValue().equals(results.getSearchString())).map(SearchResults.SearchResult::getRow).distinct().toList();
            table.getSelectionModel().setValueIsAdjusting(true);
            table.getSelectionModel().clearSelection();
            for (int i = 0; i < rows.size(); ++i) {
                int row = rows.get(i);
                // Every addition except the last is marked as adjusting, so the constructor's
                // selection listener updates the actions and the count only once, after the last
                // row is added.
                table.getSelectionModel().setValueIsAdjusting(i < rows.size() - 1);
                table.getSelectionModel().addSelectionInterval(row, row);
            }
            table.getSelectionModel().setValueIsAdjusting(false);
        }
    }
    
    private boolean isWorkspaceEditable() {
        MTWorkspace ws = store.getCurrentWorkspace();
        // With no current workspace nothing counts as editable, so translation is disabled.
        return ws != null && ! ws.isLocked();
    }
    
    TableModel getModel() {
        return table.getModel();
    }
    
    /**
     * Remembered so that setModel can remove them from the query model that is being replaced;
     * only the shown query model carries them.
     */
    private TableModelListener tml;
    private PropertyChangeListener invalidListener;
    
    /**
     * All model switches go through here. JTable.setModel rebuilds the table's columns, so the
     * column layout is computed again and the listeners and translation action state are moved to
     * the new model.
     */
    private void setModel(TableModel model) {
        if (table.getModel() instanceof QueryResultModel) {
            QueryResultModel<?, ?> qm = (QueryResultModel<?, ?>) table.getModel();
            qm.removeTableModelListener(tml);
            qm.removePropertyChangeListener("invalidData", invalidListener);
        }
        table.setModel(model);
        if (model instanceof QueryResultModel) {
            QueryResultModel<?, ?> qm = (QueryResultModel<?, ?>) model;
            // Remote change errors reported by the model open the error popup at the panel's
            // top-left corner, because there is no click point to anchor it to.
            qm.setErrorHandler((ex) -> {
                getErrorHandler(this, new Point(0, 0)).remoteChangeException(ex);
            });
            updateColumnLayout(qm);
            qm.addTableModelListener(tml = evt -> {
                // An UPDATE event for the header row is the table structure change event; the
                // layout update is queued so that it runs after the table has rebuilt its columns
                // for the new structure.
                if (evt.getType() == TableModelEvent.UPDATE && evt.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    SwingUtilities.invokeLater(() -> {
                        updateColumnLayout(qm);
                    });
                }
                updateCountLabel(qm);
            });
            // When the model marks its data invalid with a true value, the whole query is rerun
            // with the current column filter rather than the old model being patched.
            qm.addPropertyChangeListener("invalidData", invalidListener = evt -> {
                if (Boolean.TRUE.equals(evt.getNewValue())) {
                    update(queryBuilder.getQuery(), getColumnFilter(), false);
                }
            });
            table.getTableHeader().setReorderingAllowed(columnsEditable);
            translationAction.setEnabled(isWorkspaceEditable() && qm.isTranslationEnabled());
            translationAction.putValue(Action.SELECTED_KEY, null);
        } else if (model instanceof TranslationModel) {
            TranslationModel<?, ?> tm = (TranslationModel) model;
            table.getTableHeader().setReorderingAllowed(false);
            // Without a saved choice, every current language is shown; otherwise the saved list is
            // filtered so that a language removed from the store since then disappears.
            tm.setLanguages(translationLanguages == null 
                ? store.getCurrentLanguages()
                : translationLanguages.stream().filter(lang -> store.getCurrentLanguages().contains(lang)).collect(Collectors.toList())
            );
            translationAction.setEnabled(isWorkspaceEditable());
            translationAction.putValue(Action.SELECTED_KEY, true);
            // Every translation column gets a minimum width of 350 pixels, so the texts stay
            // readable and the table scrolls sideways instead.
            for (int i = 0; i < tm.getColumnCount(); i++) {
                int col = i;
                table.getColumnModel().getColumn(col).setMinWidth(350);
            }
        } else {
            // For the empty model, translation is switched off and disabled.
            translationAction.putValue(Action.SELECTED_KEY, null);
            translationAction.setEnabled(false);
        }
        updateCountLabel(model);
        actionHandler.updateActions();
    }
    
    /**
     * Does nothing if the model is no longer shown, because the deferred call from the structure
     * listener can arrive after another model has replaced it. A column with no model editor gets
     * null, which makes the table fall back to its default editor, QueryResultEditor.
     */
    private void updateColumnLayout(QueryResultModel<?, ?> qm) {
        if (table.getModel() == qm) {
            for (int i = 0; i < qm.getColumnCount(); i++) {
                int col = i;
                qm.getMinWidth(i).ifPresent(width -> {
                    table.getColumnModel().getColumn(col).setMinWidth(width);
                });
                qm.getMaxWidth(i).ifPresent(width -> {
                    table.getColumnModel().getColumn(col).setMaxWidth(width);
                });
                table.getColumnModel().getColumn(col).setCellEditor(qm.getCellEditor(table, col).orElse(null));
            }
        }
    }
    
    /**
     * Returns a new object on each call, and its methods read the table's model when they are
     * called, so a Support kept by an action provider always sees the model currently shown.
     */
    MTQueryActionProvider.Support createSupport() {
        return new MTQueryActionProvider.Support() {
            @Override public Optional<String> getQueryID() {
                return queryId;
            }

            @Override
            public MTQuery getQuery() {
                return queryBuilder.getQuery();
            }

            @Override
            public Optional<MTQueryResult> getQueryResult() {
                if (table.getModel() instanceof QueryResultModel) {
                    return Optional.of(((QueryResultModel<?, ?>) table.getModel()).getQueryResult());
                } else {
                    return Optional.empty();
                }
            }

            @Override
            public Component getResultComponent() {
                return QueryResultPanel.this;
            }

            @Override
            public boolean isEmptySelection() {
                return table.getSelectedRowCount() == 0;
            }

            @Override
            public List<Object> getAllValues() {
                return QueryResultPanel.this.getAllValues();
            }
            
            @Override
            public MTQueryActionProvider.RevisionHandler createRevisionHandler(Component invoker, Point p) {
                // The revision handler gets this Support, so the LockedRevisionsUI it builds uses
                // the same popups and error reporting as other actions.
                return new LockedRevisionsUI(this, store, shell, invoker, p);
            }

            @Override
            public UIPopup showPopup(JComponent content,
                    Optional<String> description,
                    Runnable onOk,
                    Runnable onCancel,
                    Supplier<Boolean> inputValid,
                    Component invoker,
                    Point p,
                    boolean hideable,
                    boolean closeOnValidationError) {
                // The popup's owner is this panel's window, and the constructor is told whether an
                // OK and a cancel callback exist.
                UIPopup popup = new UIPopup(SwingUtilities.getWindowAncestor(QueryResultPanel.this), onOk != null, onCancel != null, hideable) {
                    protected void onCancel() {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }

                    protected void onConfirm() {
                        if (onOk != null) {
                            onOk.run();
                        }
                    }

                    protected void onHide() {
                        // do nothing
                    }

                    protected boolean isInputValid() {
                        // A missing validator counts as valid input.
                        return inputValid == null ? true : inputValid.get();
                    }
                };
                description.ifPresent(text -> {
                    // The description is wrapped in HTML so that a long text can wrap inside the
                    // popup.
                    JLabel label = new JLabel("<html><left>" + text + "</left></html>", SwingConstants.LEFT);
                    label.setFont(label.getFont().deriveFont(16f));
                    label.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
                    popup.add(label, BorderLayout.NORTH);
                });
                popup.setCloseOnValidationError(closeOnValidationError);
                popup.add(content);
                popup.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                // A popup that cannot be hidden is made document-modal, so the user has to answer
                // it before using the rest of that window.
                if (!hideable) {
                    popup.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
                    popup.setModalExclusionType(Dialog.ModalExclusionType.NO_EXCLUDE);
                }
                popup.show(invoker, p.x, p.y, true);
                return popup;
            }

            @Override
            public void showError(String errorMessage) {
                shell.addNotification(ShellNotification.newShellNotification(
                    ShellNotification.Category.WARN, 
                    Babel.getInstance().getString("QueryResultPanel.error"), 
                    errorMessage, 
                    false,
                    16000L
                ));
            }

            @Override
            public void valueAdded(Object value) {
                // Added and removed values are applied on the event thread, while valuesUpdated
                // runs on the caller's thread.
                SwingUtilities.invokeLater(() -> {
                    if (table.getModel() instanceof QueryResultModel) {
                        ((QueryResultModel) table.getModel()).addValue(value, true);
                    }
                });
            }
            
            @Override
            public void valuesUpdated(List<Object> values) {
                if (table.getModel() instanceof QueryResultModel) {
                    QueryResultModel model = (QueryResultModel<?, ?>) table.getModel();
                    values.forEach(model::updateValue);
                } else {
                    // The translation view has no per-value update, so it is only repainted.
                    QueryResultPanel.this.repaint();
                }
            }

            @Override
            public void valuesRemoved(List<Object> values) {
                SwingUtilities.invokeLater(() -> {
                    if (table.getModel() instanceof QueryResultModel) {
                        ((QueryResultModel) table.getModel()).removeValues(values);
                    }
                });
            }

            @Override
            public void resultUpdated() {
                // Reruns the query without show-all, with the current column filter.
                QueryResultPanel.this.update(queryBuilder.getQuery(), QueryResultPanel.this.getColumnFilter(), false);
            }
        };
    }
    
    List<Object> getAllValues() {
        List<Object> result = new ArrayList<>();
        if (table.getModel() instanceof QueryResultModel) {
            // Gives all rows in table order; the list is empty for any model that is not a query
            // model.
            for (int row = 0; row < table.getRowCount(); row++) {
                result.add(((QueryResultModel<?, ?>) table.getModel()).getValueAt(row));
            }
        }
        return result;
    }
    
    List<Object> getSelectedValues() {
        List<Object> result = new ArrayList<>();
        if (table.getModel() instanceof QueryResultModel) {
            // getSelectedRows returns the rows in ascending order, so index 0 is the topmost
            // selected value; editTitle, editPrefix and importData rely on it.
            for (int row : table.getSelectedRows()) {
                result.add(((QueryResultModel<?, ?>) table.getModel()).getValueAt(row));
            }
        }
        return result;
    }
    
    Optional<ActionPriorityFilter> getPriorityFilter() {
        return priorityFilter;
    }
    
    private JTable createTable() {
        // Overrides only the tooltip, building it from the cell's text as highlighted by the
        // renderer.
        JTable result = new JTable() {

            @Override
            public String getToolTipText(MouseEvent event) {
                Point p = event.getPoint();
                int row = table.rowAtPoint(p);
                int column = table.columnAtPoint(p);
                if (row >= 0) {
                    String value = Objects.toString(table.getModel().getValueAt(row, column), "");
                    if (! value.isEmpty()) {
                        // The 70-character limit is checked on the raw text, before highlighting
                        // adds its markup; longer texts are shown as a paragraph 300 pixels wide
                        // so the tooltip wraps.
                        boolean limitWidth = value.length() > 70;
                        value = renderer.getHighlightedText(value, row, column);
                        if (limitWidth) {
                            // When the renderer wrapped the text in <html><nobr>…</nobr></html>,
                            // that wrapper is stripped before the paragraph is added, because nobr
                            // would stop the text from wrapping.
                            if (value.startsWith("<html><nobr>") && value.endsWith("</nobr></html>")) {
                                value = "<html><p width=\"300\">" + value.substring("<html><nobr>".length(), value.length() - "</nobr></html>".length()) + "</p></html>";
                            } else {
                                value = "<html><p width=\"300\">" + value + "</p></html>";
                            }
                        }
                        return value;
                    }
                }
                // Empty cells and points below the last row give null, which means no tooltip.
                return null;
            }
            
        };
        return result;
    }
    
    private TableCellRenderer createTableHeaderRenderer() {
        return new UITableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    int row,
                    int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                        row, column);
                // Views can reorder columns, so the model index is used to look up the column's
                // id, icon and name.
                column = table.convertColumnIndexToModel(column);
                setFont(getFont().deriveFont(16f));
                setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_GRAY_MEDIUM), BorderFactory.createEmptyBorder(0, 0, 5, 0)));
                if (table.getModel() instanceof QueryResultModel) {
                    QueryResultModel model = (QueryResultModel) table.getModel();
                    setIcon(model.getColumnIcon(column));
                    String columnId = model.getColumnId(column);
                    String text = model.getResultColumnName(columnId);
                    if (Objects.equals(columnId, model.getSortColumn())) {
                        // The sort column's name gets an arrow in a smaller span: a down arrow for
                        // ascending and an up arrow for descending.
                        text = "<html>" + text + "<span style=\"font-family:SansSerif;font-size:14px;\">" + (model.isSortAscending() ? " \u2193" : " \u2191") + "</span></html>";
                    }
                    setText(text);
                } else if (table.getModel() instanceof TranslationModel) {
                    TranslationModel model = (TranslationModel) table.getModel();
                    setText(model.getColumnName(column));
                    setIcon(model.getColumnIcon(column));
                }
                return this;
            }
        };
    }
    
    /**
     * There is nothing to drag unless a query model is shown and at least one row is selected; the
     * model decides which transferable the values produce.
     */
    private Optional<Transferable> getTransferable() {
        List values = getSelectedValues();
        if (! values.isEmpty() && table.getModel() instanceof QueryResultModel) {
            QueryResultModel<? extends Object, ? extends Object> model = (QueryResultModel) table.getModel();
            return model.getTransferable(values);
        }
        return Optional.empty();
    }
    
    /**
     * While the pointer is over a row outside the selection, the drop is refused if two or more
     * rows are selected, so a multi-row selection is never lost; otherwise that row becomes the
     * selection and the drop target. Over empty space the model is asked with an empty value list.
     */
    private boolean canImportData(TransferHandler.TransferSupport support) {
        int dropIndex = table.rowAtPoint(support.getDropLocation().getDropPoint());
        if (dropIndex >= 0 && !table.isRowSelected(dropIndex)) {
            if (table.getSelectedRowCount() >= 2) {
                return false;
            }
            table.getSelectionModel().setSelectionInterval(dropIndex, dropIndex);
        }
        List values = dropIndex >= 0 ? getSelectedValues() : new ArrayList<>();
        if (table.getModel() instanceof QueryResultModel) {
            QueryResultModel<? extends Object, ? extends Object> model = (QueryResultModel) table.getModel();
            try {
                return model.canImportData(support, values, Optional.of(createSupport()));
            } catch (Exception ex) {
                // Checked exceptions from the model are rethrown unchecked, because the
                // TransferHandler callback cannot declare them.
                throw new RuntimeException(ex);
            }
        } else {
            return false;
        }
    }

    private boolean importData(TransferHandler.TransferSupport transferSupport) {
        // Only real drops are handled, never a paste; canImportData is called again so the
        // selection is set to the row under the drop point before it is read.
        if (transferSupport.isDrop() && canImportData(transferSupport) && table.getModel() instanceof QueryResultModel) {

            final QueryResultModel model = (QueryResultModel) table.getModel();
            int dropIndex = table.rowAtPoint(transferSupport.getDropLocation().getDropPoint());
            // canImportData has just made the target row the selection, so the first selected
            // value is the drop target.
            Object selectedValue = getSelectedValues().get(0);
            Point dropPoint = new Point(transferSupport.getDropLocation().getDropPoint());
            // The transfer data and a copy of the drop point are captured now, because a locked
            // revision moves the import into background workers that finish after this method has
            // returned.
            TransferData transferData = new TransferData(transferSupport);

            Consumer<Object> doImport = value -> {
                try {
                    model.importData(transferData, List.of(value), Optional.of(createSupport()), getErrorHandler(table, dropPoint));
                } catch (UnsupportedFlavorException ex) {
                    throw new RuntimeException(ex);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            };

            // For a locked revision the import runs after the user answers, but true is returned
            // at once, so the drop counts as accepted even if the user cancels later.
            if (model.isRevisionLocked(dropIndex)) {
                resolveLockedRevisionWorker(model, selectedValue, doImport);
            } else {
                doImport.accept(selectedValue);
            }
            return true;
        }
        return false;
    }

    /**
     * Like the locked-revision check in editTitle, but the popup points at the first column of the
     * selected row. Creating new versions imports into the value fetched fresh from the workspace;
     * editing the approved revision imports into the selected value; cancelling imports nothing.
     */
    private void resolveLockedRevisionWorker(QueryResultModel model, Object selectedValue, Consumer<Object> doImport) {
        shell.setBusy(true);
        new SwingWorker<Optional<MTRevisionOperation>, Void>() {

            @Override
            protected Optional<MTRevisionOperation> doInBackground() {
                return model.getRevisionOperation(selectedValue);
            }

            @Override
            protected void done() {
                shell.setBusy(false);
                try {
                    Optional<MTRevisionOperation> op = get();
                    if(op.isPresent()) {
                        Optional<UIRevisionTransitionPopup> popup =
                                model.getRevisionTransitionDialog(selectedValue, op.get());

                        UIRevisionTransitionPopup.Option pickedOption = UIRevisionTransitionPopup.Option.CANCEL;
                        if (popup.isPresent()) {
                            Rectangle cellRect = table.getCellRect(table.getSelectedRow(), 0, false);
                            popup.get().show(table,
                                    cellRect.x + (int)(cellRect.getWidth()/3),
                                    cellRect.y + (int)(cellRect.getHeight()/2));


                            pickedOption = popup.get().getUserOption();

                        }

                        if (pickedOption == UIRevisionTransitionPopup.Option.CREATE_NEW_VERSIONS) {
                            importToNewValueWorker(selectedValue, doImport);
                        } else if (pickedOption == UIRevisionTransitionPopup.Option.EDIT_APPROVED) {
                            doImport.accept(selectedValue);
                        }
                    }
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                } catch (ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }

        }.execute();
    }

    /**
     * Fetches the workspace's current model or symbol with the same UUID off the event thread and
     * imports into it; any other value type throws, and done rethrows that as a RuntimeException.
     */
    private void importToNewValueWorker(Object selectedValue, Consumer<Object> doImport) {
        new SwingWorker<Object, Void>() {

            @Override
            protected Object doInBackground() {
                if(selectedValue instanceof MTModelHeader) {
                    MTModelHeader model = (MTModelHeader) selectedValue;
                    return store.getCurrentWorkspace().findModel(model.getUUID());
                }
                if (selectedValue instanceof MTSymbolHeader) {
                    MTSymbolHeader symbol = (MTSymbolHeader) selectedValue;
                    return store.getCurrentWorkspace().findSymbol(symbol.getUUID());
                }
                throw new RuntimeException("selectedValue is not instance of MTModelHeader or MTSymbolHeader.  selectedValue: " + selectedValue.getClass());
            }

            @Override
            protected void done() {
                try {
                    Object newValue = get();
                    doImport.accept(newValue);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                } catch (ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }

        }.execute();
    }
    
    /**
     * Returns empty without a selection, a query model or an export type. Otherwise the returned
     * consumer writes the selected values to the given path on each call, with removal history
     * off, the store's current languages, and content from the model's query for those values
     * built on a new workspace query.
     */
    private Optional<Consumer<Path>> getExporter() {
        List values = getSelectedValues();
        if (! values.isEmpty() && table.getModel() instanceof QueryResultModel) {
            QueryResultModel<? extends Object, ? extends Object> model = (QueryResultModel) table.getModel();
            return Optional.ofNullable(model.getExportType()).map(exportType -> {
                return path -> {
                    try {
                        MTExportConfig config = exportService.createConfig();
                        config.setExportFile(path.toFile());
                        config.setExportRemovalHistory(false);
                        config.setLanguages(store.getCurrentLanguages());
                        MTQuery query = store.getCurrentWorkspace().createQuery();
                        config.addContent(exportType, model.getQuery(query, values));
                        exportService.runExport(config);
                    } catch (XMLStreamException | IOException ex) {
                        throw new RuntimeException(ex);
                    }
                };
            });
        } else {
            return Optional.empty();
        }
    }
    
    private Optional<String> getTextExporter() {
        // Copies the selected rows as text from a query model or from the translation view; with
        // no selection or another model there is no text.
        if (table.getSelectedRowCount() > 0) {
            if (table.getModel() instanceof QueryResultModel) {
                return ((QueryResultModel) table.getModel()).exportAsText(table.getSelectedRows());
            } else if (table.getModel() instanceof TranslationModel) {
                return ((TranslationModel) table.getModel()).exportAsText(table.getSelectedRows());
            }
        }
        return Optional.empty();
    }
    
    private Icon getTransferableIcon() {
        if (table.getModel() instanceof QueryResultModel) {
            return ((QueryResultModel) table.getModel()).getTransferableIcon();
        } else {
            // A null icon means the drag has no icon.
            return null;
        }
    }
    
    private AttributeHelper getAttributeHelper() {
        // Expects the builder passed to the constructor to be a QueryBuilderImpl; both helpers are
        // handed to QueryResultModelFactory on each load.
        return ((QueryBuilderImpl) queryBuilder).getAttributeHelper();
    }
    
    private Collection<DocumentSource> getDocumentSources() {
        return ((QueryBuilderImpl) queryBuilder).getContext().getDocumentSources();
    }

    private void repoClosing() {
        // Prevent any new type of long-running operation from starting
        repositoryOpen = false;
        // The icon is stopped at once, with no callback, and the flag is cleared under the same
        // monitor that paintChildren uses.
        synchronized (loadIcon) {
            loadIcon.stop();
            loading = false;
        }
        // Uses the same lock as update, so a worker can never be started after this has cancelled
        // the set.
        synchronized (loadWorkers) {
            loadWorkers.forEach(QueryResultWorker::cancelLoad);
            loadWorkers.clear();
        }
    }
    
    private final MTRepositoryStateListener repoStateListener = new MTRepositoryStateListener() {
        public void repositoryOpened(MTRepositoryHeader mtRepositoryHeader, MTWorkspaceHeader mtWorkspaceHeader) {
            // Reopening only allows updates again; it does not reload the table.
            repositoryOpen = true;
        }

        public void repositoryClosing(MTRepositoryHeader mtRepositoryHeader, MTWorkspaceHeader mtWorkspaceHeader) {
            repoClosing();
        }
    };
    
    /**
     * Tracks column drags so a finished reorder can be pushed to the model's column order. Here
     * table is JTableHeader's own field, set once the header is installed on the JTable.
     */
    static class QueryResultTableHeader extends JTableHeader {

        private final List<String> headerOrderOnDragStart = new ArrayList<>();
        private final BiConsumer<Function<String, Optional<Integer>>, Function<String, Optional<Integer>>> propertyChange;
        private boolean firstDragEvent = true;

        public QueryResultTableHeader(TableColumnModel cm, BiConsumer<Function<String, Optional<Integer>>, Function<String, Optional<Integer>>> propertyChange) {
            super(cm);
            this.propertyChange = propertyChange;
        }
        
        public boolean isDragging() {
            return ! firstDragEvent;
        }

        @Override
        public void setDraggedColumn(TableColumn column) {
            // With reordering disabled, drag updates are ignored entirely, so no snapshot is taken
            // and the dragged column is never set.
            if (! getReorderingAllowed()) {
                return;
            }
            if (table.getModel() instanceof QueryResultModel) {
                // A call that moves from a dragged column to no column marks the end of a drag.
                boolean finished = draggedColumn != null && column == null;
                super.setDraggedColumn(column);
                // The first call after a finished drag takes a snapshot of the column ids in view
                // order.
                if (firstDragEvent) {
                    firstDragEvent = false;
                    QueryResultModel model = (QueryResultModel) table.getModel();
                    headerOrderOnDragStart.clear();
                    for (int i = 0; i < table.getColumnCount(); i++) {
                        int col = table.convertColumnIndexToModel(i);
                        headerOrderOnDragStart.add(model.getColumnId(col));
                    }
                } else if (finished) {
                    firstDragEvent = true;
                    QueryResultModel model = (QueryResultModel) table.getModel();
                    List<String> order = new ArrayList<>();
                    for (int i = 0; i < table.getColumnCount(); i++) {
                        int col = table.convertColumnIndexToModel(i);
                        order.add(model.getColumnId(col));
                    }
                    // An unchanged order, as after a drag that returns a column to its start, does
                    // nothing; otherwise the new order is set on the model and its filter, read
                    // before and after setOrder, is reported as a column filter change.
                    if (! headerOrderOnDragStart.equals(order)) {
                        Function<String, Optional<Integer>> oldFilter = model.getColumnFilter();
                        model.setOrder(order);
                        Function<String, Optional<Integer>> newFilter = model.getColumnFilter();
                        propertyChange.accept(oldFilter, newFilter);
                    }
                }
            }
        }
        
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        tableScrollPane = new javax.swing.JScrollPane();
        // createTable supplies the JTable that builds its tooltips from highlighted cell text.
        table = createTable();
        // Must be a UIToolBar because the constructor casts toolbar to that type to add its
        // buttons.
        toolbar = new UIToolBar(SwingConstants.VERTICAL);
        bottomPanel = new javax.swing.JPanel();

        // The constructor's setModel replaces this model with an empty DefaultTableModel before
        // the panel is shown.
        table.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        tableScrollPane.setViewportView(table);

        toolbar.setFloatable(false);
        toolbar.setOrientation(javax.swing.SwingConstants.VERTICAL);
        toolbar.setRollover(true);

        bottomPanel.setLayout(new java.awt.BorderLayout());

        // Puts the scroll pane and the 36-pixel-wide vertical toolbar side by side, with the
        // 44-pixel-high bottom panel below both.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(tableScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 631, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(toolbar, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(bottomPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(tableScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 366, Short.MAX_VALUE)
                    .addComponent(toolbar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bottomPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 44, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JScrollPane tableScrollPane;
    private javax.swing.JTable table;
    /**
     * Declared as JToolBar but always holds the UIToolBar created in initComponents.
     */
    private javax.swing.JToolBar toolbar;
    // End of variables declaration//GEN-END:variables

}
