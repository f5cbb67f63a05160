/*
 * Builds the Swing panel that edits which models a publishing profile's FilterPart covers and
 * whether only locked revisions are published. The three radio buttons map to the ALL, NAMED_QUERY
 * and LIST/SUBSET selections, and every listener writes its choice straight back into the shared
 * filter. Two SwingWorkers fill the named-query combo and the model table in the background. The
 * isModelsLoadStarted and isModelsLoaded flags tell the table model whether to show nothing, a
 * placeholder row or the loaded rows. Component state is set from the filter before each listener
 * is attached, so restoring a saved profile does not write values back into it.
 */
package se.pelrabex.mt.publish.html.editor.filter;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.ProfileInfoPart;
import se.pelrabex.mt.publish.html.profile.filter.FilterPart;
import se.pelrabex.mt.publish.html.profile.filter.FilterPart.ContentFilter;
import se.pelrabex.mt.publish.html.profile.filter.FilterPart.ContentSelection;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.table.UISelectAllTableHeader;

public class ModelsPanel extends javax.swing.JPanel {

    /**
     * Profile part being edited; it is read to restore the UI and written by every listener.
     */
    private FilterPart filter;
    /**
     * Set on the event thread in LoadModelsWorker.done, after models has been assigned, so the
     * table model never reads a null list once this is true.
     */
    private boolean isModelsLoaded = false;
    /**
     * Set as soon as a LoadModelsWorker is constructed, so the load runs at most once per panel
     * and the table can show its loading row.
     */
    private boolean isModelsLoadStarted = false;
    /**
     * Model headers in the order the store's iterator returned them; null until the load finishes,
     * and an empty list if the load failed.
     */
    private List<MTModelHeader> models;
    /**
     * UUIDs ticked in the table's check column, taken from the filter's getModelUUIDs; setValueAt
     * and modelsLoaded change this set directly.
     */
    private LinkedHashSet<String> selectedModels;
    /**
     * Creates new form ModelsPanel
     */
    public ModelsPanel(FilterPart filter) {
        // Must run first, because every following line sets text or listeners on components that
        // initComponents creates.
        initComponents();
        this.filter = filter;
        // Replaces the designer's fixed English labels with localized strings from Babel.
        rbAllModels.setText(Babel.getInstance().getString("ModelsPanel.allModels"));
        rbSelectedModels.setText(Babel.getInstance().getString("ModelsPanel.select"));
        cbSubset.setText(Babel.getInstance().getString("ModelsPanel.includeEntireSubset"));
        pnlRevisions.setBorder(BorderFactory.createTitledBorder(Babel
                .getInstance().getString("ModelsPanel.revisions")));
        cbLockedRevisions.setText(Babel.getInstance().getString("ModelsPanel.lockedModelsOnly"));
        rbNamedSelection.setText(Babel.getInstance().getString("ModelsPanel.namedSelection"));
        // Models section is wired before the revision filters; the two sections share no state
        // except the filter.
        loadModelsPanel();
        loadFiltersPanel();
    }

