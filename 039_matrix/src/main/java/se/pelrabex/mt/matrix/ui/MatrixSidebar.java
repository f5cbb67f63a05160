/*
 * Shows the stored matrices as a one-column list in a side panel, with toolbar and popup actions
 * to reload, create, open, copy, rename and remove them. Each row holds a Matrix object. Loading
 * and every call to the service run in SwingWorkers, and the results are applied to the shared
 * table model on the event thread in done(). The panel also listens to the matrix service and to
 * the store's language events to keep the list current. Opening a matrix goes through the Binder,
 * which reuses an existing editor page or creates a MatrixEditor. The current table selection
 * decides which actions are enabled and which matrices they act on.
 */
package se.pelrabex.mt.matrix.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.matrix.service.MatrixService;
import se.pelrabex.mt.matrix.service.MatrixServiceListener;
import se.pelrabex.mt.matrix.storage.Matrix;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.AlphaNumComparator;
import se.pelrabex.mt.ui.UICellEditor;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.search.UITableFilterField;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class MatrixSidebar extends JPanel implements MatrixServiceListener {

    /**
     * Resource bundle that supplies every label, tooltip and dialog text used in this panel.
     */
    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    /**
     * Created in setupToolBar and enabled only when exactly one row is selected. It is shared by
     * the popup menu and the Enter key binding.
     */
    private Action editAction;
    private Action copyAction;
    private Action removeAction;

    /**
     * The table model.
     */
    private final MatrixTableModel model;

    /**
     * The service.
     */
    private final MatrixService service;

    /**
     * The shell.
     */
    private final Shell shell;

    /**
     * The binder.
     */
    private final AtomicReference<Binder> binder = new AtomicReference<>();

    /**
     * The MT store.
     */
    private final MTStore store;

    private final DrawableIconFactory drawableIconFactory;

    /**
     * The model extensions.
     */
    private final Set<ModelExtension> modelExtensions;

    /**
     * Query providers handed to each new editor model. The set is copied so it can change while
     * this panel is in use.
     */
    private final Set<MTQueryProvider> queryProviders;

    private final JFrame parent;

    /**
     * Replaced with a new instance each time the filter text changes. It stays null until the
     * first edit of the filter field.
     */
    private TableRowSorter<MatrixTableModel> sorter;
    private final ContentSelectorFactory contentSelectorFactory;

    /**
     * Creates a MatrixSidebar.
     *
     * @param matrixService the matrix service.
     */
    public MatrixSidebar(MatrixService matrixService, Binder binder,
            Shell shell, MTStore store, DrawableIconFactory drawableIconFactory,
            Set<ModelExtension> modelExtensions, Set<MTQueryProvider> queryProviders, JFrame parent, ContentSelectorFactory contentSelectorFactory) {
        // Must run first, because every later step uses the table, scroll pane and toolbar that
        // this call creates.
        initComponents();

        this.service = matrixService;
        this.binder.set(binder);
        this.shell = shell;
        this.store = store;
        this.drawableIconFactory = drawableIconFactory;
        this.parent = parent;
        // Copy-on-write sets let add/remove calls run while the same sets are being iterated to
        // build editor models.
        this.modelExtensions = new CopyOnWriteArraySet<>(modelExtensions);
        this.queryProviders = new CopyOnWriteArraySet<>(queryProviders);
        this.contentSelectorFactory = contentSelectorFactory;
        // The table has no header or grid, so each row reads as a plain list entry.
        matrixScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        matrixTable.setShowGrid(false);
        matrixTable.setTableHeader(null);

        // Creates editAction, copyAction and removeAction. The listeners and key bindings set up
        // below refer to them, so this must come before them.
        setupToolBar();
        model = new MatrixTableModel();
        matrixTable.setModel(model);
        // Registers for add, remove, save and refresh callbacks. These keep the model in step with
        // changes made anywhere in the service.
        service.addMatrixModelListener(this);
        store.addLanguageListener(languageListener);

        // Loads the first list in the background. Until that finishes, the table is empty.
        refresh();

        matrixTable.setDefaultRenderer(Object.class, new UITableCellRenderer() {
            // This method is called each time a cell in a column
            // using this renderer needs to be rendered.
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                // 'value' is value contained in the cell located at
                // (row, column)
                super.getTableCellRendererComponent(table, value, isSelected,
                        hasFocus, row, column);
                
                // Only Matrix cells get the title, the larger font and the table icon. Any other
                // value keeps the base renderer's output.
                if (value instanceof Matrix) {
                    Matrix matrix = (Matrix)value;
                    setFont(getFont().deriveFont(14f));
                    setText(matrix.getTitle());
                    setIcon(new HiDpiIcon(URLS.createURL("icon:t24/table.png")));
                }

                return this;
            }
        });
        matrixTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Both press and release check for the popup trigger, because in Swing some
                // platforms signal it on press and others on release.
                if (e.isPopupTrigger())
                    showPopup(e);
                else if (e.getClickCount() == 2) {
                    int index = matrixTable.rowAtPoint(e.getPoint());
                    // A double-click opens the editor only if it lands inside the first-column
                    // cell of an actual row. Clicks on empty space are ignored.
                    if (index != -1 && matrixTable.getCellRect(index, 0, true).contains(e.getPoint()))
                        editMatrix(false);
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger())
                    showPopup(e);
            }
            
            private void showPopup(MouseEvent e) {
                int row = matrixTable.rowAtPoint(e.getPoint());
                // Right-clicks outside any row show no menu.
                if (row == -1 || !matrixTable.getCellRect(row, 0, true).contains(e.getPoint()))
                    return;
                // A right-click on an unselected row selects only that row. A right-click inside
                // an existing multi-selection keeps the whole selection, so Remove still applies
                // to all of it.
                if (!matrixTable.isRowSelected(row))
                    matrixTable.setRowSelectionInterval(row, row);
                JPopupMenu menu = new JPopupMenu();
                menu.add(editAction);
                // Adds the table's built-in "startEditing" action, which starts the in-place
                // rename on the selected cell.
                menu.add(matrixTable.getActionMap().get("startEditing"));
                menu.add(copyAction);
                menu.add(removeAction);

                menu.show(matrixTable, e.getX(), e.getY());
            }
        });
        matrixTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips the intermediate events of a drag selection and updates the actions once,
                // when the selection settles.
                if (!e.getValueIsAdjusting()) {
                    int count = matrixTable.getSelectedRowCount();
                    removeAction.setEnabled(count > 0);
                    // The remove label uses the plural text only for two or more rows. For
                    // example, a count of 3 gives "remove" and a count of 1 gives "removeSingle".
                    String title = langBundle.getString(count > 1 ? "remove" : "removeSingle");
                    removeAction.putValue(Action.NAME, title);
                    removeAction.putValue(Action.SHORT_DESCRIPTION, title);
                    
                    // Edit and copy need exactly one matrix. With zero rows or several rows
                    // selected, both are disabled.
                    editAction.setEnabled(count == 1);
                    copyAction.setEnabled(count == 1);
                }
            }
        });
        // Binds Enter to open the selected matrix while focus is anywhere inside the panel.
        getActionMap().put("editMatrix", editAction);
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "editMatrix");
        // JTable's own ancestor input map binds Enter by default, and that binding is found before
        // the panel's. The key is therefore mapped on the table too.
        matrixTable.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "editMatrix");

        setupRenameEditor();
        filterField.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                // Each change to the filter text builds a new sorter and filter over the same
                // model. This also re-applies the filter to rows added later.
                sorter = new TableRowSorter<>(model);
                matrixTable.setRowSorter(sorter);
                sorter.setRowFilter(new RowFilter<MatrixTableModel, Integer>() {
                    @Override
                    public boolean include(RowFilter.Entry entry) {
                        // Keeps a row when its title contains the current filter text, compared in
                        // lower case. For example, "Sales" matches the filter "LES".
                        Matrix query = (Matrix) entry.getValue(0);
                        return query.getTitle().toLowerCase().contains(filterField.getText().toLowerCase());
                    }
                });
            }
        });
        // A press on the empty area below the rows ends any rename and deselects everything.
        matrixScrollPane.getViewport().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                focusLost();
            }
        });
    }
    
    /**
     * Stops editing before clearing the selection. The rename is committed through setValueAt,
     * which looks up the selected matrix, so the selection must still exist at that point.
     */
    public void focusLost() {
        if (matrixTable.isEditing()) {
            matrixTable.getCellEditor().stopCellEditing();
        }
        matrixTable.clearSelection();
    }

    /**
     * Disposes the sidebar.
     */
    public void dispose() {
        // Removes the language listener and closes every open MatrixEditor page without saving.
        store.removeLanguageListener(languageListener);
        binder.get().findAllPages().stream()
                .filter(p -> p instanceof MatrixEditor)
                .forEach(p -> closeEditor(p, false));
    }

    /**
     * Closes the page through the Binder, with save deciding whether the page's changes are kept.
     */
    private void closeEditor(Page p, boolean save) {
        binder.get().closePage(p, save, null);
    }

    /**
     * The rename editor starts from the matrix title text instead of the Matrix object. The edited
     * string then reaches MatrixTableModel.setValueAt.
     */
    private void setupRenameEditor() {
        UICellEditor cellEditor = new UICellEditor(matrixTable, new JTextField()) {
            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                if (value instanceof Matrix)
                    value = ((Matrix)value).getTitle();
                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }
        };

        // apply custom cell editor on the first column
        matrixTable.getColumnModel().getColumn(0).setCellEditor(cellEditor);
    }

    private void setupToolBar() {
        // The cast needs matrixToolBar to be the UIToolBar built in initComponents.
        UIToolBar toolBar = (UIToolBar) matrixToolBar;
        // Refresh and add have no NAME, so they appear in the toolbar as icons with tooltips.
        Action refreshAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        };
        refreshAction.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/refresh.png")));
        refreshAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("refresh"));
        toolBar.addLeft(refreshAction);

        Action addAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addMatrix();
            }
        };
        addAction.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/plus.png")));
        addAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("add"));
        toolBar.addLeft(addAction);

        editAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editMatrix(false);
            }
        };
        editAction.putValue(AbstractAction.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/window_right.png")));
        editAction.putValue(Action.NAME, langBundle.getString("edit"));
        editAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("edit"));
        // The accelerator only labels the Enter shortcut in menus. The key itself works through
        // the input-map bindings set in the constructor.
        editAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        editAction.setEnabled(false);
        
        copyAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copyMatrix();
            }
        };
        copyAction.putValue(AbstractAction.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/copy.png")));
        copyAction.putValue(Action.NAME, langBundle.getString("copy"));
        copyAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("copy"));
        copyAction.setEnabled(false);
        toolBar.addLeft(copyAction);
        
        // Asks for confirmation before removing. With several rows selected it uses the generic
        // multi-item texts. With one row it quotes the matrix title in the question.
        removeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Guards against the Delete key firing when nothing is selected, since key
                // bindings can call the action directly.
                if (matrixTable.getSelectedRowCount() > 0) {
                    String title, message;
                    if (getSelectedMatrices().size() > 1) {
                        title = langBundle.getString("MatrixSidebar.removeMultipleTitle");
                        message = langBundle.getString("MatrixSidebar.removeMultipleMessage");
                    } else {
                        // Becomes an empty string when the selection is not exactly one row, so
                        // the message then ends with just "?".
                        String matrixName = getSelectedMatrix().isPresent() ? "\"" + getSelectedMatrix().get().getTitle() + "\"" : "";
                        title = langBundle.getString("MatrixSidebar.removeSingleTitle");
                        message = langBundle.getString("MatrixSidebar.removeSingleMessage") + " " + matrixName + "?";
                    }

                    int result = RemoveDialog.showDialog(shell.getShellFrame(), title, message, false);
                    // Only OPTION_REMOVE goes on to remove.
                    if (result == RemoveDialog.OPTION_REMOVE) {
                        removeMatrices();
                    }
                }
            }
        };
        removeAction.putValue(AbstractAction.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/trash.png")));
        removeAction.putValue(Action.NAME, langBundle.getString("remove"));
        removeAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("remove"));
        // Binds Delete to remove while focus is inside the panel. The action stays disabled until
        // a row is selected.
        getActionMap().put("remove", removeAction);
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "remove");
        removeAction.setEnabled(false);
        toolBar.addLeft(removeAction);
    }

    /**
     * Reads the value through the table's view row index, so it works under any active filter.
     * Returns empty unless exactly one row is selected.
     */
    private Optional<Matrix> getSelectedMatrix() {
        return matrixTable.getSelectedRowCount() == 1
                ? Optional.of((Matrix) matrixTable.getValueAt(matrixTable.getSelectedRow(), 0))
                : Optional.empty();
    }

    /**
     * Maps each selected view row to its Matrix through the table, so the list follows the row
     * order shown in the table.
     */
    private List<Matrix> getSelectedMatrices() {
        return IntStream.of(matrixTable.getSelectedRows())
                .mapToObj(row -> (Matrix) matrixTable.getValueAt(row, 0))
                .collect(Collectors.toList());
    }

    /**
     * Clears the list at once, then reloads all matrices off the event thread.
     */
    private void refresh() {
        model.clear();

        new SwingWorker<List<Matrix>, Void>() {
            @Override
            protected List<Matrix> doInBackground() throws Exception {
                return service.findMatrices();
            }

            @Override
            protected void done() {
                try {
                    // Clears again in done(), because matrixAdded callbacks may have inserted rows
                    // while the fetch ran. The fetched list then replaces everything.
                    model.clear();
                    // Each matrix goes through the model's sorted insert, so the list ends up
                    // ordered by title whatever order the service returns.
                    for (Matrix matrix : get()) {
                        model.addMatrix(matrix);
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    // A failed load is only logged, and the table stays empty.
                    Logger.getLogger(MatrixSidebar.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }

    /**
     * Creates a matrix in the background, selects its row if the list already contains it, and
     * opens it in an editor marked as new.
     */
    private void addMatrix() {
        new SwingWorker<Matrix, Void>() {

            @Override
            protected Matrix doInBackground() throws Exception {
                return service.createMatrix();
            }

            @Override
            protected void done() {
                try {
                    Matrix matrix = get();
                    // The new row may not be in the model yet. If it is there, its model index is
                    // converted to a view index because a filter may be active. If it is absent,
                    // nothing is selected and the editor still opens.
                    int index = model.indexOf(matrix) == -1 ? -1 : matrixTable.convertRowIndexToView(model.indexOf(matrix));
                    if (index != -1) {
                        matrixTable.getSelectionModel().setSelectionInterval(index, index);
                    }

                    editMatrix(matrix, true);
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(MatrixSidebar.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }

    /**
     * Takes a snapshot of the selection on the event thread before the background removal starts,
     * so later selection changes do not affect which matrices are removed.
     */
    private void removeMatrices() {
        List<Matrix> selectedMatrices = getSelectedMatrices();
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                selectedMatrices.forEach(service::removeMatrix);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // After every removal succeeds, any editor still showing one of the removed
                    // matrices is closed without saving. If any removal fails, get() throws, the
                    // exception is logged and no editors are closed.
                    selectedMatrices.forEach(m -> binder.get().findPageByContent(m).ifPresent(page -> closeEditor(page, false)));
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(MatrixSidebar.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }

    /**
     * Does nothing unless exactly one row is selected.
     */
    private void editMatrix(boolean newMatrix) {
        getSelectedMatrix().ifPresent(m -> editMatrix(m, newMatrix));
    }

    /**
     * Edit matrix.
     *
     * @param matrix the matrix.
     * @param newMatrix <code>true</code> if a new matrix.
     */
    private void editMatrix(Matrix matrix, boolean newMatrix) {
        // Finds an open page by the matrix UUID and brings it forward. Only when no page exists is
        // a new MatrixEditor built from the current store languages and the shared extensions and
        // providers.
        binder.get().findPageByContent(matrix.getUUID()).ifPresentOrElse(
                page -> binder.get().openPage(page), () -> {
                    Page matrixEditorPage = new MatrixEditor(
                            new MatrixEditorModel(matrix, service, store, modelExtensions, queryProviders, newMatrix), store.getCurrentLanguages(),
                            store.getCurrentLanguage(), drawableIconFactory, parent,
                            shell, p -> closeEditor(p, true), contentSelectorFactory) {
                        @Override
                        public void dispose() {
                            super.dispose();
                            // Reloading the whole list puts a renamed matrix back in its sorted
                            // position.
                            refresh(); // refresh table to reflect
                                       // any changed name
                        }
                    };
                    binder.get().openPage(matrixEditorPage);
                });
    }

    /**
     * Copies the single selected matrix and saves the copy in the background. The new row is
     * expected to arrive through matrixAdded.
     */
    private void copyMatrix() {
        getSelectedMatrix().ifPresent(matrix -> {
            new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    service.saveMatrix(service.copyMatrix(matrix));
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                    } catch (InterruptedException | ExecutionException ex) {
                        // A failed copy is rethrown as an unchecked exception on the event thread
                        // instead of being logged.
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        });
    }

    /**
     * Adding or removing a language reloads the list. Switching the current language only repaints
     * the table, and editing a language does nothing.
     */
    private final MTLanguageListener languageListener = new MTLanguageListener() {
        @Override
        public void languageAdded(MTLanguage language) {
            refresh();
        }

        @Override
        public void languageEdited(MTLanguage language) {
        }

        @Override
        public void languageRemoved(MTLanguage language) {
            refresh();
        }

        @Override
        public void languageChanged(final MTLanguage oldLanguage,
                final MTLanguage newLanguage) {
            // Repainting is posted to the event thread, so this callback can be called from any
            // thread.
            SwingUtilities.invokeLater(() -> {
                matrixTable.repaint();
            });
        }
    };
    
    
    /**
     * Components created by initComponents and configured further in the constructor.
     */
    private JPanel contentPanel;
    private JScrollPane matrixScrollPane;
    private JTextField filterField;
    private JToolBar matrixToolBar;
    private JTable matrixTable;
    private JPanel searchPanelContainer;
    // End of variables declaration

    private void initComponents() {

        contentPanel = new JPanel();
        matrixScrollPane = new JScrollPane();
        matrixTable = new JTable();
        searchPanelContainer = new JPanel();
        matrixToolBar = new UIToolBar(SwingConstants.HORIZONTAL);
        filterField = new UITableFilterField();

        contentPanel.setLayout(new CardLayout());

        // The 4x4 model set here is replaced in the constructor by a MatrixTableModel, before the
        // table is shown.
        matrixTable.setModel(new DefaultTableModel(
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
        matrixScrollPane.setViewportView(matrixTable);

        // The scroll pane is the only card in contentPanel's CardLayout.
        contentPanel.add(matrixScrollPane, "card2");

        searchPanelContainer.setLayout(new BorderLayout());

        matrixToolBar.setFloatable(false);
        matrixToolBar.setRollover(true);

        // Stacks, from top to bottom, the toolbar at a fixed 42 pixels, the list that takes the
        // extra height, the search container and the filter field at a fixed 28 pixels.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE)
                    .addComponent(searchPanelContainer, GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE)
                    .addComponent(matrixToolBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(filterField))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(matrixToolBar, GroupLayout.PREFERRED_SIZE, 42, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(searchPanelContainer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(filterField, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }



    /**
     * Finds the row with this UUID by a linear scan. If found, it closes that matrix's editor
     * without saving and deletes the row. An unknown UUID changes nothing.
     */
    @Override
    public void matrixRemoved(String uuid) {
        Matrix toRemove = null;
        for (int i = 0; i < model.getRowCount(); i++) {
            Matrix m = (Matrix) model.getValueAt(i, 0);
            if (uuid.equals(m.getUUID())) {
                toRemove = m;
                break;
            }
        }
        if (toRemove != null) {
            binder.get().findPageByContent(toRemove.getUUID()).ifPresent(page -> closeEditor(page, false));
            model.removeMatrix(toRemove);
        }
    }

    @Override
    public void matrixAdded(Matrix matrix) {
        // Inserts by case-insensitive title order, so a new matrix appears in place without a full
        // reload.
        addSorted(matrix, (a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));
    }

    @Override
    public void matrixSaved(String uuid) {
        // Titles are read at paint time by the renderer, so a repaint is enough to show a saved
        // rename.
        matrixTable.repaint();
    }

    @Override
    public void serviceClosing() {
        // Empties the list when the service shuts down, so no rows refer to a closed service.
        model.clear();
    }

    @Override
    public void serviceRefreshed() {
        refresh();
    }

    /**
     * Affects only editors opened after this call, since the set is read when an editor model is
     * built.
     */
    public void addQueryProvider(MTQueryProvider queryProvider) {
        queryProviders.add(queryProvider);
    }

    public void removeQueryProvider(MTQueryProvider queryProvider) {
        queryProviders.remove(queryProvider);
    }

    /**
     * Removes the extension both from the set used for future editors and from the model of every
     * open MatrixEditor.
     */
    public void removeModelExtension(ModelExtension modelExtension) {
        modelExtensions.remove(modelExtension);
        binder.get().findAllPages().stream()
                .filter(page -> page instanceof MatrixEditor)
                .map(page -> MatrixEditor.class.cast(page))
                .map(page -> page.getModel())
                .forEach(model -> model.removeModelExtension(modelExtension));
    }

    /**
     * Adds the extension to the set used for future editors and to the model of every open
     * MatrixEditor.
     */
    public void addModelExtension(ModelExtension modelExtension) {
        modelExtensions.add(modelExtension);
        binder.get().findAllPages().stream()
                .filter(page -> page instanceof MatrixEditor)
                .map(page -> MatrixEditor.class.cast(page))
                .map(page -> page.getModel())
                .forEach(model -> model.addModelExtension(modelExtension));
    }

    /**
     * Walks the rows and moves the insert point past each row that sorts before the new matrix. It
     * stops at the first row that does not, once the point has moved. For example, inserting "d"
     * into "a","c","e" sets index to 1, then 2, then stops at "e", so "d" goes in at 2. A title
     * that sorts before every row keeps index 0.
     */
    private void addSorted(Matrix matrix, Comparator<Matrix> comp) {
        int index = 0;
        for (int i = 0; i < model.getRowCount(); i++) {
            Matrix cur = (Matrix) model.getValueAt(i, 0);
            int comparison = comp.compare(matrix, cur);
            if (comparison > 0) {
                index = i + 1;
            }
            else if (index != 0) {
                break;
            }
        }
        model.addMatrix(index, matrix);
    }
    
    /**
     * Holds the rows as an ordered list of Matrix objects in one column. Each change fires the
     * matching row event, so the table and sorter stay in step.
     */
    private class MatrixTableModel extends AbstractTableModel {

        private final List<Matrix> matrices = new ArrayList<>();
        private final AlphaNumComparator comparator = new AlphaNumComparator();

        public MatrixTableModel() {
            super();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public int getRowCount() {
            return matrices.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return matrices.get(rowIndex);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Every cell can be edited, which lets "startEditing" and double-click rename any row.
            return true;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Acts on the single selected matrix, not on rowIndex. An unchanged title starts no
            // save, and the new title is set and saved in the background.
            getSelectedMatrix().ifPresent(matrix -> {
                if (!matrix.getTitle().equals(aValue)) {
                    new SwingWorker<Void, Void>() {

                        @Override
                        protected Void doInBackground() throws Exception {
                            matrix.setTitle((String)aValue);
                            service.saveMatrix(matrix);
                            return null;
                        }

                        @Override
                        protected void done() {
                            try {
                                get();
                            } catch (InterruptedException | ExecutionException ex) {
                                // A failed save is rethrown as an unchecked exception on the event
                                // thread.
                                throw new RuntimeException(ex);
                            }
                        }
                    }.execute();
                }
            });
        }

        public int indexOf(Matrix matrix) {
            return matrices.indexOf(matrix);
        }

        /**
         * Inserts before the first row whose title the comparator does not rank below the new
         * title. A title equal to an existing one therefore goes before it, and one that sorts
         * last goes at the end.
         */
        public void addMatrix(Matrix matrix) {
            int index = 0;
            
            // Find the first position whose title is not
            // less than this one.
            while (index < matrices.size()) {
                Matrix cur = matrices.get(index);
                if (comparator.compare(matrix.getTitle(), cur.getTitle()) <= 0) {
                    break;
                }
                index++;
            }
                
            addMatrix(index, matrix);
        }

        public void addMatrix(int index, Matrix matrix) {
            matrices.add(index, matrix);
            fireTableRowsInserted(index, index);
        }

        /**
         * Returns false and fires no event when the matrix is not in the list, as decided by the
         * list's equals-based lookup.
         */
        public boolean removeMatrix(Matrix matrix) {
            int index = matrices.indexOf(matrix);
            if (index >= 0) {
                matrices.remove(index);
                fireTableRowsDeleted(index, index);
                return true;
            }
            return false;
        }

        /**
         * Moves a changed matrix to its new sorted place. A matrix that is not in the list is
         * ignored, not added.
         */
        public void matrixChanged(Matrix matrix) {
            if (removeMatrix(matrix)) {
                addMatrix(matrix);
            }
        }

        public void clear() {
            int size = matrices.size();
            // Fires only when there were rows, since a deletion range of 0 to -1 would be empty.
            if (size > 0) {
                matrices.clear();
                fireTableRowsDeleted(0, size - 1);
            }
        }
    }
}
