/*
 * Swing panel that lets the user choose which entities of one query type a query should cover:
 * none, all (optionally with individually picked ids and breakdowns), a custom filter built in a
 * query builder, or a saved named query. Radio-button item listeners call updateLayout, which sets
 * visibility and row constraints, and updateResultView, which loads the chosen query into that
 * mode's result component and returns a future completed by the component's callback. Counts of
 * matching ids run in SwingWorkers, with a generation counter so only the newest count is applied,
 * and each applied count notifies change listeners. For model queries, an optional version filter
 * narrows every query to locked revisions. setQuery copies a query into the controls with
 * refreshes suppressed, then refreshes once.
 */
package se.pelrabex.mt.selectors;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.store.query.MTSortableQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * The panel is its own selector UI, and the current selection lives only in the state of its radio
 * buttons, check boxes and combo box.
 */
public class QuerySelector extends JPanel implements ContentSelector<MTQuery> {

    /**
     * Derived from the two version check boxes by updateVersionFilter; ALL makes
     * applyVersionFilter return queries unchanged.
     */
    private enum VersionFilterValue {
        ALL,
        APPROVED,
        INITIAL_AND_APPROVED
    }

    private final MTStore store;
    private final Collection<MTQueryProvider> queryProviders;
    private final List<ChangeListener> listeners = new ArrayList<>();
    private final QuerySelectorTypeHandler typeHandler;
    /**
     * When false, the filter and saved-list rows are never added, and setRowConstraints emits no
     * segments for them.
     */
    private final boolean browseable;
    /**
     * When non-null, appended after a space to the count text.
     */
    private String selectionContext;
    private final QueryBuilder filterBuilder;
    /**
     * Named query requested by setQuery; the next completed list load selects the entry with the
     * same UUID and then clears this field.
     */
    private MTNamedQuery selectedList;
    private VersionFilterValue versionFilter = VersionFilterValue.ALL;
    /**
     * False only while setQuery copies a query into the controls, so listener-triggered refreshes
     * and counts are skipped until its single final refresh.
     */
    private boolean updateResults = true;
    /**
     * Set before a list load starts and cleared with notifyAll under its own monitor when the load
     * ends, so threads waiting on this object can wake.
     */
    public final AtomicBoolean updateAvailableListsInProgress = new AtomicBoolean(false);
    /**
     * Future of the refresh started by setQuery; getSelectedContent(true) blocks on it before
     * reading the controls.
     */
    private Future queryLoaded;
    /**
     * Incremented for every count started, so that only the latest count is applied.
     */
    private int selectionCountGeneration;

    private final JRadioButton rbNone;
    private final JRadioButton rbAll;
    private final JCheckBox cbSelect;
    private final JCheckBox cbBreakdowns;
    private final QuerySelectorResult resultAll;
    private final JRadioButton rbFilter;
    private final JComponent cmpFilter;
    private final QuerySelectorResult resultFilter;
    private final JRadioButton rbList;
    /**
     * Holds the MTNamedQuery entries from updateAvailableLists.
     */
    private final JComboBox cmbList = new JComboBox();
    private final QuerySelectorResult resultList;
    /**
     * Sits in the row after the result components; in browseable layouts that row grows with
     * weight 1, so it takes spare height when no result row grows.
     */
    private final JComponent layoutFiller = new JPanel();
    private final JLabel lblVersions;
    private final JCheckBox cbApprovedVersions;
    private final JCheckBox cbInitialVersions;
    private final JLabel lblCount;

    /**
     * Kept so setRowConstraints can replace the row constraints whenever the selected mode
     * changes.
     */
    private MigLayout layout;

    public QuerySelector(
            MTStore store, QueryBuilderFactory qbf,
            Collection<MTQueryProvider> queryProviders,
            Collection<MTDataProvider> dataProviders,
            QuerySelectorTypeHandler typeHandler,
            boolean mustSelect
    ) {
        // Same as the full constructor with the version filter enabled.
        this(store, qbf, queryProviders, dataProviders, typeHandler, mustSelect, true);
    }

