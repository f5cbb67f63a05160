/*
 * Builds a Swing panel in which the user picks content either as nothing, everything, a named
 * query from a combo, or a hand-ticked list in an embedded EntitySelector. Subclasses supply
 * entity access and the readers for a saved MTQuery, and the constructor wires an EntitySelector
 * whose callbacks delegate to those abstract methods. Every radio, combo or ticked-entity change
 * is sent through fireChange to the registered ChangeListeners. Named queries are fetched once, on
 * the first addNotify or named-query load, and load restores a saved query into the buttons from a
 * thread other than the event thread.
 */
package se.pelrabex.mt.selectors;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

@SuppressWarnings("serial")
abstract class DefaultContentSelector<T> extends JPanel implements ContentSelector<MTQuery> {

    /**
     * When true, the none button is hidden and All starts selected, and the EntitySelector is told
     * that a selection is required.
     */
    private final boolean selectionMandatory;
    private EntitySelector<T> entitySelector;
    /**
     * Set before findQueries runs, so the lookup happens at most once per panel even though both
     * addNotify and load call loadQueries; if findQueries throws, it is not retried.
     */
    private boolean queriesLoaded = false;
    private boolean hasQueries = false;

    public abstract String getTitle(T entity);
    public abstract Long getID(T entity);
    public abstract Icon getIcon(T entity, boolean inverted);

    public abstract List<T> findEntities();

    public abstract boolean isSelectAll(MTQuery query);
    public abstract boolean isSelectByIDs(MTQuery query);
    public abstract List<Long> getSelectedIDs(MTQuery query);
    public abstract String getNamedQueryUUID(MTQuery query);


