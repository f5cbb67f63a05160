/*
 * Shows a scrollable one-column checklist table, with a loading animation until a background load
 * of all IDs and selected IDs fills the ChecklistModel, after which the table replaces the
 * animation. Setup runs once, on the first addNotify: it installs one mouse handler, pushes the
 * visible row count to the model on resize and model changes, and starts the load. Filtering asks
 * the data source for matching IDs on a SwingWorker and installs a row filter on the table's
 * sorter, dropping results for a filter that has since changed. Mouse handling maps view rows to
 * model rows, keeps hover state in the renderer, and sends left clicks to an edit popup, a remove
 * action or a selection toggle.
 */
package se.pelrabex.mt.ui.checklist.impl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;
import se.pelrabex.mt.ui.checklist.UIChecklistEditor;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

class ChecklistList<ID, T> extends JScrollPane {

    private static final Logger LOG = Logger.getLogger(ChecklistList.class.getName());

    private final UIChecklistDataSource<ID, T> dataSource;
    private final ChecklistRenderer<T> renderer;
    private final SelectedListModel<ID, T> selectedModel;
    private final JTable table;
    private final UIChecklistEditor<T> editor;
    private final Predicate<T> removeAction;
    /**
     * Started with the loading panel in createLoadingPanel and stopped in loadAllIDs once the rows
     * are in the model.
     */
    private final UIBarsLoadIcon loadingIcon = new UIBarsLoadIcon(new Dimension(64, 64), 4);
    /**
     * Guards initialize so that re-adding this component to a hierarchy does not register the
     * listeners twice or reload the data.
     */
    private boolean initialized = false;
    /**
     * In multi-select mode the table uses a different cell renderer, shows only the selected IDs
     * as rows, ignores toggle clicks and mirrors removals into selectedModel.
     */
    private boolean multiSelectMode;

    public ChecklistList(ChecklistModel<ID, T> listModel, UIChecklistDataSource<ID, T> dataSource,
            ChecklistRenderer<T> renderer, SelectedListModel<ID, T> selectedModel, UIChecklistEditor<T> editor,
            Predicate<T> removeAction, boolean multiSelectMode) {
        this.multiSelectMode = multiSelectMode;
        this.dataSource = dataSource;
        this.renderer = renderer;
        this.selectedModel = selectedModel;
        // createTable reads multiSelectMode to pick the renderer, so that field must already be
        // assigned.
        this.table = createTable(listModel);
        this.editor = editor;
        this.removeAction = removeAction;
        // The table itself is swapped into the viewport only in loadAllIDs done().
        setViewportView(createLoadingPanel());
    }

    @Override
    public void addNotify() {
        // The superclass call comes first, and the flag makes the setup run only on the first
        // attachment.
        super.addNotify();
        if (!initialized) {
            initialized = true;
            initialize();
        }
    }

    public void scrollToTop() {
        // A small rectangle at the origin makes the viewport scroll so the first row is at the
        // top.
        table.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
    }

    /**
     * Holds the filter text with all whitespace removed, for example "ab c" becomes "abc"; a null
     * argument is stored as null.
     */
    private String filter = "";

    public void setFilter(String filter) {
        this.filter = filter != null ? filter.replaceAll("\\s+", "") : filter;
        @SuppressWarnings("unchecked")
        TableRowSorter<ChecklistModel<ID, T>> sorter
                = (TableRowSorter<ChecklistModel<ID, T>>) table.getRowSorter();
        // Tests the argument rather than the field; a null or blank argument clears the row filter
        // at once, so every row shows again.
        if (filter != null && !filter.isBlank()) {
            new SwingWorker<Set<ID>, Void>() {
                @Override
                protected Set<ID> doInBackground() throws Exception {
                    return dataSource.loadFilteredIDs(filter.replaceAll("\\s+", ""));
                }

                @Override
                protected void done() {
                    // A result for a filter that has since been replaced is discarded.
                    if (!Objects.equals(getFilter(), filter.replaceAll("\\s+", ""))) {
                        return;
                    }
                    // For example, typing "a" then "ab" starts two workers; if the worker for "a"
                    // finishes after the field is "ab", its done() returns early and its IDs are
                    // never applied.
                    try {
                        Set<ID> filteredIDs = get();
                        // The sorter re-runs the filter over every model row, hiding rows whose ID
                        // is not in the returned set.
                        sorter.setRowFilter(new SourceListRowFilter(filteredIDs));

                    } catch (ExecutionException ex) {
                        // On failure the previous row filter stays in place.
                        LOG.log(Level.SEVERE, "Failed to filter checklist", ex.getCause());

                    } catch (InterruptedException ex) {
                        LOG.warning("Checklist filter failed");
                    }
                }
            }.execute();

        } else {
            sorter.setRowFilter(null);
        }
    }