    public QuerySelector(
            MTStore store, QueryBuilderFactory qbf, Collection<MTQueryProvider> queryProviders,
            Collection<MTDataProvider> dataProviders, QuerySelectorTypeHandler typeHandler,
            boolean mustSelect, boolean enableVersionFilter
    ) {
        this.store = store;
        this.queryProviders = queryProviders;
        this.typeHandler = typeHandler;
        // The builder is limited to the handler's single query type.
        this.filterBuilder = qbf.createBuilder(false, true, new QueryBuilderFactory.QueryType[]{typeHandler.getType()});
        this.cmpFilter = this.filterBuilder.getBuilderUI();
        this.browseable = typeHandler.isBrowseable();

        this.resultAll = new QuerySelectorResult(typeHandler);
        this.resultFilter = new QuerySelectorResult(typeHandler);
        this.resultList = new QuerySelectorResult(typeHandler);

        // Labels come from Babel; the formatted ones insert the handler's entity name in lower
        // case.
        this.rbNone = new JRadioButton(formattedTranslation("DefaultContentSelector.noEntitiesTyped", typeHandler.getEntityName(false).toLowerCase()));
        this.rbAll = new JRadioButton(formattedTranslation("QuerySelector.selectAll", typeHandler.getEntityName(false).toLowerCase()));
        this.cbSelect = new JCheckBox(formattedTranslation("QuerySelector.select", typeHandler.getEntityName(false).toLowerCase()));
        this.cbBreakdowns = new JCheckBox(translation("QuerySelector.includeBreakdowns"));
        this.rbFilter = new JRadioButton(translation("QueryBuilderSelector.customSelection"));
        this.rbList = new JRadioButton(translation("QueryBuilderSelector.savedSelection"));
        this.lblVersions = new JLabel(translation("QuerySelector.versions"));
        this.cbApprovedVersions = new JCheckBox(formattedTranslation("QuerySelector.approvedVersions", typeHandler.getEntityName(false).toLowerCase()));
        this.cbInitialVersions = new JCheckBox(formattedTranslation("QuerySelector.includeInitialVersions", typeHandler.getEntityName(false).toLowerCase()));
        this.lblCount = new JLabel("");

        // The version filter UI exists only for MODEL queries and only when enabled.
        boolean enableModelVersionsFilter = enableVersionFilter && typeHandler.getType() == QueryBuilderFactory.QueryType.MODEL;
        // layoutComponents runs before any radio button is selected, so its row constraints let no
        // result row grow; once initComponents has chosen the default mode, updateLayout
        // recomputes them.
        layoutComponents(mustSelect, enableModelVersionsFilter);
        initComponents(mustSelect, enableModelVersionsFilter);
        updateLayout(mustSelect, enableModelVersionsFilter);
    }

    private String formattedTranslation(String key, String... values) {
        // The localized string is the format pattern, and the values fill its placeholders in
        // order.
        return String.format(Babel.getInstance().getString(key), values);
    }

    private String translation(String key) {
        return Babel.getInstance().getString(key);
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
        return typeHandler.getEntityName(false);
    }

    @Override
    public Icon getTinyIcon(boolean inverted) {
        return typeHandler.getIcon16();
    }

    @Override
    public Icon getMediumIcon(boolean inverted) {
        return typeHandler.getIcon32();
    }

    public void setAllSelected() {
        // Selecting rbAll fires the shared item listener, which refreshes, unless rbAll was
        // already selected; unchecking cbSelect turns off picking in resultAll and hides the
        // breakdowns box.
        this.rbAll.setSelected(true);
        this.cbSelect.setSelected(false);
    }

    /**
     * Sets no selection. The corresponding radio button will only be shown if
     * {@code mustSelect == false} was set in the constructor.
     */
    public void setNoneSelected() {
        // With mustSelect true, rbNone is hidden, and this call does nothing.
        if (this.rbNone.isVisible()) {
            this.rbNone.setSelected(true);
        }
    }

    @Override
    public String getSelectedContentRepresentation() {
        String state;
        // The custom filter label is used only when the handler reports the builder query as
        // filtered; for example, filter mode with an empty filter falls through every branch to
        // the all-entities text.
        if (isFiltered()) {
            state = "QueryBuilderSelector.customSelection";
        } else if (this.rbList.isSelected()) {
            MTNamedQuery list = (MTNamedQuery) this.cmbList.getSelectedItem();
            if (list != null) {
                // A chosen saved list is shown by its own name rather than by a translated key.
                return list.getName();
            }
            state = "QueryBuilderSelector.savedSelection";
        } else if (this.rbNone.isSelected()) {
            state = "DefaultContentSelector.noEntities";
        } else if (this.rbAll.isSelected() && this.resultAll.isSelectable()) {
            // All mode with picking enabled reports a subset when breakdowns are included,
            // otherwise a selection.
            state = this.cbBreakdowns.isSelected() ? "QueryBuilderSelector.subset" : "QueryBuilderSelector.selection";
        } else {
            state = "DefaultContentSelector.allEntities";
        }
        return Babel.getInstance().getString(state);
    }

