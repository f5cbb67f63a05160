/*
 * Shows a Swing panel for choosing which entities of one query type a query covers: none, a saved
 * named query picked from a combo box, or a custom filter built in an embedded query builder,
 * optionally narrowed to rows the user ticks. The three filter-type radio buttons set which
 * controls are enabled. Builder changes and list picks call updateQueryResultView, which runs the
 * query on a shared single daemon thread and loads the rows into MTIteratorTableModel. Every table
 * model event then calls calculateSelectionCount, which runs getSelectedContent's query in the
 * background to show a count and bold the matching rows. setQuery maps a query back onto the
 * controls, using updateResults and toSelect to control when reloads happen and which rows get
 * ticked.
 */
package se.pelrabex.mt.selectors;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory.QueryType;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.mt.queries.storage.NamedQueryProvider;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

public class QueryBuilderSelector extends JPanel implements ContentSelector<MTQuery> {

    /**
     * Version choices for model queries: ALL leaves the query as is, APPROVED maps to
     * withLockedRevisions(false) and INITIAL_AND_APPROVED to withLockedRevisions(true), both in
     * getSelectedContent and in reverse in getVersionFilter.
     */
    public enum VersionFilterValue {
        ALL,
        APPROVED,
        INITIAL_AND_APPROVED
    }

    /**
     * The first group holds the none, saved-list and custom-filter buttons; the second holds
     * all-matching and select-values, so at most one of each set is selected at a time.
     */
    private final ButtonGroup filterTypeGroup = new ButtonGroup();
    private final ButtonGroup valueSelectionGroup = new ButtonGroup();
    /**
     * Notified with a ChangeEvent on every builder change and each time a filter-type button
     * becomes selected.
     */
    private final List<ChangeListener> listeners = new ArrayList<>();

    private final String title;
    private final Icon smallIcon;
    private final Icon mediumIcon;
    private final JRadioButton btnNone =
            new JRadioButton(Babel.getInstance().getString("DefaultContentSelector.noEntities"));
    private final JRadioButton btnFromList =
            new JRadioButton(Babel.getInstance().getString("QueryBuilderSelector.savedSelection"));
    private final JRadioButton btnNewFilter =
            new JRadioButton(Babel.getInstance().getString("QueryBuilderSelector.customSelection"));
    /**
     * Items are MTNamedQuery instances; both the renderer and updateQueryResultView cast to that
     * type.
     */
    private final JComboBox cmbListSelection = new JComboBox();
    private final JTable tblQueryResult = new JTable();
    /**
     * Starts formatted with a count of 0 and an empty type; it is hidden at the end of the
     * constructor until calculateSelectionCount shows it.
     */
    private final JLabel lblLoadCount =
            new JLabel(String.format(Babel.getInstance().getString("QueryBuilderSelector.showing"), 0, ""));
    /**
     * Only added to the layout for MODEL selectors with locked revisions enabled, but its value,
     * held in versionFilter, is read by getSelectedContent for every MODEL selector.
     */
    private final JComboBox cmbVersionFilter = new JComboBox();
    private final JButton btnSaveAsList =
            new JButton(Babel.getInstance().getString("QueryBuilderSelector.saveAsList"));
    private final JRadioButton btnAllMatching;
    private final JRadioButton btnSelectValues;
    private final JCheckBox cbSelectAll =
            new JCheckBox(Babel.getInstance().getString("QueryBuilderSelector.selectAll"));
    private final JCheckBox cbIncludeBreakdowns =
            new JCheckBox(Babel.getInstance().getString("QueryBuilderSelector.includeBreakdowns"));

    private final MTStore store;
    private final QueryBuilder builder;
    private final QueryBuilderFactory.QueryType queryType;
    private final Collection<MTQueryProvider> queryProviders;
    private final Collection<MTDataProvider> dataProviders;
    private final MTIteratorTableModel resultModel;

    /**
     * Named query set by setQuery that must be selected once the list loads asynchronously. While
     * it is non-null, getSelectedContent returns its query unchanged. updateListsComboBox clears
     * it after searching the loaded list, whether or not it finds a match.
     */
    private MTNamedQuery listAndSelectionQueryOrNull = null;
    private VersionFilterValue versionFilter = VersionFilterValue.ALL;
    /**
     * Set while the select-all box is synced from the model, so its item listener does not call
     * selectAll or selectNone and overwrite the row ticks.
     */
    private boolean ignoreSelectAllStateChange = false;
    /**
     * Cleared by setQuery while it switches several controls. updateQueryResultView then returns
     * early, and the table and list listeners skip their work, so no reload runs with a
     * half-applied state.
     */
    private boolean updateResults = true;

    /**
     * Row identities to tick on the next reload. updateQueryResultView reads the value and sets
     * the field to null, so only one reload uses it; null keeps the ticks the table already has.
     */
    private Collection toSelect;
    /*
     * The IDs matched by the currently selected content. Computed asynchronously
     * and used to highlight the matching rows in the result table.
     */
    private Collection selected;
    /*
     * Incremented for every count started, so that only the latest count is applied.
     */
    private int selectionCountGeneration = 0;

    /**
     * Optional text appended after the count in lblLoadCount.
     */
    private String selectionContext;

    /**
     * Delegates with locked revisions enabled, so MODEL selectors also show the version filter
     * combo box.
     */
    public QueryBuilderSelector(MTStore store, QueryBuilderFactory qbf, QueryType queryType,
            Collection<MTQueryProvider> queryProviders, Collection<MTDataProvider> dataProviders,
            String title, Icon small, Icon medium, boolean mustSelect) {
        this(store, qbf, queryType, queryProviders, dataProviders, title, small, medium, mustSelect, true);
    }