    /**
     * Restores the model selection from the filter and wires the three selection modes. The
     * named-query combo fills in asynchronously, while the model list loads only once "selected
     * models" is chosen, either here at the end from a saved LIST/SUBSET or later by the user.
     */
    private void loadModelsPanel() {
        // Keeps the filter's set object itself, so ticks in the table go straight into what
        // getModelUUIDs returned.
        selectedModels = filter.getModelUUIDs();
        rbAllModels.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // ItemListeners fire for both selection and deselection, so only the SELECTED
                // event updates the filter; deselection is handled by whichever button becomes
                // selected.
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                if (selected) {
                    filter.setModelSelection(ContentSelection.ALL);
                }
            }
        });
        // load named selections
        new SwingWorker<List<MTNamedQuery>, Void>() {
            @Override
            protected List<MTNamedQuery> doInBackground() throws Exception {
                // Runs off the event thread and gathers model queries from every query provider in
                // the profile's context into one list.
                List<MTNamedQuery> queries = new ArrayList<MTNamedQuery>();
                for (MTQueryProvider provider : filter.getHTMLProfile()
                        .getContext().getQueryProviders()) {
                    for (MTNamedQuery query : provider.getModelQueries()) {
                        queries.add(query);
                    }
                }
                Collections.sort(queries, new Comparator<MTNamedQuery>() {
                    @Override
                    public int compare(MTNamedQuery o1, MTNamedQuery o2) {
                        // Case-insensitive name order, for example "beta", "Alpha", "gamma"
                        // becomes Alpha, beta, gamma.
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                });
                return queries;
            }
            @Override
            protected void done() {
                try {
                    // Runs on the event thread; get() rethrows any failure from doInBackground as
                    // ExecutionException.
                    List<MTNamedQuery> queries = get();
                    // Replaces the placeholder "Item 1" to "Item 4" model set in initComponents.
                    DefaultComboBoxModel<MTNamedQuery> model = new DefaultComboBoxModel(queries.toArray());
                    comboNamedSelection.setModel(model);
                    // Restores a saved named query by matching UUIDs, because the saved query and
                    // the freshly listed ones need not be the same objects.
                    if (filter.getModelSelection() == ContentSelection.NAMED_QUERY
                            && filter.getNamedQuery() != null) {
                        for (int i = 0;i < model.getSize();i ++) {
                            UUID uuid = model.getElementAt(i).getUUID();
                            if (uuid.equals(filter.getNamedQuery().getUUID())) {
                                // Both the radio and combo listeners are attached only further
                                // down, so restoring the saved choice here does not call
                                // setModelSelection or setNamedQuery.
                                rbNamedSelection.setSelected(true);
                                comboNamedSelection.setSelectedIndex(i);
                                comboNamedSelection.setEnabled(true);
                                break;
                            }
                        }
                    }
                    // Shows each query's name and icon instead of its toString; other values fall
                    // back to the base renderer's output.
                    comboNamedSelection.setRenderer(new UIListCellRenderer() {
                        @Override
                        public Component getListCellRendererComponent(
                                JList list, Object value, int index,
                                boolean isSelected, boolean cellHasFocus) {
                            super.getListCellRendererComponent(list, value, index,
                                    isSelected, cellHasFocus);
                            if (value instanceof MTNamedQuery) {
                                MTNamedQuery query = (MTNamedQuery) value;
                                setText(query.getName());
                                setIcon(query.getIcon());
                            }
                            return this;
                        }
                    });
                    comboNamedSelection.addItemListener(new ItemListener() {
                        @Override
                        public void itemStateChanged(ItemEvent e) {
                            if (e.getStateChange() == ItemEvent.SELECTED) {
                                // Only SELECTED events are handled; the deselect event for the
                                // previous item would otherwise pass the old query.
                                filter.setNamedQuery((MTNamedQuery) e.getItem());
                            }
                        }
                    });
                    // The radio starts disabled in initComponents and is enabled only if at least
                    // one query exists, so an empty or failed load leaves it unusable.
                    rbNamedSelection.setEnabled(model.getSize() > 0);
                    rbNamedSelection.addItemListener(new ItemListener() {
                        @Override
                        public void itemStateChanged(ItemEvent e) {
                            boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                            comboNamedSelection.setEnabled(selected);
                            if (selected) {
                                filter.setModelSelection(ContentSelection.NAMED_QUERY);
                                // Choosing the mode also takes the item already showing in the
                                // combo, so the filter has a query even if the user never opens
                                // the list.
                                filter.setNamedQuery((MTNamedQuery) comboNamedSelection
                                        .getSelectedItem());
                            }
                        }
                    });
                } catch (ExecutionException | InterruptedException ex) {
                    // On failure the combo keeps its placeholder items and the named-selection
                    // radio stays disabled.
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
         // setup defaults for models selection
        tblModels.setModel(new SelectModelsTableModel());
        // Column 0 holds only the check box, so it is capped at 40 pixels.
        tblModels.getColumnModel().getColumn(0).setMaxWidth(40);
        // The check column header gets a select-all header renderer built on the table's own
        // header.
        tblModels.getColumnModel().getColumn(0).
                setHeaderRenderer(new UISelectAllTableHeader(tblModels.getTableHeader()));
        tblModels.getColumnModel().getColumn(1).
                setCellRenderer(new SelectionTableCellRenderer());
        // Makes row selection invisible, so the check box is the only visible sign of what is
        // chosen.
        tblModels.setSelectionBackground(tblModels.getBackground());
        // Set before cbSubset's listener is attached, so restoring SUBSET does not write to the
        // filter.
        cbSubset.setSelected(filter.getModelSelection() == ContentSelection.SUBSET);
        rbSelectedModels.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                // The subset option only applies to an explicit list, so it is enabled only while
                // this radio is selected.
                cbSubset.setEnabled(selected);
                if (selected) {
                    // The first selection starts the background load, and LoadModelsWorker.done
                    // later enables the table and sets LIST or SUBSET. Later selections apply the
                    // mode at once.
                    if (!isModelsLoadStarted) {
                        new LoadModelsWorker().execute();
                    } else {
                        tblModels.setEnabled(true);
                        if (cbSubset.isSelected()) {
                            filter.setModelSelection(ContentSelection.SUBSET);
                        } else {
                            filter.setModelSelection(ContentSelection.LIST);
                        }
                    }
                } else {
                    // The table stays visible but disabled; SelectionTableCellRenderer greys its
                    // text to match.
                    tblModels.setEnabled(false);
                }
            }
        });
        cbSubset.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // Ticked means SUBSET and unticked means LIST; the box can only change while
                    // "selected models" is active.
                    filter.setModelSelection(ContentSelection.SUBSET);
                } else {
                    filter.setModelSelection(ContentSelection.LIST);
                }
            }
        });
        // Runs after the listener is attached on purpose: selecting the radio here fires it and
        // starts the model load for a saved LIST or SUBSET profile.
        if (filter.getModelSelection() == ContentSelection.LIST ||
                filter.getModelSelection() == ContentSelection.SUBSET) {
            rbSelectedModels.setSelected(true);
        }
    }

    /**
     * Restores and wires the locked-revisions filter and its dependent "include non-revised"
     * option, which is usable only while locked revisions are on.
     */
    private void loadFiltersPanel() {
        // Read before the listener is attached, so restoring the state does not add to or remove
        // from the filter's set.
        cbLockedRevisions.setSelected(filter.getModelFilters().contains(ContentFilter.LOCKED_REVISIONS));
        cbLockedRevisions.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                if (selected) {
                    // Changes the set returned by getModelFilters in place; nothing here stores it
                    // again.
                    filter.getModelFilters().add(ContentFilter.LOCKED_REVISIONS);
                } else {
                    filter.getModelFilters().remove(ContentFilter.LOCKED_REVISIONS);
                }
                // The include-initial option only means something under the locked-revisions
                // filter, so it follows that box's state.
                cbIncludeNonRevised.setEnabled(selected);
            }
        });
        cbIncludeNonRevised.setSelected(filter.isIncludeInitialRevisions());
        // Matches the starting enabled state to the restored box, since setSelected above ran with
        // no listener.
        cbIncludeNonRevised.setEnabled(cbLockedRevisions.isSelected());
        cbIncludeNonRevised.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                filter.setIncludeInitialRevisions(selected);
            }
        });
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        pnlSelectedModels = new javax.swing.JPanel();
        rbAllModels = new javax.swing.JRadioButton();
        rbSelectedModels = new javax.swing.JRadioButton();
        spModels = new javax.swing.JScrollPane();
        tblModels = new javax.swing.JTable();
        cbSubset = new javax.swing.JCheckBox();
        rbNamedSelection = new javax.swing.JRadioButton();
        comboNamedSelection = new javax.swing.JComboBox<>();
        pnlFilter = new javax.swing.JPanel();
        pnlRevisions = new javax.swing.JPanel();
        cbLockedRevisions = new javax.swing.JCheckBox();
        cbIncludeNonRevised = new javax.swing.JCheckBox();

        buttonGroup1.add(rbAllModels);
        // Default mode until loadModelsPanel or the named-query worker selects another radio in
        // the same group.
        rbAllModels.setSelected(true);
        rbAllModels.setText("All models");

        buttonGroup1.add(rbSelectedModels);
        rbSelectedModels.setText("Selected models");

        // Placeholder four-column model, replaced in loadModelsPanel by SelectModelsTableModel.
        tblModels.setModel(new javax.swing.table.DefaultTableModel(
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
        // The table starts disabled and is enabled only once "selected models" is active and
        // loading has started.
        tblModels.setEnabled(false);
        spModels.setViewportView(tblModels);

        cbSubset.setText("Include entire subset");
        cbSubset.setEnabled(false);

        buttonGroup1.add(rbNamedSelection);
        rbNamedSelection.setText("Named selection");
        // Kept disabled until the named-query worker finds at least one query.
        rbNamedSelection.setEnabled(false);

        comboNamedSelection.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        comboNamedSelection.setEnabled(false);

        javax.swing.GroupLayout pnlSelectedModelsLayout = new javax.swing.GroupLayout(pnlSelectedModels);
        pnlSelectedModels.setLayout(pnlSelectedModelsLayout);
        pnlSelectedModelsLayout.setHorizontalGroup(
            pnlSelectedModelsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSelectedModelsLayout.createSequentialGroup()
                .addGroup(pnlSelectedModelsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(rbAllModels)
                    .addComponent(rbNamedSelection))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(comboNamedSelection, javax.swing.GroupLayout.PREFERRED_SIZE, 241, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(spModels)
            .addGroup(pnlSelectedModelsLayout.createSequentialGroup()
                .addComponent(rbSelectedModels)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(cbSubset))
        );
        pnlSelectedModelsLayout.setVerticalGroup(
            pnlSelectedModelsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSelectedModelsLayout.createSequentialGroup()
                .addComponent(rbAllModels)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(pnlSelectedModelsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(rbNamedSelection)
                    .addComponent(comboNamedSelection, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(pnlSelectedModelsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(rbSelectedModels)
                    .addComponent(cbSubset))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spModels, javax.swing.GroupLayout.DEFAULT_SIZE, 176, Short.MAX_VALUE))
        );

        cbLockedRevisions.setText("Publish only locked revisions of models");

        // This label is localized here rather than in the constructor.
        cbIncludeNonRevised.setText(Babel.getInstance().getString("ModelsPanel.includeNonRevised")); // NOI18N
        cbIncludeNonRevised.setEnabled(false);

        javax.swing.GroupLayout pnlRevisionsLayout = new javax.swing.GroupLayout(pnlRevisions);
        pnlRevisions.setLayout(pnlRevisionsLayout);
        pnlRevisionsLayout.setHorizontalGroup(
            pnlRevisionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlRevisionsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlRevisionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(cbLockedRevisions)
                    .addGroup(pnlRevisionsLayout.createSequentialGroup()
                        .addGap(21, 21, 21)
                        .addComponent(cbIncludeNonRevised)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pnlRevisionsLayout.setVerticalGroup(
            pnlRevisionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlRevisionsLayout.createSequentialGroup()
                .addComponent(cbLockedRevisions)
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(cbIncludeNonRevised))
        );

        javax.swing.GroupLayout pnlFilterLayout = new javax.swing.GroupLayout(pnlFilter);
        pnlFilter.setLayout(pnlFilterLayout);
        pnlFilterLayout.setHorizontalGroup(
            pnlFilterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlFilterLayout.createSequentialGroup()
                .addGap(7, 7, 7)
                .addComponent(pnlRevisions, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlFilterLayout.setVerticalGroup(
            pnlFilterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlFilterLayout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(pnlRevisions, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlSelectedModels, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
            .addComponent(pnlFilter, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlSelectedModels, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlFilter, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Renders the title column: a model header becomes its title plus a 16-pixel type icon from
     * the profile, and any other value, such as the loading string, keeps the base renderer's
     * text.
     */
    private class SelectionTableCellRenderer extends UITableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table,
                    value, isSelected, hasFocus, row, column);
            // Tracks the table's enabled state, because the disabled table is still shown while
            // another mode is active.
            label.setForeground(table.isEnabled() ? 
                    Color.BLACK : UIColorScheme.PELRABEX_GRAY_MEDIUM);
            if (value instanceof MTModelHeader) {
                MTModelHeader model = (MTModelHeader) value;
                label.setText(model.getTitle());
                label.setIcon(filter.getHTMLProfile().getIcon(model.getType(), 16));
            }
            return label;
        }
    }

    /**
     * Two-column model over the models list and selectedModels: column 0 is a Boolean check and
     * column 1 the MTModelHeader. Its row count and contents depend on the load flags.
     */
    private class SelectModelsTableModel extends AbstractTableModel {

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public int getRowCount() {
            // while models are loading display a single placeholder row
            return isModelsLoaded ? models.size() : (isModelsLoadStarted ? 1 : 0);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (isModelsLoaded) {
                MTModelHeader model = models.get(rowIndex);
                if (columnIndex == 0) {
                    // Ticked when the model's UUID is in selectedModels, so a saved UUID with no
                    // matching loaded model just produces no row.
                    return selectedModels.contains(model.getUUID());
                } else {
                    return model;
                }
            } else {
                if (isModelsLoadStarted) {
                    // Values for the placeholder row: an unticked box and the localized "loading"
                    // text.
                    return columnIndex == 0 ? Boolean.valueOf(false) :
                        Babel.getInstance().getString("ModelsPanel.loadingModels");
                } else {
                    return columnIndex == 0 ? Boolean.valueOf(false) : "";
                }
            }
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return " ";
            } else {
                return Babel.getInstance().getString("ModelsPanel.title");
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the check column of loaded rows can be edited, so the placeholder row cannot
            // change selectedModels.
            return columnIndex == 0 && isModelsLoaded;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (isModelsLoaded && columnIndex == 0 && aValue instanceof Boolean) {
                String uuid = models.get(rowIndex).getUUID();
                // disallow removal of starting model
                if (uuid.equals(getStartModelUUID())) {
                    return;
                }
                boolean selected = (Boolean) aValue;
                boolean changed = false;
                if (selected) {
                    // add and remove report whether the set changed, so ticking an already ticked
                    // row fires no update.
                    changed = selectedModels.add(uuid);
                } else {
                    changed =  selectedModels.remove(uuid);
                }
                if (changed) {
                    fireTableRowsUpdated(rowIndex, rowIndex);
                }
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Declaring Boolean makes JTable use its check-box renderer and editor for column 0.
            return columnIndex == 0 ? Boolean.class :
                super.getColumnClass(columnIndex);
        }

        /**
         * Called once the list is in place: it forces the profile's start model into the
         * selection, then fires a full refresh so the row count changes from the placeholder to
         * the real count.
         */
        public void modelsLoaded() {
            String startModel = getStartModelUUID();
            if (startModel != null) {
                selectedModels.add(startModel);
            }
            fireTableDataChanged();
        }

        /**
         * Returns the UUID of the start model in the profile's ProfileInfoPart, or null when none
         * is set.
         */
        private String getStartModelUUID() {
            ProfileInfoPart info = filter.getHTMLProfile()
                    .getPart(ProfileInfoPart.class);
            if (info.getStartModel() != null) {
                return info.getStartModel().getUUID();
            }
            return null;
        }

    }

    /**
     * Loads every model header in the store's current workspace off the event thread, then
     * publishes the list and the selection mode on the event thread.
     */
    private class LoadModelsWorker extends SwingWorker<List<MTModelHeader>, Void> {

        public LoadModelsWorker() {
            // The constructor runs on the thread that creates the worker, here the radio listener,
            // so the placeholder row appears before the background work starts.
            isModelsLoadStarted = true;
            ((SelectModelsTableModel) tblModels.getModel()).fireTableDataChanged();
        }

        @Override
        protected List<MTModelHeader> doInBackground() throws Exception {
            List<MTModelHeader> allModels = new ArrayList<MTModelHeader>();
            MTIterator<MTModelHeader> it = filter.getHTMLProfile().getContext()
                    .getStore().getCurrentWorkspace().findModelHeaders();
            // Drains the store iterator fully, so the table gets one complete list rather than
            // showing models as they arrive.
            while (it.hasNext()) {
                allModels.add(it.next());
            }
            return allModels;
        }

        @Override
        protected void done() {
            try {
                // Any failure, including interruption, gives an empty list, so the table ends with
                // zero rows instead of keeping the placeholder.
                models = get();
            } catch (Exception ex) {
                models = new ArrayList<MTModelHeader>();
            }
            // Set before modelsLoaded fires its refresh, because the table model checks this flag
            // before reading models.
            isModelsLoaded = true;
            ((SelectModelsTableModel) tblModels.getModel()).modelsLoaded();
            // The user may have switched modes during the load, so the table is enabled and the
            // filter set to LIST or SUBSET only if "selected models" is still chosen.
            if (rbSelectedModels.isSelected()) {
                tblModels.setEnabled(true);
                if (cbSubset.isSelected()) {
                    filter.setModelSelection(ContentSelection.SUBSET);
                } else {
                    filter.setModelSelection(ContentSelection.LIST);
                }
            }
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    /**
     * Components created by initComponents and used by the constructor, the listeners and both
     * workers.
     */
    private javax.swing.JCheckBox cbIncludeNonRevised;
    private javax.swing.JCheckBox cbLockedRevisions;
    private javax.swing.JCheckBox cbSubset;
    /**
     * Declared raw, so it can take both the placeholder string model and the MTNamedQuery model
     * without casts.
     */
    private javax.swing.JComboBox comboNamedSelection;
    private javax.swing.JPanel pnlRevisions;
    private javax.swing.JScrollPane spModels;
    private javax.swing.JPanel pnlFilter;
    private javax.swing.JPanel pnlSelectedModels;
    private javax.swing.JRadioButton rbAllModels;
    private javax.swing.JRadioButton rbNamedSelection;
    private javax.swing.JRadioButton rbSelectedModels;
    private javax.swing.JTable tblModels;
    // End of variables declaration//GEN-END:variables
}