    @Override
    public boolean isContentSelected() {
        // Any mode other than none counts as selected, including saved-list mode with no list
        // chosen.
        return !this.rbNone.isSelected();
    }

    @Override
    public MTQuery getSelectedContent() {
        // Waits for the load started by the last setQuery before building the query.
        return this.getSelectedContent(true);
    }

    public void setSelectionContext(String context) {
        this.selectionContext = context;
    }

    /**
     * @param alwaysSelected used by the method {@code test} of this parameter
     * to determine which entities are always selected.
     */
    public void setAlwaysSelected(Predicate alwaysSelected) {
        this.resultAll.setAlwaysSelected(alwaysSelected);
    }

    public void setQuery(MTQuery query) {
        // A null query maps to none mode; unlike setNoneSelected, this does not check whether
        // rbNone is visible.
        if (query == null) {
            this.rbNone.setSelected(true);
            return;
        }
        // The version check boxes are set from the query as given, while the mode is chosen from
        // the result of withCurrentVersions.
        MTQuery queryWithVersionFilter = query;
        query = this.typeHandler.withCurrentVersions(query);
        // Selecting buttons below fires listeners, and their refreshes return at once while this
        // flag is false.
        this.updateResults = false;
        if (query.getState().isSelectNamedQuery()) {
            // The combo box fills asynchronously, so the list is stored and matched by UUID when
            // the load triggered by selecting rbList completes.
            this.selectedList = query.getState().getNamedQuery();
            this.rbList.setSelected(true);
        } else {
            boolean filtered = query.getState().isFiltered();
            boolean userSelection = query.getState().isSelectByUUIDs() || query.getState().isSelectUUIDSubset();
            // A filtered query without an id selection becomes a custom filter; everything else
            // goes to all mode, with picking on when ids were selected.
            if (filtered && !userSelection) {
                this.rbFilter.setSelected(true);
                this.filterBuilder.setQuery(query);
            } else {
                this.rbAll.setSelected(true);
                this.cbSelect.setSelected(userSelection);
                this.cbBreakdowns.setSelected(query.getState().isSelectUUIDSubset());
                if (filtered) {
                    // Selection by UUIDs restores those ids with breakdowns unchecked; a UUID
                    // subset restores the subset ids with breakdowns checked.
                    this.resultAll.setToSelect(query.getState().isSelectByUUIDs() ? query.getState().getUUIDs() : query.getState().getUUIDSubset());
                }
            }
        }

        // The version boxes are set for every MODEL handler, even when the version filter was not
        // laid out.
        if (this.typeHandler.getType() == QueryBuilderFactory.QueryType.MODEL) {
            this.initVersionFilter(queryWithVersionFilter);
        }

        this.updateResults = true;
        // One refresh for the restored state; its future lets getSelectedContent wait until the
        // results are loaded.
        this.queryLoaded = this.updateResultView();
    }

    private void layoutComponents(boolean mustSelect, boolean enableModelVersionsFilter) {
        // hidemode 3 lets hidden components take no space, so updateLayout can collapse rows just
        // by changing visibility; column 1 holds the breakdowns box and the count, pushed to the
        // right.
        this.layout = new MigLayout("fill, hidemode 3, insets 0, gapy 0", "[grow 0]5[grow 0]", "");
        this.setLayout(this.layout);

        this.setRowConstraints(mustSelect, enableModelVersionsFilter);

        // Rows must be added in the same order as the segments built in setRowConstraints;
        // changing one requires changing the other.
        int row = 0;
        if (!mustSelect) {
            this.addToCell(this.rbNone, 0, row++);
        }
        this.addToCell(this.rbAll, 0, row++);
        // cbSelect and cbBreakdowns share a row, so the counter advances only after both are
        // placed.
        this.addToCell(this.cbSelect, 0, row, " gapleft 25");
        if (this.typeHandler.getType() == QueryBuilderFactory.QueryType.MODEL) {
            this.addToCell(this.cbBreakdowns, 1, row, "gapleft push");
        }
        row++;
        this.addToCell(this.resultAll, 0, row++, "span 2, gapleft 25, grow");
        if (this.browseable) {
            this.addToCell(this.rbFilter, 0, row++);
            this.addToCell(this.cmpFilter, 0, row++, "span 2, gapleft 25, grow");
            this.addToCell(this.resultFilter, 0, row++, "span 2, gapleft 25, grow");
            this.addToCell(this.rbList, 0, row++);
            this.addToCell(this.cmbList, 0, row++, "gapleft 25, gapbottom 5, width 300!");
            this.addToCell(this.resultList, 0, row++, "span 2, gapleft 25, grow");
        }
        this.addToCell(this.layoutFiller, 0, row++, "span 2, grow");
        if (enableModelVersionsFilter) {
            this.addToCell(this.lblVersions, 0, row++);
            this.addToCell(this.cbApprovedVersions, 0, row++);
            // cbInitialVersions and lblCount share the last row; without the version filter,
            // lblCount takes the row after the filler.
            this.addToCell(this.cbInitialVersions, 0, row, "gapleft 25");
        }
        this.addToCell(this.lblCount, 1, row, "gapleft push");
    }