    /**
     * Builds and wires the whole panel. The builder is created with false and the selector's type.
     * The layout has three columns and eight rows, and only row 6, which holds the table, grows.
     * Selecting btnNone or btnNewFilter near the end fires the filter-type listener, which sets
     * the real enabled state and, for a custom filter, starts the first reload.
     */
    public QueryBuilderSelector(MTStore store, QueryBuilderFactory qbf, QueryType queryType,
            Collection<MTQueryProvider> queryProviders, Collection<MTDataProvider> dataProviders,
            String title, Icon small, Icon medium, boolean mustSelect, boolean enabledLockedRevisions) {
        this.title = title;
        this.smallIcon = small;
        this.mediumIcon = medium;
        this.store = store;
        this.queryType = queryType;
        this.queryProviders = queryProviders;
        this.dataProviders = dataProviders;
        this.builder = qbf.createBuilder(false, queryType);

        setLayout(new MigLayout("fill, hidemode 3, insets 0", "[fill, grow 0]5[fill]5[grow 0]",
                "5[grow 0][grow 0][grow 0][grow 0][grow 0][grow 0][grow 1, fill][grow 0]"));

        JScrollPane scroller = new JScrollPane(tblQueryResult);
        // With no header, the table shows only checkbox and entity cells.
        tblQueryResult.setTableHeader(null);

        // Starts without the checkbox column; the value-selection listener and load add it when
        // needed.
        tblQueryResult.setModel(resultModel = new MTIteratorTableModel(false));
        // Runs on every model event: structure changes from load and setSelectValues, and cell
        // updates from ticks. Each event recounts and syncs the select-all box, unless setQuery
        // has paused updates.
        resultModel.addTableModelListener(evt -> {
            if (updateResults) {
                calculateSelectionCount();
                ignoreSelectAllStateChange = true;
                cbSelectAll.setSelected(resultModel.isAllSelected());
                ignoreSelectAllStateChange = false;
            }
            // The checkbox column width is fixed later, once the table has been laid out.
            EventQueue.invokeLater(() -> {
                // A structure change rebuilds the column model and loses the width, so the 50
                // pixel checkbox column is reapplied after the rebuild, and only when that column
                // exists.
                if (tblQueryResult.getColumnCount() == 2) {
                    tblQueryResult.getColumnModel().getColumn(0).setMinWidth(50);
                    tblQueryResult.getColumnModel().getColumn(0).setMaxWidth(50);
                }
            });
        });
        // Applies to entity cells, whose column class is Object; the Boolean checkbox column keeps
        // JTable's own checkbox renderer. A row is bold when its ID or its parent revision ID is
        // in selected, so a current revision still matches when the count query returns its parent
        // revision's ID.
        tblQueryResult.setDefaultRenderer(Object.class, new UITableCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                Object id = getRowID(value);
                String text = getTitle(value);

                if (selected != null && (
                        selected.contains(id) || selected.contains(getParentRevisionID(value)))) {
                    text = "<html><b>" + text + "</b></html>";
                }

                label.setText(text);
                label.setIcon(QueryBuilderSelector.this.getIcon(value));
            }
        });
        // Clicking the title column (index 1, which only exists while the checkbox column is
        // shown) toggles that row's tick. A click below the last row gives row -1 and is ignored.
        tblQueryResult.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (tblQueryResult.columnAtPoint(e.getPoint()) == 1) {
                    int row = tblQueryResult.rowAtPoint(e.getPoint());
                    if (row >= 0) {
                        resultModel.toggleSelected(row);
                    }
                }
            }
        });

        JComponent builderUI = builder.getBuilderUI();

        // Each builder edit reloads the result table and tells outside listeners that the
        // selection changed.
        builder.addChangeListener(evt -> {
            updateQueryResultView();
            listeners.forEach(listener -> listener.stateChanged(new ChangeEvent(this)));
        });
        // The builder is given an empty row ID list.
        builder.setRowIdSupplier(Collections::emptyList);

        cmbListSelection.setRenderer(new UIListCellRenderer() {
            public void updateRendererComponent(JLabel label, Object value) {
                if (value != null) {
                    label.setText(((MTNamedQuery) value).getName());
                    label.setIcon(((MTNamedQuery) value).getIcon());
                }
            }
        });
        // Reacts only to the newly selected item, and not while setQuery has paused updates.
        cmbListSelection.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED && updateResults) {
                updateQueryResultView();
            }
        });

        // Labels end with the plural, lowercased entity type from getEntityType(false).
        btnAllMatching = new JRadioButton(Babel.getInstance()
                .getString("QueryBuilderSelector.allMatching") + " " + getEntityType(false));
        btnSelectValues = new JRadioButton(Babel.getInstance()
                .getString("QueryBuilderSelector.select") + " " + getEntityType(false));

        filterTypeGroup.add(btnNone);
        filterTypeGroup.add(btnFromList);
        filterTypeGroup.add(btnNewFilter);
        valueSelectionGroup.add(btnAllMatching);
        valueSelectionGroup.add(btnSelectValues);

        btnAllMatching.setSelected(true);

        btnNone.setFocusPainted(false);
        btnFromList.setFocusPainted(false);
        btnNewFilter.setFocusPainted(false);
        btnAllMatching.setFocusPainted(false);
        btnSelectValues.setFocusPainted(false);
        cbIncludeBreakdowns.setFocusPainted(false);
        cbSelectAll.setFocusPainted(false);

        // Resets every control to disabled and clears the list combo box, then enables only what
        // the new choice needs. Saved list: the combo box, filled asynchronously. Custom filter:
        // the builder, table, save and value-selection controls, followed by a reload. None:
        // everything stays disabled. Only the SELECTED event is handled, so the deselect event of
        // the previous button does nothing.
        ItemListener filterTypeListener = evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                cmbListSelection.setEnabled(false);
                cmbVersionFilter.setEnabled(false);
                setEnabled(builderUI, false);
                btnSaveAsList.setEnabled(false);
                btnAllMatching.setEnabled(false);
                btnSelectValues.setEnabled(false);
                cbIncludeBreakdowns.setEnabled(false);
                cbSelectAll.setVisible(false);
                setEnabled(tblQueryResult, false);

                clearListsComboBox();
                if (evt.getSource() == btnFromList) {
                    cmbListSelection.setEnabled(true);
                    updateListsComboBox();
                } else if (evt.getSource() == btnNewFilter) {
                    setEnabled(builderUI, true);
                    btnSaveAsList.setEnabled(true);
                    setEnabled(tblQueryResult, true);
                    btnAllMatching.setEnabled(true);
                    btnSelectValues.setEnabled(true);
                    cbIncludeBreakdowns.setEnabled(true);
                    cbSelectAll.setVisible(btnSelectValues.isSelected());
                    updateQueryResultView();
                }

                // For MODEL, the version filter is usable for saved and custom choices. Choosing
                // none resets it to ALL, which fires its item listener and recounts.
                if (queryType == QueryType.MODEL) {
                    cmbVersionFilter.setEnabled(!btnNone.isSelected());
                    if (btnNone.isSelected()) {
                        cmbVersionFilter.setSelectedItem(VersionFilterValue.ALL);
                    }
                }
                listeners.forEach(listener -> listener.stateChanged(new ChangeEvent(this)));
            }
        };

        Stream.of(btnNone, btnFromList, btnNewFilter).forEach(btn -> btn.addItemListener(filterTypeListener));

        // Switching between all-matching and select-values shows or hides the checkbox column and
        // the select-all box. setSelectValues fires a structure change only when the flag actually
        // changes.
        ItemListener valueSelectionListener = evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                if (evt.getSource() == btnAllMatching) {
                    cbSelectAll.setVisible(false);
                    ((MTIteratorTableModel) tblQueryResult.getModel()).setSelectValues(false);
                } else {
                    cbSelectAll.setVisible(true);
                    ((MTIteratorTableModel) tblQueryResult.getModel()).setSelectValues(true);
                }
            }
        };

        Stream.of(btnAllMatching, btnSelectValues).forEach(btn -> btn.addItemListener(valueSelectionListener));

        // Skipped while the box is being synced from the model; otherwise it ticks or clears every
        // row. The model ignores both calls while the checkbox column is hidden.
        cbSelectAll.addItemListener(evt -> {
            if (!ignoreSelectAllStateChange) {
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    resultModel.selectAll();
                } else {
                    resultModel.selectNone();
                }
            }
        });
        // The model is filled from the enum in declaration order, so ALL is the initial selection.
        cmbVersionFilter.setModel(new DefaultComboBoxModel(VersionFilterValue.values()));
        cmbVersionFilter.setRenderer(new UIListCellRenderer() {
            public void updateRendererComponent(JLabel label, Object value) {
                if (value != null) {
                    switch ((VersionFilterValue) value) {
                        case ALL:
                            label.setText(Babel.getInstance()
                                    .getString("QueryBuilderSelector.currentVersions"));
                            break;
                        case APPROVED:
                            label.setText(Babel.getInstance()
                                    .getString("QueryBuilderSelector.approvedVersions"));
                            break;
                        case INITIAL_AND_APPROVED:
                            label.setText(Babel.getInstance()
                                    .getString("QueryBuilderSelector.approvedAndInitialVersions"));
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        // The breakdown flag switches getSelectedContent between selectSubsetByUUID and
        // selectByUUID, so only the count changes; the table is not reloaded.
        cbIncludeBreakdowns.addItemListener(evt -> calculateSelectionCount());
        // Updates the field read by getSelectedContent and recounts. The result table is not
        // reloaded, since the version filter is applied only to the selected content.
        cmbVersionFilter.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                versionFilter = (VersionFilterValue) evt.getItem();
                calculateSelectionCount();
            }
        });

        // The none choice is offered only when an empty selection is allowed.
        if (!mustSelect) {
            add(btnNone, "cell 0 0");
        }
        add(btnFromList, "cell 0 1, w 100!");
        add(cmbListSelection, "cell 1 1, w 350!, h 24!");

        add(btnNewFilter, "cell 0 2, ay top, gaptop 8");
        add(builderUI, "cell 1 2");
        add(btnAllMatching, "cell 1 3");
        add(btnSelectValues, "cell 1 4");
        add(cbSelectAll, "cell 0 5");
        if (queryType == QueryType.MODEL) {
            add(cbIncludeBreakdowns, "cell 2 5, gapleft push");
        }
        add(scroller, "cell 0 6, span 3");
        add(lblLoadCount, "cell 2 7, gapleft push");
        if (queryType == QueryType.MODEL && enabledLockedRevisions) {
            add(cmbVersionFilter, "cell 0 7, span 2, w 250!");
        }

        // Initial disabled state. The setSelected call below fires the filter-type listener, which
        // sets the final state.
        cmbListSelection.setEnabled(false);
        setEnabled(builderUI, false);
        btnAllMatching.setEnabled(false);
        btnSelectValues.setEnabled(false);
        cbIncludeBreakdowns.setEnabled(false);
        setEnabled(tblQueryResult, false);
        setEnabled(cmbVersionFilter, false);

        // Selecting btnNone when none is allowed leaves everything disabled; otherwise
        // btnNewFilter is selected, which enables the builder and starts a reload.
        if (!mustSelect) {
            btnNone.setSelected(true);
        } else {
            btnNewFilter.setSelected(true);
        }

        lblLoadCount.setFont(lblLoadCount.getFont().deriveFont(Font.BOLD, 16f));
        lblLoadCount.setHorizontalAlignment(SwingConstants.RIGHT);

        Stream.of(btnNone, btnFromList, btnNewFilter, btnAllMatching, btnSelectValues, cbIncludeBreakdowns)
                .forEach(btn -> btn.setBorder(null));

        btnSaveAsList.addActionListener(evt -> saveAsList());

        // Hidden here after construction; calculateSelectionCount makes it visible again whenever
        // none is not selected.
        lblLoadCount.setVisible(false);
    }

    /**
     * A fixed 400 by 400 preferred size, whatever the content.
     */
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(400, 400);
    }

    public void setSelectionContext(String context) {
        this.selectionContext = context;
    }

    /**
     * Applies a query to the controls; null selects none. A named-query state selects the
     * saved-list choice and records the query to select once the list loads. Any other state
     * selects the custom filter, sets the value-selection mode and the rows to tick, then gives
     * the builder an all-entities version of the query.
     */
    public void setQuery(MTQuery q) {
        MTQuery originalQuery = q;

        if (q == null) {
            btnNone.setSelected(true);
            return;
        }

        // Narrow the query to the entity type of this selector.
        switch (queryType) {
            case MODEL:
                q = q.models().withCurrentRevisions();
                break;
            case SYMBOL:
                q = q.symbols().withCurrentRevisions();
                break;
            case DOCUMENT:
                q = q.documents();
                break;
            case DOCUMENT_SOURCES:
                q = q.documentSources();
                break;
            case DOCUMENT_TYPE:
                q = q.documentTypes();
                break;
        }

        if (q.getState().isSelectNamedQuery()) {
            // Selecting a button that is already selected fires no item event, so in that case the
            // list reload must be started here. If the button was not selected, the listener
            // starts the reload. Its done step runs later on the event thread, after
            // listAndSelectionQueryOrNull has been set below.
            boolean alreadyFromList = btnFromList.isSelected();
            btnFromList.setSelected(true);
            listAndSelectionQueryOrNull = q.getState().getNamedQuery();
            if (alreadyFromList) {
                updateListsComboBox();
            }
            if (queryType == QueryType.MODEL) {
                // The version is read from the query as given, not from the narrowed copy.
                cmbVersionFilter.setSelectedItem(getVersionFilter(originalQuery));
            }
        } else {
            // Selecting btnNewFilter runs the listener's reload; with updates paused, that reload
            // returns before it can take toSelect, which is meant for the builder's reload.
            updateResults = false;

            btnNewFilter.setSelected(true);

            // toSelect must be set before the query is handed to the builder,
            // since that reloads the result view.
            if (q.getState().isSelectByUUIDs()) {
                // A plain UUID selection means ticked rows without breakdowns, matching the
                // selectByUUID branch of getSelectedContent.
                btnSelectValues.setSelected(true);
                cbIncludeBreakdowns.setSelected(false);
                toSelect = q.getState().getUUIDs();
                resultModel.setSelectValues(true);
            } else if (q.getState().isSelectUUIDSubset()) {
                // A UUID subset means ticked rows with breakdowns, matching selectSubsetByUUID in
                // getSelectedContent. load turns the checkbox column on because toSelect is
                // non-null.
                btnSelectValues.setSelected(true);
                cbIncludeBreakdowns.setSelected(true);
                toSelect = q.getState().getUUIDSubset();
            } else {
                // No UUID selection means all matching entities; null toSelect keeps the current
                // ticks.
                btnAllMatching.setSelected(true);
                cbIncludeBreakdowns.setSelected(false);
                toSelect = null;
                resultModel.setSelectValues(false);
            }

            // The builder gets the filter with all entities of the type selected;
            // the selection itself is restored from toSelect.
            switch (queryType) {
                case MODEL:
                    q = q.models().selectAll().withCurrentRevisions();
                    break;
                case SYMBOL:
                    q = q.symbols().selectAll().withCurrentRevisions();
                    break;
                case DOCUMENT:
                    q = q.documents().selectAll();
                    break;
                case DOCUMENT_SOURCES:
                    q = q.documentSources().selectAll();
                    break;
                case DOCUMENT_TYPE:
                    q = q.documentTypes().selectAll();
                    break;
            }

            if (queryType == QueryType.MODEL) {
                cmbVersionFilter.setSelectedItem(getVersionFilter(originalQuery));
            }

            // Updates are switched back on before the builder receives the query, so the reload
            // the builder triggers is not skipped.
            updateResults = true;

            builder.setQuery(q);
        }
    }

    /**
     * The row ID of an entity: the ID of a named object or the global ID of a document.
     */
    private Object getRowID(Object entity) {
        // IDs used to highlight rows against the IDs that calculateSelectionCount returns; named
        // objects use getID here but getUUID in getIdentity.
        if (entity instanceof MTNamedObject) {
            return ((MTNamedObject) entity).getID();
        } else if (entity instanceof Document) {
            return ((Document) entity).getGlobalID();
        }
        return null;
    }

    /**
     * Helper for list-based selection models. This gets the actual
     * UUID or GlobalID value of the entity.
     */
    private Object getIdentity(Object entity) {
        // Identities used both to restore ticks in load and to build the UUID list in
        // getSelectedContent, so the two must agree for ticks to survive a reload.
        if (entity instanceof MTNamedObject) {
            return ((MTNamedObject) entity).getUUID();
        } else if (entity instanceof Document) {
            return ((Document) entity).getGlobalID();
        }
        return null;
    }

    /**
     * Extract title from a row entity.
     */
    private String getTitle(Object entity) {
        // Returns an empty string for any other type, so the renderer shows a blank cell rather
        // than failing.
        if (entity instanceof MTNamedObject) {
            return ((MTNamedObject) entity).getTitle();
        } else if (entity instanceof Document) {
            return ((Document) entity).getTitle();
        }
        return "";
    }

    /**
     * Extract icon from a row entity.
     */
    private Icon getIcon(Object entity) {
        // Named objects get an icon built by getIcon(MTNamedObject); documents wrap their own
        // icon. Any other type gets no icon.
        if (entity instanceof MTNamedObject) {
            return getIcon((MTNamedObject) entity);
        } else if (entity instanceof Document) {
            return new HiDpiIcon(((Document) entity).getIcon());
        }
        return null;
    }

    /**
     * Extract the parent revision ID of an object for identifying the current
     * revision.
     */
    private Object getParentRevisionID(Object entity) {
        // Only named objects have a parent revision; documents and other types give null.
        if (entity instanceof MTNamedObject) {
            return ((MTNamedObject) entity).getParentRevisionID();
        }
        return null;
    }

    /**
     * Turns the current selection into a count and a set of IDs for highlighting.
     * getSelectedContent runs on the calling thread because it reads the UI and the model. Only
     * the query runs in the background. The counter drops stale results: if counts 3 and 4 are
     * both running and count 3 finishes last, its done step sees a mismatch and returns.
     */
    private void calculateSelectionCount() {
        lblLoadCount.setVisible(!btnNone.isSelected());
        lblLoadCount.setText(Babel.getInstance().getString("EntitySelector.loading"));
        MTQuery query = getSelectedContent();
        int generation = ++selectionCountGeneration;

        new SwingWorker<List, Void>()
        {
            @Override
            protected List doInBackground() throws Exception {
                // With none selected there is no query, so the count is 0 and no row is bold.
                return query == null ? Collections.EMPTY_LIST : query.execute().getIDs(getResultType());
            }

            @Override
            protected void done() {
                if (generation != selectionCountGeneration) {
                    return;
                }
                try {
                    selected = get();
                    // Picks the singular text and entity name for exactly one match. For example,
                    // 1 uses showingSingle with getEntityType(true), while 0 or 2 use the plural
                    // forms.
                    boolean single = selected.size() == 1;
                    String text = String.format(Babel.getInstance().getString(
                            single ? "QueryBuilderSelector.showingSingle" : "QueryBuilderSelector.showing"),
                            selected.size(), getEntityType(single));
                    if (selectionContext != null) {
                        text += " " + selectionContext;
                    }
                    lblLoadCount.setText(text);
                    tblQueryResult.repaint();
                } catch (InterruptedException | ExecutionException ex) {
                    // Failures in the background query are rethrown on the event thread.
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Picks the provider's named queries for the selector's type; a type not listed gives an empty
     * set.
     */
    private Collection<MTNamedQuery> getTypedQueries(MTQueryProvider provider, QueryType queryType) {
        switch (queryType) {
            case MODEL:
                return provider.getModelQueries();
            case SYMBOL:
                return provider.getSymbolQueries();
            case DOCUMENT:
                return provider.getDocumentQueries();
            case DOCUMENT_SOURCES:
                return provider.getDocumentSourceQueries();
            case DOCUMENT_TYPE:
                return provider.getDocumentTypeQueries();
        }
        return Collections.EMPTY_SET;
    }

    /**
     * Collects named queries from every provider on a worker thread, drops nulls and sorts them by
     * name with case-sensitive String order. The done step replaces the combo box model, selects
     * any pending named query and makes sure the result table reloads once.
     */
    private void updateListsComboBox() {
        new SwingWorker<List<MTNamedQuery>, Object>()
        {
            @Override
            protected List<MTNamedQuery> doInBackground() throws Exception {
                return queryProviders.stream()
                        .flatMap(provider -> getTypedQueries(provider, queryType).stream())
                        .filter(query -> query != null)
                        .sorted((a, b) -> a.getName().compareTo(b.getName()))
                        .collect(Collectors.toList());
            }

            @Override
            protected void done() {
                // A DefaultComboBoxModel selects the first element added, so the first sorted
                // query is selected. JComboBox.setModel fires no item event, so nothing reloads at
                // this point.
                DefaultComboBoxModel<MTNamedQuery> model = new DefaultComboBoxModel<>();
                try {
                    List<MTNamedQuery> queries = get();
                    queries.forEach(query -> model.addElement(query));
                    cmbListSelection.setModel(model);
                    boolean foundQuery = false;
                    if (listAndSelectionQueryOrNull != null) {
                        for (int i = 0; i < queries.size(); i++) {
                            MTNamedQuery q = queries.get(i);
                            // Queries are matched by UUID. Moving the selection fires the item
                            // listener, which reloads, and foundQuery stops a second reload. If
                            // the match is already at the selected index, no event fires,
                            // foundQuery stays false and the reload below runs instead.
                            if (q.getUUID().equals(listAndSelectionQueryOrNull.getUUID())) {
                                if (cmbListSelection.getSelectedIndex() != i) {
                                    cmbListSelection.setSelectedIndex(i);
                                    foundQuery = true;
                                }
                                break;
                            }
                        }
                        listAndSelectionQueryOrNull = null;
                    }
                    // With no saved queries, the saved-list choice is disabled and the selection
                    // moves to the custom filter, which runs that button's listener.
                    if (queries.isEmpty()) {
                        cmbListSelection.setEnabled(false);
                        btnFromList.setEnabled(false);
                        btnNewFilter.setSelected(true);
                    } else if (!foundQuery) {
                        updateQueryResultView();
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(QueryBuilderSelector.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }

    /**
     * An empty model leaves nothing selected, so the saved-list branch of getSelectedContent
     * returns null until a list is loaded.
     */
    private void clearListsComboBox() {
        cmbListSelection.setModel(new DefaultComboBoxModel<>());
    }

    /**
     * Swing components are Containers too, so every nested component of a composite such as the
     * builder UI is reached, not just its direct children.
     */
    private void setEnabled(Container c, boolean enabled) {
        c.setEnabled(enabled);

        for (Component child : c.getComponents()) {
            if (child instanceof Container) {
                setEnabled((Container) child, enabled);
            } else {
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * Maps the query type to the header class requested from query results; documents and document
     * sources use different classes.
     */
    private Class getResultType() {
        Class clazz = null;
        switch (queryType) {
            case MODEL:
                clazz = MTModelHeader.class;
                break;
            case SYMBOL:
                clazz = MTSymbolHeader.class;
                break;
            case DOCUMENT:
                clazz = MTDocumentHeader.class;
                break;
            case DOCUMENT_SOURCES:
                clazz = Document.class;
                break;
            case DOCUMENT_TYPE:
                clazz = MTDocumentTypeHeader.class;
                break;
        }

        // For an unknown type, null is returned right away and the IllegalStateException is thrown
        // later on the event thread, not in the caller.
        if (clazz == null) {
            EventQueue.invokeLater(() -> {
                throw new IllegalStateException("Unknown query type for query builder selector: " + queryType);
            });
        }

        return clazz;
    }

    /**
     * Shared by every selector instance. The single thread runs query execution and iterator
     * draining in submission order, and as a daemon thread it does not keep the JVM running.
     */
    private static final ExecutorService reloadExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    /**
     * UI state and toSelect are read on the calling thread. Query execution is queued on
     * reloadExecutor, and a SwingWorker waits for it and applies the result on the event thread.
     * Taking toSelect and setting it to null here ties those ticks to this reload only.
     */
    private synchronized void updateQueryResultView() {
        if (!updateResults) {
            return;
        }

        lblLoadCount.setText(Babel.getInstance().getString("QueryBuilderSelector.loading"));
        boolean customFilter = btnNewFilter.isSelected();
        // Captured now, so the done step uses the mode in place when the reload started, combined
        // with whether the custom filter is still selected.
        boolean enableSelection = customFilter && btnSelectValues.isSelected();
        MTQuery query = customFilter
                ? builder.getQuery()
                : ((MTNamedQuery) cmbListSelection.getSelectedItem()).getQuery();
        Class resultType = getResultType();
        Collection selection = toSelect;
        toSelect = null;

        // The SwingWorker below only waits on this future. Queuing the work on the single thread
        // keeps reloads in order, so an older reload cannot finish after a newer one.
        Future<MTIterator> f = reloadExecutor.submit(() -> query.execute().getIterator(resultType));

        new SwingWorker<MTIterator, Void>()
        {
            @Override
            protected MTIterator doInBackground() throws Exception {
                return f.get();
            }

            @Override
            protected void done() {
                try {
                    MTIterator it = get();
                    if (btnNewFilter.isSelected() && enableSelection) {
                        resultModel.setSelectValues(true);
                        tblQueryResult.getColumnModel().getColumn(0).setMinWidth(50);
                        tblQueryResult.getColumnModel().getColumn(0).setMaxWidth(50);
                    } else {
                        resultModel.setSelectValues(false);
                    }
                    // load queues its own draining step on the same executor, so the rows reach
                    // the model after any work queued earlier.
                    resultModel.load(it, selection);
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(QueryBuilderSelector.class.getName())
                            .log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    @Override
    public JPanel getSelectorUI() {
        return this;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Icon getTinyIcon(boolean inverted) {
        return smallIcon;
    }

    @Override
    public Icon getMediumIcon(boolean inverted) {
        return mediumIcon;
    }

    /**
     * The builder gets a fresh, unfiltered workspace query, and then the custom filter with
     * all-matching is selected, so every entity of the type is covered.
     */
    @Override
    public void setAllSelected() {
        builder.setQuery(store.getCurrentWorkspace().createQuery());
        btnNewFilter.setSelected(true);
        btnAllMatching.setSelected(true);
    }

    @Override
    public void setNoneSelected() {
        btnNone.setSelected(true);
    }

    /**
     * Checks only the sub-query for this selector's type, so filters on other entity types do not
     * count; an unknown type counts as unfiltered.
     */
    private boolean isFiltered() {
        MTQuery q = builder.getQuery();
        if (queryType == QueryType.MODEL) {
            return q.models().getState().isFiltered();
        }
        if (queryType == QueryType.SYMBOL) {
            return q.symbols().getState().isFiltered();
        }
        if (queryType == QueryType.DOCUMENT) {
            return q.documents().getState().isFiltered();
        }
        if (queryType == QueryType.DOCUMENT_SOURCES) {
            return q.documentSources().getState().isFiltered();
        }
        if (queryType == QueryType.DOCUMENT_TYPE) {
            return q.documentTypes().getState().isFiltered();
        }
        return false;
    }

    @Override
    public String getSelectedContentRepresentation() {
        String state;
        // A custom filter without any filter is shown as all entities. The checks run in order, so
        // the custom-filter text is used only when a filter exists. The last key applies when no
        // filter-type button is selected.
        if (btnNewFilter.isSelected() && !isFiltered()) {
            state = "DefaultContentSelector.allEntities";
        } else if (btnNewFilter.isSelected()) {
            state = "QueryBuilderSelector.customSelection";
        } else if (btnFromList.isSelected()) {
            state = "QueryBuilderSelector.savedSelection";
        } else if (btnNone.isSelected()) {
            state = "DefaultContentSelector.noEntities";
        } else {
            state = "QueryBuilderSelector.some";
        }

        return Babel.getInstance().getString(state);
    }

    @Override
    public boolean isContentSelected() {
        return !btnNone.isSelected();
    }

    @Override
    public MTQuery getSelectedContent() {
        if (btnNone.isSelected()) {
            return null;
        } else if (listAndSelectionQueryOrNull != null) {
            return listAndSelectionQueryOrNull.getQuery();
        } else if (btnFromList.isSelected() && cmbListSelection.getSelectedItem() instanceof MTNamedQuery) {
            MTQuery q = store.getCurrentWorkspace().createQuery();
            switch (queryType) {
                case MODEL:
                    MTModelQuery query = q.models()
                            .selectByNamedQuery((MTNamedQuery) cmbListSelection.getSelectedItem());
                    return versionFilter == VersionFilterValue.ALL
                            ? query
                            : versionFilter == VersionFilterValue.INITIAL_AND_APPROVED
                            ? query.withLockedRevisions(true)
                            : query.withLockedRevisions(false);
                case SYMBOL:
                    return q.symbols().selectByNamedQuery((MTNamedQuery) cmbListSelection.getSelectedItem());
                case DOCUMENT:
                    return q.documents().selectByNamedQuery((MTNamedQuery) cmbListSelection.getSelectedItem());
                case DOCUMENT_SOURCES:
                    // Document-source queries cannot select by a named query, so the list's own query is given.
                    return ((MTNamedQuery) cmbListSelection.getSelectedItem()).getQuery();
                case DOCUMENT_TYPE:
                    return q.documentTypes().selectByNamedQuery((MTNamedQuery) cmbListSelection.getSelectedItem());
            }
        } else if (btnNewFilter.isSelected()) {
            MTQuery q = builder.getQuery();

            if (queryType == QueryType.MODEL) {
                MTModelQuery modelQuery = q.models();

                q = versionFilter == VersionFilterValue.ALL
                        ? modelQuery
                        : versionFilter == VersionFilterValue.INITIAL_AND_APPROVED
                        ? modelQuery.withLockedRevisions(true)
                        : modelQuery.withLockedRevisions(false);
            }

            if (btnSelectValues.isSelected()) {
                // Ticked rows become a list of identities from getIdentity, in row order; with
                // nothing ticked the list is empty.
                List ids = (List) resultModel.getSelectedValues().stream()
                        .map(val -> getIdentity(val)).collect(Collectors.toList());
                switch (queryType) {
                    case MODEL:
                        if (cbIncludeBreakdowns.isSelected()) {
                            // With breakdowns, the ticked models are selected as a subset with the
                            // flag false; setQuery later reads this back as a UUID-subset state.
                            return q.models().selectSubsetByUUID(ids, false);
                        } else {
                            return q.models().selectByUUID(ids);
                        }
                    case SYMBOL:
                        return q.symbols().selectByUUID(ids);
                    case DOCUMENT:
                        return q.documents().selectByUUID(ids);
                    case DOCUMENT_SOURCES:
                        return q.documentSources().select(ids);
                    case DOCUMENT_TYPE:
                        return q.documentTypes().selectByUUID(ids);
                }
            }
            return q;
        }

        // Reached when the saved-list choice has no named query selected, or when no filter-type
        // button is selected.
        return null;
    }

    /**
     * Builds an icon URL for the header type. Models use their type ID and symbols their variant
     * ID; documents use their own icon URL. A URL that cannot be parsed is rethrown as a
     * RuntimeException, and any other type, null included, raises IllegalArgumentException.
     */
    private Icon getIcon(MTNamedObject object) {
        String url;
        if (object instanceof MTModelHeader) {
            url = "icon:model/16/" + ((MTModelHeader) object).getTypeID();
        } else if (object instanceof MTSymbolHeader) {
            url = "icon:symbol/16/" + ((MTSymbolHeader) object).getVariant().getID();
        } else if (object instanceof MTDocumentHeader) {
            url = ((MTDocumentHeader) object).getIcon().toExternalForm();
        } else if (object instanceof MTDocumentTypeHeader) {
            url = "icon:t16/tag.png";
        } else {
            throw new IllegalArgumentException(
                    "Unrecognized named object type "
                    + (object == null ? "[null]" : object.getClass()));
        }
        try {
            return new HiDpiIcon(new URL(url));
        } catch (MalformedURLException ex) {
            throw new RuntimeException("Not a proper url: " + url);
        }
    }

    /**
     * Reverses the version mapping in getSelectedContent: locked revisions with initial revisions
     * gives INITIAL_AND_APPROVED, locked revisions alone gives APPROVED, and anything else gives
     * ALL.
     */
    private VersionFilterValue getVersionFilter(MTQuery q) {
        if (q.models().getState().isWithLockedRevisions()
                && q.models().getState().isIncludeInitialRevisions()) {
            return VersionFilterValue.INITIAL_AND_APPROVED;
        } else if (q.models().getState().isWithLockedRevisions()) {
            return VersionFilterValue.APPROVED;
        }
        return VersionFilterValue.ALL;
    }

    /**
     * Lowercased localized entity names, singular or plural. Document sources share the document
     * labels.
     */
    private String getEntityType(boolean single) {
        switch (queryType) {
            case MODEL:
                return Babel.getInstance().getString(single ? "ModelSelector.titleSingle" : "ModelSelector.title").toLowerCase();
            case SYMBOL:
                return Babel.getInstance().getString(single ? "SymbolSelector.titleSingle" : "SymbolSelector.title").toLowerCase();
            case DOCUMENT:
            case DOCUMENT_SOURCES:
                return Babel.getInstance().getString(single ? "DocumentSelector.titleSingle" : "DocumentSelector.title").toLowerCase();
            case DOCUMENT_TYPE:
                return Babel.getInstance().getString(single ? "DocumentTypeSelector.titleSingle" : "DocumentTypeSelector.title").toLowerCase();
            default:
                return "";
        }
    }

    /**
     * Opens a popup under the save button, centred on it, with a text field for the list name. A
     * blank name fails validation, and the popup is set not to close on a validation error.
     */
    private void saveAsList() {
        JTextField input = new JTextField(30);

        UIPopup popup = new UIPopup(true, true) {
            @Override
            protected void onConfirm() {
                saveAsList(input.getText());
            }

            @Override
            protected boolean isInputValid() {
                return !input.getText().isBlank();
            }

            @Override
            protected void onCancel() {
            }

            @Override
            protected void onHide() {
            }
        };
        popup.setCloseOnValidationError(false);
        popup.setPreferredArrowDirection(ShapeTools.Direction.TOP);
        popup.add(input);
        popup.show(btnSaveAsList, btnSaveAsList.getWidth() / 2, btnSaveAsList.getHeight());
    }

    /**
     * Captures the selected content on the event thread before the worker starts. The background
     * step uses the first matching data and query providers found; if either is missing, it throws
     * an IllegalStateException. The done step rethrows failures and reloads the combo box so the
     * new list appears.
     */
    private void saveAsList(String title) {
        MTQuery content = getSelectedContent();
        new SwingWorker<MTNamedQuery, Void>()
        {
            @Override
            protected MTNamedQuery doInBackground() throws Exception {
                Optional<QueryDataProvider> dataProvider =
                        dataProviders.stream()
                                .filter(p -> p instanceof QueryDataProvider)
                                .map(QueryDataProvider.class::cast)
                                .findAny();
                Optional<NamedQueryProvider> queryProvider =
                        queryProviders.stream()
                                .filter(p -> p instanceof NamedQueryProvider)
                                .map(NamedQueryProvider.class::cast)
                                .findAny();
                if (dataProvider.isPresent() && queryProvider.isPresent()) {
                    StoredQuery query = dataProvider.get().createQuery(
                            content, title);
                    dataProvider.get().saveQuery(query);
                    return queryProvider.get().getNamedQuery(query);
                } else {
                    throw new IllegalStateException("No query and data provider present.");
                }
            }

            @Override
            protected void done() {
                try {
                    MTNamedQuery query = get();
                    updateListsComboBox();
                } catch (ExecutionException | InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * The table model for the selected objects from an MTIterator. Has an option
     * of showing checkboxes in the first column. If setSelectValues(true) is
     * called, then the model will display the values as an editable Boolean column and
     * the getSelectedValues will return the values that are selected.
     */
    private class MTIteratorTableModel extends AbstractTableModel {

        /**
         * buffer holds the row entities, and selectedValues holds one tick flag per row at the
         * same index; load always refills both together.
         */
        private final List buffer = new ArrayList();
        private final List<Boolean> selectedValues = new ArrayList<>();
        private final List<TableModelListener> listeners;
        /**
         * When true, column 0 is the Boolean tick column and the entity moves to column 1.
         */
        private boolean selectValues;

        public MTIteratorTableModel(boolean selectValues) {
            this.selectValues = selectValues;
            listeners = new ArrayList<>();
        }

        /**
         * Drains the iterator on reloadExecutor and swaps the rows in on the event thread. A
         * non-null selectOnLoad sets the ticks by identity and turns the checkbox column on. A
         * null value keeps the old ticks by identity. For example, old rows A ticked and B not,
         * new rows B, A, C: only A is ticked. A null iterator yields no rows.
         */
        public synchronized void load(MTIterator iterator, Collection selectOnLoad) {
            Future<List> f = reloadExecutor.submit(() -> {
                List result = new ArrayList<>();
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        result.add(iterator.next());
                    }
                }
                return result;
            });

            new SwingWorker<List, Void>()
            {
                @Override
                protected List doInBackground() throws Exception {
                    return f.get();
                }

                @Override
                protected void done() {
                    try {
                        List added = get();
                        Collection selection = selectOnLoad;

                        if (selection == null) {
                            selection = IntStream.range(0, buffer.size())
                                    .filter(idx -> selectedValues.get(idx))
                                    .mapToObj(idx -> getIdentity(buffer.get(idx)))
                                    .collect(Collectors.toSet());
                        }

                        buffer.clear();
                        selectedValues.clear();

                        buffer.addAll(added);
                        for (Object val : buffer) {
                            selectedValues.add(selection.contains(getIdentity(val)));
                        }

                        if (selectOnLoad != null) {
                            selectValues = true;
                            tblQueryResult.getColumnModel().getColumn(0).setMinWidth(50);
                            tblQueryResult.getColumnModel().getColumn(0).setMaxWidth(50);
                        }

                        // A structure change rebuilds the columns and runs the panel's model
                        // listener, which recounts and reapplies the checkbox column width.
                        fireTableStructureChanged();
                    } catch (InterruptedException | ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();

        }

        /**
         * Adds or removes the checkbox column; an unchanged flag fires nothing, so the table is
         * not rebuilt.
         */
        public void setSelectValues(boolean selectValues) {
            if (this.selectValues != selectValues) {
                this.selectValues = selectValues;
                fireTableStructureChanged();
            }
        }

        /**
         * Returns the ticked entities in row order; getSelectedContent maps them to identities.
         */
        public List getSelectedValues() {
            return IntStream.range(0, buffer.size())
                    .filter(idx -> selectedValues.get(idx))
                    .mapToObj(idx -> buffer.get(idx))
                    .collect(Collectors.toList());
        }

        /**
         * True when no row is unticked, which includes an empty table, so the select-all box is
         * ticked when there are no rows.
         */
        public boolean isAllSelected() {
            return selectedValues.stream().noneMatch(val -> !val);
        }

        /**
         * Does nothing while the checkbox column is hidden. Otherwise it rebuilds the flags to the
         * row count, with every row ticked.
         */
        public void selectAll() {
            if (selectValues) {
                selectedValues.clear();
                IntStream.range(0, buffer.size())
                        .forEach(i -> selectedValues.add(true));
                fireTableDataChanged();
            }
        }

        /**
         * Same as selectAll, but every row is unticked.
         */
        public void selectNone() {
            if (selectValues) {
                selectedValues.clear();
                IntStream.range(0, buffer.size())
                        .forEach(i -> selectedValues.add(false));
                fireTableDataChanged();
            }
        }

        @Override
        public int getRowCount() {
            return buffer.size();
        }

        @Override
        public int getColumnCount() {
            return selectValues ? 2 : 1;
        }

        /**
         * Without the checkbox column, every column shows the entity; with it, column 0 shows the
         * tick flag.
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (selectValues && columnIndex == 0) {
                return selectedValues.get(rowIndex);
            }
            return buffer.get(rowIndex);
        }

        /**
         * Called by JTable's Boolean editor when a checkbox is clicked; the cell update then
         * triggers a recount through the panel's listener.
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (selectValues && columnIndex == 0) {
                selectedValues.set(rowIndex, (Boolean) aValue);
                fireTableCellUpdated(rowIndex, columnIndex);
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return selectValues && columnIndex == 0;
        }

        /**
         * Reporting Boolean for column 0 makes JTable use its checkbox renderer and editor there,
         * while other columns use the panel's Object renderer.
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (selectValues && columnIndex == 0) {
                return Boolean.class;
            }
            return super.getColumnClass(columnIndex);
        }

        /**
         * Called when the title cell is clicked. It fires an update for column 0, so the tick
         * redraws and the selection count is recalculated.
         */
        public void toggleSelected(int row) {
            selectedValues.set(row, !selectedValues.get(row));
            fireTableCellUpdated(row, 0);
        }
    }

}
