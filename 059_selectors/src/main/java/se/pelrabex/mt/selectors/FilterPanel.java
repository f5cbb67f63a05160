/*
 * Provides a Swing panel of revision filters: a locked-revisions checkbox with a dependent
 * include-initial-revisions option, and category and status checkboxes that each drive a checklist
 * table. The category and status lists are fetched from the store's current repository on
 * background SwingWorkers. This happens the first time the matching filter is switched on, or when
 * loadCategories or loadStatuses is called. Until a worker's done step installs its table model,
 * the table holds an empty DefaultTableModel and the getters and setters fall back to defaults or
 * do nothing. In both table models row 0 is the "none" entry and rows 1..n map to the fetched
 * items, and every checkbox toggle or table edit notifies registered ChangeListeners through
 * fireChange.
 */
package se.pelrabex.mt.selectors;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.URLS;

/**
 * Panel whose public getters read filter state straight from its widgets and table models, so
 * callers should read it on the Swing event thread after a change notification.
 */
public class FilterPanel extends JPanel {
    
    /**
     * Read only by the two workers, which ask it for its current repository when they run, so a
     * load reflects whichever repository is current at that moment.
     */
    private final MTStore store;
    /**
     * Set to true when the category load starts, not when it finishes, and never reset, so the
     * categories are fetched at most once per panel.
     */
    private boolean categoriesLoaded = false;
    /**
     * Same rule as categoriesLoaded, for statuses: true from the moment the status load is
     * started.
     */
    private boolean statusesLoaded = false;