    /**
     * Emits one bracketed segment per row; the result row of the selected mode gets grow 255 so it
     * takes most of the spare height. Example: with mustSelect false, browseable, all mode and no
     * version filter, there are twelve segments: three grow 0, then grow 255 fill for resultAll,
     * six grow 0, grow 1 fill for the filler, and grow 0 for the count row.
     */
    private void setRowConstraints(boolean mustSelect, boolean enableModelVersionsFilter) {
        StringBuilder rows = new StringBuilder();
        if (!mustSelect) {
            rows.append("[grow 0]");
        }
        rows.append("[grow 0][grow 0]");
        if (this.rbAll.isSelected()) {
            rows.append("[grow 255, fill]");
        } else {
            rows.append("[grow 0]");
        }
        if (this.browseable) {
            rows.append("[grow 0][grow 0]");
            if (this.rbFilter.isSelected()) {
                rows.append("[grow 255, fill]");
            } else {
                rows.append("[grow 0]");
            }
            rows.append("[grow 0][grow 0]");
            if (this.rbList.isSelected()) {
                rows.append("[grow 255, fill]");
            } else {
                rows.append("[grow 0]");
            }
            rows.append("[grow 1, fill]");
        }
        rows.append("[grow 0]");
        if (enableModelVersionsFilter) {
            rows.append("[grow 0][grow 0]");
        }
        this.layout.setRowConstraints(rows.toString());
    }

    private void addToCell(Component c, int col, int row) {
        this.addToCell(c, col, row, null);
    }

    private void addToCell(Component c, int col, int row, String layoutParams) {
        // Example: (cbSelect, 0, 2, " gapleft 25") gives "cell 0 2, gapleft 25"; null or blank
        // parameters add nothing.
        String constraints = "cell " + col + " " + row;
        if (layoutParams != null && !layoutParams.isBlank()) {
            constraints += ", " + layoutParams.trim();
        }
        this.add(c, constraints);
    }

