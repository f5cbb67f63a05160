/*
 * Presents a panel for choosing which symbols of the store's current workspace to use: none, all,
 * the result of a named query, or a hand-picked set, each optionally narrowed by locked-revision,
 * category and status filters. getSelectedContent turns the current choice into an MTQuery, and
 * load does the reverse by pushing a query's state back into the controls. Changes from the radio
 * buttons, the query combo, the entity list and the filter panel all end in fireChange. Named
 * queries are fetched lazily on a SwingWorker, and the queriesLoaded and hasQueries flags are
 * shared between the button listener, loadQueries and the worker's done step. load blocks its
 * calling thread until the work it queues on the Swing event thread finishes, so it expects to be
 * called from another thread.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Content selector for symbols in the current workspace of the store: no symbols,
 * all symbols, the result of a named query or a chosen set of symbols, optionally
 * narrowed by the filters of the filter panel.
 */
public class SymbolSelector extends JPanel implements ContentSelector<MTQuery> {

    /**
     * When true, the constructor hides the "none" choice and preselects "all". The flag is also
     * passed to the entity list as isSelectionRequired, and when the query list comes back empty
     * the worker uses it to choose the fallback button.
     */
    private final boolean selectionMandatory;
    private final Context ctx;
    /**
     * Set to true as soon as loadQueries starts, not when loading ends. Reselecting the query
     * button while the worker is running therefore does not start a second load.
     */
    private boolean queriesLoaded = false;
    /**
     * Reset at the start of every worker done step, then set to true once at least one named query
     * has arrived. It decides whether the query button and combo are enabled.
     */
    private boolean hasQueries = false;
    private final FilterPanel filterPanel;
    /**
     * An anonymous subclass that passes titles, IDs, icons and loading back to this class's own
     * methods of the same names.
     */
    private EntitySelector<MTSymbolHeader> entitySelector;