    /**
     * Creates new form FilterPanel
     */
    public FilterPanel(MTStore store) {
        // The store must be set before any load can start, because the workers read it from the
        // background thread.
        this.store = store;
        initComponents();
        // Replaces the four-column placeholder model built in initComponents with an empty model,
        // so the table stays blank and every "instanceof CategoriesModel" check fails until the
        // worker installs the real model.
        tblCategories.setModel(new DefaultTableModel());
        tblCategories.setRowHeight(20);
        // Checking the box starts the lazy category load, and loadCategories ignores repeat calls.
        // Unchecking keeps the loaded rows and their ticks, so they come back as they were if the
        // box is checked again.
        cbCategories.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    loadCategories(null);
                }
                // Runs on both select and deselect, so listeners hear about every toggle,
                // including the ones caused by clearFilters and by loadCategories.
                fireChange();
            }
        });

        tblStatuses.setModel(new DefaultTableModel());
        tblStatuses.setRowHeight(20);
        cbStatus.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
                // The statusesLoaded test here repeats the guard inside loadStatuses, so a second
                // SELECTED event starts no second worker either way.
                if (e.getStateChange() == ItemEvent.SELECTED && !statusesLoaded) {
                    loadStatuses(null);
                }
                fireChange();
            }
        });
        
        cbLockedRevisions.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Keeps the initial-revisions option enabled only while locked-revisions-only is
                // checked. Its own ticked state survives being disabled, but
                // isIncludeInitialRevisions reports false while it is disabled.
                cbIncludeInitialRevisions.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
                fireChange();
            }
        });
        
        cbIncludeInitialRevisions.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
                fireChange();
            }
        });
        
    }
    
    /**
     * Listeners go into the listenerList inherited from JComponent under the ChangeListener type,
     * which is where fireChange looks them up.
     */
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    /**
     * Each setSelected that actually changes a box fires that box's item listener and so one
     * change event. Loaded lists and their ticks are kept, and the initial-revisions box is only
     * disabled, not unticked.
     */
    public void clearFilters() {
        cbLockedRevisions.setSelected(false);
        
        cbCategories.setSelected(false);
        
        cbStatus.setSelected(false);
    }
    
    public boolean isLockedRevisionsOnly() {
        return cbLockedRevisions.isSelected();
    }
    
    public void setLockedRevisionsOnly(boolean value) {
        cbLockedRevisions.setSelected(value);
    }
    
    public boolean isIncludeInitialRevisions() {
        // A ticked but disabled box counts as false, so the option only matters while locked
        // revisions are filtered.
        return cbIncludeInitialRevisions.isEnabled() && cbIncludeInitialRevisions.isSelected();
    }
    
    /**
     * Sets the tick even while the box is disabled, and the value only shows up once locked
     * revisions are switched on.
     */
    public void setIncludeInitialRevisions(boolean value) {
        cbIncludeInitialRevisions.setSelected(value);
    }

    public boolean isFilterOnCategories() {
        return cbCategories.isSelected();
    }

    /**
     * Returns true when category filtering is off, and also while the categories are still
     * loading. An unfiltered or not-yet-loaded list therefore never excludes uncategorised
     * revisions.
     */
    public boolean isIncludeNoCategory() {
        if (!isFilterOnCategories()) {
            return true;
        }
        if (tblCategories.getModel() instanceof CategoriesModel) {
            CategoriesModel model = (CategoriesModel) tblCategories.getModel();
            return model.isIncludeNoCategory();
        }
        return true;
    }
    public void setIncludeNoCategory(boolean value) {
        // Does nothing before a load has started. Between the start of the load and the worker's
        // done step the model is still the empty one, so the instanceof check drops the value as
        // well. To set it reliably, call this from the callback passed to loadCategories.
        if (!categoriesLoaded) {
            return;
        }
        if (tblCategories.getModel() instanceof CategoriesModel) {
            // Row 0 is the "no category" row, and CategoriesModel.setValueAt ignores the column,
            // so this sets includeNoCategory and fires one change event.
            tblCategories.getModel().setValueAt(value, 0, 0);
        }
    }
    
    /**
     * Returns an empty array until the model is installed. It reports ticked categories whether or
     * not the category checkbox is on, and the order is that of the model's HashSet.
     */
    public MTCategoryHeader[] getSelectedCategories() {
        if (tblCategories.getModel() instanceof CategoriesModel) {
            CategoriesModel model = (CategoriesModel) tblCategories.getModel();
            return model.getSelectedCategories().toArray(new MTCategoryHeader[0]);
        }
        return new MTCategoryHeader[0];
    }
    
    /**
     * Has the same timing limits as setIncludeNoCategory. Each row from 1 up is ticked exactly
     * when its header is in the collection, going by that collection's contains and so usually by
     * equals. Row 0 is left alone, and every row fires its own change event, so n categories give
     * n notifications.
     */
    public void setSelectedCategories(Collection<MTCategoryHeader> selected) {
        if (!categoriesLoaded) {
            return;
        }
        if (tblCategories.getModel() instanceof CategoriesModel) {
            CategoriesModel model = (CategoriesModel) tblCategories.getModel();
            for (int row=1; row<model.getRowCount(); row++) {
                Object val = model.getValueAt(row, 1);
                model.setValueAt(selected.contains(val), row, 0);
            }
        }
    }

    public boolean isFilterOnStatus() {
        return cbStatus.isSelected();
    }

    /**
     * Returns true when status filtering is off or the status model is not installed yet,
     * mirroring isIncludeNoCategory.
     */
    public boolean isIncludeNoStatus() {
        if (!isFilterOnStatus()) {
            return true;
        }
        if (tblStatuses.getModel() instanceof StatusesModel) {
            StatusesModel model = (StatusesModel) tblStatuses.getModel();
            return model.isIncludeNoStatus();
        }
        return true;
    }
    
    public void setIncludeNoStatus(boolean value) {
        // Ignored before the load starts, and also dropped by the instanceof check while the
        // worker is still running.
        if (!statusesLoaded) {
            return;
        }
        if (tblStatuses.getModel() instanceof StatusesModel) {
            tblStatuses.getModel().setValueAt(value, 0, 0);
        }
    }
    
    /**
     * The statusesLoaded check makes no difference to the result, because before loading the model
     * is never a StatusesModel anyway. Either way the result is an empty array.
     */
    public MTStatusHeader[] getSelectedStatuses() {
        if (!statusesLoaded) {
            return new MTStatusHeader[0];
        }
        if (tblStatuses.getModel() instanceof StatusesModel) {
            StatusesModel model = (StatusesModel) tblStatuses.getModel();
            return model.getSelectedStatuses().toArray(new MTStatusHeader[0]);
        }
        return new MTStatusHeader[0];
    }

    /**
     * Ticks rows 1..n by membership in the collection. It has the same timing limits as
     * setSelectedCategories and fires one change event per row.
     */
    public void setSelectedStatuses(Collection<MTStatusHeader> selected) {
        if (!statusesLoaded) {
            return;
        }
        if (tblStatuses.getModel() instanceof StatusesModel) {
            StatusesModel model = (StatusesModel) tblStatuses.getModel();
            for (int row=1; row<model.getRowCount(); row++) {
                Object val = model.getValueAt(row, 1);
                model.setValueAt(selected.contains(val), row, 0);
            }
        }
    }
    
    /**
     * The flag is set before setSelected(true) on purpose. The item listener that setSelected
     * triggers calls back into this method, and the flag makes that nested call return at once
     * instead of starting a second worker. The callback runs on the Swing thread after the model
     * is installed, and only if loading succeeds.
     */
    public void loadStatuses(Runnable swingCallback) {
        if (!statusesLoaded) {
            statusesLoaded = true;
            cbStatus.setSelected(true);
            new LoadStatusesWorker(swingCallback).execute();
        }
    }

    /**
     * Same sequence as loadStatuses. Setting the flag first stops the cbCategories listener from
     * starting a second worker, and when the box was already checked setSelected fires no event at
     * all.
     */
    public void loadCategories(Runnable swingCallback) {
        if (!categoriesLoaded) {
            categoriesLoaded = true;
            cbCategories.setSelected(true);
            new LoadCategoriesWorker(swingCallback).execute();
        }
    }

    /**
     * One ChangeEvent, with this panel as its source, is shared by all listeners and delivered
     * synchronously in the order getListeners returns them.
     */
    protected void fireChange() {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener cl : listenerList.getListeners(ChangeListener.class)) {
            cl.stateChanged(evt);
        }
    }
    
    /**
     * Fetches category headers off the Swing thread, then installs a CategoriesModel on the Swing
     * thread.
     */
    private class LoadCategoriesWorker extends SwingWorker<List<MTCategoryHeader>, Void> {

        private final Runnable callback;
        
        public LoadCategoriesWorker(Runnable callback) {
            this.callback = callback;
        }
        
        @Override
        protected List<MTCategoryHeader> doInBackground() throws Exception {
            List<MTCategoryHeader> result = new ArrayList<>();
            // Copies whatever findCategoryHeaders yields into a new list, and that list becomes
            // the model's backing list.
            for (MTCategoryHeader category : store.getCurrentRepository().findCategoryHeaders()) {
                result.add(category);
            }
            return result;
        }
        
        @Override
        protected void done() {
            try {
                // get() returns the background result or throws. setModel rebuilds the table's
                // columns, so the width and renderer below must be set after it or they would be
                // lost.
                tblCategories.setModel(new CategoriesModel(get()));
                tblCategories.getColumnModel().getColumn(0).setMaxWidth(50);
                // Column 1 holds either a header or, on row 0, the localised "no category" string.
                // Headers are shown by title, and every row, row 0 included, gets the same icon.
                tblCategories.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        if (value instanceof MTCategoryHeader) {
                            setText(((MTCategoryHeader)value).getTitle());
                        }
                        setIcon(new ImageIcon(URLS.createURL("icon:o16/pin2.png"))); 
                        return this;
                    }
                });
                // Runs only when the model was installed. After a failure the flag stays true, so
                // no later call retries the load.
                if (callback != null) {
                    callback.run();
                }
            } catch (InterruptedException | ExecutionException ex) {
                // An interrupted or failed fetch is only logged, and the table keeps its empty
                // model.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    /**
     * Two-column checklist: column 0 is an editable Boolean tick and column 1 is the category.
     * With 3 categories it has 4 rows, and row 2 shows categories.get(1) with the tick
     * selectedCategories.get(1).
     */
    private class CategoriesModel extends AbstractTableModel {

        private boolean includeNoCategory = false;
        /**
         * Parallel to categories: the same size and index for index, all false at first.
         */
        private final List<Boolean> selectedCategories;
        private final List<MTCategoryHeader> categories;
        
        public CategoriesModel(List<MTCategoryHeader> categories) {
            this.categories = categories;
            selectedCategories = new ArrayList<>();
            for (int i = 0; i < categories.size(); i++) {
                selectedCategories.add(false);
            }
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            // Blank headers for both columns.
            return "";
        }

        @Override
        public int getRowCount() {
            // The extra row is the "no category" entry at index 0.
            return categories.size() + 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return isSelected(rowIndex);
            }
            MTCategoryHeader category = getCategory(rowIndex);
            // For row 0 this returns the localised text looked up from Babel under the noCategory
            // key, and for every other row the header itself, which the renderer turns into its
            // title.
            return category == null ? Babel.getInstance()
                .getString("ModelSelector.noCategory") : category;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Declaring Boolean for column 0 makes JTable draw and edit that column as a checkbox.
            // Column 1 gets AbstractTableModel's default class.
            return columnIndex == 0 ? Boolean.class : super.getColumnClass(columnIndex);
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Expects a Boolean and ignores the column, which is harmless since only column 0 is
            // editable. The panel-level change is fired after the cell update so the table
            // repaints and listeners are told.
            setSelected(rowIndex, (Boolean) aValue);
            fireTableCellUpdated(rowIndex, columnIndex);
            fireChange();
        }

        public boolean isIncludeNoCategory() {
            return includeNoCategory;
        }
        
        /**
         * The loop walks selectedCategories by index and picks the header at the same index.
         * Headers that are equal collapse into one entry in the set.
         */
        public Set<MTCategoryHeader> getSelectedCategories() {
            Set<MTCategoryHeader> result = new HashSet<>();
            for (int i=0; i<selectedCategories.size(); i++) {
                if (selectedCategories.get(i)) {
                    result.add(categories.get(i));
                }
            }
            return result;
        }
        
        private boolean isSelected(int row) {
            // Row 0 maps to includeNoCategory and row r to index r-1. Row 1 is therefore the first
            // category.
            return row == 0 ? includeNoCategory :
                    selectedCategories.get(row - 1);
        }
        
        private void setSelected(int row, boolean value) {
            if (row == 0) {
                includeNoCategory = value;
            } else {
                selectedCategories.set(row-1, value);
            }
        }
        
        /**
         * Row 0 has no category, so it returns null, and getValueAt turns that null into the "no
         * category" label.
         */
        private MTCategoryHeader getCategory(int row) {
            return row == 0 ? null : categories.get(row - 1);
        }
    }
    /**
     * Fetches status headers off the Swing thread, then installs a StatusesModel on the Swing
     * thread.
     */
    private class LoadStatusesWorker extends SwingWorker<List<MTStatusHeader>, Void> {

        private final Runnable callback;
        
        public LoadStatusesWorker(Runnable callback) {
            this.callback = callback;
        }
        
        @Override
        protected List<MTStatusHeader> doInBackground() throws Exception {
            // Unlike the category worker, this one hands the repository's list straight to the
            // model without copying it.
            return store.getCurrentRepository().findStatusHeaders();
        }
        
        @Override
        protected void done() {
            try {
                // Columns are configured after setModel for the same reason as for categories:
                // setModel recreates the columns.
                tblStatuses.setModel(new StatusesModel(get()));
                tblStatuses.getColumnModel().getColumn(0).setMaxWidth(50);
                // Statuses are shown by title with their own icon. The row-0 string keeps its text
                // and also gets the icon.
                tblStatuses.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        if (value instanceof MTStatusHeader) {
                            setText(((MTStatusHeader)value).getTitle());
                        }
                        setIcon(new ImageIcon(URLS.createURL("icon:o16/pin.png"))); 
                        return this;
                    }
                });
                // Skipped when the fetch fails, so a callback that applies saved selections never
                // runs in that case.
                if (callback != null) {
                    callback.run();
                }
            } catch (InterruptedException | ExecutionException ex) {
                // A failure is logged and the table keeps its empty model. statusesLoaded stays
                // true.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Has the same row layout as CategoriesModel: row 0 is "no status" and row r is
     * statuses.get(r-1), with the tick in column 0.
     */
    private class StatusesModel extends AbstractTableModel {

        private boolean includeNoStatus = false;
        private final List<Boolean> selectedStatuses;
        private final List<MTStatusHeader> statuses;
        
        /**
         * Keeps the list it is given as its backing list and starts with every status unticked.
         */
        public StatusesModel(List<MTStatusHeader> categories) {
            this.statuses = categories;
            selectedStatuses = new ArrayList<>();
            for (int i = 0; i < categories.size(); i++) {
                selectedStatuses.add(false);
            }
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return "";
        }

        @Override
        public int getRowCount() {
            return statuses.size() + 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return isSelected(rowIndex);
            }
            MTStatusHeader status = getStatus(rowIndex);
            // Row 0 shows the localised noStatus text, and the other rows show the status header.
            return status == null ? Babel.getInstance()
                .getString("ModelSelector.noStatus") : status;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return columnIndex == 0 ? Boolean.class : super.getColumnClass(columnIndex);
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Expects a Boolean and ignores the column. It repaints the cell and then notifies the
            // panel's listeners.
            setSelected(rowIndex, (Boolean) aValue);
            fireTableCellUpdated(rowIndex, columnIndex);
            fireChange();
        }

        public boolean isIncludeNoStatus() {
            return includeNoStatus;
        }
        
        /**
         * Returns a new set on each call, so callers can change it without affecting the model.
         */
        public Set<MTStatusHeader> getSelectedStatuses() {
            Set<MTStatusHeader> result = new HashSet<>();
            for (int i=0; i<selectedStatuses.size(); i++) {
                if (selectedStatuses.get(i)) {
                    result.add(statuses.get(i));
                }
            }
            return result;
        }
        
        private boolean isSelected(int row) {
            // Row 0 maps to includeNoStatus and row r to selectedStatuses index r-1.
            return row == 0 ? includeNoStatus :
                    selectedStatuses.get(row - 1);
        }
        
        private void setSelected(int row, boolean value) {
            if (row == 0) {
                includeNoStatus = value;
            } else {
                selectedStatuses.set(row-1, value);
            }
        }
        
        private MTStatusHeader getStatus(int row) {
            return row == 0 ? null : statuses.get(row - 1);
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

        // Creates the four checkboxes and the two tables, each table wrapped in its own scroll
        // pane.
        cbCategories = new javax.swing.JCheckBox();
        cbLockedRevisions = new javax.swing.JCheckBox();
        cbStatus = new javax.swing.JCheckBox();
        spCategories = new javax.swing.JScrollPane();
        tblCategories = new javax.swing.JTable();
        spStatuses = new javax.swing.JScrollPane();
        tblStatuses = new javax.swing.JTable();
        cbIncludeInitialRevisions = new javax.swing.JCheckBox();

        cbCategories.setText(Babel.getInstance().getString("ModelSelector.filterOnCategories")); // NOI18N
        cbCategories.setBorder(null);

        cbLockedRevisions.setText(Babel.getInstance().getString("ModelSelector.lockedRevisions")); // NOI18N
        cbLockedRevisions.setBorder(null);

        cbStatus.setText(Babel.getInstance().getString("ModelSelector.filterOnStatus")); // NOI18N
        cbStatus.setBorder(null);

        // Placeholder four-column model, replaced in the constructor before the panel is shown.
        tblCategories.setModel(new javax.swing.table.DefaultTableModel(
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
        spCategories.setViewportView(tblCategories);

        tblStatuses.setModel(new javax.swing.table.DefaultTableModel(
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
        spStatuses.setViewportView(tblStatuses);

        cbIncludeInitialRevisions.setText(Babel.getInstance().getString("ModelSelector.includeInitialRevisions")); // NOI18N
        // Starts disabled, matching the unchecked locked-revisions box. After that the
        // cbLockedRevisions listener keeps the two in step.
        cbIncludeInitialRevisions.setEnabled(false);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally the two table scroll panes stretch to the panel width, while the checkboxes
        // keep their natural width on the left, with locked and initial revisions side by side.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(spCategories, javax.swing.GroupLayout.DEFAULT_SIZE, 272, Short.MAX_VALUE)
            .addComponent(spStatuses, javax.swing.GroupLayout.DEFAULT_SIZE, 272, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(cbLockedRevisions)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cbIncludeInitialRevisions))
                    .addComponent(cbCategories)
                    .addComponent(cbStatus))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically it stacks the revision checkboxes, then the category box and its table at a
        // fixed preferred height of 74, then the status box and its table at 78.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(cbLockedRevisions)
                    .addComponent(cbIncludeInitialRevisions))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cbCategories)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spCategories, javax.swing.GroupLayout.PREFERRED_SIZE, 74, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cbStatus)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spStatuses, javax.swing.GroupLayout.PREFERRED_SIZE, 78, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox cbCategories;
    /**
     * Enabled only while cbLockedRevisions is checked.
     */
    private javax.swing.JCheckBox cbIncludeInitialRevisions;
    private javax.swing.JCheckBox cbLockedRevisions;
    private javax.swing.JCheckBox cbStatus;
    private javax.swing.JScrollPane spCategories;
    private javax.swing.JScrollPane spStatuses;
    /**
     * Holds either the empty DefaultTableModel or, once loaded, a CategoriesModel, and the getters
     * and setters tell the two apart with instanceof.
     */
    private javax.swing.JTable tblCategories;
    /**
     * Holds the empty model until LoadStatusesWorker installs a StatusesModel.
     */
    private javax.swing.JTable tblStatuses;
    // End of variables declaration//GEN-END:variables
}
