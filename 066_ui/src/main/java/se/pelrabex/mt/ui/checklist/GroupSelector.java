/*
 * Shows MTPermissionGroup entries in two columns, a checkbox and an icon with its title, built on
 * EntitySelector with raw types. Columns auto-resize to the table width. Unlike the base class,
 * load() cancels a running load and starts a new one rather than reusing it. The newer worker
 * installs its rows and model only if it was not cancelled, so only the latest load decides what
 * is shown.
 */
package se.pelrabex.mt.ui.checklist;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.table.UISelectAllTableHeader;

public class GroupSelector extends EntitySelector {

    /**
     * Separate from the base class's private field of the same name; this one tracks the listener
     * added by this class's done().
     */
    private ListSelectionListener rowToggleListener = null;

    public GroupSelector(UIChecklistDataSource dataSource, UIChecklistItemViewer viewer) {
        super(dataSource, viewer);
        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    }

    @Override
    public synchronized EntitySelector.LoadWorker load() {
        // Shows the placeholder, then cancels and interrupts any running load so that the newer
        // one owns the result.
        setModel(new LoadingModel());
        if (loadWorker != null && !loadWorker.isDone()) {
            loadWorker.cancel(true);
        }
        loadWorker = new LoadWorker();
        loadWorker.execute();
        return loadWorker;
    }

    public class LoadWorker extends EntitySelector.LoadWorker {
        @Override
        protected List<MTPermissionGroup> doInBackground() throws Exception {
            List<MTPermissionGroup> loaded = loadEntities();
            // A load cancelled by a newer one, on the event thread, leaves the rows and the model
            // to that one.
            SwingUtilities.invokeAndWait(() -> {
                // A cancelled worker still returns its loaded list, but done() then gets a
                // CancellationException from get() and sets nothing up.
                if (!isCancelled()) {
                    entities = loaded;
                    dataModel = new GroupModel();
                    setModel(dataModel);
                }
            });
            return loaded;
        }

        @Override
        protected void done() {
            try {
                get();
                // Only columns 0 and 1 are set up. Unlike the base done(), this one does not
                // resize columns or fire a change.
                getColumnModel().getColumn(0).setHeaderRenderer(new UISelectAllTableHeader(getTableHeader()));
                setShowGrid(false);
                getColumnModel().getColumn(0).setMaxWidth(25);
                getColumnModel().getColumn(1).setCellRenderer(new GroupRenderer());
                setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                getSelectionModel().removeListSelectionListener(rowToggleListener);
                // Clicking a row flips its checkbox in the same way as the base class's listener.
                rowToggleListener = e1 -> {
                    ListSelectionModel lsm = (ListSelectionModel) e1.getSource();
                    if (!lsm.isSelectionEmpty()) {
                        if (getModel().getValueAt(lsm.getMinSelectionIndex(), 0).equals(false)) {
                            getModel().setValueAt(true, getSelectedRow(), 0);
                        } else {
                            getModel().setValueAt(false, getSelectedRow(), 0);
                        }
                    }
                };
                getSelectionModel().addListSelectionListener(rowToggleListener);
            } catch(CancellationException cancellationException) {
                // superseded by a newer load
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Reuses EntityModel's data and check handling but hides the description column.
     */
    private class GroupModel extends EntityModel {
        @Override
        public int getColumnCount() {
            return 2;
        }
    }

    private class GroupRenderer extends UITableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Draws icon and title for any column it is set on; only column 1 gets this renderer.
            lbl.setIcon(getIcon(value));
            lbl.setText(getTitle(value));
            return lbl;
        }
    }
}
