/*
 * Lets the user pick which models a query covers: none, all, one named query from a combo box, or
 * a hand-picked set from an embedded entity list (optionally with breakdowns), then narrowed by a
 * filter panel. getSelectedContent turns the radio buttons and filter settings into an
 * MTModelQuery built from the current workspace, and load does the reverse by driving the UI from
 * an existing query. Changes from the radio buttons, the combo box, the entity list and the filter
 * panel all go through fireChange to the registered ChangeListeners. Named queries are fetched
 * from the context's query providers on a SwingWorker only when query mode is first selected or a
 * named query is loaded, and the queriesLoaded and hasQueries flags are shared between the
 * listeners and that worker. load must be called off the event dispatch thread, because it uses
 * SwingUtilities.invokeAndWait and then waits on latches for the asynchronous loads to finish.
 */
package se.pelrabex.mt.selectors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class ModelSelector extends JPanel implements ContentSelector<MTQuery> {

    /**
     * When true, the "none" option is hidden, "all" starts selected, the entity list reports that
     * a selection is required, and the query worker falls back to "all" instead of "none" when no
     * queries exist.
     */
    private final boolean selectionMandatory;
    private final Context ctx;
    private final FilterPanel filterPanel;
    /**
     * Set to true as soon as loading starts, not when it ends, so that selecting query mode again
     * does not start a second worker; hasQueries is only set in the worker's done method.
     */
    private boolean queriesLoaded = false;
    private boolean hasQueries = false;

    /**
     * The context supplies the store, the icon factory and the query providers. initComponents has
     * to run first because every later step uses the components it creates.
     */
    public ModelSelector(Context ctx, boolean selectionMandatory) {
        this.ctx = ctx;
        this.selectionMandatory = selectionMandatory;

        initComponents();

        // This replaces the default set by initComponents, where "none" starts selected, so a
        // mandatory selector can never report no content.
        if (selectionMandatory) {
            btnAll.setSelected(true);
            btnNoneOrUsedByOthers.setVisible(false);
            setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        }
        // Each button label is a format string from Babel with the entity name substituted by
        // String.format, so all three options share one entity name.
        String entitiesName = Babel.getInstance().getString("ModelSelector.entitiesName");
        String s = Babel.getInstance().getString("DefaultContentSelector.allEntities");
        btnAll.setText(String.format(s, entitiesName));
        s = Babel.getInstance().getString("DefaultContentSelector.noEntities");
        btnNoneOrUsedByOthers.setText(String.format(s, entitiesName));
        s = Babel.getInstance().getString("DefaultContentSelector.selectedEntities");
        btnSelected.setText(String.format(s, entitiesName));
        // The breakdowns checkbox only makes sense in "selected" mode; the btnSelected listener
        // below keeps its enabled state in step from here on.
        cbIncludeBreakdowns.setEnabled(false);
        // The entity list delegates title, ID, icon and loading to this class's methods, starts
        // with nothing ticked, and takes its required flag from selectionMandatory.
        entitySelector = new EntitySelector<MTModelHeader>() {

            @Override
            public String getTitle(MTModelHeader entity) {
                return ModelSelector.this.getTitle(entity);
            }

            @Override
            public Long getID(MTModelHeader entity) {
                return ModelSelector.this.getID(entity);
            }

            @Override
            public Icon getIcon(MTModelHeader entity, boolean inverted) {
                return ModelSelector.this.getIcon(entity, inverted);
            }

            @Override
            public List<MTModelHeader> loadEntities() {
                return ModelSelector.this.loadEntities();
            }

            @Override
            public boolean isSelectedByDefault() {
                return false;
            }

            @Override
            public boolean isSelectionRequired() {
                return selectionMandatory;
            }
        };
        spSelection.setViewportView(entitySelector);

        // Ticking or unticking entities changes what getSelectedContent returns, so it is passed
        // on as a change of this selector.
        entitySelector.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                fireChange();
            }
        });

        // Each time "selected" mode is entered the entity list is reloaded with no follow-up
        // action, so it shows the store's current models. Leaving the mode disables the breakdowns
        // checkbox but keeps its checked state.
        btnSelected.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    entitySelector.load(null);
                    cbIncludeBreakdowns.setEnabled(true);
                } else {
                    cbIncludeBreakdowns.setEnabled(false);
                }
                revalidate();
            }
        });

        // Drops the placeholder items from initComponents; the combo stays empty and disabled
        // until the worker fills it.
        comboQueries.setModel(new DefaultComboBoxModel());
        comboQueries.setEnabled(false);

        // The combo is only enabled once loading has finished with at least one query. On the
        // first selection the load starts and the combo stays disabled until the worker's done
        // method enables it.
        btnQuery.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    comboQueries.setEnabled(queriesLoaded && hasQueries);
                    if (!queriesLoaded) {
                        loadQueries(null);
                    }
                } else {
                    comboQueries.setEnabled(false);
                }
            }
        });

        // Fires only on SELECTED, so switching radio buttons (which deselects one and selects
        // another) or changing the combo item produces one notification instead of two.
        ItemListener il = new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    fireChange();
                }
            }
        };

        btnAll.addItemListener(il);
        btnNoneOrUsedByOthers.addItemListener(il);
        btnSelected.addItemListener(il);
        btnQuery.addItemListener(il);
        comboQueries.addItemListener(il);

        // The filter panel's locked-revision, category and status settings are applied on top of
        // every mode in getSelectedContent.
        filterPanel = new FilterPanel(ctx.getStore());
        pnlFilter.add(filterPanel);
        filterPanel.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                fireChange();
            }
        });
    }

    /**
     * listenerList is the EventListenerList inherited from JComponent, which fireChange reads back
     * by ChangeListener type.
     */
    @Override
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    @Override
    public JPanel getSelectorUI() {
        return this;
    }

    /**
     * True for every mode except "none", including query mode with no named query chosen, where
     * getSelectedContent returns null.
     */
    @Override
    public boolean isContentSelected() {
        return !btnNoneOrUsedByOthers.isSelected();
    }

    /**
     * Unlike setNoneSelected, this also clears the filters; hasFilter ignores filters in "none"
     * mode, so leaving them there has no visible effect.
     */
    @Override
    public void setAllSelected() {
        btnAll.setSelected(true);
        filterPanel.clearFilters();
    }

    @Override
    public void setNoneSelected() {
        btnNoneOrUsedByOthers.setSelected(true);
    }

    /**
     * For example, "all" mode with the locked-revisions filter on gives btnAll's text, a space,
     * and the "withFilter" string.
     */
    @Override
    public String getSelectedContentRepresentation() {
        String s;
        if (btnAll.isSelected()) {
            s = btnAll.getText();
        } else if (btnNoneOrUsedByOthers.isSelected()) {
            s = btnNoneOrUsedByOthers.getText();
        } else if (btnQuery.isSelected()) {
            s = Babel.getInstance().getString("ModelSelector.customQuery");
        } else {
            s = btnSelected.getText();
        }
        if (hasFilter()) {
            s += " " + Babel.getInstance().getString("ModelSelector.withFilter");
        }
        return s;
    }

    /**
     * Both icon sizes ignore the inverted flag and come from the same image path at 16 and 32
     * pixels.
     */
    @Override
    public Icon getTinyIcon(boolean inverted) {
        return new ImageIcon(URLS.createURL("icon:o16/document_empty_landscape.png"));
    }

    @Override
    public Icon getMediumIcon(boolean inverted) {
        return new ImageIcon(URLS.createURL("icon:o32/document_empty_landscape.png"));
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("ModelSelector.title");
    }

    // Blocks the calling thread until the UI reflects the given query.
    @Override
    public void load(final MTQuery query) {
        // The mode is applied first, then each filter the query carries, and each step waits until
        // the UI shows it. A query in "none" mode matches no branch and leaves the radio buttons
        // as they are. Any exception, including an interrupted wait, is rethrown unchecked.
        try {
            if (isSelectAll(query)) {
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        btnAll.setSelected(true);
                    }
                });
            } else if (isSelectByIDs(query) || isSelectSubset(query)) {
                // invokeAndWait returns as soon as entitySelector.load has been started, so the
                // latch is what holds the caller until the load callback has applied the IDs and
                // the mode.
                final CountDownLatch latch = new CountDownLatch(1);
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        entitySelector.load(new Runnable() {

                            @Override
                            public void run() {
                                entitySelector.setSelectedEntities(getSelectedIDs(query));
                                // A subset query comes back as "selected" mode with breakdowns
                                // checked, and an ID query comes back with breakdowns unchecked,
                                // which mirrors the two branches in getSelectedContent.
                                cbIncludeBreakdowns.setSelected(isSelectSubset(query));
                                btnSelected.setSelected(true);
                                latch.countDown();
                            }
                        });
                    }
                });
                latch.await();
            } else if (isSelectNamedQuery(query)) {
                // If the query carries no named query, the UUID is null and the mode is left
                // unchanged without waiting.
                final String queryUUID = getNamedQueryUUID(query);
                if (queryUUID != null) {
                    final CountDownLatch latch = new CountDownLatch(1);
                    final Runnable callback = new Runnable() {

                        @Override
                        public void run() {
                            // The query is matched by comparing UUID strings against the freshly
                            // loaded combo items. The instanceof check skips the loading
                            // placeholder string. If nothing matches, the selection is left
                            // unchanged but the latch is still released.
                            ComboBoxModel cm = comboQueries.getModel();
                            for (int i = 0; i < cm.getSize(); i++) {
                                if (cm.getElementAt(i) instanceof MTNamedQuery
                                        && queryUUID.equals(((MTNamedQuery) cm.getElementAt(i)).getUUID().toString())) {
                                    comboQueries.setSelectedIndex(i);
                                    btnQuery.setSelected(true);
                                    break;
                                }
                            }
                            latch.countDown();
                        }
                    };
                    // loadQueries replaces the combo model, so it runs on the event dispatch
                    // thread. It fetches the queries again even if they were loaded before, so the
                    // match is made against the providers' current list.
                    SwingUtilities.invokeAndWait(new Runnable() {

                        @Override
                        public void run() {
                            loadQueries(callback);
                        }
                    });
                    latch.await();
                }
            }
            // Filters are applied after the mode branch, whatever mode was chosen, and in the same
            // order as getSelectedContent builds them.
            if (query.models().getState().isWithLockedRevisions()) {
                final boolean includeInitial = query.models().getState().isIncludeInitialRevisions();
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        filterPanel.setLockedRevisionsOnly(true);
                        filterPanel.setIncludeInitialRevisions(includeInitial);
                    }
                });
            }
            if (query.models().getState().isWithCategories()) {
                final Collection<MTCategoryHeader> selected = query.models().getState().getCategories();
                final boolean includeNoCategory = query.models().getState().isIncludeNoCategory();
                final CountDownLatch latch = new CountDownLatch(1);
                // Only invokeLater is used here; the waiting is done by the latch alone, which the
                // filter panel's load callback releases after the categories are selected.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        filterPanel.loadCategories(new Runnable() {

                            @Override
                            public void run() {
                                filterPanel.setSelectedCategories(selected);
                                filterPanel.setIncludeNoCategory(includeNoCategory);
                                latch.countDown();
                            }
                        });
                    }
                });
                latch.await();
            }
            if (query.models().getState().isWithStatuses()) {
                final Collection<MTStatusHeader> selected = query.models().getState().getStatuses();
                final boolean includeNoStatus = query.models().getState().isIncludeNoStatus();
                final CountDownLatch latch = new CountDownLatch(1);
                // Handled the same way as categories: the statuses are loaded asynchronously, then
                // selected in the callback that releases the latch.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        filterPanel.loadStatuses(new Runnable() {

                            @Override
                            public void run() {
                                filterPanel.setSelectedStatuses(selected);
                                filterPanel.setIncludeNoStatus(includeNoStatus);
                                latch.countDown();
                            }
                        });
                    }
                });
                latch.await();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The prefix is prepended only when it is non-null: prefix "A1" with title "Pump" gives "A1
     * Pump", and a null prefix gives just "Pump".
     */
    public String getTitle(MTModelHeader entity) {
        StringBuilder sb = new StringBuilder();
        if (entity.getPrefix() != null) {
            sb.append(entity.getPrefix()).append(" ");
        }
        sb.append(entity.getTitle());
        return sb.toString();
    }

    public Long getID(MTModelHeader entity) {
        return entity.getID();
    }

    /**
     * The icon depends only on the model's type, drawn at 16 by 16 pixels; the inverted flag is
     * ignored.
     */
    public Icon getIcon(MTModelHeader entity, boolean inverted) {
        return ctx.getIconFactory().createDrawableIcon(entity.getType(), new Dimension(16, 16));
    }

    /**
     * Returns null in "none" mode and in query mode while no MTNamedQuery is selected, for example
     * while the combo holds only the loading placeholder. Filters are chained only onto a non-null
     * query: locked revisions first, then categories, then statuses.
     */
    @Override
    public MTQuery getSelectedContent() {
        MTModelQuery query = null;
        if (btnAll.isSelected()) {
            query = ctx.getStore().getCurrentWorkspace().createQuery().models().selectAll();
        } else if (btnSelected.isSelected()) {
            // With breakdowns checked the ticked IDs are passed as a subset query, which load
            // later restores through getSubset.
            if (cbIncludeBreakdowns.isSelected()) {
                query = ctx.getStore().getCurrentWorkspace().createQuery().models().selectSubset(getSelection());
            } else {
                query = ctx.getStore().getCurrentWorkspace().createQuery().models().select(getSelection());
            }
        } else if (btnQuery.isSelected() && (comboQueries.getSelectedItem() instanceof MTNamedQuery)) {
            MTNamedQuery namedQuery = (MTNamedQuery) comboQueries.getSelectedItem();
            query = ctx.getStore().getCurrentWorkspace().createQuery().models().selectByNamedQuery(namedQuery);
        }
        if (query != null) {
            if (filterPanel.isLockedRevisionsOnly()) {
                query = query.withLockedRevisions(filterPanel.isIncludeInitialRevisions());
            }
            if (filterPanel.isFilterOnCategories()) {
                query = query.withCategories(filterPanel.isIncludeNoCategory(), filterPanel.getSelectedCategories());
            }
            if (filterPanel.isFilterOnStatus()) {
                query = query.withStatuses(filterPanel.isIncludeNoStatus(), filterPanel.getSelectedStatuses());
            }
        }
        return query;
    }

    /**
     * Listeners are called synchronously on the calling thread, in the order EventListenerList
     * returns them; the worker's done method calls this on the event dispatch thread.
     */
    protected void fireChange() {
        ChangeEvent evt = new ChangeEvent(this);
        for (final ChangeListener cl : listenerList.getListeners(ChangeListener.class)) {
            cl.stateChanged(evt);
        }
    }

    /**
     * "None" mode never reports a filter, because getSelectedContent applies no filters when it
     * returns null.
     */
    private boolean hasFilter() {
        if (btnNoneOrUsedByOthers.isSelected()) {
            return false;
        }
        return filterPanel.isLockedRevisionsOnly()
                || filterPanel.isFilterOnCategories()
                || filterPanel.isFilterOnStatus();
    }

    /**
     * Null headers from the iterator are skipped. Sorting is case-insensitive on the title alone,
     * not the prefixed display text, so "B2 apple" sorts before "A1 Zebra". Every title must be
     * non-null, or compareToIgnoreCase throws.
     */
    private List<MTModelHeader> loadEntities() {
        List<MTModelHeader> list = new ArrayList<>();
        MTIterator<MTModelHeader> it = ctx.getStore().getCurrentWorkspace().findModelHeaders();
        while (it.hasNext()) {
            MTModelHeader model = it.next();
            if (model != null) {
                list.add(model);
            }
        }
        Collections.sort(list, new Comparator<MTModelHeader>() {

            @Override
            public int compare(MTModelHeader o1, MTModelHeader o2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });
        return list;
    }

    private List<Long> getSelection() {
        return entitySelector.getSelectedEntities();
    }

    private boolean isSelectAll(MTQuery query) {
        return query.models().getState().isSelectAll();
    }

    private boolean isSelectSubset(MTQuery query) {
        return query.models().getState().isSelectSubset();
    }

    private boolean isSelectByIDs(MTQuery query) {
        return query.models().getState().isSelectByIDs();
    }

    /**
     * A subset query stores its IDs in getSubset and an ID query in getIDs, so the list that is
     * read depends on the mode.
     */
    private List<Long> getSelectedIDs(MTQuery query) {
        if (isSelectSubset(query)) {
            return query.models().getState().getSubset();
        } else {
            return query.models().getState().getIDs();
        }
    }

    private boolean isSelectNamedQuery(MTQuery query) {
        return query.models().getState().isSelectNamedQuery();
    }

    /**
     * Returns null when the query has no named query, which makes load skip the named-query step.
     */
    private String getNamedQueryUUID(MTQuery query) {
        MTNamedQuery namedQuery = query.models().getState().getNamedQuery();
        return namedQuery == null ? null : namedQuery.getUUID().toString();
    }

    /**
     * The combo briefly holds a single loading string instead of MTNamedQuery items, which is why
     * the code that reads the combo checks instanceof. The callback is run later in the worker's
     * done method on the event dispatch thread.
     */
    private void loadQueries(Runnable swingCallback) {
        queriesLoaded = true;
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        model.addElement(Babel.getInstance().getString("ModelSelector.loading"));
        comboQueries.setModel(model);
        new LoadQueriesWorker(swingCallback).execute();
    }

    /**
     * doInBackground collects the queries off the event dispatch thread; done swaps them into the
     * combo on that thread and then runs the callback.
     */
    private class LoadQueriesWorker extends SwingWorker<List<MTNamedQuery>, Void> {

        private final Runnable swingCallback;

        public LoadQueriesWorker(Runnable swingCallback) {
            this.swingCallback = swingCallback;
        }

        @Override
        protected List<MTNamedQuery> doInBackground() throws Exception {
            List<MTNamedQuery> result = new ArrayList<>();
            // Queries from all providers are merged in provider order without removing duplicates,
            // then sorted case-insensitively by name.
            for (MTQueryProvider provider : ctx.getQueryProviders()) {
                for (MTNamedQuery query : provider.getModelQueries()) {
                    result.add(query);
                }
            }
            Collections.sort(result, new Comparator<MTNamedQuery>() {

                @Override
                public int compare(MTNamedQuery o1, MTNamedQuery o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
            return result;
        }

        @Override
        protected void done() {
            try {
                DefaultComboBoxModel model = new DefaultComboBoxModel();
                // hasQueries is reset before the loop so that a reload that finds no queries turns
                // it back to false.
                hasQueries = false;
                for (MTNamedQuery query : get()) {
                    hasQueries = true;
                    model.addElement(query);
                }
                comboQueries.setModel(model);
                // With no queries, query mode is disabled, so the user cannot pick it again until
                // a later load finds some.
                btnQuery.setEnabled(hasQueries);
                // If query mode was active but no queries exist, the selection falls back to
                // "none", or to "all" when a selection is mandatory.
                if (!btnQuery.isEnabled() && btnQuery.isSelected()) {
                    (selectionMandatory ? btnAll : btnNoneOrUsedByOthers).setSelected(true);
                }
                // This repeats the condition in the btnQuery listener now that loading has
                // finished and queriesLoaded is already true.
                comboQueries.setEnabled(hasQueries && btnQuery.isSelected());
                comboQueries.setRenderer(new QueryRenderer());
                // The new model can change what getSelectedContent returns, for example from null
                // to the first query, so listeners are notified before the callback runs.
                fireChange();
                if (swingCallback != null) {
                    swingCallback.run();
                }
            } catch (InterruptedException | ExecutionException ex) {
                // On failure the combo keeps the loading placeholder; the callback still runs so
                // that a waiting caller is released.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                if (swingCallback != null) {
                    swingCallback.run();
                }
            }
        }
    }

    /**
     * Shows named queries by name, with the selected or normal icon; other values, such as the
     * loading string, keep the superclass rendering.
     */
    private static class QueryRenderer extends UIListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof MTNamedQuery) {
                final MTNamedQuery query = (MTNamedQuery) value;
                setText(query.getName());
                setIcon(isSelected ? query.getIconSelected() : query.getIcon());
            }
            return this;
        }
    }

