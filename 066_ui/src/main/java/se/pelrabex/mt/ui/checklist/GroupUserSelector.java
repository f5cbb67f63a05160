/*
 * Shows groups and users together in one checklist table, with groups from the data source given
 * to the superclass and users from a second source appended after them. load puts up a placeholder
 * model, cancels any running load and starts a worker that fetches both lists off the event thread
 * and installs a GroupUserModel on the event thread. The worker's done then sets up the three
 * columns, a select-all header and a listener that toggles a row's check box when the row is
 * selected. The renderer draws an icon and title in column 1 and a description in column 2,
 * choosing the group or the user viewer by the value's type.
 */
package se.pelrabex.mt.ui.checklist;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.table.UISelectAllTableHeader;

public class GroupUserSelector extends EntitySelector {
    /**
     * Second source of rows; when null, loadEntities and filterEntities list groups only.
     */
    private final UIChecklistDataSource<String, MTUser> userData;
    private final UIChecklistItemViewer<MTUser> userViewer;
    /**
     * Kept so the next finished load can detach it before adding a new one; null until the first
     * load completes.
     */
    private ListSelectionListener rowToggleListener = null;


    public GroupUserSelector(UIChecklistDataSource<String, MTGroup> groupData,
                             UIChecklistItemViewer<MTGroup> groupViewer,
                             UIChecklistDataSource<String, MTUser> userData,
                             UIChecklistItemViewer<MTUser> userViewer) {
        super(groupData, groupViewer);
        this.userData = userData;
        this.userViewer = userViewer;
    }

    /**
     * The user getters delegate to the user viewer, while group rows use the inherited getters, as
     * the renderer shows.
     */
    public String getUserTitle(MTUser entity) {
        return userViewer.getTitle(entity);
    }

    public Icon getUserIcon(MTUser entity) {
        return userViewer.getIcon(entity);
    }

    public String getUserDescription(MTUser entity) {
        return userViewer.getDescription(entity);
    }