    private void initComponents(boolean mustSelect, boolean enableModelVersionsFilter) {
        // The group makes the four modes mutually exclusive; rbNone stays in the group even when
        // hidden.
        ButtonGroup rbGroup = new ButtonGroup();
        rbGroup.add(this.rbNone);
        rbGroup.add(this.rbAll);
        rbGroup.add(this.rbFilter);
        rbGroup.add(this.rbList);
        // The default mode is all when a selection is required, otherwise none; no listeners are
        // attached yet, so these selections fire nothing.
        if (mustSelect) {
            this.rbNone.setVisible(false);
            this.rbAll.setSelected(true);
        } else {
            this.rbNone.setSelected(true);
        }
        // Reacting only to SELECTED avoids a second refresh for the button the group deselects.
        // Entering saved-list mode also reloads the named queries.
        ItemListener updateListener = evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                this.updateLayout(mustSelect, enableModelVersionsFilter);
                this.updateResultView();
                if (evt.getSource() == this.rbList) {
                    this.updateAvailableLists();
                }
            }
        };
        this.rbNone.addItemListener(updateListener);
        this.rbAll.addItemListener(updateListener);
        this.rbFilter.addItemListener(updateListener);
        this.rbList.addItemListener(updateListener);
        this.cbSelect.addItemListener(evt -> {
            // Toggling picking changes selectability and the visibility of the breakdowns box, but
            // it does not call updateResultView.
            this.resultAll.setSelectable(evt.getStateChange() == ItemEvent.SELECTED);
            this.cbBreakdowns.setVisible(evt.getStateChange() == ItemEvent.SELECTED);
        });
        this.cbBreakdowns.addItemListener(evt -> this.updateSelectionCount());
        // The count is recomputed whenever the ids picked in resultAll change.
        this.resultAll.addPropertyChangeListener("selectedIds", evt -> this.updateSelectionCount());
        this.filterBuilder.setRowIdSupplier(() -> Collections.EMPTY_LIST);
        // Each edit in the builder reloads the filter results.
        this.filterBuilder.addChangeListener(evt -> this.updateResultView());
        this.cmbList.setRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                // Null entries keep whatever the base renderer put in the label.
                if (value != null) {
                    label.setText(((MTNamedQuery) value).getName());
                    label.setIcon(((MTNamedQuery) value).getIcon());
                }
            }
        });
        this.cmbList.addItemListener(evt -> {
            // Only SELECTED is handled, so changing the chosen list triggers one refresh rather
            // than two.
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                this.updateResultView();
            }
        });

        this.lblVersions.setFont(this.lblVersions.getFont().deriveFont(Font.BOLD));
        this.cbApprovedVersions.addItemListener(evt -> {
            // The initial-versions box is usable only while approved is checked; its checked state
            // is kept, but updateVersionFilter ignores it when approved is off.
            this.cbInitialVersions.setEnabled(evt.getStateChange() == ItemEvent.SELECTED);
            this.updateVersionFilter();
        });
        // Matches the enabled state before the listener exists, since setting it here fires
        // nothing.
        this.cbInitialVersions.setEnabled(this.cbApprovedVersions.isSelected());
        this.cbInitialVersions.addItemListener(evt -> this.updateVersionFilter());

        // First layout and refresh for the default mode; in none mode the refresh only hides the
        // count and notifies listeners.
        this.updateLayout(mustSelect, enableModelVersionsFilter);
        this.updateResultView();
    }

    private void updateLayout(boolean mustSelect, boolean enableModelVersionsFilter) {
        // Each mode's controls follow its radio button; with hidemode 3 the hidden ones collapse,
        // and the row constraints are rebuilt because the growing row depends on the mode.
        this.cbSelect.setVisible(this.rbAll.isSelected());
        this.cbBreakdowns.setVisible(this.rbAll.isSelected() && this.cbSelect.isSelected());
        this.resultAll.setVisible(this.rbAll.isSelected());
        this.cmpFilter.setVisible(this.rbFilter.isSelected());
        this.resultFilter.setVisible(this.rbFilter.isSelected());
        this.cmbList.setVisible(this.rbList.isSelected());
        this.resultList.setVisible(this.rbList.isSelected());
        this.setRowConstraints(mustSelect, enableModelVersionsFilter);
    }

    private void updateAvailableLists() {
        // The combo box is disabled and the flag is set on the calling thread before the worker
        // runs, and done clears the flag on the event thread.
        this.cmbList.setEnabled(false);
        this.updateAvailableListsInProgress.set(true);
        (new SwingWorker<List<MTNamedQuery>, Object>() {
            @Override
            protected List<MTNamedQuery> doInBackground() throws Exception {
                // Gathers the named queries of every provider through the handler, drops nulls and
                // sorts them by name, off the event thread.
                return queryProviders.stream()
                        .flatMap(l -> typeHandler.getTypedQueries(l).stream())
                        .filter(q -> q != null)
                        .sorted(Comparator.comparing(MTNamedQuery::getName))
                        .collect(Collectors.toList());
            }

            @Override
            protected void done() {
                DefaultComboBoxModel<MTNamedQuery> model = new DefaultComboBoxModel<>();
                try {
                    List<MTNamedQuery> queries = get();
                    queries.forEach(q -> model.addElement(q));
                    // The new model already selects its first element, because adding to an empty
                    // DefaultComboBoxModel selects that element.
                    cmbList.setModel(model);
                    boolean foundQuery = false;
                    if (selectedList != null) {
                        for (int i = 0; i < queries.size(); i++) {
                            MTNamedQuery q = queries.get(i);
                            if (q.getUUID().equals(selectedList.getUUID())) {
                                // True only when the index actually changes, in which case the
                                // combo's item listener refreshes. If the match is already
                                // selected, for example at index 0, no event fires and the refresh
                                // below runs instead.
                                foundQuery = cmbList.getSelectedIndex() != i;
                                cmbList.setSelectedIndex(i);
                                break;
                            }
                        }
                        // The request is consumed whether or not a match was found.
                        selectedList = null;
                    }
                    // With no queries, the combo box stays disabled and nothing is refreshed, so
                    // resultList keeps its previous content.
                    cmbList.setEnabled(!queries.isEmpty());
                    // When the requested list was not found or was already selected by the new
                    // model, the refresh is made here for whatever the new model currently selects.
                    if (!queries.isEmpty() && !foundQuery) {
                        updateResultView();
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    // If the load fails, the old model stays in place and the combo box stays
                    // disabled.
                    Logger.getLogger(QuerySelector.class.getName()).log(Level.SEVERE, null, ex);
                } finally {
                    // The flag is released under its monitor even on failure, so waiting threads
                    // always wake.
                    synchronized (updateAvailableListsInProgress) {
                        updateAvailableListsInProgress.set(false);
                        updateAvailableListsInProgress.notifyAll();
                    }
                }
            }
        }).execute();
    }

    private MTQuery createFindAllQuery() {
        // Uses the handler's select-all query, sorted by title in the store's current language and
        // the default locale when the query is sortable, otherwise as returned.
        MTQuery query = this.typeHandler.getSelectAllQuery();
        if (query instanceof MTSortableQuery) {
            query = ((MTSortableQuery) query).sort(MTQuery.SortColumn.TITLE, true, this.store.getCurrentLanguage(), Locale.getDefault());
        }
        return query;
    }

    /**
     * Builds the query for the current mode, or null for none mode and for list mode without a
     * named query; applyVersionFilter passes null through unchanged.
     */
    private MTQuery getSelectedContent(boolean ensureLoaded) {
        MTQuery selectionQuery = null;
        if (ensureLoaded && this.queryLoaded != null) {
            try {
                this.queryLoaded.get();
            } catch (InterruptedException | ExecutionException ex) {
                // A failed load surfaces here as an unchecked exception.
                throw new RuntimeException(ex);
            }
        }
        if (this.rbAll.isSelected()) {
            if (this.resultAll.isSelectable()) {
                // With picking on, the handler builds a query from the picked ids and the
                // breakdowns flag instead of reusing the displayed all-entities query.
                selectionQuery = this.typeHandler.getSelectionQuery(this.resultAll.getSelectedIds(), this.cbBreakdowns.isSelected());
            } else {
                selectionQuery = this.createFindAllQuery();
            }
        } else if (this.rbFilter.isSelected()) {
            selectionQuery = this.filterBuilder.getQuery();
        } else if (this.rbList.isSelected()) {
            if (this.cmbList.getSelectedItem() instanceof MTNamedQuery) {
                selectionQuery = this.typeHandler.getListQuery((MTNamedQuery) this.cmbList.getSelectedItem());
            }
        }
        return this.applyVersionFilter(selectionQuery);
    }

    private MTQuery createQuery() {
        return this.store.getCurrentWorkspace().createQuery();
    }

    /**
     * Returns a future completed by the result component's callback; it is already completed when
     * refreshes are suppressed, in none mode, and in list mode with nothing chosen. The filter and
     * list callbacks recount before completing, but the all-mode callback does not.
     */
    private synchronized Future updateResultView() {
        if (!this.updateResults) {
            // Suppressed during setQuery; callers still receive a completed future.
            return CompletableFuture.completedFuture(true);
        }
        CompletableFuture onLoaded = new CompletableFuture();
        if (this.rbNone.isSelected()) {
            this.lblCount.setVisible(false);
            this.fireChanged();
            onLoaded.complete(true);
        } else {
            this.lblCount.setVisible(true);
            // Placeholder until updateSelectionCount replaces it with the count.
            this.lblCount.setText(translation("QuerySelector.updating"));
            if (this.rbAll.isSelected()) {
                // All mode always displays every entity, filtered by version; picks made in
                // resultAll only shape the query that getSelectedContent returns.
                this.resultAll.setQuery(this.applyVersionFilter(this.createFindAllQuery()), this.typeHandler.getResultType(),
                        () -> {
                    onLoaded.complete(true);
                });
            } else if (this.rbFilter.isSelected()) {
                this.resultFilter.setQuery(this.applyVersionFilter(this.filterBuilder.getQuery()),
                        this.typeHandler.getResultType(),
                        () -> {
                    this.updateSelectionCount();
                    onLoaded.complete(true);
                });
            } else if (this.rbList.isSelected()) {
                MTNamedQuery q = (MTNamedQuery) this.cmbList.getSelectedItem();
                if (q != null) {
                    this.resultList.setQuery(this.applyVersionFilter(q.getQuery()), this.typeHandler.getResultType(),
                            () -> {
                        this.updateSelectionCount();
                        onLoaded.complete(true);
                    });
                } else {
                    onLoaded.complete(true);
                }
            } else {
                onLoaded.complete(true);
            }
        }
        return onLoaded;
    }

    private void updateSelectionCount() {
        if (!this.updateResults) {
            return;
        }
        // Taken on the calling thread, with false, so it does not wait on queryLoaded.
        MTQuery query = this.getSelectedContent(false);
        // Example: if counts 5 and 6 are both running, count 5 is discarded when it finishes,
        // because the field already holds 6.
        int generation = ++this.selectionCountGeneration;

        SwingWorker<List, Void> worker = new SwingWorker<>() {
            @Override
            protected List doInBackground() throws Exception {
                // A null query, as in none mode, counts as zero ids.
                return query == null ? Collections.EMPTY_LIST : query.execute().getIDs(typeHandler.getResultType());
            }

            @Override
            protected void done() {
                if (generation != selectionCountGeneration) {
                    return;
                }
                try {
                    List selected = get();
                    // Only exactly one id uses the singular key and entity name; zero uses the
                    // plural form.
                    boolean single = selected.size() == 1;
                    String text = String.format(
                            Babel.getInstance().getString(single ? "QueryBuilderSelector.showingSingle" : "QueryBuilderSelector.showing"),
                            selected.size(), typeHandler.getEntityName(single).toLowerCase());
                    if (selectionContext != null) {
                        text += " " + selectionContext;
                    }
                    lblCount.setText(text);
                    if (rbAll.isSelected()) {
                        // In all mode, the executed ids are handed back to resultAll.
                        resultAll.setCalculatedSelection(selected);
                    }
                    // Listeners are notified after every applied count.
                    fireChanged();
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        worker.execute();
    }

    private boolean isFiltered() {
        if (this.rbFilter.isSelected()) {
            // Filter mode counts as filtered only if the handler says the builder query actually
            // filters.
            return this.typeHandler.isFiltered(this.filterBuilder.getQuery());
        }
        return false;
    }

    private void fireChanged() {
        // Each listener gets a fresh event, in registration order.
        this.listeners.forEach(l -> l.stateChanged(new ChangeEvent(this)));
    }


    private void initVersionFilter(MTQuery query) {
        if (this.typeHandler.getType() == QueryBuilderFactory.QueryType.MODEL) {
            // The flags are read from the models() view; initial versions are checked only when
            // approved versions are checked too.
            this.cbApprovedVersions.setSelected(query.models().getState().isWithLockedRevisions());
            this.cbInitialVersions.setSelected(this.cbApprovedVersions.isSelected()&& query.models().getState().isIncludeInitialRevisions());
            this.updateVersionFilter();
        }
    }

    private void updateVersionFilter() {
        // Example: approved checked and initial unchecked gives APPROVED; approved unchecked gives
        // ALL whatever initial holds.
        this.versionFilter = this.cbApprovedVersions.isSelected()
                ? (this.cbInitialVersions.isSelected() ? VersionFilterValue.INITIAL_AND_APPROVED : VersionFilterValue.APPROVED)
                : VersionFilterValue.ALL;
        // Refreshes so the results show the new filter; during setQuery this returns at once.
        this.updateResultView();
    }

    private MTQuery applyVersionFilter(MTQuery q) {
        // For MODEL queries, APPROVED calls withLockedRevisions(false) and INITIAL_AND_APPROVED
        // calls it with true; ALL, other types and null come back unchanged.
        if (q != null && this.typeHandler.getType() == QueryBuilderFactory.QueryType.MODEL) {
            if (this.versionFilter != VersionFilterValue.ALL) {
                return q.models().withLockedRevisions(this.versionFilter == VersionFilterValue.INITIAL_AND_APPROVED);
            }
        }
        return q;
    }
}