    public String getFilter() {
        return filter;
    }

    @SuppressWarnings("unchecked")
    private JTable createTable(ChecklistModel<ID, T> model) {
        JTable table = new JTable(model);
        // The sorter is needed twice: setFilter casts getRowSorter to TableRowSorter, and the
        // mouse handler converts view rows to model rows.
        table.setRowSorter(new TableRowSorter<>(model));
        table.setDefaultRenderer(ChecklistItem.class, multiSelectMode ? new MaintenanceRolesChecklistandSelectedCellRenderer(renderer) : new ChecklistAndSelectedCellRenderer(renderer));
        table.setTableHeader(null);
        // visibleRectChanged divides by this row height to work out how many rows fit.
        table.setRowHeight(30);
        table.setShowGrid(false);
        return table;
    }

    private JPanel createLoadingPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(new JLabel(loadingIcon, JLabel.CENTER), BorderLayout.CENTER);
        loadingIcon.start(panel);
        return panel;
    }

    /**
     * Listeners are installed before the load starts, so the model change from setRows already
     * triggers visibleRectChanged.
     */
    private void initialize() {
        initializeSourceTable();
        initializeScrollPane();
        loadAllIDs();
    }

    private void initializeSourceTable() {
        // Remove all mouse listeners
        for (MouseListener existingListener : table.getMouseListeners()) {
            table.removeMouseListener(existingListener);
        }
        for (MouseMotionListener existingListener : table.getMouseMotionListeners()) {
            table.removeMouseMotionListener(existingListener);
        }
        // With every earlier listener removed, only this handler reacts to the mouse, and one
        // instance serves both roles so the hover state is shared.
        MouseHandler handler = new MouseHandler();
        table.addMouseListener(handler);
        table.addMouseMotionListener(handler);
    }

    private void initializeScrollPane() {
        // A resized scroll pane shows a different number of rows, so the count is recomputed.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                visibleRectChanged();
            }
        });
        // Deferred until queued layout events have run, when the table may already have a visible
        // height.
        SwingUtilities.invokeLater(() -> {
            visibleRectChanged();
        });
        // Rows set, removed or changed in the model also trigger a recount.
        table.getModel().addTableModelListener(e -> visibleRectChanged());
    }

    private void visibleRectChanged() {
        Rectangle visibleRect = table.getVisibleRect();
        // Before layout the height is zero; skipping that case keeps the model from being told
        // that no rows are visible.
        if (visibleRect.height > 0) {
            // Rounding up counts a partly visible row, for example a height of 95 with rows 30
            // high gives ceil(3.17) = 4.
            int visibleRows = (int) Math.ceil((double) visibleRect.height / table.getRowHeight());
            ((ChecklistModel<ID, T>) table.getModel()).setVisibleRows(visibleRows);
        }
    }

    private void loadAllIDs() {
        new SwingWorker<List, Void>() {
            @SuppressWarnings("unchecked")
            @Override
            protected List doInBackground() throws Exception {
                List<ID> allIDs = dataSource.loadAllIDs();
                Set<ID> selectedIDs = dataSource.loadSelectedIDs();
                // On the first selected ID that is missing from allIDs, the set is rebuilt to keep
                // only known IDs and the loop stops; for example, all IDs [1, 2, 3] with selected
                // {2, 5} gives {2}.
                for (ID id : selectedIDs) {
                    if (!allIDs.contains(id)) {
                        selectedIDs = selectedIDs.stream().filter(allIDs::contains).collect(Collectors.toSet());
                        LOG.warning("ChecklistList found a selected ID not in all IDs: %s not in %s".formatted(selectedIDs, allIDs));
                        break;
                    }
                }

                // Two results travel in one raw list: index 0 holds all IDs and index 1 holds the
                // selected set, and done() unpacks them by position.
                return Arrays.asList(allIDs, selectedIDs);
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void done() {
                try {
                    List list = get();
                    // In multi-select mode the rows are only the selected IDs, copied into a list
                    // in the set's iteration order; otherwise they are all IDs.
                    List<ID> allIDs = multiSelectMode ? List.copyOf((Set<ID>) list.get(1)) : (List<ID>) list.get(0);
                    Set<ID> selectedIDs = (Set<ID>) list.get(1);
                    ((ChecklistModel<ID, T>) table.getModel()).setRows(allIDs, selectedIDs);
                    // The model is filled before the table is shown, so the table never appears
                    // empty while data is still loading.
                    loadingIcon.stop();
                    setViewportView(table);

                } catch (ExecutionException ex) {
                    // A load failure is rethrown on the event thread, and the loading panel stays
                    // in the viewport.
                    throw new RuntimeException("Failed to load ids in checklist", ex.getCause());

                } catch (InterruptedException ex) {
                    LOG.log(Level.SEVERE, "Received interrupted exception when loading ids");
                }
            }

        }.execute();
    }

    /**
     * Maps each model row index to its ID through the model and keeps the row only if the ID is in
     * the set, so an empty set hides every row.
     */
    private class SourceListRowFilter extends RowFilter<ChecklistModel<ID, T>, Integer> {

        private final Set<ID> filteredIDs;

        public SourceListRowFilter(Set<ID> filteredIDs) {
            this.filteredIDs = Objects.requireNonNull(filteredIDs, "filteredIDs can not be null");
        }

        @Override
        public boolean include(Entry<? extends ChecklistModel<ID, T>, ? extends Integer> entry) {
            ChecklistModel<ID, T> model = entry.getModel();
            int rowIndex = entry.getIdentifier();
            ID id = model.getID(rowIndex);
            return filteredIDs.contains(id);
        }

    }

    /**
     * The popup opens at the click point, in table coordinates.
     */
    private void editValue(ChecklistItem<ID, T> row, Point p) {
        Window w = SwingUtilities.getWindowAncestor(this);
        JComponent editorComponent = editor.getEditorComponent(row.getValue());
        // Both confirming and hiding the popup save the edit, while cancelling is handed to the
        // editor.
        UIPopup popup = new UIPopup(w, true, true) {
            @Override
            protected void onConfirm() {
                saveEdits();
            }

            @Override
            protected boolean isInputValid() {
                return editor.isInputValid();
            }

            @Override
            protected void onCancel() {
                editor.onCancel();
            }

            @Override
            protected void onHide() {
                saveEdits();
            }

            private void saveEdits() {
                // An empty Optional from onOk means there is nothing to save; otherwise the future
                // is awaited off the event thread, and the row is updated on the event thread in
                // done(), where a failure is rethrown.
                editor.onOk().ifPresent(future -> {
                    new SwingWorker<T, Void>() {
                        @Override
                        protected T doInBackground() throws Exception {
                            return future.get();
                        }

                        @Override
                        protected void done() {
                            try {
                                row.setValue(get());
                            } catch (ExecutionException | InterruptedException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    }.execute();
                });
            }
        };
        popup.add(editorComponent);
        // The popup stays open while the editor reports invalid input.
        popup.setCloseOnValidationError(false);
        popup.show(table, p.x, p.y);
    }

    /**
     * Records which zone the pointer was last over, so renderer updates and repaints happen only
     * when the zone changes.
     */
    private enum RepaintState {
        HOVER_EDIT, HOVER_REMOVE, HOVER_NONE
    }

    private class MouseHandler implements MouseListener, MouseMotionListener {

        private final ChecklistModel<ID, T> model;

        private RepaintState repaintState = RepaintState.HOVER_NONE;

        public MouseHandler() {
            this.model = (ChecklistModel<ID, T>) table.getModel();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Acts only on a left-button release that ends inside the table.
            if (e.getButton() == MouseEvent.BUTTON1 && e.getComponent().contains(e.getPoint())) {
                int viewRow = table.rowAtPoint(e.getPoint());
                // The view index is converted because the row filter makes view and model indices
                // differ.
                int modelRow = table.convertRowIndexToModel(viewRow);
                final ChecklistItem<ID, T> row = model.getRow(modelRow);

                // The edit zone wins over the remove zone, and both act only on rows that have a
                // value; any other click falls through to the toggle.
                if (isPointOverEdit(viewRow, modelRow, e.getPoint())) {
                    row.getValue().ifPresent(value -> editValue(row, e.getPoint()));

                } else if (isPointOverRemove(viewRow, modelRow, e.getPoint())) {
                    row.getValue().ifPresent(value -> {
                        // Rows are removed only if removeAction returns true; in multi-select mode
                        // selectedModel loses the row at the same model index as well.
                        if (removeAction.test(value)) {
                            if (multiSelectMode) {
                                selectedModel.removeRow(modelRow);
                            }
                            model.removeRow(modelRow);
                        }
                    });

                } else {
                    // Toggling happens only for a real row and only in single-select mode; the
                    // repaint shows the new check state.
                    if (modelRow > -1 && !multiSelectMode) {
                        row.setSelected(!row.isSelected());
                        table.repaint();
                    }
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // NOOP
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // NOOP
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            // The hover item becomes the row's value, or null when the pointer is over no row or a
            // row without a value.
            int viewRow = table.rowAtPoint(e.getPoint());
            int modelRow = table.convertRowIndexToModel(viewRow);
            final T item;
            if (modelRow >= 0 && modelRow < table.getModel().getRowCount()) {
                @SuppressWarnings("unchecked")
                ChecklistItem<ID, T> row = (ChecklistItem<ID, T>) table.getModel().getValueAt(modelRow, 0);
                item = row.getValue().orElse(null);

            } else {
                item = null;
            }
            renderer.setHoverItem(item);
            table.repaint();
        }

        @Override
        public void mouseExited(MouseEvent e) {
            renderer.setHoverItem(null);
            table.repaint();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // NOOP
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            int viewRow = table.rowAtPoint(e.getPoint());
            int modelRow = table.convertRowIndexToModel(viewRow);
            final T item;
            if (modelRow >= 0 && modelRow < table.getModel().getRowCount()) {
                @SuppressWarnings("unchecked")
                ChecklistItem<ID, T> row = (ChecklistItem<ID, T>) table.getModel().getValueAt(modelRow, 0);
                item = row.getValue().orElse(null);

            } else {
                item = null;
            }
            // Repaints only when the hovered item changes, or when the pointer leaves every row.
            if (item != null && !renderer.isHoverItem(item)) {
                renderer.setHoverItem(item);
                table.repaint();

            } else if (item == null) {
                renderer.setHoverItem(null);
                table.repaint();
            }
            // Each branch resets the other zone in the renderer, and the CHECKLIST context tells
            // the renderer which view is meant.
            if (isPointOverEdit(viewRow, modelRow, e.getPoint())) {
                if (repaintState != RepaintState.HOVER_EDIT) {
                    renderer.setHoveringEdit(item, ChecklistRenderer.RenderContext.CHECKLIST);
                    renderer.setHoveringRemove(null, ChecklistRenderer.RenderContext.CHECKLIST);
                    table.repaint();
                }
                repaintState = RepaintState.HOVER_EDIT;

            } else if (isPointOverRemove(viewRow, modelRow, e.getPoint())) {
                if (repaintState != RepaintState.HOVER_REMOVE) {
                    renderer.setHoveringEdit(null, ChecklistRenderer.RenderContext.CHECKLIST);
                    renderer.setHoveringRemove(item, ChecklistRenderer.RenderContext.CHECKLIST);
                    table.repaint();
                }
                repaintState = RepaintState.HOVER_REMOVE;

            } else {

                if (repaintState != RepaintState.HOVER_NONE) {
                    renderer.setHoveringEdit(null, ChecklistRenderer.RenderContext.CHECKLIST);
                    renderer.setHoveringRemove(null, ChecklistRenderer.RenderContext.CHECKLIST);
                    table.repaint();
                }
                repaintState = RepaintState.HOVER_NONE;
            }
        }

        @SuppressWarnings("unchecked")
        private boolean isPointOverEdit(int viewRow, int modelRow, Point p) {
            // Returns false out of bounds, for rows without a value, and when the table's default
            // renderer is not a ChecklistAndSelectedCellRenderer; otherwise it tests the edit
            // rectangle of the cell in column 0 at the view row.
            if (viewRow >= 0 && modelRow >= 0 && modelRow < table.getModel().getRowCount()) {
                ChecklistItem<ID, T> item = (ChecklistItem<ID, T>) table.getModel().getValueAt(modelRow, 0);
                T value = item.getValue().orElse(null);
                if (value != null) {
                    TableCellRenderer renderer = table.getDefaultRenderer(ChecklistItem.class);
                    if (renderer instanceof ChecklistAndSelectedCellRenderer r) {
                        Optional<Rectangle> editRectOp = r.getEditRect(table, value, viewRow, 0);
                        if (editRectOp.isPresent() && editRectOp.get().contains(p)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @SuppressWarnings("unchecked")
        private boolean isPointOverRemove(int viewRow, int modelRow, Point p) {
            // Uses the same checks as isPointOverEdit but tests the remove rectangle.
            if (viewRow >= 0 && modelRow >= 0 && modelRow < table.getModel().getRowCount()) {
                ChecklistItem<ID, T> item = (ChecklistItem<ID, T>) table.getModel().getValueAt(modelRow, 0);
                T value = item.getValue().orElse(null);
                if (value != null) {
                    TableCellRenderer renderer = table.getDefaultRenderer(ChecklistItem.class);
                    if (renderer instanceof ChecklistAndSelectedCellRenderer r) {
                        Optional<Rectangle> removeRectOp = r.getRemoveRect(table, value, viewRow, 0);
                        if (removeRectOp.isPresent() && removeRectOp.get().contains(p)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

}
