/*
 * Shows entities as a two-column table, a checkbox column and a title column, whose rows are
 * loaded once in the background. The table moves through three models: an empty one from
 * construction, a one-row loading placeholder once load is called, and the entity model installed
 * on the Swing thread when loading finishes. Subclasses supply titles, IDs, icons, the loading
 * itself and the default selection. Selection is kept in a boolean array parallel to the entity
 * list, and each accepted checkbox change is reported to registered ChangeListeners. Reading
 * selected IDs yields an empty list, and setting them does nothing, until loading has finished.
 */
package se.pelrabex.mt.selectors;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.table.UISelectAllTableHeader;

public abstract class EntitySelector<T> extends JTable {

    /**
     * Set by the first load call and never cleared, so later load calls do nothing.
     */
    private boolean loadStarted = false;

    private List<T> entities;

    /**
     * One flag per entity, indexed like entities; rows forced by alwaysSelected count as selected
     * whatever their flag.
     */
    private boolean[] selected;

    private WidgetFactory widgetFactory;

    /**
     * Rows whose entity passes this predicate are shown selected and cannot be changed; empty
     * means no row is forced.
     */
    private Optional<Predicate> alwaysSelected = Optional.empty();

    public abstract String getTitle(T entity);

    public abstract Long getID(T entity);

    public abstract Icon getIcon(T entity, boolean selected);

    public abstract List<T> loadEntities();

    public abstract boolean isSelectedByDefault();


    public EntitySelector() {
        super.setModel(new EmptyModel());
    }

    public void setAlwaysSelected(Predicate alwaysSelected) {
        this.alwaysSelected = Optional.ofNullable(alwaysSelected);
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    /**
     * Subclasses return true to forbid deselecting the last selected row; EntityModel.setValueAt
     * enforces it.
     */
    public boolean isSelectionRequired() {
        return false;
    }

    /**
     * The ID for row i comes from entities.get(i), so the result follows the loaded list order and
     * includes rows forced by the always-selected predicate.
     */
    public synchronized List<Long> getSelectedEntities() {
        List<Long> list = new ArrayList<>();
        if (loadStarted && entities != null) {
            EntityModel model = (EntityModel) getModel();
            for (int i = 0; i < model.getRowCount(); i++) {
                if (model.isSelected(i)) {
                    list.add(getID(entities.get(i)));
                }
            }
        }
        return list;
    }

    /**
     * Each row goes through the model's setValueAt, so forced rows are skipped and the
     * required-selection rule applies in row order. Example: with selection required and rows A
     * and B selected, an empty collection clears A (two selected) but keeps B (only one left). A
     * change event fires for each accepted row, even when the value is unchanged.
     */
    public synchronized void setSelectedEntities(Collection<Long> selected) {
        if (loadStarted && entities != null) {
            EntityModel model = (EntityModel) getModel();
            for (int row = 0; row < model.getRowCount(); row++) {
                // Column 1 of the entity model returns the entity itself; the ID is boxed back to
                // Long for the contains lookup.
                long id = getID((T) model.getValueAt(row, 1));
                model.setValueAt(selected.contains(id), row, 0);
            }
        }
    }

    public synchronized void load(Runnable swingCallBack) {
        if (!loadStarted) {
            loadStarted = true;
            // The loading placeholder stays until the worker's done step installs the entity model
            // on the Swing thread.
            setModel(new LoadingModel());
            new LoadWorker(swingCallBack).execute();
        }
    }

    protected void fireChange() {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener cl : listenerList.getListeners(ChangeListener.class)) {
            cl.stateChanged(evt);
        }
    }

    private class LoadWorker extends SwingWorker<List<T>, Void> {

        private final Runnable callback;

        public LoadWorker(Runnable callback) {
            this.callback = callback;
        }

        @Override
        protected List<T> doInBackground() throws Exception {
            // Runs on a SwingWorker background thread, so loadEntities must not touch Swing
            // components.
            return loadEntities();
        }

        @Override
        protected void done() {
            try {
                // get() rethrows a failure in loadEntities as ExecutionException, which is
                // rethrown below as a RuntimeException on the Swing thread; the callback is then
                // not run and the loading placeholder stays.
                entities = get();
                selected = new boolean[entities.size()];
                if (EntitySelector.this.isSelectedByDefault()) {
                    for (int i = 0; i < selected.length; i++) {
                        selected[i] = true;
                    }
                }
                // setModel rebuilds the columns from the new model when columns are auto-created,
                // the JTable default, so the column settings below must come after it. Column 0
                // reports Boolean, which gives it JTable's default checkbox renderer and editor.
                setModel(new EntityModel());
                getColumnModel().getColumn(0).setMaxWidth(50);
                getColumnModel().getColumn(0).setHeaderRenderer(new UISelectAllTableHeader(getTableHeader()));
                getColumnModel().getColumn(1).setCellRenderer(new EntityRenderer());
                // Listeners and the callback run only after the entity model is in place, so they
                // can already read the selection.
                fireChange();
                if (callback != null) {
                    callback.run();
                }
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private class EmptyModel extends AbstractTableModel {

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
            return "   ";
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

    }

    private class LoadingModel extends AbstractTableModel {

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
            return Babel.getInstance().getString("EntitySelector.loading");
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

    private class EntityModel extends AbstractTableModel {

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public int getRowCount() {
            return entities.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            T value = entities.get(rowIndex);
            // Column 0 yields the selected flag and column 1 the raw entity, which EntityRenderer
            // turns into a title and icon.
            return columnIndex == 0 ? isSelected(rowIndex) : value;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "  " : Babel.getInstance().getString("EntitySelector.title");
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the checkbox column is editable, and not on rows forced by the always-selected
            // predicate.
            return columnIndex == 0 && !isAlwaysSelected(rowIndex);
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                boolean value = (Boolean) aValue;
                if (isAlwaysSelected(rowIndex)) {
                    return;
                }
                // When a selection is required, the last selected row cannot be deselected
                if (value || !isSelectionRequired() || getSelectionCount() > 1) {
                    // Forced rows count toward getSelectionCount, so with one forced row and one
                    // checked row, the checked row can still be cleared.
                    selected[rowIndex] = (Boolean) aValue;
                    EntitySelector.this.fireChange();
                    // Both notifications follow the array update, so listeners and the repaint see
                    // the new flag.
                    fireTableDataChanged();
                }
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return columnIndex == 0 ? Boolean.class : super.getColumnClass(columnIndex);
        }

        private int getSelectionCount() {
            int c = 0;
            for (int row = 0; row < getRowCount(); row++) {
                if (isSelected(row)) {
                    c++;
                }
            }
            return c;
        }

        private boolean isSelected(int row) {
            return isAlwaysSelected(row) || selected[row];
        }

        private boolean isAlwaysSelected(int row) {
            T entity = entities.get(row);
            return alwaysSelected.isPresent() && alwaysSelected.get().test(entity);
        }
    }

    private class EntityRenderer extends UITableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // isSelected here is the table's row-selection state, passed to getIcon as its
            // selected argument; it is not the checkbox flag.
            JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (column == 1) {
                lbl.setText(EntitySelector.this.getTitle((T) value));
                lbl.setIcon(EntitySelector.this.getIcon((T) value, isSelected));
            }
            return lbl;
        }

    }

}