    /**
     * Loads every group, then every user, into one list in that order. An exception from either
     * source prints a stack trace and returns an empty list, so a failure on the users also hides
     * the groups.
     */
    public List<Object> loadEntities() {
        try {
            var items = new ArrayList<Object>(dataSource.loadItemsFromIDs(dataSource.loadAllIDs()));
            if (userData != null) {
                items.addAll(userData.loadItemsFromIDs(userData.loadAllIDs()));
            }
            return items;
        } catch (Exception e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Same order and error handling as loadEntities, but limited to the IDs matching searchText.
     * Each ID set is copied into a list for loadItemsFromIDs, so row order follows the set's
     * iteration order.
     */
    public List<Object> filterEntities(String searchText) {
        try {
            var items = new ArrayList<Object>(dataSource.loadItemsFromIDs(List.copyOf(dataSource.loadFilteredIDs(searchText))));
            if (userData != null) {
                items.addAll(userData.loadItemsFromIDs(List.copyOf(userData.loadFilteredIDs(searchText))));
            }
            return items;
        } catch (Exception e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Synchronized on this selector, so two callers cannot replace loadWorker at the same time.
     * The loading model shows at once, and an unfinished earlier worker is cancelled with
     * interruption so that its done skips setup.
     */
    public synchronized EntitySelector.LoadWorker load() {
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
        protected List<Object> doInBackground() throws Exception {
            // Runs off the event thread. The model is installed through invokeAndWait, so the
            // table only changes on the event thread and this worker returns after the model is in
            // place. A load cancelled by a newer one, on the event thread, leaves the rows and the
            // model to that one.
            List<Object> loaded = loadEntities();
            SwingUtilities.invokeAndWait(() -> {
                if (!isCancelled()) {
                    entities = loaded;
                    dataModel = new GroupUserModel();
                    setModel(dataModel);
                }
            });
            return loaded;
        }

        @Override
        protected void done() {
            // get rethrows a cancellation as CancellationException, which is ignored so a
            // superseded load leaves the columns alone. A failure in doInBackground arrives as
            // ExecutionException and is rethrown unchecked on the event thread.
            try {
                get();
                // Headers, widths and renderers are set again after every load because each load
                // installs a new model. Column 0 holds the check boxes.
                getColumnModel().getColumn(0)
                        .setHeaderRenderer(new UISelectAllTableHeader(getTableHeader()));
                setShowGrid(false);

                // Check-box column at most 25 px wide, title column 150 to 250 px, description
                // column 200 to 400 px.
                getColumnModel().getColumn(0).setMaxWidth(25);
                getColumnModel().getColumn(1).setMinWidth(150);
                getColumnModel().getColumn(1).setMaxWidth(250);
                getColumnModel().getColumn(1).setCellRenderer(new GroupUserRenderer());
                getColumnModel().getColumn(2).setMinWidth(200);
                getColumnModel().getColumn(2).setMaxWidth(400);
                getColumnModel().getColumn(2).setCellRenderer(new GroupUserRenderer());
                // With single selection the minimum selection index and the selected row are the
                // same row, and the toggle listener reads one and writes the other.
                setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

                // Removing the previous listener first stops reloads from stacking listeners. Two
                // stacked listeners would each flip the same box, so one click would leave it
                // unchanged.
                getSelectionModel().removeListSelectionListener(rowToggleListener);
                rowToggleListener = new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                        if (!lsm.isSelectionEmpty()) {
                            // Flips column 0 of the selected row: a cell reading false becomes
                            // true and any other value becomes false, so selecting an unchecked
                            // row checks it.
                            if (getModel().getValueAt(lsm.getMinSelectionIndex(), 0).equals(false)) {
                                getModel().setValueAt(true, getSelectedRow(), 0);
                            } else {
                                getModel().setValueAt(false, getSelectedRow(), 0);
                            }
                        }
                    }
                };
                getSelectionModel().addListSelectionListener(rowToggleListener);
                resizeColumns();
                // Tells change listeners only after the new rows and columns are in place.
                fireChange();
            } catch (CancellationException ignored) {
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Each override forwards unchanged to the superclass placeholder model.
     */
    private class LoadingModel extends EntitySelector.LoadingModel {

        @Override
        public int getColumnCount() {
            return super.getColumnCount();
        }

        @Override
        public int getRowCount() {
            return super.getRowCount();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return super.getValueAt(rowIndex, columnIndex);
        }

        @Override
        public String getColumnName(int column) {
            return super.getColumnName(column);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return super.isCellEditable(rowIndex, columnIndex);
        }
    }

    /**
     * Each override forwards unchanged to EntitySelector.EntityModel.
     */
    private class GroupUserModel extends EntitySelector.EntityModel {

        @Override
        public int getColumnCount() {
            return super.getColumnCount();
        }

        @Override
        public int getRowCount() {
            return super.getRowCount();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return super.getValueAt(rowIndex, columnIndex);
        }

        @Override
        public String getColumnName(int column) {
            return super.getColumnName(column);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return super.isCellEditable(rowIndex, columnIndex);
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            super.setValueAt(aValue, rowIndex, columnIndex);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return super.getColumnClass(columnIndex);
        }

        @Override
        public void setPreSelected(Collection subEntities) {
            super.setPreSelected(subEntities);
        }
    }

    private class GroupUserRenderer extends UITableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Starts from the base renderer's label and then sets its icon and text. A value that
            // is neither a group nor a user gets no icon and empty text.
            JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            Icon icon = null;
            String title = "";
            String desc = "";
            // Column 1 shows icon and title; groups go through the inherited viewer getters and
            // users through the user viewer.
            if (column == 1) {
                if (value instanceof MTGroup) {
                    icon = GroupUserSelector.this.getIcon(value);
                    title = GroupUserSelector.this.getTitle(value);
                } else if (value instanceof MTUser) {
                    icon = getUserIcon((MTUser) value);
                    title = getUserTitle((MTUser) value);
                }
                lbl.setIcon(icon);
                lbl.setText(title);
            } else if (column == 2) {
                if (value instanceof MTGroup) {
                    desc = GroupUserSelector.this.getDescription(value);
                } else if (value instanceof MTUser) {
                    desc = getUserDescription((MTUser) value);
                }
                lbl.setText(desc);
                lbl.setForeground(UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
            }
            return lbl;
        }
    }

}