    /**
     * Each button label is a localized template filled with entitiesName through String.format,
     * replacing the placeholder text set in initComponents.
     */
    public DefaultContentSelector(String entitiesName, boolean selectionMandatory) {
        this.selectionMandatory = selectionMandatory;
        initComponents();

        // All is selected here, before any item listener is attached, so this preselection sends
        // no change event. The button group also clears the none button that initComponents
        // selected.
        if (selectionMandatory) {
            btnAll.setSelected(true);
            btnNoneOrUsedByOthers.setVisible(false);
            setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        }

        String s = Babel.getInstance().getString("DefaultContentSelector.allEntities");
        btnAll.setText(String.format(s, entitiesName));
        s = Babel.getInstance().getString("DefaultContentSelector.noEntities");
        btnNoneOrUsedByOthers.setText(String.format(s, entitiesName));
        s = Babel.getInstance().getString("DefaultContentSelector.selectedEntities");
        btnSelected.setText(String.format(s, entitiesName));

        // The embedded selector is the scroll pane's view and starts with nothing ticked; its
        // entity list comes from findEntities.
        spSelection.setViewportView(entitySelector = new EntitySelector<T>() {
            @Override
            public String getTitle(T entity) {
                return DefaultContentSelector.this.getTitle(entity);
            }

            @Override
            public Long getID(T entity) {
                return DefaultContentSelector.this.getID(entity);
            }

            @Override
            public Icon getIcon(T entity, boolean inverted) {
                return DefaultContentSelector.this.getIcon(entity, inverted);
            }

            @Override
            public List<T> loadEntities() {
                return DefaultContentSelector.this.findEntities();
            }

            @Override
            public boolean isSelectedByDefault() { return false; }

            @Override
            public boolean isSelectionRequired() { return selectionMandatory; }
        });

        // Ticking or unticking an entity reaches this panel's own listeners as a change of this
        // panel.
        entitySelector.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                fireChange();
            }
        });

        // Each time manual selection becomes selected, the entity list is loaded with no
        // completion callback. Revalidation runs on deselection too, so the layout follows either
        // change.
        btnSelected.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED)
                    entitySelector.load(null);
                revalidate();
            }
        });

        // Only SELECTED events pass, because switching buttons in a group also fires DESELECTED on
        // the old button; this way one switch yields one change event. The combo fires the same
        // pair when its item changes.
        final ItemListener il = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED)
                    fireChange();
            }
        };
        btnAll.addItemListener(il);
        btnNoneOrUsedByOthers.addItemListener(il);
        btnSelected.addItemListener(il);

        // A named query is picked in the combo next to its radio button.
        btnQuery.addItemListener(e -> comboQueries.setEnabled(btnQuery.isSelected()));
        btnQuery.addItemListener(il);
        // A different combo pick also fires a change. The user can make such a pick only while the
        // query button is selected, because that is the only time the combo is enabled.
        comboQueries.addItemListener(il);
        // Named queries show their name, and the item equal to the combo's current selection uses
        // the selected-state icon. Other values keep whatever the base renderer sets.
        comboQueries.setRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                if (value instanceof MTNamedQuery query) {
                    label.setText(query.getName());
                    label.setIcon(comboQueries.getSelectedItem() == query ? query.getIconSelected() : query.getIcon());
                }
            }
        });
    }


    /**
     * Named queries offered as a further choice; subclasses without queries offer none.
     */
    public List<MTNamedQuery> findQueries() {
        // An empty list makes loadQueries keep the query button and the combo hidden.
        return Collections.emptyList();
    }


    /**
     * While this yields false, load never takes the named-query branch, whatever the query holds.
     */
    public boolean isSelectNamedQuery(MTQuery query) {
        return false;
    }


    /**
     * Queries are read once the panel is shown, since subclasses set up their context only after
     * this constructor has run.
     */
    @Override
    public void addNotify() {
        // Because loadQueries is guarded, removing the panel and adding it back does not ask for
        // queries again.
        super.addNotify();
        loadQueries();
    }


    private void loadQueries() {
        if (queriesLoaded)
            return;
        queriesLoaded = true;
        List<MTNamedQuery> queries = findQueries();
        hasQueries = !queries.isEmpty();
        // A DefaultComboBoxModel built from a non-empty array starts with its first element
        // selected, so isQuerySelected then depends only on the query button.
        comboQueries.setModel(new DefaultComboBoxModel<>(queries.toArray(new MTNamedQuery[0])));
        // The query choice shows only when there are queries to pick from.
        btnQuery.setVisible(hasQueries);
        comboQueries.setVisible(hasQueries);
    }


    /**
     * Listeners live in the listenerList inherited from JComponent, which is also the list
     * fireChange walks.
     */
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }


    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }


    public JPanel getSelectorUI() {
        return this;
    }


    /**
     * Every state except none counts, including manual selection with nothing ticked and the query
     * button.
     */
    public boolean isContentSelected() {
        return !btnNoneOrUsedByOthers.isSelected();
    }


    public void setAllSelected() {
        btnAll.setSelected(true);
    }


    public void setNoneSelected() {
        btnNoneOrUsedByOthers.setSelected(true);
    }


    public String getSelectedContentRepresentation() {
        String s;
        // Anything other than all or none, the query button included, reports the manual-selection
        // label.
        if (isAllSelected())
            s = btnAll.getText();
        else
            if (isNoneSelected())
                s = btnNoneOrUsedByOthers.getText();
            else
                s = btnSelected.getText();

        return s;
    }


    /**
     * Must not run on the event thread, because invokeAndWait refuses that thread and the latch
     * wait would block it. A query matching none of the three states leaves the buttons as they
     * are. Checked failures such as interruption come back wrapped in a RuntimeException.
     */
    public void load(final MTQuery query) {
        try {
            if (isSelectAll(query))
                SwingUtilities.invokeAndWait(() -> btnAll.setSelected(true));
            else
                if (isSelectByIDs(query)) {
                    // Wait until the entities are loaded and the selection has been applied
                    final CountDownLatch latch = new CountDownLatch(1);
                    // The entity load finishes through its callback, so the latch is released only
                    // when that callback has applied the IDs and selected the button. If the
                    // callback never runs, this thread waits with no timeout.
                    SwingUtilities.invokeLater(() -> {
                        entitySelector.load(() -> {
                            // The IDs are applied after the entities arrive, so that there are
                            // entries for them to tick.
                            entitySelector.setSelectedEntities(getSelectedIDs(query));
                            btnSelected.setSelected(true);
                            latch.countDown();
                        });
                    });
                    latch.await();
                }
                else
                    if (isSelectNamedQuery(query)) {
                        // A query that is no longer offered leaves the buttons unchanged.
                        final String uuid = getNamedQueryUUID(query);
                        SwingUtilities.invokeAndWait(() -> {
                            // The panel may not have been shown yet, so the combo is filled here
                            // before it is searched.
                            loadQueries();
                            for (int i = 0; i < comboQueries.getItemCount(); i++) {
                                if (comboQueries.getItemAt(i).getUUID().equals(uuid)) {
                                    comboQueries.setSelectedIndex(i);
                                    btnQuery.setSelected(true);
                                }
                            }
                        });
                    }

        } catch (Exception ex) {
            // Wrapping keeps load free of checked exceptions for its callers.
            throw new RuntimeException(ex);
        }
    }


    /**
     * Listeners run on the calling thread, in the order that listenerList returns them, and all of
     * them share one event whose source is this panel.
     */
    protected void fireChange() {
        final ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener cl : listenerList.getListeners(ChangeListener.class))
            cl.stateChanged(evt);
    }


    protected boolean isNoneSelected() {
        return btnNoneOrUsedByOthers.isSelected();
    }


    protected boolean isAllSelected() {
        return btnAll.isSelected();
    }


    protected boolean isManualSelectionSelected() {
        return btnSelected.isSelected();
    }


    protected List<Long> getSelection() {
        return entitySelector.getSelectedEntities();
    }


    /**
     * An empty combo means the query button alone does not count as a selection.
     */
    protected boolean isQuerySelected() {
        return btnQuery.isSelected() && comboQueries.getSelectedItem() != null;
    }


    /**
     * The query of the named query picked, or null when none is.
     */
    protected MTQuery getQuery() {
        // The cast holds because the combo model only ever gets MTNamedQuery items, in
        // loadQueries.
        MTNamedQuery namedQuery = (MTNamedQuery) comboQueries.getSelectedItem();
        return namedQuery == null ? null : namedQuery.getQuery();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        // All four buttons share one group, so at most one is selected, and the none button starts
        // selected. The placeholder texts are replaced by the constructor, while the query button
        // gets no text and starts hidden with a disabled combo.
        selectionGroup = new ButtonGroup();
        btnNoneOrUsedByOthers = new JRadioButton();
        btnAll = new JRadioButton();
        btnSelected = new JRadioButton();
        btnQuery = new JRadioButton();
        comboQueries = new JComboBox<>();
        spSelection = new JScrollPane();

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

        selectionGroup.add(btnQuery);
        btnQuery.setBorder(null);
        btnQuery.setVisible(false);
        comboQueries.setEnabled(false);
        comboQueries.setVisible(false);

        // The buttons stack at the leading edge with the query button and its combo on one row,
        // and the selection scroll pane below takes all extra width and height.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                      .addGap(0, 0, 0)
                      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(spSelection, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 284, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                    .addComponent(btnNoneOrUsedByOthers)
                                                    .addComponent(btnAll)
                                                    .addGroup(layout.createSequentialGroup()
                                                              .addComponent(btnQuery)
                                                              .addComponent(comboQueries))
                                                    .addComponent(btnSelected))
                                          .addGap(0, 243, Short.MAX_VALUE)))
                      .addGap(0, 0, 0))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                      .addGap(5, 5, 5)
                      .addComponent(btnNoneOrUsedByOthers)
                      .addGap(6, 6, 6)
                      .addComponent(btnAll)
                      .addGap(6, 6, 6)
                      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(btnQuery)
                                .addComponent(comboQueries))
                      .addComponent(btnSelected)
                      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                      .addComponent(spSelection, GroupLayout.DEFAULT_SIZE, 154, Short.MAX_VALUE)
                      .addGap(0, 0, 0))
        );
    }

    // Variables declaration - do not modify
    private ButtonGroup selectionGroup;
    private JRadioButton btnAll;
    private JRadioButton btnNoneOrUsedByOthers;
    private JRadioButton btnSelected;
    private JRadioButton btnQuery;
    private JComboBox<MTNamedQuery> comboQueries;
    private JScrollPane spSelection;
    // End of variables declaration
}