    /**
     * initComponents must run first, because every button, the combo and the panels used below are
     * created there.
     */
    public SymbolSelector(Context ctx, boolean selectionMandatory) {
        this.ctx = ctx;
        this.selectionMandatory = selectionMandatory;
        initComponents();

        // If selection is mandatory, adjust the UI accordingly
        if (selectionMandatory) {
            // All four buttons share one ButtonGroup, so selecting "all" also clears the "none"
            // button that initComponents preselected. Only after that is "none" hidden.
            btnAll.setSelected(true);
            btnNoneOrUsedByOthers.setVisible(false);
            setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        }

        // This localized entity name is inserted through String.format into each of the three
        // button labels below.
        String entitiesName = Babel.getInstance().getString("SymbolSelector.entitiesName");

        String s = Babel.getInstance().getString("DefaultContentSelector.allEntities");
        btnAll.setText(String.format(s, entitiesName));

        s = Babel.getInstance().getString("DefaultContentSelector.noEntities");
        btnNoneOrUsedByOthers.setText(String.format(s, entitiesName));

        s = Babel.getInstance().getString("DefaultContentSelector.selectedEntities");
        btnSelected.setText(String.format(s, entitiesName));

        // Add entity selector
        spSelection.setViewportView(entitySelector = new EntitySelector<MTSymbolHeader>() {

            @Override
            public String getTitle(MTSymbolHeader entity) {
                return SymbolSelector.this.getTitle(entity);
            }

            @Override
            public Long getID(MTSymbolHeader entity) {
                return SymbolSelector.this.getID(entity);
            }

            @Override
            public Icon getIcon(MTSymbolHeader entity, boolean inverted) {
                return SymbolSelector.this.getIcon(entity, inverted);
            }

            @Override
            public List<MTSymbolHeader> loadEntities() {
                return SymbolSelector.this.loadEntities();
            }

            @Override
            public boolean isSelectedByDefault() {
                // A freshly loaded list starts with no symbols checked; load or the user must pick
                // them.
                return false;
            }

            @Override
            public boolean isSelectionRequired() {
                // Reads the constructor parameter, so the entity list follows the same mandatory
                // rule as the panel.
                return selectionMandatory;
            }
        });

        // Checking or unchecking symbols in the list counts as a change of content for this
        // selector's listeners.
        entitySelector.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                fireChange();
            }
        });

        btnSelected.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // The list is reloaded from the store each time "selected symbols" becomes the
                // choice, with no callback, so it reflects the workspace as it is at that moment.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    entitySelector.load(null);
                }
                // Runs on both selection and deselection.
                revalidate();
            }
        });

        // Queries
        comboQueries.setModel(new DefaultComboBoxModel<MTNamedQuery>());
        // Stays disabled until the query choice is selected and a non-empty list of queries has
        // been loaded.
        comboQueries.setEnabled(false);
        btnQuery.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // On the first selection, queriesLoaded is false, so the combo stays disabled
                    // until the worker's done step enables it.
                    comboQueries.setEnabled(queriesLoaded && hasQueries);
                    if (!queriesLoaded) {
                        // Only the first selection triggers a load; later selections just toggle
                        // whether the combo is enabled.
                        loadQueries(null);
                    }
                } else {
                    comboQueries.setEnabled(false);
                }
            }
        });

        // Fire change
        ItemListener il = new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Switching between grouped buttons, or between combo items, produces a DESELECTED
                // event for the old item and a SELECTED event for the new one. Reacting only to
                // SELECTED gives one change notification per switch.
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

        // Filter panel
        filterPanel = new FilterPanel(ctx.getStore());
        pnlFilter.add(filterPanel);
        filterPanel.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                fireChange();
            }
        });
    }

    public void addChangeListener(ChangeListener l) {
        // listenerList is the EventListenerList inherited from JComponent, and fireChange reads
        // it.
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    public JPanel getSelectorUI() {
        return this;
    }

    /**
     * True for "all", "query" and "selected" regardless of filters or of what is checked in the
     * list.
     */
    public boolean isContentSelected() {
        return !btnNoneOrUsedByOthers.isSelected();
    }

    /**
     * Also clears the filters, which setNoneSelected leaves untouched. While "none" is chosen,
     * hasFilter ignores the filters anyway.
     */
    public void setAllSelected() {
        btnAll.setSelected(true);
        filterPanel.clearFilters();
    }

    public void setNoneSelected() {
        btnNoneOrUsedByOthers.setSelected(true);
    }

    /**
     * Picks one label by the chosen button, checked in the order all, none, query, then selected
     * as the remaining case. Here the resource strings are used without String.format, unlike in
     * the constructor. For example, "all" with the locked-revision filter on yields the
     * allEntities text, a space, then the withFilter text.
     */
    public String getSelectedContentRepresentation() {
        String s = null;
        if (btnAll.isSelected()) {
            s = Babel.getInstance().getString("DefaultContentSelector.allEntities");

        } else if (btnNoneOrUsedByOthers.isSelected()) {
            s = Babel.getInstance().getString("DefaultContentSelector.noEntities");

        } else if (btnQuery.isSelected()) {
            s = Babel.getInstance().getString("ModelSelector.customQuery");

        } else {
            s = Babel.getInstance().getString("DefaultContentSelector.selectedEntities");
        }
        if (hasFilter()) {
            s += " " + Babel.getInstance().getString("ModelSelector.withFilter");
        }
        return s;
    }

    /**
     * The inverted flag is ignored; the same 16-pixel icon is always returned, and likewise the
     * 32-pixel one below.
     */
    public Icon getTinyIcon(boolean inverted) {
        return new ImageIcon(URLS.createURL("icon:o16/objects.png"));
    }

    public Icon getMediumIcon(boolean inverted) {
        return new ImageIcon(URLS.createURL("icon:o32/objects.png"));
    }

    public String getTitle() {
        return Babel.getInstance().getString("SymbolSelector.title");
    }

    /**
     * Applies a query's state to the controls. The three selection cases are tested in the order
     * all, by IDs, named query, and at most one of them runs; if none applies, the radio buttons
     * keep their current state. The three filters are then applied independently, and a filter
     * absent from the query is left as the panel already has it. Each step runs on the Swing event
     * thread while this thread waits, either through invokeAndWait or through a latch released by
     * an asynchronous callback. Any exception, including an interrupted wait, is rethrown wrapped
     * in a RuntimeException.
     */
    @SuppressWarnings({"UseSpecificCatch", "TooBroadCatch"})
    public void load(final MTQuery query) {
        try {
            // Select all symbols?
            if (isSelectAll(query)) {
                // invokeAndWait is enough here because setSelected finishes synchronously and
                // needs no load first.
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        btnAll.setSelected(true);
                    }
                });

            } // Select the symbols specified by the query?
            else if (isSelectByIDs(query)) {
                // Wait for "done"
                final CountDownLatch latch = new CountDownLatch(1);

                // Execute
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        // The IDs are applied in the callback, after the list has been loaded.
                        // Only then is the latch released, so this thread does not move on to the
                        // filters until the list selection is in place.
                        entitySelector.load(new Runnable() {

                            @Override
                            public void run() {
                                entitySelector.setSelectedEntities(getSelectedIDs(query));
                                btnSelected.setSelected(true);
                                latch.countDown();
                            }
                        });
                    }
                });

                // Wait for "done"
                latch.await();

            } // Select the symbols that are the result of the named query?
            else if (isSelectNamedQuery(query)) {
                // Finds the query specified in the query object
                final String queryUUID = getNamedQueryUUID(query);

                // Select the query from the list
                if (queryUUID != null) {
                    // Wait for "done"
                    final CountDownLatch latch = new CountDownLatch(1);

                    // Load list over again, and select the query 
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            // The list is always fetched again here, even if it was loaded before.
                            // loadQueries also marks it as loaded.
                            loadQueries(new Runnable() {

                                @Override
                                public void run() {
                                    // The callback also runs when the worker failed, and then the
                                    // model still holds the "loading" text. The instanceof test
                                    // skips that text.
                                    ComboBoxModel cm = comboQueries.getModel();
                                    for (int i = 0; i < cm.getSize(); i++) {
                                        if (cm.getElementAt(i) instanceof MTNamedQuery
                                            && queryUUID.equals(((MTNamedQuery) cm.getElementAt(i)).getUUID().toString())) {
                                            // The first query whose UUID string matches is chosen.
                                            // If none matches, the combo and buttons are left
                                            // unchanged.
                                            comboQueries.setSelectedIndex(i);
                                            btnQuery.setSelected(true);
                                            break;
                                        }
                                    }
                                    // Released after the search whether or not a match was found,
                                    // so the waiting thread always continues.
                                    latch.countDown();
                                }
                            });
                        }
                    });

                    // Wait for "done"
                    latch.await();
                }
            }

            // Locked revisions filter
            if (query.symbols().getState().isWithLockedRevisions()) {
                // Read on this thread before the hand-off, because the runnable can only capture
                // final locals.
                final boolean includeInitial = query.symbols().getState().isIncludeInitialRevisions();
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        filterPanel.setLockedRevisionsOnly(true);
                        filterPanel.setIncludeInitialRevisions(includeInitial);
                    }
                });
            }

            // Select categories
            if (query.symbols().getState().isWithCategories()) {
                // The categories and the "no category" flag are read here and captured for the
                // callback, which runs once the filter panel has loaded its categories.
                final Collection<MTCategoryHeader> selected = query.symbols().getState().getCategories();
                final boolean includeNoCategory = query.symbols().getState().isIncludeNoCategory();

                // Wait for "done"
                final CountDownLatch latch = new CountDownLatch(1);

                // Execute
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

                // Wait for "done"
                latch.await();
            }

            // Select statuses
            if (query.symbols().getState().isWithStatuses()) {
                // Follows the same pattern as the categories: read the values here, load the
                // statuses, then apply them in the callback before releasing the latch.
                final Collection<MTStatusHeader> selected = query.symbols().getState().getStatuses();
                final boolean includeNoStatus = query.symbols().getState().isIncludeNoStatus();

                // Wait for "done"
                final CountDownLatch latch = new CountDownLatch(1);

                // Execute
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

                // Wait for "done"
                latch.await();
            }

        } catch (Exception ex) {
            // Checked exceptions from invokeAndWait and await leave this method unchecked.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Puts the prefix and a space before the title when a prefix exists. For example, prefix "X"
     * and title "Y" give "X Y", and a null prefix gives just "Y".
     */
    public String getTitle(MTSymbolHeader entity) {
        StringBuilder sb = new StringBuilder();
        if (entity.getPrefix() != null) {
            sb.append(entity.getPrefix()).append(" ");
        }
        sb.append(entity.getTitle());
        return sb.toString();
    }

    public Long getID(MTSymbolHeader entity) {
        return entity.getID();
    }

    public Icon getIcon(MTSymbolHeader entity, boolean inverted) {
        // Draws the symbol's variant at 16 by 16 pixels; the inverted flag is not used.
        return ctx.getIconFactory().createDrawableIcon(entity.getVariant(), new Dimension(16, 16));
    }

    /**
     * Builds a new query from the current workspace on every call. It returns null when "none" is
     * chosen, or when "query" is chosen but the combo holds no MTNamedQuery, such as the "loading"
     * text. Filters are appended only to a non-null query, in a fixed order: locked revisions,
     * categories, statuses.
     */
    @Override
    public MTQuery getSelectedContent() {
        MTSymbolQuery query = null;
        if (btnAll.isSelected()) {
            query = ctx.getStore().getCurrentWorkspace().createQuery().symbols().selectAll();

        } else if (btnSelected.isSelected()) {
            query = ctx.getStore().getCurrentWorkspace().createQuery().symbols().select(getSelection());

        } else if (btnQuery.isSelected() && comboQueries.getSelectedItem() instanceof MTNamedQuery) {
            MTNamedQuery namedQuery = (MTNamedQuery) comboQueries.getSelectedItem();
            query = ctx.getStore().getCurrentWorkspace().createQuery().symbols().selectByNamedQuery(namedQuery);
        }

        // Add locked revisions filter
        if (query != null) {
            if (filterPanel.isLockedRevisionsOnly()) {
                // Each with-call returns the query to continue with, so the result is assigned
                // back to query before the next filter is added.
                query = query.withLockedRevisions(filterPanel.isIncludeInitialRevisions());
            }

            // Add "with category" filter
            if (filterPanel.isFilterOnCategories()) {
                query = query.withCategories(filterPanel.isIncludeNoCategory(), filterPanel.getSelectedCategories());
            }

            // Add status filter
            if (filterPanel.isFilterOnStatus()) {
                query = query.withStatuses(filterPanel.isIncludeNoStatus(), filterPanel.getSelectedStatuses());
            }
        }

        return query;
    }

    /**
     * Notify change listeners.
     */
    protected void fireChange() {
        // Listeners are called synchronously on the caller's thread and share one event.
        // getListeners returns an array, so the loop walks that array rather than the live list.
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener cl : listenerList.getListeners(ChangeListener.class)) {
            cl.stateChanged(evt);
        }
    }

    private boolean hasFilter() {
        // With "none" chosen, nothing is selected, so filters do not count.
        if (btnNoneOrUsedByOthers.isSelected()) {
            return false;
        }
        return filterPanel.isLockedRevisionsOnly() || filterPanel.isFilterOnCategories() || filterPanel.isFilterOnStatus();
    }

    /**
     * Load all symbols in the current workspace of the store, sorted by title.
     */
    private List<MTSymbolHeader> loadEntities() {
        // Null headers from the iterator are skipped. The rest are sorted by title alone,
        // case-insensitively, so the prefix shown by getTitle plays no part in the order; for
        // example, "b" sorts before "C".
        List<MTSymbolHeader> list = new ArrayList<MTSymbolHeader>();
        MTIterator<MTSymbolHeader> it = ctx.getStore().getCurrentWorkspace().findSymbolHeaders();
        for (; it.hasNext();) {
            MTSymbolHeader model = it.next();
            if (model != null) {
                list.add(model);
            }
        }
        Collections.sort(list, new Comparator<MTSymbolHeader>() {

            @Override
            public int compare(MTSymbolHeader o1, MTSymbolHeader o2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });
        return list;
    }

    private List<Long> getSelection() {
        return entitySelector.getSelectedEntities();
    }

    private boolean isSelectAll(MTQuery query) {
        return query.symbols().getState().isSelectAll();
    }

    private boolean isSelectByIDs(MTQuery query) {
        return query.symbols().getState().isSelectByIDs();
    }

    private List<Long> getSelectedIDs(MTQuery query) {
        return query.symbols().getState().getIDs();
    }

    private boolean isSelectNamedQuery(MTQuery query) {
        return query.symbols().getState().isSelectNamedQuery();
    }

    private String getNamedQueryUUID(MTQuery query) {
        MTNamedQuery namedQuery = query.symbols().getState().getNamedQuery();
        // A state without a named query maps to null, which load treats as nothing to select.
        return namedQuery == null ? null : namedQuery.getUUID().toString();
    }

    /**
     * Changes the combo model, so it runs on the event thread: it is called both from the button
     * listener and from a runnable that load queues there. The "loading" text stays visible until
     * the worker's done step replaces the model.
     */
    private void loadQueries(Runnable swingCallback) {
        queriesLoaded = true;

        // Show "loading..."
        DefaultComboBoxModel model = new DefaultComboBoxModel<String>();
        model.addElement(Babel.getInstance().getString("ModelSelector.loading"));
        comboQueries.setModel(model);

        // Load the named symbol queries
        new LoadQueriesWorker(swingCallback).execute();
    }

    /**
     * doInBackground collects the named symbol queries off the event thread, and done builds the
     * combo model on it. The optional callback runs last in all cases.
     */
    private class LoadQueriesWorker extends SwingWorker<List<MTNamedQuery>, Void> {

        private final Runnable swingCallback;

        public LoadQueriesWorker(Runnable swingCallback) {
            this.swingCallback = swingCallback;
        }

        @Override
        protected List<MTNamedQuery> doInBackground() throws Exception {
            List<MTNamedQuery> result = new ArrayList<MTNamedQuery>();
            // Queries are gathered provider by provider and then sorted by name,
            // case-insensitively. Queries from different providers are all kept, even when they
            // share a name.
            for (MTQueryProvider provider : ctx.getQueryProviders()) {
                for (MTNamedQuery query : provider.getSymbolQueries()) {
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
                // get() rethrows a failure from doInBackground. In that case the catch only logs
                // it, the combo keeps the "loading" model, and the query button's enabled state is
                // unchanged.
                DefaultComboBoxModel model = new DefaultComboBoxModel<MTNamedQuery>();
                hasQueries = false;
                for (MTNamedQuery query : get()) {
                    hasQueries = true;
                    model.addElement(query);
                }
                comboQueries.setModel(model);
                // With no queries the option is disabled, so it cannot be chosen while the list is
                // empty.
                btnQuery.setEnabled(hasQueries);
                // With no queries, the query option is disabled; if it was the current choice, the
                // choice falls back to "none", or to "all" when a selection is mandatory.
                if (!btnQuery.isEnabled() && btnQuery.isSelected()) {
                    (selectionMandatory ? btnAll : btnNoneOrUsedByOthers).setSelected(true);
                }
                // Enabled only when there is something to pick and the query option is the current
                // choice.
                comboQueries.setEnabled(hasQueries && btnQuery.isSelected());
                comboQueries.setRenderer(new QueryRenderer());

                // Notify listeners that the content has changed
                fireChange();
                
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            } finally {
                // Run optional callback
                if (swingCallback != null) {
                    // Placed in the finally block so that a latch waiting in load is released even
                    // when loading failed.
                    swingCallback.run();
                }
            }
        }
    }

    /**
     * Renderer for combo box with queries.
     */
    private static class QueryRenderer extends UIListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass sets up the colors and default text first. Values that are not named
            // queries, such as the "loading" text, keep that default rendering.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof MTNamedQuery) {
                MTNamedQuery query = (MTNamedQuery) value;
                setText(query.getName());
                // Uses the query's selected icon while the row is highlighted, and its plain icon
                // otherwise.
                setIcon(isSelected ? query.getIconSelected() : query.getIcon());
            }
            return this;
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        selectionGroup = new ButtonGroup();
        btnNoneOrUsedByOthers = new JRadioButton();
        btnAll = new JRadioButton();
        btnSelected = new JRadioButton();
        spSelection = new JScrollPane();
        separator = new JSeparator();
        pnlFilter = new JPanel();
        btnQuery = new JRadioButton();
        comboQueries = new JComboBox<>();

        // All four choices are in this one group, so exactly one of them is selected at any time.
        selectionGroup.add(btnNoneOrUsedByOthers);
        // "None" is the default choice; the constructor switches to "all" when a selection is
        // mandatory.
        btnNoneOrUsedByOthers.setSelected(true);
        // The constructor replaces this label with a formatted, localized text, as it does for the
        // next two buttons.
        btnNoneOrUsedByOthers.setText("###");
        btnNoneOrUsedByOthers.setBorder(null);

        selectionGroup.add(btnAll);
        btnAll.setText("###");
        btnAll.setBorder(null);

        selectionGroup.add(btnSelected);
        btnSelected.setText("###");
        btnSelected.setBorder(null);

        pnlFilter.setLayout(new BorderLayout());

        selectionGroup.add(btnQuery);
        // Unlike the other three buttons, this label comes straight from the resources, with no
        // entity name inserted.
        btnQuery.setText(Babel.getInstance().getString("ModelSelector.customQuery"));
        btnQuery.setBorder(null);

        // The constructor replaces this model with an empty one before any query is shown.
        comboQueries.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        comboQueries.setEnabled(false);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The three plain choices share one left-aligned column. The query button sits in a row
        // with the combo, which stretches to fill the width, above the list, separator and filter
        // panel, which also stretch.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(btnNoneOrUsedByOthers)
                            .addComponent(btnAll)
                            .addComponent(btnSelected))
                        .addGap(216, 247, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(pnlFilter, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(separator)
                            .addComponent(spSelection)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(btnQuery)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(comboQueries, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                        .addContainerGap()))));
        // From top to bottom: none, all, the query row, selected, then the symbol list at a fixed
        // 98 pixels, a 9-pixel separator, and the filter panel, which starts at 99 pixels and
        // takes any extra height.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(btnNoneOrUsedByOthers)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnAll)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnQuery)
                    .addComponent(comboQueries, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnSelected)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spSelection, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(separator, GroupLayout.PREFERRED_SIZE, 9, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlFilter, GroupLayout.DEFAULT_SIZE, 99, Short.MAX_VALUE)
                .addContainerGap()));
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration//GEN-BEGIN:variables
    private JRadioButton btnAll;
    private JRadioButton btnNoneOrUsedByOthers;
    private JRadioButton btnQuery;
    private JRadioButton btnSelected;
    private ButtonGroup selectionGroup;
    /**
     * Raw type, because it holds either the "loading" string or MTNamedQuery items, depending on
     * the model currently set.
     */
    private JComboBox comboQueries;
    private JSeparator separator;
    /**
     * Uses a BorderLayout and holds only the FilterPanel that the constructor adds.
     */
    private JPanel pnlFilter;
    /**
     * The entity list is set as this pane's viewport view in the constructor.
     */
    private JScrollPane spSelection;
    // End of variables declaration//GEN-END:variables
}