// <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        // All four radio buttons share one ButtonGroup, so only one mode is selected at a time,
        // and "none" is selected initially. The placeholder labels set here are replaced by the
        // constructor.
        selectionGroup = new ButtonGroup();
        btnNoneOrUsedByOthers = new JRadioButton();
        btnAll = new JRadioButton();
        btnSelected = new JRadioButton();
        cbIncludeBreakdowns = new JCheckBox();
        spSelection = new JScrollPane();
        separator = new JSeparator();
        pnlFilter = new JPanel();
        btnQuery = new JRadioButton();
        comboQueries = new JComboBox<MTNamedQuery>();

        selectionGroup.add(btnNoneOrUsedByOthers);
        btnNoneOrUsedByOthers.setSelected(true);
        btnNoneOrUsedByOthers.setText("###");
        btnNoneOrUsedByOthers.setBorder(null);

        selectionGroup.add(btnAll);
        btnAll.setText("###");
        btnAll.setBorder(null);

        selectionGroup.add(btnSelected);
        btnSelected.setText("###");
        btnSelected.setBorder(null);

        cbIncludeBreakdowns.setText(Babel.getInstance().getString("ModelSelector.includeBreakdowns"));
        cbIncludeBreakdowns.setBorder(null);

        pnlFilter.setLayout(new BorderLayout());

        selectionGroup.add(btnQuery);
        btnQuery.setText(Babel.getInstance().getString("ModelSelector.customQuery"));
        btnQuery.setBorder(null);

        // These sample items are replaced by an empty model in the constructor before any listener
        // is attached.
        comboQueries.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        comboQueries.setEnabled(false);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(separator)
                    .addComponent(pnlFilter, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnQuery)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(comboQueries, 0, 209, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(btnNoneOrUsedByOthers)
                            .addComponent(btnAll))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(spSelection)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnSelected)
                        .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(cbIncludeBreakdowns)))
                .addContainerGap())
        );
        // From top to bottom: none, all, query mode with its combo, selected mode with the
        // breakdowns checkbox, the entity list at 124 pixels, a separator, and the filter panel,
        // which takes any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(btnNoneOrUsedByOthers)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(btnAll)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(btnQuery)
                    .addComponent(comboQueries, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(btnSelected)
                    .addComponent(cbIncludeBreakdowns))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(spSelection, GroupLayout.PREFERRED_SIZE, 124, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(separator, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(pnlFilter, GroupLayout.DEFAULT_SIZE, 117, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>                        

    // Variables declaration - do not modify                     
    private EntitySelector<MTModelHeader> entitySelector;
    private JRadioButton btnAll;
    private JRadioButton btnNoneOrUsedByOthers;
    /**
     * Enabled only while the last query load found at least one named query.
     */
    private JRadioButton btnQuery;
    private JRadioButton btnSelected;
    private ButtonGroup selectionGroup;
    private JCheckBox cbIncludeBreakdowns;
    /**
     * Raw type, because the model holds either the loading String or MTNamedQuery items.
     */
    private JComboBox comboQueries;
    private JSeparator separator;
    /**
     * Uses a BorderLayout and holds only the FilterPanel added in the constructor.
     */
    private JPanel pnlFilter;
    private JScrollPane spSelection;
    // End of variables declaration                  
}
