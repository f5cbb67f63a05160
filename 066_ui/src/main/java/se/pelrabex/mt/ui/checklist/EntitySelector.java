/*
 * Shows a list of checkable entities in a JTable, loaded from a UIChecklistDataSource and drawn
 * through a UIChecklistItemViewer. load() installs a one-row placeholder model and starts a
 * LoadWorker. That worker fetches all items in the background, installs an EntityModel on the
 * event thread, and then sets up the columns, the click-to-toggle listener and the column widths.
 * filter() starts a FilterWorker that first waits for any running load and then swaps in the
 * filtered rows. Checked state lives in the shared selected list and is matched by entity
 * equality, so it survives reloads and filtering. Each check or uncheck notifies the
 * ChangeListeners held in the table's listenerList.
 */
package se.pelrabex.mt.ui.checklist;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.table.UISelectAllTableHeader;

public class EntitySelector<ID, T> extends JTable {

    private static final Logger LOG = Logger.getLogger(EntitySelector.class.getName());

    /**
     * Rows shown by EntityModel. It is reassigned by each LoadWorker and FilterWorker and is null
     * until the first load assigns it.
     */
    protected List<T> entities;
    /**
     * Checked entities in the order they were checked. Loading and filtering leave it untouched.
     */
    protected List<T> selected;


    protected final UIChecklistDataSource<ID, T> dataSource;
    protected final UIChecklistItemViewer<T> viewer;

    /**
     * Null until a load installs it, so preSelectEntities and removeEntities do nothing before
     * then.
     */
    protected EntityModel dataModel;

    SwingWorker<List<T>, Void> filterWorker = null;
    LoadWorker loadWorker = null;
    /**
     * Kept so that each finished load can remove the listener it added earlier; otherwise repeated
     * loads would stack listeners that toggle the same row several times.
     */
    private ListSelectionListener rowToggleListener = null;

    public EntitySelector(final UIChecklistDataSource<ID, T> dataSource, final UIChecklistItemViewer<T> viewer) {
        super();
        setModel(new LoadingModel());
        this.dataSource = dataSource;
        this.viewer = viewer;
        selected = new ArrayList<>();
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }

    public String getTitle(T entity) {
        return viewer.getTitle(entity);
    }

    public Icon getIcon(T entity) {
        return viewer.getIcon(entity);
    }

    public String getDescription(T entity) {
        return viewer.getDescription(entity);
    }

    /**
     * Entities not currently among the rows are skipped; each one found is checked and fires a
     * change.
     */
    public synchronized void preSelectEntities(Collection<T> preSelected) {
        if (dataModel != null) {
            dataModel.setPreSelected(preSelected);
        }
    }

    public synchronized void removeEntities(Collection<T> subEntities) {
        if (dataModel != null) {
            dataModel.removeEntities(subEntities);
        }
    }

    public ID getID(T entity) {
        return dataSource.getIDFromItem(entity);
    }

    /**
     * Loads all items from the underlying data source.
     *
     * @return List with T, empty if loading fails
     */
    public List<T> loadEntities() {
        // IDs are loaded first and then resolved to items. Any exception is printed, and an empty
        // immutable list is returned instead.
        try {
            List<ID> ids = dataSource.loadAllIDs();
            return dataSource.loadItemsFromIDs(ids);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    public List<T> filterEntities(String filter) {
        try {
            Set<ID> ids = dataSource.loadFilteredIDs(filter);
            // List.copyOf turns the ID set into a list in the set's iteration order. It throws on
            // a null ID, which the catch turns into an empty result.
            return dataSource.loadItemsFromIDs(List.copyOf(ids));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    public void addChangeListener(ChangeListener l) {
        // Uses JComponent's shared EventListenerList, keyed by ChangeListener.class, so these
        // listeners are kept apart from the table's own.
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    public boolean isSelectionRequired() {
        return false;
    }

    public void selectAll() {
        // Each row goes through setValueAt, so n rows produce n change events and n table
        // refreshes.
        for (int row = 0; row < getRowCount(); row++) {
            setValueAt(true, row, 0);
        }
    }

    public void selectNone() {
        for (int row = 0; row < getRowCount(); row++) {
            setValueAt(false, row, 0);
        }
    }

    public void clearSelected() {
        // Clears the checks silently: no change event is fired and the table is not repainted.
        selected.clear();
    }

    public synchronized List<T> getSelectedEntities() {
        // Returns the live list, so the caller sees later checks and can change it.
        return selected;
    }

    public synchronized List<T> getUnselectedEntities() {
        // Returns the rows that are not checked, in row order, as an unmodifiable list.
        return entities.stream().filter(e -> !selected.contains(e)).toList();
    }

    public synchronized LoadWorker load() {
        // The placeholder is installed even when a running load is reused; that load replaces it
        // when it installs its model.
        setModel(new LoadingModel());
        if (loadWorker != null && !loadWorker.isDone()) {
            return loadWorker;
        }
        loadWorker = new LoadWorker();
        loadWorker.execute();
        return loadWorker;
    }

    public synchronized void filter(String filterString) {
        // cancel(true) interrupts the older filter, whose done() then gets a CancellationException
        // and leaves the rows alone.
        if (filterWorker != null && !filterWorker.isDone()) {
            filterWorker.cancel(true);
        }
        filterWorker = new FilterWorker(filterString);
        filterWorker.execute();
    }

    private synchronized LoadWorker runningLoad() {
        // Takes the same lock as load(), so FilterWorker sees the worker that load() most recently
        // stored.
        return loadWorker != null && !loadWorker.isDone() ? loadWorker : null;
    }

    protected void fireChange() {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener cl : listenerList.getListeners(ChangeListener.class)) {
            cl.stateChanged(evt);
        }
    }

    public class LoadWorker extends SwingWorker<List<T>, Void> {
        @Override
        protected List<T> doInBackground() throws Exception {
            // The rows are loaded off the event thread. The model is then installed and waited for
            // with invokeAndWait, so the three columns exist before done() configures them.
            entities = loadEntities();
            dataModel = new EntityModel();
            SwingUtilities.invokeAndWait(() -> setModel(dataModel));
            return entities;
        }

        @Override
        protected void done() {
            try {
                get();
                // Columns 0 to 2 are the checkbox, title and description columns of EntityModel.
                getColumnModel().getColumn(0).setHeaderRenderer(new UISelectAllTableHeader(getTableHeader()));
                setShowGrid(false);
                getColumnModel().getColumn(0).setMaxWidth(25);
                getColumnModel().getColumn(1).setMinWidth(150);
                getColumnModel().getColumn(1).setMaxWidth(250);
                getColumnModel().getColumn(1).setCellRenderer(new EntityRenderer());
                getColumnModel().getColumn(2).setMinWidth(200);
                getColumnModel().getColumn(2).setMaxWidth(400);
                getColumnModel().getColumn(2).setCellRenderer(new EntityRenderer());
                setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                getSelectionModel().removeListSelectionListener(rowToggleListener);
                rowToggleListener = new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                        if (!lsm.isSelectionEmpty()) {
                            // With single selection, the minimum index is the clicked row. Its
                            // checkbox value is flipped, so clicking a row toggles its check.
                            if (getModel().getValueAt(lsm.getMinSelectionIndex(), 0).equals(false)) {
                                getModel().setValueAt(true, getSelectedRow(), 0);
                            } else {
                                getModel().setValueAt(false, getSelectedRow(), 0);
                            }
                        }
                    }
                };
                getSelectionModel().addListSelectionListener(rowToggleListener);
                // Widths are fitted to the loaded rows, and then listeners are told the list is
                // ready.
                resizeColumns();
                fireChange();
            } catch (CancellationException cancellationException) {
                // cancelled, nothing to show
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }


    private class FilterWorker extends SwingWorker<List<T>, Void> {

        private final String filterString;

        public FilterWorker(String filterString) {
            super();
            this.filterString = filterString;
        }

        @Override
        protected List<T> doInBackground() throws Exception {
            // A load still running puts all its rows in when it ends, so the filter waits for it,
            // and for the load that replaced it if it was cancelled.
            for (LoadWorker load = runningLoad(); load != null; load = runningLoad()) {
                try {
                    load.get();
                } catch (CancellationException replaced) {
                    // the newer load is waited for next
                }
            }
            // A null or blank filter reloads all entities instead of filtering.
            return filterString != null && !filterString.isBlank() ? filterEntities(filterString) : loadEntities();
        }

        @Override
        protected void done() {
            try {
                // Swaps the row data into the existing model, which the load that doInBackground
                // waited for put in place. Checked state survives because it is held in selected,
                // not in the rows.
                entities = get();
                // Only the row data changes here; the model and the column setup from the load
                // stay in place.
                dataModel.fireTableDataChanged();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            } catch(CancellationException cancellationException) {
                // superseded by a newer filter
            }
        }
    }

    /**
     * A table model with one empty column and no rows that cannot be edited.
     */
    protected class EmptyModel extends AbstractTableModel {

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public int getRowCount() {
            return 0;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return null;
        }

        @Override
        public String getColumnName(int column) {
            return "";
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }

    /**
     * Placeholder shown while loading: one blank, non-editable row under a header of spaces.
     */
    protected class LoadingModel extends AbstractTableModel {

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public int getRowCount() {
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return "";
        }

        @Override
        public String getColumnName(int column) {
            return "   ";
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

    }

    /**
     * Column 0 holds the check state taken from selected. Columns 1 and 2 both hold the entity
     * itself, which EntityRenderer turns into icon and title, and description.
     */
    protected class EntityModel extends AbstractTableModel {
        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public int getRowCount() {
            // Reads the entities field at call time, so a reassignment by a worker shows after the
            // next table refresh.
            return entities.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            T value = entities.get(rowIndex);
            return columnIndex == 0 ? isSelected(value) : value;
        }

        @Override
        public String getColumnName(int column) {
            return "  ";
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0;
        }

        @Override
        public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
            // Edits to other columns are ignored. Checking an entity twice leaves only one entry
            // in selected.
            if (columnIndex == 0) {
                final boolean value = (Boolean) aValue;
                final T id = getEntityByRow(rowIndex);
                if (value) {
                    if (!selected.contains(id)) {
                        selected.add(id);
                    }
                } else {
                    selected.remove(id);
                }
                fireChange();
                fireTableDataChanged();
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Reporting Boolean for column 0 makes JTable draw and edit that column as a checkbox.
            return columnIndex == 0 ? Boolean.class : super.getColumnClass(columnIndex);
        }

        private int getRowByValue(Object value) {
            // Scans from the last row upward and returns the last row whose cell equals the value.
            // For example, rows [a, b, a] searched for a give 2. Column 0 holds a Boolean, so only
            // the entity columns can match an entity. The result is -1 when nothing matches.
            for (int i = getRowCount() - 1; i >= 0; --i) {
                for (int j = getColumnCount() - 1; j >= 0; --j) {
                    if (getValueAt(i, j).equals(value)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        public void setPreSelected(Collection<T> subEntities) {
            subEntities.forEach(entity -> {
                int rowIndex = getRowByValue(entity);
                if (rowIndex != -1) {
                    setValueAt(true, rowIndex, 0);
                }
            });
        }

        /**
         * Each removed entity is unchecked first, firing a change, and then taken out of the rows.
         * Entities not among the rows are only passed to removeAll.
         */
        public void removeEntities(Collection<T> subEntities) {
            subEntities.forEach(entity -> {
                int rowIndex = getRowByValue(entity);
                if (rowIndex != -1) {
                    setValueAt(false, getRowByValue(entity), 0);
                }
            });
            entities.removeAll(subEntities);
        }

        private boolean isSelected(T entity) {
            return selected.contains(entity);
        }

    }

    private T getEntityByRow(final int row) {
        // Maps a view row index to the model index before looking up the entity.
        return entities.get(convertRowIndexToModel(row));
    }

    protected class EntityRenderer extends UITableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Column 0 is not handled here; it keeps JTable's Boolean renderer. The description is
            // drawn in the scheme's medium-dark gray.
            if (column == 1) {
                lbl.setIcon(getIcon((T) value));
                lbl.setText(getTitle((T) value));
            } else if (column == 2) {
                lbl.setText(getDescription((T) value));
                lbl.setForeground(UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
            }
            return lbl;
        }
    }

    protected void resizeColumns() {
        // Starts at column 1, leaving the checkbox column at the width set by load. Each column
        // grows from its minimum width to its widest rendered cell plus the intercell spacing, but
        // never past its maximum. For example, with a minimum of 150 and a maximum of 250, cells
        // of 120 and 180 give 180 plus the spacing. A cell of 300 caps the width at 250 and stops
        // the scan.
        for (int column = 1; column < this.getColumnCount(); column++) {
            TableColumn tableColumn = this.getColumnModel().getColumn(column);
            int preferredColumnWidth = tableColumn.getMinWidth();
            int maxColumnWidth = tableColumn.getMaxWidth();

            for (int row = 0; row < this.getRowCount(); row++) {
                TableCellRenderer cellRenderer = this.getCellRenderer(row, column);
                Component component = this.prepareRenderer(cellRenderer, row, column);

                int preferredCellWidth = component.getPreferredSize().width + this.getIntercellSpacing().width;
                preferredColumnWidth = Math.max(preferredColumnWidth, preferredCellWidth);

                // Break if we have reached the maximum width
                if (preferredColumnWidth >= maxColumnWidth) {
                    preferredColumnWidth = maxColumnWidth;
                    break;
                }
            }

            // Set the preferred width
            tableColumn.setPreferredWidth(preferredColumnWidth);
        }
    }
}
