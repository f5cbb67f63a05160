/*
 * Runs a stored list query and shows what it returns in a table panel, keeping rows in title order
 * and letting the user choose the columns and copy selected rows as tab-separated text. The panel,
 * a ColumnsModel and a ResultsModel share one piece of state: the list's column strings, which
 * ColumnsModel maps to table positions and ResultsModel reads to answer cell requests. A run goes
 * from execute() into ExecuteListWorker, which waits for a fresh load of attribute types, runs the
 * list on a background thread and publishes each hit into the ResultsModel. Description values are
 * prepared per row by further background workers, and ResultRenderer and convertToString turn cell
 * values into text and icons.
 */
package se.pelrabex.mt.queries.lists;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

/**
 * Subclasses supply the list, decide whether it compiles and react to column changes. The
 * constructor calls getList() before it returns, so a subclass must be able to return its list at
 * that point.
 */
public abstract class ListResults extends javax.swing.JPanel {

    /**
     * Text for document cells whose metadata lacks the requested value, and for document fields
     * that have no metadata fallback.
     */
    private static String NA = "N/A";
    private final MTStore store;
    private final Shell shell;
    private final ContentSelectorFactory contentSelector;
    private final AttributeHelper attributeHelper;

    /**
     * Type the parameter symbol must have; null means the list runs without a parameter object and
     * the chooser label is hidden.
     */
    private SymbolType symbolType;
    /**
     * Picked through SymbolChooserDialog; its ID becomes the query argument for model and symbol
     * lists while symbolType is set, and update clears it when its type no longer matches.
     */
    private MTSymbolHeader symbol;
    /**
     * Picked through ModelChooserDialog when the list's action object is SELECTION@MODEL; its ID
     * is passed to document lists.
     */
    private MTModelHeader model;
    /**
     * Model currently installed in tblResults; every replacement goes through newResultsModel so
     * the previous one stops listening to selectedColumns.
     */
    private ResultsModel resultModel;
    /**
     * Drives the animation shown on the execute button while a run is in progress; started by
     * execute and stopped in ExecuteListWorker.done.
     */
    private UIBarsLoadIcon loadTicker;
    private UIAnimatedIcon loadIcon;
    /**
     * True from the start of execute until the worker's done(), so repeated clicks during a run
     * are ignored.
     */
    private boolean executing;
    /**
     * Attribute types offered as columns, without rich text types; null until the first load
     * finishes or after a failed load, which keeps the data-object column menu from opening.
     */
    private List<MTAttributeTypeHeader> allDescriptions;
    private DataObjectColumnMenu dataObjectColumnsMenu = new DataObjectColumnMenu();
    private javax.swing.JPopupMenu documentsMenu = new javax.swing.JPopupMenu();
    /**
     * Built once over the list returned during construction and shared by every ResultsModel
     * created later.
     */
    private ColumnsModel selectedColumns;
    /**
     * True while the current header drag has moved a column away from where it started; read and
     * reset when the mouse is released.
     */
    private boolean iDontLikeJTables = false;
    /**
     * Slot 0 holds the latest target index of the current drag, slot 1 its start index or -1 when
     * no drag is in progress.
     */
    private int[] columnMoveToFrom = new int[2];
    /**
     * Column strings read once during construction and never reassigned here; the column change
     * listener compares against them.
     */
    private List<String> oldColumns;

    /**
     * Called when a column change leaves the list's columns different from oldColumns.
     */
    public abstract void stateChanged();

    /**
     * The order of steps matters: initComponents creates the widgets, setupToolbar creates the two
     * buttons used below, and selectedColumns must exist before initMenus, whose done() reads it.
     */
    public ListResults(MTStore store, Shell shell, ContentSelectorFactory contentSelector, AttributeHelper attributeHelper) {
        this.store = store;
        this.shell = shell;
        this.contentSelector = contentSelector;
        this.attributeHelper = attributeHelper;

        initComponents();

        setupToolbar();

        // Enter closes either column popup, so a keyboard user can leave the menu after toggling
        // items.
        makeEnterCloseMenu(dataObjectColumnsMenu);
        makeEnterCloseMenu(documentsMenu);

        selectedColumns = new ColumnsModel(getList());
        oldColumns = getList().getColumns();
        // ColumnsModel fires on every add, removal, move and pool change; the subclass is told
        // only when the column strings actually differ from the snapshot.
        selectedColumns.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                if (!getList().getColumns().equals(oldColumns)) {
                    ListResults.this.stateChanged();
                }
            }
        });
        // First load of attribute types; its future is dropped here, because execute starts
        // another load and waits for that one.
        initMenus();
        editColumnButton.setEnabled(false);
        // -1 marks that no header drag is in progress.
        columnMoveToFrom[1] = -1;
        tblResults.getTableHeader().addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                // JTable reports a header drag as a series of single-step columnMoved events, and
                // the net move is replayed once onto the list here. Example: dragging the first
                // column to the third gives events 0 to 1 and 1 to 2, so slot 1 keeps 0, slot 0
                // ends at 2 and moveColumn(0, 2) runs. A drag that ends where it began leaves the
                // flag false and changes nothing.
                if (iDontLikeJTables) {
                    int from = columnMoveToFrom[1];
                    int to = columnMoveToFrom[0];
                    selectedColumns.moveColumn(from, to);

                    iDontLikeJTables = false;
                }
                // Reset on every release, including plain clicks on the header, so the next drag
                // records its own start index.
                columnMoveToFrom[1] = -1;
            }
        });
        tblResults.getColumnModel().addColumnModelListener(new TableColumnModelListener() {

            @Override
            public void columnAdded(TableColumnModelEvent e) {
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
                // The target index is overwritten by each event, while the start index is kept
                // from the first event of the drag only.
                columnMoveToFrom[0] = e.getToIndex();
                if (columnMoveToFrom[1] == -1) {
                    columnMoveToFrom[1] = e.getFromIndex();
                }
                // Recomputed on every step, so moving a column away and back again clears the
                // flag.
                iDontLikeJTables = columnMoveToFrom[0] != columnMoveToFrom[1];
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        });

        // Animated bars icon that execute swaps into the execute button for the duration of a run.
        loadTicker = new UIBarsLoadIcon(new Dimension(24, 24), 3);
        loadIcon = new UIAnimatedIcon(loadTicker);
        ((UIHyperlinkLabel) lblObject).setAction(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Clicking the object label picks the query parameter: a model when the list's
                // action object is SELECTION@MODEL, otherwise a symbol of symbolType. Cancelling a
                // dialog returns null, which leaves the current choice, label and button state as
                // they were.
                Window parent = SwingUtilities.getWindowAncestor(ListResults.this);
                if (getList().getActionObject().equals("SELECTION@MODEL")) {
                    ModelChooserDialog chooser = new ModelChooserDialog(parent, contentSelector, null);
                    chooser.setLocationRelativeTo(parent);
                    chooser.setVisible(true);

                    // A chosen model replaces the previous one, shows its title and type icon and
                    // enables execution.
                    if (chooser.getSelectedModel() != null) {
                        model = chooser.getSelectedModel();

                        lblObject.setText(model.getTitle());
                        lblObject.setIcon(new HiDpiIcon(URLS.createURL("icon:model/24/" + model.getTypeID())));
                        btnExecute.setEnabled(true);
                    }
                } else {
                    SymbolChooserDialog chooser = new SymbolChooserDialog(parent, contentSelector, symbolType);
                    chooser.setLocationRelativeTo(parent);
                    chooser.setVisible(true);

                    // A chosen symbol shows its title and type icon and enables execution;
                    // ExecuteListWorker later passes its ID to the query.
                    if (chooser.getSelectedSymbol() != null) {
                        symbol = chooser.getSelectedSymbol();
                        lblObject.setText(symbol.getTitle());
                        lblObject.setIcon(new HiDpiIcon(URLS.createURL("icon:symbol/24/" + symbol.getTypeID())));
                        btnExecute.setEnabled(true);
                    }
                }
            }
        });

        tblResults.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // rowAtPoint gives -1 below the last row, and the view row is converted to a
                    // model row before reading. Column 0 yields the result object itself only when
                    // the first column is the title column; the no-results placeholder text and
                    // other values match none of the branches below, so nothing opens.
                    int row = tblResults.rowAtPoint(e.getPoint());
                    if (row >= 0) {
                        row = tblResults.convertRowIndexToModel(row);
                        Object selected = resultModel.getValueAt(row, 0);
                        if (selected instanceof MTSymbolHeader) {
                            shell.edit(selected, null);
                        } else if (selected instanceof MTModelHeader) {
                            shell.open((MTModelHeader) selected);
                        } else if (selected instanceof MTDocumentHeader) {
                            shell.edit(selected, null);
                        }
                    }
                }
            }
        });

        ActionMap map = tblResults.getActionMap();
        // Registers the standard copy action in the table's action map under its own name, which
        // the ctrl C key stroke refers to.
        map.put(TransferHandler.getCopyAction().getValue(Action.NAME), TransferHandler.getCopyAction());
        InputMap imap = getInputMap();
        imap.put(KeyStroke.getKeyStroke("ctrl C"), TransferHandler.getCopyAction().getValue(Action.NAME));
        // canImport always answers false, so pastes and drops into the table are refused and the
        // handler only exports by copying.
        tblResults.setTransferHandler(new TransferHandler(null) {

            @Override
            public boolean canImport(TransferHandler.TransferSupport support) {
                return false;
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                return new Transferable() {
                    @Override
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[]{DataFlavor.stringFlavor};
                    }

                    @Override
                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return flavor.equals(DataFlavor.stringFlavor);
                    }

                    @Override
                    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                        // Builds a header line of column names in view order, then one line per
                        // selected row, each cell through convertToString. Example: columns Title
                        // and Owner with one selected row give "Title\tOwner\nAlpha\tBeta\n". With
                        // no columns the result is an empty string.
                        if (flavor.equals(DataFlavor.stringFlavor) && tblResults.getColumnCount() > 0) {
                            StringBuilder data = new StringBuilder();
                            int[] rowIndices = tblResults.getSelectedRows();
                            // Stops one column short so the last cell of each line is followed by
                            // a newline rather than a tab.
                            for (int j = 0; j < tblResults.getColumnCount() - 1; j++) {
                                String columnHeader = tblResults.getColumnName(j);
                                data.append(columnHeader);
                                data.append("\t");
                            }
                            String columnHeader = tblResults.getColumnName(tblResults.getColumnCount() - 1);
                            data.append(columnHeader);
                            data.append("\n");
                            for (int i = 0; i < rowIndices.length; i++) {
                                int row = rowIndices[i];

                                // Row indices are view positions, used both for the table and for
                                // convertToString's lookup in the results model.
                                for (int j = 0; j < tblResults.getColumnCount() - 1; j++) {
                                    Object val = tblResults.getValueAt(row, j);
                                    data.append(convertToString(val, row));
                                    data.append("\t");
                                }
                                Object val = tblResults.getValueAt(row, tblResults.getColumnCount() - 1);
                                data.append(convertToString(val, row));
                                data.append("\n");
                            }
                            return data.toString();
                        }
                        return "";
                    }
                };
            }

            @Override
            public int getSourceActions(JComponent c) {
                return COPY;
            }
        });
        // Localized prompt replacing the placeholder text set in initComponents.
        lblObject.setText(Babel.getInstance().getString("ListResults.selectObject"));
    }

    /**
     * Called by execute before the compile check, so the subclass can push pending edits into the
     * list first.
     */
    public abstract void updateResults();

    /**
     * Read on every use rather than cached here, except by selectedColumns, which keeps the list
     * returned during construction.
     */
    public abstract MTList getList();

    /**
     * A false answer makes execute show an error dialog instead of running the list.
     */
    public abstract boolean isCompilable();

    public void execute() {
        // Runs only while the button is enabled and no run is in progress, so a second call during
        // a run is ignored.
        if (btnExecute.isEnabled() && !executing) {
            updateResults();
            if (isCompilable()) {
                executing = true;
                btnExecute.setContentAreaFilled(false);
                btnExecute.setIcon(loadIcon);
                loadTicker.start();
                // initMenus is evaluated before the worker is constructed: it starts a fresh load
                // of attribute types and rebuilds the menus, and the worker waits on its future
                // before querying.
                new ExecuteListWorker(getList(), initMenus()).execute();
            } else {
                // Static lists and custom relations get different error texts.
                String errorMsg = getList().isStatic()?
                        Babel.getInstance().getString("listeditor.list.compile_errormsg"):
                        Babel.getInstance().getString("listeditor.customrelation.compile_errormsg");
                JOptionPane.showMessageDialog(null, errorMsg, Babel.getInstance().getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Applies a new parameter type and installs a fresh, empty results model. A null type needs no
     * parameter object, so execution is enabled at once; otherwise a previously picked symbol is
     * kept only when its type equals the new type, and is cleared with the label reset otherwise.
     */
    public void update(SymbolType symbolType) {
        this.symbolType = symbolType;

        btnExecute.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/refresh.png")));

        if (symbolType == null) {
            lblObject.setVisible(false);
            btnExecute.setEnabled(true);
        } else {
            lblObject.setVisible(true);

            if (symbol != null && symbol.getType().equals(symbolType)) {
                btnExecute.setEnabled(true);
            } else {
                lblObject.setText(Babel.getInstance().getString("ListResults.selectObject"));
                lblObject.setIcon(null);
                btnExecute.setEnabled(false);
                symbol = null;
            }
        }
        // newResultsModel reads the old resultModel to detach it before the assignment overwrites
        // the field.
        tblResults.setModel(resultModel = newResultsModel());
    }

    /**
     * Detaching keeps replaced models from reacting to later column edits, which would otherwise
     * refetch descriptions and fire structure changes for tables they no longer back.
     */
    private ResultsModel newResultsModel() {
        if (resultModel != null) {
            resultModel.detach();
        }
        return new ResultsModel(selectedColumns, attributeHelper);
    }

    /**
     * Both toolbar buttons are created here rather than in the generated code; execute starts
     * disabled until an object is picked or update enables it.
     */
    private void setupToolbar() {
        UIToolBar tb = (UIToolBar) toolBar;
        btnExecute = tb.addLeft(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/refresh.png"))) {

            {
                putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getString("Execute_list"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                execute();
            }
        });
        btnExecute.setEnabled(false);
        editColumnButton = tb.addLeft(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/table_options.png"))) {

            @Override
            public void actionPerformed(ActionEvent e) {
                editColumns();
            }
        });
    }

    /**
     * Loads attribute types on a worker thread and rebuilds both column menus on the event thread
     * when it finishes. The returned worker lets ExecuteListWorker wait until the load is complete
     * before running the query.
     */
    private Future initMenus() {
        SwingWorker<List<MTAttributeTypeHeader>, Void> future = new SwingWorker<List<MTAttributeTypeHeader>, Void>() {

            @Override
            protected List<MTAttributeTypeHeader> doInBackground() throws Exception {
                List<MTAttributeTypeHeader> result = store.getCurrentRepository().findAttributeTypeHeaders();
                // rich text attributes are not offered as columns
                Iterator<MTAttributeTypeHeader> it = result.iterator();
                // Removing through the iterator keeps the loop valid while the list shrinks.
                while (it.hasNext()) {
                    if ("se.pelrabex.rich.text".equals(it.next().getDataType())) {
                        it.remove();
                    }
                }

                return result;
            }

            @Override
            protected void done() {
                try {
                    // Both menus are emptied first because this runs again on every execute;
                    // without it each run would append a second set of items.
                    dataObjectColumnsMenu.removeAll();
                    documentsMenu.removeAll();
                    allDescriptions = get();
                    // The pool is set before the new model is created, so description strings
                    // already in the list are mapped to types before the model reads its
                    // description columns.
                    selectedColumns.setDescriptionTypePool(new HashSet<>(allDescriptions));
                    // A new model picks up descTypes from the now complete column mapping.
                    tblResults.setModel(resultModel = newResultsModel());
                    if (allDescriptions != null) {
                        editColumnButton.setEnabled(true);
                        // add non descripton data columns
                        for (int i = 0; i <= 4; i++) {
                            // Field ids 0 to 4 are COLUMN_NAME through COLUMN_OWNER; each item
                            // toggles its field, which appends the column string to the list or
                            // removes it.
                            final int fieldNumber = i;
                            final AbstractAction a = new AbstractAction() {

                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    if (selectedColumns.contains(fieldNumber)) {
                                        selectedColumns.removeSelectedField(fieldNumber);
                                    } else {
                                        selectedColumns.addSelectedField(fieldNumber);
                                    }
                                }
                            };
                            a.putValue(Action.NAME, ResultsModel.getColumnNameFromID(fieldNumber));
                            // A null SELECTED_KEY leaves the check box clear for fields that are
                            // not currently columns.
                            a.putValue(Action.SELECTED_KEY, selectedColumns.contains(fieldNumber) ? true : null);
                            dataObjectColumnsMenu.addColumnAction(a);
                        }
                        // add description columns after if any descriptions exists
                        for (final MTAttributeTypeHeader descType : allDescriptions) {
                            final AbstractAction a = new AbstractAction() {

                                private final MTAttributeTypeHeader type = descType;

                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    if (selectedColumns.contains(type)) {
                                        selectedColumns.removeSelectedDescription(type);
                                    } else {
                                        selectedColumns.addSelectedDescription(type);
                                    }
                                }
                            };
                            a.putValue(Action.NAME, descType.getTitle());
                            // The check mark shows whether the type is already a column of the
                            // list.
                            a.putValue(Action.SELECTED_KEY, selectedColumns.contains(descType));
                            dataObjectColumnsMenu.addColumnAction(a);
                        }
                    }
                    // add fields for documents
                    for (int i = 0; i <= 4; i++) {
                        // The documents menu gets the same five fields, even after a failed
                        // attribute load, and never any description columns.
                        final int fieldNumber = i;
                        final AbstractAction a = new AbstractAction() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                if (selectedColumns.contains(fieldNumber)) {
                                    selectedColumns.removeSelectedField(fieldNumber);
                                } else {
                                    selectedColumns.addSelectedField(fieldNumber);
                                }
                            }
                        };
                        a.putValue(Action.NAME, ResultsModel.getColumnNameFromID(fieldNumber));
                        a.putValue(Action.SELECTED_KEY, selectedColumns.contains(fieldNumber));
                        documentsMenu.add(new JCheckBoxMenuItem(a));
                    }

                } catch (InterruptedException | ExecutionException ex) {
                    // A failed load leaves allDescriptions null, which keeps editColumns from
                    // opening the data-object menu; the error is logged.
                    allDescriptions = null;
                    Logger.getLogger(ListResults.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        future.execute();
        return future;
    }

    /**
     * Enter is bound in both input maps so the popup closes whether it or one of its items has the
     * focus.
     */
    private void makeEnterCloseMenu(JPopupMenu menu) {
        menu.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "closeContextMenu");
        menu.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "closeContextMenu");
        menu.getActionMap().put("closeContextMenu", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                menu.setVisible(false);
            }
        });
        // Focus is requested each time the popup becomes visible so the Enter bindings above reach
        // it; lightweight popups use requestFocusInWindow and prints its answer, others use
        // requestFocus.
        menu.addPropertyChangeListener("visible", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getNewValue() instanceof Boolean) {
                    if ((Boolean) evt.getNewValue()) {
                        if (SwingUtilities.getWindowAncestor(menu).isLightweight() ){
                            System.out.println(menu.requestFocusInWindow());
                        }else{
                            menu.requestFocus();    
                        }                        
                    }
                }
            }
        });
    }

    /**
     * Performs one run of the list. The fields are volatile because they are set on the event
     * thread in the constructor and read on the worker thread in doInBackground.
     */
    private class ExecuteListWorker extends SwingWorker<Void, Object> {

        private volatile MTList list;
        private volatile Future waitFor;

        public ExecuteListWorker(MTList list, Future waitFor) {
            this.list = list;
            this.waitFor = waitFor;
            // The constructor runs on the event thread: the table is cleared with a fresh model,
            // and ResultRenderer applies to every cell because getColumnClass always answers
            // Object.
            tblResults.setModel(resultModel = newResultsModel());
            tblResults.setDefaultRenderer(Object.class, new ResultRenderer());
        }

        @Override
        protected Void doInBackground() throws Exception {
            MTIterator it;
            // Blocks until the attribute-type load passed by execute has finished; an exception
            // from that load fails this run as well.
            if (waitFor != null) {
                waitFor.get();
            }

            // The result type picks the element class and arguments. A document list under
            // SELECTION@MODEL with a chosen model asks for Document objects with the model's ID;
            // other document lists ask for document headers with no arguments. Model and symbol
            // lists pass the picked symbol's ID only while symbolType is set.
            if (list.getResultType() == MTListHeader.ResultType.DOCUMENT) {
                if (list.getActionObject().equals("SELECTION@MODEL") && model != null) {
                    it = list.execute(Document.class, new String[]{model.getID() + ""});
                } else {
                    it = list.execute(MTDocumentHeader.class, new String[]{});
                }
            } else if (list.getResultType() == MTListHeader.ResultType.MODEL) {
                if (symbolType == null) {
                    it = list.execute(MTModelHeader.class, new String[]{});
                } else {
                    it = list.execute(MTModelHeader.class, new String[]{symbol.getID() + ""});
                }
            } else {
                if (symbolType == null) {
                    it = list.execute(MTSymbolHeader.class, new String[]{});
                } else {
                    it = list.execute(MTSymbolHeader.class, new String[]{symbol.getID() + ""});
                }
            }
            // Each hit is published singly; process receives them in batches on the event thread
            // and inserts them into the table as they arrive.
            while (it.hasNext()) {
                publish(it.next());
            }
            return null;
        }

        @Override
        protected void process(List chunks) {
            // Dispatches on the runtime type; anything not matched earlier is cast to
            // MTDocumentHeader.
            for (Object o : chunks) {
                if (o instanceof MTSymbolHeader) {
                    resultModel.addSymbol((MTSymbolHeader) o);
                } else if (o instanceof MTModelHeader) {
                    resultModel.addSymbol((MTModelHeader) o);
                } else if (o instanceof Document) {
                    resultModel.addSymbol((Document) o);
                } else {
                    resultModel.addSymbol((MTDocumentHeader) o);
                }
            }
        }

        @Override
        protected void done() {
            // The button and ticker are restored before get() so a failed run still leaves the
            // panel ready for another.
            btnExecute.setContentAreaFilled(true);
            executing = false;
            loadTicker.stop();
            btnExecute.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/refresh.png")));
            try {
                get();
            } catch (InterruptedException | ExecutionException ex) {
                // A failure is rethrown on the event thread, but the finally block still updates
                // the count label.
                throw new RuntimeException(ex);
            } finally {
                // checkResults switches the table to its single placeholder row when nothing
                // arrived, and the count fills the localized template.
                int resultCount = resultModel.checkResults();
                String s = String.format(Babel.getInstance().getString("ListResults.resultsReturned"), resultCount + "");
                resultSizeLabel.setText(s);
            }
        }
    }

    /**
     * Maps positions in the list's column strings to either an Integer field id or an attribute
     * type. Only recognized strings get an entry, so table column i is the entry with the i-th
     * smallest key. Example: columns ["entity.title", "other", "desc.U"] with U in the pool give
     * keys 0 and 2, and table column 1 is list position 2. Every change writes the strings back to
     * the list, rebuilds the map where positions shift and notifies listeners.
     */
    private static class ColumnsModel {

        private final MTList list;
        private final EventListenerList listeners = new EventListenerList();
        private final Map<Integer, Object/*MTAttributeTypeHeader|Integer*/> columnMap = new HashMap<>();
        /**
         * Null until setDescriptionTypePool runs; until then description strings in the list stay
         * unmapped and produce no table columns.
         */
        private Set<MTAttributeTypeHeader> typePool;

        /**
         * Only field columns can be mapped here, because the attribute types are not known yet.
         */
        public ColumnsModel(MTList list) {
            this.list = list;
            setFieldColumnIndices();
        }

        /**
         * Linear scan over the mapped values, matching attribute types by equals.
         */
        public boolean contains(MTAttributeTypeHeader type) {
            for (Map.Entry<Integer, Object> entry : columnMap.entrySet()) {
                if (entry.getValue() instanceof MTAttributeTypeHeader && ((MTAttributeTypeHeader) entry.getValue()).equals(type)) {
                    return true;
                }
            }
            return false;
        }

        public boolean contains(Integer fieldType) {
            for (Map.Entry<Integer, Object> entry : columnMap.entrySet()) {
                if (entry.getValue() instanceof Integer && ((Integer) entry.getValue()).equals(fieldType)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Converts a table index to its description type, or null for a field column or an index
         * outside the mapped columns.
         */
        public MTAttributeTypeHeader getDescriptionTypeAt(int index) {
            Object o = columnAt(index);
            if (o instanceof MTAttributeTypeHeader) {
                return (MTAttributeTypeHeader) o;
            }
            return null;
        }

        public Integer getFieldTypeAt(int index) {
            Object o = columnAt(index);
            if (o instanceof Integer) {
                return (Integer) o;
            }
            return null;
        }

        /**
         * Sorts the keys on every call, then answers null for any index outside 0 to size - 1.
         */
        private Object columnAt(int index) {
            List<Integer> keys = sortedKeys();
            return index >= 0 && index < keys.size() ? columnMap.get(keys.get(index)) : null;
        }

        /** The list positions that have a table column, in table order. */
        private List<Integer> sortedKeys() {
            List<Integer> keys = new ArrayList<>(columnMap.keySet());
            Collections.sort(keys);
            return keys;
        }

        /**
         * Gives the first list position whose text after "desc." equals the type's UUID exactly,
         * or -1; removing key -1 from the map finds nothing, so a removal then does nothing.
         */
        private int keyFor(MTAttributeTypeHeader type) {
            String uuid = type.getUUID();
            for (int i = 0; i < list.getColumns().size(); i++) {
                String column = list.getColumns().get(i);
                if (column.startsWith("desc.")) {
                    column = column.substring("desc.".length(), column.length());
                    if (column.equals(uuid)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * Title matches any string starting with entity.title, the other fields an exact string
         * ignoring case; setFieldColumnIndices has already rewritten the "id" alias.
         */
        private int keyFor(int fieldType) {
            for (int i = 0; i < list.getColumns().size(); i++) {
                String column = list.getColumns().get(i);
                if (column.startsWith("entity.title") && fieldType == ResultsModel.COLUMN_NAME) {
                    return i;
                }
                if (column.equalsIgnoreCase("entity.created") && fieldType == ResultsModel.COLUMN_CREATED) {
                    return i;
                }
                if (column.equalsIgnoreCase("entity.modified") && fieldType == ResultsModel.COLUMN_LAST_MODIFIED) {
                    return i;
                }
                if (column.equalsIgnoreCase("entity.modified_by") && fieldType == ResultsModel.COLUMN_LAST_MODIFIED_BY) {
                    return i;
                }
                if (column.equalsIgnoreCase("entity.owner") && fieldType == ResultsModel.COLUMN_OWNER) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Copies the given set; description entries are added over the existing field entries
         * without clearing, which is consistent because positions do not change here.
         */
        public void setDescriptionTypePool(Set<MTAttributeTypeHeader> types) {
            typePool = new HashSet<>(types);
            setDescriptionColumnIndices();
            fireStateChange();
        }

        /**
         * The order follows HashMap iteration over the keys; ResultsModel compares the result as a
         * set and looks values up by type.
         */
        public List<MTAttributeTypeHeader> getSelectedDescriptions() {
            List<MTAttributeTypeHeader> result = new ArrayList<>();
            for (Map.Entry<Integer, Object> entry : columnMap.entrySet()) {
                if (entry.getValue() instanceof MTAttributeTypeHeader) {
                    result.add((MTAttributeTypeHeader) entry.getValue());
                }
            }
            return result;
        }

        public List<Integer> getSelectedFields() {
            List<Integer> result = new ArrayList<Integer>();
            for (Map.Entry<Integer, Object> entry : columnMap.entrySet()) {
                if (entry.getValue() instanceof Integer) {
                    result.add((Integer) entry.getValue());
                }
            }
            return result;
        }

        /**
         * A type already present is ignored. The key is the column count before appending, which
         * is the position the appended string takes: with three columns the new entry gets key 3.
         */
        public void addSelectedDescription(MTAttributeTypeHeader type) {
            for (Map.Entry<Integer, Object> entry : columnMap.entrySet()) {
                if (entry.getValue() instanceof MTAttributeTypeHeader) {
                    MTAttributeTypeHeader existingType = (MTAttributeTypeHeader) entry.getValue();
                    if (type.equals(existingType)) {
                        return;
                    }
                }
            }
            // The new entry's key is the list size, which is the new column's position at the
            // end of the list.
            columnMap.put(list.getColumns().size(), type);

            addColumnToList("desc." + type.getUUID(), list);
        }

        /**
         * Field numbers outside 0 to 4 make getFieldName throw IllegalArgumentException.
         */
        public void addSelectedField(Integer fieldNumber) {
            for (Map.Entry<Integer, Object> entry : columnMap.entrySet()) {
                if (entry.getValue() instanceof Integer) {
                    Integer existingField = (Integer) entry.getValue();
                    if (Objects.equals(fieldNumber, existingField)) {
                        return;
                    }
                }
            }
            columnMap.put(list.getColumns().size(), fieldNumber);
            addColumnToList(getFieldName(fieldNumber), list);
        }

        /**
         * After a removal the later positions shift down, so the map is rebuilt from the list.
         * Example: [entity.title, entity.created, desc.U] without created becomes map {0:
         * COLUMN_NAME, 1: U}.
         */
        public void removeSelectedDescription(MTAttributeTypeHeader type) {
            int key = keyFor(type);
            if (columnMap.remove(key) != null) {
                removeColumnFromList("desc." + type.getUUID(), list);
                columnMap.clear();
                setFieldColumnIndices();
                setDescriptionColumnIndices();
                fireStateChange();

            }
        }

        public void removeSelectedField(Integer fieldType) {
            int key = keyFor(fieldType);
            if (columnMap.remove(key) != null) {
                removeColumnFromList(getFieldName(fieldType), list);
                columnMap.clear();
                setFieldColumnIndices();
                setDescriptionColumnIndices();
                fireStateChange();
            }
        }

        /**
         * The table indices are converted to list positions before the strings move. Example: keys
         * [0, 2, 3] and a table move 0 to 2 become list positions 0 to 3; removing position 0 and
         * inserting at 3 turns [a, x, b, c] into [x, b, c, a], so the table shows b, c, a. Indices
         * outside the mapped columns throw IndexOutOfBoundsException.
         */
        public void moveColumn(int fromIndex, int toIndex) {
            if (fromIndex == toIndex) {
                return;
            }
            // The indices are table positions; the list also holds columns without a table
            // column, so both are turned into list positions first.
            List<Integer> keys = sortedKeys();
            fromIndex = keys.get(fromIndex);
            toIndex = keys.get(toIndex);
            List<String> columnList = list.getColumns();
            String moved = columnList.remove(fromIndex);
            columnList.add(toIndex, moved);
            list.setColumns(columnList);
            // reset and refresh model
            columnMap.clear();
            setFieldColumnIndices();
            setDescriptionColumnIndices();
            fireStateChange();
        }

        public void addChangeListener(ChangeListener l) {
            listeners.add(ChangeListener.class, l);
        }

        public void removeChangeListener(ChangeListener l) {
            listeners.remove(ChangeListener.class, l);
        }

        /**
         * Each listener gets its own event, in the order the listeners were added.
         */
        protected void fireStateChange() {
            for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
                l.stateChanged(new ChangeEvent(this));
            }
        }

        /**
         * Inverse of keyFor(int): the list string for each field id.
         */
        private String getFieldName(int fieldNumber) {
            switch (fieldNumber) {
                case ResultsModel.COLUMN_NAME:
                    return "entity.title";
                case ResultsModel.COLUMN_CREATED:
                    return "entity.created";
                case ResultsModel.COLUMN_LAST_MODIFIED:
                    return "entity.modified";
                case ResultsModel.COLUMN_LAST_MODIFIED_BY:
                    return "entity.modified_by";
                case ResultsModel.COLUMN_OWNER:
                    return "entity.owner";
                default:
                    throw new IllegalArgumentException(fieldNumber + " is not a porper field number");
            }
        }

        /**
         * Removing before adding moves an existing string to the end instead of duplicating it;
         * listeners are notified.
         */
        private void addColumnToList(String column, MTList list) {
            List<String> current = list.getColumns();
            current.remove(column);
            current.add(column);
            list.setColumns(current);
            fireStateChange();
        }

        /**
         * Removes the first occurrence only and does not notify; both callers rebuild the map and
         * fire themselves.
         */
        private void removeColumnFromList(String column, MTList list) {
            List<String> current = list.getColumns();
            if (current.remove(column)) {
                list.setColumns(current);
            }
        }

        /**
         * UUIDs are compared ignoring case; strings for types outside the pool get no entry and so
         * no table column.
         */
        private void setDescriptionColumnIndices() {
            if (typePool == null) {
                return;
            }

            for (int i = 0; i < list.getColumns().size(); i++) {
                String column = list.getColumns().get(i);
                if (column.startsWith("desc.")) {
                    column = column.substring("desc.".length(), column.length());
                    for (MTAttributeTypeHeader typeHeader : typePool) {
                        if (typeHeader.getUUID().equalsIgnoreCase(column)) {
                            columnMap.put(i, typeHeader);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * A legacy "id" column counts as the title and is rewritten in the list. Example: ["id",
         * "entity.owner"] maps to {0: COLUMN_NAME, 1: COLUMN_OWNER} and the list becomes
         * ["entity.title", "entity.owner"]. Unrecognized strings get no entry.
         */
        private void setFieldColumnIndices() {
            boolean fixColumnString = false;
            List<String> columns = list.getColumns();
            for (int i = 0; i < columns.size(); i++) {
                String column = columns.get(i);
                if (column.equalsIgnoreCase("id")) {
                    fixColumnString = true;
                    column = "entity.title";
                }
                if (column.startsWith("entity.title")) {
                    columnMap.put(i, ResultsModel.COLUMN_NAME);
                } else if (column.equalsIgnoreCase("entity.created")) {
                    columnMap.put(i, ResultsModel.COLUMN_CREATED);
                } else if (column.equalsIgnoreCase("entity.modified")) {
                    columnMap.put(i, ResultsModel.COLUMN_LAST_MODIFIED);
                } else if (column.equalsIgnoreCase("entity.modified_by")) {
                    columnMap.put(i, ResultsModel.COLUMN_LAST_MODIFIED_BY);
                } else if (column.equalsIgnoreCase("entity.owner")) {
                    columnMap.put(i, ResultsModel.COLUMN_OWNER);
                }
            }
            if (fixColumnString) {
                List<String> cols = list.getColumns();
                for (int idIndex = 0; idIndex < cols.size(); idIndex++) {
                    if (cols.get(idIndex).equalsIgnoreCase("id")) {
                        cols.set(idIndex, "entity.title");
                    }
                }
                list.setColumns(cols);
            }
        }
    }

    /**
     * Table model over a mixed list of result objects, with columns taken from the shared
     * ColumnsModel. It listens to that model from construction until detach and keeps prepared
     * description values per symbol and model header.
     */
    private static class ResultsModel extends AbstractTableModel {

        /**
         * Field ids stored in ColumnsModel; the 0 to 4 loops in initMenus depend on these five
         * values being contiguous.
         */
        public static final int COLUMN_NAME = 0;
        public static final int COLUMN_CREATED = 1;
        public static final int COLUMN_LAST_MODIFIED = 2;
        public static final int COLUMN_LAST_MODIFIED_BY = 3;
        public static final int COLUMN_OWNER = 4;
        private final AttributeHelper attributeHelper;
        private ColumnsModel columns;
        /**
         * Set by checkResults when a run returned nothing; the table then shows one message row.
         */
        private boolean noResults = false;
        private ChangeListener columnsListener;
        /**
         * Holds symbol and model headers, Documents and document headers, each inserted in title
         * order among its own kind.
         */
        private List results = new ArrayList();
        private List<MTAttributeTypeHeader> descTypes;
        /**
         * Filled asynchronously by fetchDescriptions; a header without an entry shows the
         * localized "Loading..." text in its description cells.
         */
        private Map<MTSymbolHeader, PreparedAttributesMap> symbolDescriptions = new HashMap<>();
        private Map<MTModelHeader, PreparedAttributesMap> modelDescriptions = new HashMap<>();

        public ResultsModel(ColumnsModel columnsModel, AttributeHelper attributeHelper) {
            this.attributeHelper = attributeHelper;
            columns = columnsModel;
            if (columns != null) {
                setColumns(columns);
                fireTableStructureChanged();
                columns.addChangeListener(columnsListener = new ChangeListener() {

                    @Override
                    public void stateChanged(ChangeEvent e) {
                        // The old and new description sets are compared to decide how much work a
                        // column change needs.
                        Set<MTAttributeTypeHeader> descTypesSet = new HashSet<MTAttributeTypeHeader>(descTypes);
                        Set<MTAttributeTypeHeader> columnsModelSet = new HashSet<MTAttributeTypeHeader>(columnsModel.getSelectedDescriptions());
                        // Same set means only the order changed, or only field columns changed, so
                        // the existing prepared values are reordered to the new descTypes.
                        if (descTypesSet.equals(columnsModelSet)) {
                            // New columns: Same content, but new order
                            setColumns(ResultsModel.this.columns);

                            for (Map.Entry<MTSymbolHeader, PreparedAttributesMap> entry : symbolDescriptions.entrySet()) {
                                PreparedAttributesMap desc = entry.getValue();
                                desc.sort(descTypes);
                            }

                            for (Map.Entry<MTModelHeader, PreparedAttributesMap> entry : modelDescriptions.entrySet()) {
                                PreparedAttributesMap desc = entry.getValue();
                                desc.sort(descTypes);
                            }
                            fireTableStructureChanged();
                        } else if (descTypesSet.size() > columnsModelSet.size()) {    // a description column was removed
                            setColumns(ResultsModel.this.columns);
                            fireTableStructureChanged();
                        } else {
                            // A larger set, or one of equal size with different content, needs
                            // values for the new types, so descriptions are fetched again for
                            // every symbol and model; documents have none.
                            setColumns(ResultsModel.this.columns);
                            fireTableStructureChanged();
                            // fetch descriptions again so the added columns get their values
                            for (Object o : results) {
                                if (o instanceof MTSymbolHeader) {
                                    fetchDescriptions((MTSymbolHeader) o);
                                } else if (o instanceof MTModelHeader) {
                                    fetchDescriptions((MTModelHeader) o);
                                }
                            }
                        }
                    }
                });
            }
        }

        private void setColumns(ColumnsModel colHelper) {
            descTypes = colHelper.getSelectedDescriptions();
        }

        /**
         * Unregisters the listener from the shared ColumnsModel; called by newResultsModel before
         * a replacement.
         */
        private void detach() {
            if (columns != null) {
                columns.removeChangeListener(columnsListener);
            }
        }

        @Override
        public int getColumnCount() {
            // Equals the number of mapped positions, since each mapped value is either a field id
            // or a type.
            return columns.getSelectedFields().size() + columns.getSelectedDescriptions().size();
        }

        @Override
        public int getRowCount() {
            // One placeholder row when the run returned nothing.
            return noResults ? 1 : results.size();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return Object.class;
        }

        /**
         * Field columns return text, or the result object itself for the title so the renderer can
         * draw its icon and a double click can open it. Description columns return the
         * MTAttribute, which convertToString turns into text.
         */
        @Override
        public Object getValueAt(int rowIndex, int column) {
            // A null field type means a description column or an index outside the mapped columns.
            Integer fieldType = columns.getFieldTypeAt(column);
            if (noResults) {
                return column == 0 ? Babel.getInstance().getString("ListResults.noResults") : "";
            }
            Object aResult = results.get(rowIndex);
            if (aResult instanceof MTSymbolHeader) {
                MTSymbolHeader symbol = (MTSymbolHeader) aResult;
                if (fieldType == null) {
                    PreparedAttributesMap descriptions = symbolDescriptions.get(symbol);
                    // Shown until the background fetch for this symbol stores its values; the
                    // fetch then refreshes the whole table.
                    if (descriptions == null) {
                        return Babel.getInstance().getString("Loading...");
                    }
                    MTAttributeTypeHeader type = columns.getDescriptionTypeAt(column);
                    for (MTAttribute description : descriptions.keys()) {
                        if (description != null) {
                            if (description.getType().equals(type)) {
                                return description;
                            }
                        }
                    }
                    // Empty when the symbol has no attribute of the column's type.
                    return "";

                }
                switch (fieldType) {
                    case COLUMN_NAME:
                        return aResult;
                    case COLUMN_CREATED:
                        return StringUtil.dateTime(symbol.getCreated());
                    case COLUMN_LAST_MODIFIED:
                        return StringUtil.dateTime(symbol.getLastModified());
                    case COLUMN_LAST_MODIFIED_BY:
                        return symbol.getLastModifiedByName();
                    case COLUMN_OWNER:
                        return symbol.getOwnerName();
                }

            } else if (aResult instanceof MTModelHeader) {
                MTModelHeader model = (MTModelHeader) aResult;
                if (fieldType == null) {
                    PreparedAttributesMap descriptions = modelDescriptions.get(model);
                    if (descriptions == null) {
                        return Babel.getInstance().getString("Loading...");
                    }
                    MTAttributeTypeHeader type = columns.getDescriptionTypeAt(column);
                    for (MTAttribute description : descriptions.keys()) {
                        if (description != null) {
                            if (description.getType().equals(type)) {
                                return description;
                            }
                        }
                    }
                    return "";
                }
                switch (fieldType) {
                    case COLUMN_NAME:
                        return aResult;
                    case COLUMN_CREATED:
                        return StringUtil.dateTime(model.getCreated());
                    case COLUMN_LAST_MODIFIED:
                        return StringUtil.dateTime(model.getLastModified());
                    case COLUMN_LAST_MODIFIED_BY:
                        return model.getLastModifiedByName();
                    case COLUMN_OWNER:
                        return model.getOwnerName();
                }
            } else if (aResult instanceof Document) {
                Document document = (Document) aResult;
                // When the Document carries "mt.source" metadata, its data is taken as an
                // MTDocument and used like a document header; otherwise the document's own
                // metadata supplies created and modified, and every other field shows NA.
                return document.getMetaData("mt.source").map(md -> (MTDocument) md.getData()).<Object>map(mtDocument -> {
                    // we have MTDocument
                    switch (fieldType) {
                        case COLUMN_NAME:
                            return mtDocument;
                        case COLUMN_CREATED:
                            return StringUtil.dateTime(mtDocument.getCreated());
                        case COLUMN_LAST_MODIFIED:
                            return StringUtil.dateTime(mtDocument.getLastModified());
                        case COLUMN_LAST_MODIFIED_BY:
                            return mtDocument.getLastModifiedByName();
                        case COLUMN_OWNER:
                            return mtDocument.getOwnerName();
                        default:
                            return "";
                    }
                }).orElseGet(() -> {
                    // we don't have MTDocument, but have regular document
                    switch (fieldType) {
                        case COLUMN_NAME:
                            return document;
                        case COLUMN_CREATED:
                            return document.getMetaData(MetaDataType.ColumnType.CREATED).map(MetaData::stringPresentation).orElseGet(() -> NA);
                        case COLUMN_LAST_MODIFIED:
                            return document.getMetaData(MetaDataType.ColumnType.LAST_MODIFIED).map(MetaData::stringPresentation).orElseGet(() -> NA);
                            default:
                                return NA;
                    }
                });
            } else {
                // Any other entry is treated as a document header, whose fields are read directly.
                MTDocumentHeader documentHeader = (MTDocumentHeader) aResult;
                switch (fieldType) {
                    case COLUMN_NAME:
                        return aResult;
                    case COLUMN_CREATED:
                        return StringUtil.dateTime(documentHeader.getCreated());
                    case COLUMN_LAST_MODIFIED:
                        return StringUtil.dateTime(documentHeader.getLastModified());
                    case COLUMN_LAST_MODIFIED_BY:
                        return documentHeader.getLastModifiedByName();
                    case COLUMN_OWNER:
                        return documentHeader.getOwnerName();
                }
            }
            // Reached for field ids outside the five constants.
            return "";
        }

        /**
         * Labels for the column menu items, the same texts getColumnName gives table headers.
         */
        public static String getColumnNameFromID(int columnID) {
            switch (columnID) {
                case COLUMN_NAME:
                    return Babel.getInstance().getString("Title");
                case COLUMN_CREATED:
                    return Babel.getInstance().getString("Created");
                case COLUMN_LAST_MODIFIED:
                    return Babel.getInstance().getString("Last_modified");
                case COLUMN_LAST_MODIFIED_BY:
                    return Babel.getInstance().getString("Last_modified_by");
                case COLUMN_OWNER:
                    return Babel.getInstance().getString("Owner");
                default:
                    return "";
            }
        }

        @Override
        public String getColumnName(int column) {
            // A field column takes its fixed label, a description column its type's title.
            Integer fieldType = columns.getFieldTypeAt(column);
            if (fieldType != null) {
                switch (fieldType) {
                    case COLUMN_NAME:
                        return Babel.getInstance().getString("Title");
                    case COLUMN_CREATED:
                        return Babel.getInstance().getString("Created");
                    case COLUMN_LAST_MODIFIED:
                        return Babel.getInstance().getString("Last_modified");
                    case COLUMN_LAST_MODIFIED_BY:
                        return Babel.getInstance().getString("Last_modified_by");
                    case COLUMN_OWNER:
                        return Babel.getInstance().getString("Owner");
                    default:
                        return "";
                }
            }
            MTAttributeTypeHeader type = columns.getDescriptionTypeAt(column);
            if (type != null) {
                return type.getTitle();
            }
            return "";
        }

        /**
         * Fetches descriptions, then inserts before the first symbol whose title is not smaller,
         * ignoring case, and skips other kinds. Example: titles [A, C] and a new "b": "b" sorts
         * after "A" and not after "C", so it goes to index 1. An equal title goes before the
         * existing one.
         */
        public void addSymbol(MTSymbolHeader symbol) {
            fetchDescriptions(symbol);
            int insertAt = 0;
            for (Object o : results) {
                if (o instanceof MTSymbolHeader) {
                    MTSymbolHeader s = (MTSymbolHeader) o;
                    if (symbol.getTitle().compareToIgnoreCase(s.getTitle()) <= 0) {
                        break;
                    }
                }
                ++insertAt;
            }
            results.add(insertAt, symbol);
            fireTableRowsInserted(insertAt, insertAt);
        }

        /**
         * Same insertion rule as for symbols, compared against model headers only; descriptions
         * are fetched as well.
         */
        public void addSymbol(MTModelHeader model) {
            fetchDescriptions(model);
            int insertAt = 0;
            for (Object o : results) {
                if (o instanceof MTModelHeader) {
                    MTModelHeader m = (MTModelHeader) o;
                    if (model.getTitle().compareToIgnoreCase(m.getTitle()) <= 0) {
                        break;
                    }
                }
                ++insertAt;
            }
            results.add(insertAt, model);
            fireTableRowsInserted(insertAt, insertAt);
        }

        /**
         * Document headers are placed by title among other document headers; they have no
         * descriptions to fetch.
         */
        public void addSymbol(MTDocumentHeader document) {
            int insertAt = 0;
            for (Object o : results) {
                if (o instanceof MTDocumentHeader) {
                    MTDocumentHeader d = (MTDocumentHeader) o;
                    if (document.getTitle().compareToIgnoreCase(d.getTitle()) <= 0) {
                        break;
                    }
                }
                ++insertAt;
            }
            results.add(insertAt, document);
            fireTableRowsInserted(insertAt, insertAt);
        }

        /**
         * A Document is compared against document headers only and skips other Documents, so
         * without any headers Documents keep their arrival order at the end.
         */
        public void addSymbol(Document document) {
            int insertAt = 0;
            for (Object o : results) {
                if (o instanceof MTDocumentHeader) {
                    MTDocumentHeader d = (MTDocumentHeader) o;
                    if (document.getTitle().compareToIgnoreCase(d.getTitle()) <= 0) {
                        break;
                    }
                }
                ++insertAt;
            }
            results.add(insertAt, document);
            fireTableRowsInserted(insertAt, insertAt);
        }

        /**
         * Called once a run finishes; an empty result switches to the placeholder row and redraws.
         */
        public int checkResults() {
            if (results.isEmpty()) {
                noResults = true;
                fireTableDataChanged();
                return 0;
            }
            return results.size();
        }

        /**
         * Linear search by ID; null when no registered data type matches.
         */
        private AttributeDataType findAttributeDataType(String dataTypeID) {
            for (AttributeDataType type : attributeHelper.getDataTypes()) {
                if (type.getID().equals(dataTypeID)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * First presenter that supports the attribute's data type, or null; fetchDescriptions then
         * stores a null prepared value, which convertToString shows as empty text.
         */
        private AttributePresenter findPresenter(MTAttribute attr) {
            for (AttributePresenter presenter : attributeHelper.getPresenters()) {
                AttributeDataType type = findAttributeDataType(attr.getType().getDataType());
                if (type != null && presenter.isSupported(type)) {
                    return presenter;
                }
            }
            return null;
        }

        /**
         * The selected types are copied on the event thread before the worker starts, so later
         * column edits do not change what this fetch iterates over. The values are prepared in the
         * background and stored and shown on the event thread in done(). After a failure the error
         * is logged and no entry is stored, so this symbol's description cells keep showing
         * "Loading...".
         */
        private void fetchDescriptions(MTSymbolHeader symbol) {
            final List<MTAttributeTypeHeader> types = new ArrayList<>(columns.getSelectedDescriptions());

            new SwingWorker<PreparedAttributesMap, Void>() {

                @Override
                protected PreparedAttributesMap doInBackground() throws Exception {
                    PreparedAttributesMap preparedAttributes = new PreparedAttributesMap();
                    for (MTAttributeTypeHeader type : types) {
                        MTAttribute desc = symbol.findAttributeByType(type.getUUID());
                        if (desc != null) {
                            AttributePresenter presenter = findPresenter(desc);
                            if (presenter != null) {
                                preparedAttributes.put(desc, presenter.prepare(
                                        desc.getData(),
                                        desc.getType().getRefinement(),
                                        findAttributeDataType(desc.getType().getDataType()),
                                        symbol.getUUID()));
                            } else {
                                preparedAttributes.put(desc, null);
                            }
                        }
                    }
                    // Sorting makes keys() follow the current column order of descriptions.
                    preparedAttributes.sort(descTypes);
                    return preparedAttributes;
                }

                @Override
                protected void done() {
                    try {
                        symbolDescriptions.put(symbol, get());
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(ListResults.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    fireTableDataChanged();
                }
            }.execute();
        }

        /**
         * Same as the symbol version, storing into modelDescriptions.
         */
        private void fetchDescriptions(MTModelHeader model) {
            final List<MTAttributeTypeHeader> types = new ArrayList<>(columns.getSelectedDescriptions());

            new SwingWorker<PreparedAttributesMap, Void>() {

                @Override
                protected PreparedAttributesMap doInBackground() throws Exception {
                    PreparedAttributesMap preparedAttributes = new PreparedAttributesMap();
                    for (MTAttributeTypeHeader type : types) {
                        MTAttribute desc = model.findAttributeByType(type.getUUID());
                        if (desc != null) {
                            AttributePresenter presenter = findPresenter(desc);
                            if (presenter != null) {
                                preparedAttributes.put(desc, presenter.prepare(
                                        desc.getData(),
                                        desc.getType().getRefinement(),
                                        findAttributeDataType(desc.getType().getDataType()),
                                        model.getUUID()));
                            } else {
                                preparedAttributes.put(desc, null);
                            }
                        }
                    }
                    preparedAttributes.sort(descTypes);
                    return preparedAttributes;
                }

                @Override
                protected void done() {
                    try {
                        modelDescriptions.put(model, get());
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(ListResults.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    fireTableDataChanged();
                }
            }.execute();
        }
    }

    /**
     * Orders attributes by the position of their type in the given description order; the order is
     * copied so later changes to the caller's list do not affect sorting.
     */
    private static class TypeReorderComparator implements Comparator<MTAttribute> {

        private final List<MTAttributeTypeHeader> descTypes;

        public TypeReorderComparator(List<MTAttributeTypeHeader> descTypes) {
            this.descTypes = new ArrayList<>(descTypes);
        }

        @Override
        public int compare(MTAttribute o1, MTAttribute o2) {
            if (o1 == null || o2 == null) {
                // Nulls sort first: (null, a) gives -1 and (null, null) gives 0.
                return o1 == null ? (o2 == null ? 0 : -1) : 1;
            }
            MTAttributeTypeHeader type1 = o1.getType();
            MTAttributeTypeHeader type2 = o2.getType();
            // A type missing from the list gets -1 and sorts before all listed types. Example:
            // order [T2, T1] puts an attribute of T2 before one of T1.
            Integer a = descTypes.indexOf(type1);
            Integer b = descTypes.indexOf(type2);
            return a.compareTo(b);
        }
    }

    /**
     * Sets each cell's text and icon from the value, on top of UITableCellRenderer's label.
     */
    private class ResultRenderer extends UITableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setText(convertToString(value, row));
            label.setIcon(convertToIcon(value));
            return label;
        }
    }

    /**
     * Symbols use their type's first variant ID, models their type ID, and both document kinds
     * their own icon; text values get no icon.
     */
    private Icon convertToIcon(Object object) {
        if (object instanceof MTSymbolHeader) {
            MTSymbolHeader symbol = (MTSymbolHeader) object;
            return new HiDpiIcon(URLS.createURL("type-icon:symbol/16/" + symbol.getType().getVariants().get(0).getID()));
        } else if (object instanceof MTModelHeader) {
            MTModelHeader model = (MTModelHeader) object;
            return new HiDpiIcon(URLS.createURL("type-icon:model/16/" + model.getTypeID()));
        } else if (object instanceof MTDocumentHeader) {
            MTDocumentHeader document = (MTDocumentHeader) object;
            return new HiDpiIcon(document.getIcon());
        } else if (object instanceof Document) {
            Document extDocument = (Document) object;
            return new HiDpiIcon(extDocument.getIcon());
        }
        return null;
    }

    /**
     * Turns a cell value into one line of plain text for the renderer and the copy output.
     */
    private String convertToString(Object object, int row) {
        String result;
        if (object instanceof MTSymbolHeader) {
            MTSymbolHeader sym = (MTSymbolHeader) object;
            result = sym.getTitle();
        } else if (object instanceof MTModelHeader) {
            MTModelHeader m = (MTModelHeader) object;
            result = m.getTitle();
        } else if (object instanceof MTDocumentHeader) {
            MTDocumentHeader document = (MTDocumentHeader) object;
            result = document.getTitle();
        } else if (object instanceof MTAttribute) {
            // The row's column-0 value tells which prepared map holds the attribute; only a symbol
            // or model header there leads to a prepared value, anything else gives empty text.
            Object o = resultModel.getValueAt(row, 0);
            if (o instanceof MTSymbolHeader) {
                PreparedAttribute pattr = resultModel.symbolDescriptions.get(o).mappedAttributes.get(object);
                if (pattr != null) {
                    result = resultModel.findPresenter((MTAttribute) object).stringPresentation(pattr);
                } else {
                    result = "";
                }
            } else if (o instanceof MTModelHeader) {
                PreparedAttribute pattr = resultModel.modelDescriptions.get(o).mappedAttributes.get(object);
                if (pattr != null) {
                    result = resultModel.findPresenter((MTAttribute) object).stringPresentation(pattr);
                } else {
                    result = "";
                }
            } else {
                result = "";
            }
            // The non-greedy match strips each tag separately, so "<b>a</b> and <i>b</i>" becomes
            // "a and b".
            result = result.replaceAll("\\<.*?>", ""); // Remove Html tags from description.

        } else if (object instanceof Document) {
            // Returns the title directly, skipping the trimming and replacements below.
            return ((Document) object).getTitle();
        } else {
            // Objects.toString gives the text "null" for a null value.
            result = Objects.toString(object);
        }

        // Newlines and tabs become spaces so copied text keeps one row per line and one cell per
        // tab.
        result = result.trim();
        result = result.replace("\n", " ");
        result = result.replace("\t", " ");
        return result;
    }

    /**
     * Document lists get the field-only menu; other lists get the data-object menu only after
     * attribute types loaded. Either menu opens just below the edit-columns button.
     */
    private void editColumns() {
        MTList list = getList();
        if (!list.getResultType().equals(MTListHeader.ResultType.DOCUMENT) && (allDescriptions != null)) {
            dataObjectColumnsMenu.show(this, editColumnButton.getX(), editColumnButton.getY() + editColumnButton.getHeight());
        } else if (list.getResultType().equals(MTListHeader.ResultType.DOCUMENT)) {
            documentsMenu.show(this, editColumnButton.getX(), editColumnButton.getY() + editColumnButton.getHeight());
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        lblObject = new UIHyperlinkLabel();
        resultsScrollPane = new JScrollPane();
        tblResults = new JTable();
        resultSizeLabel = new JLabel();
        toolBar = new UIToolBar(SwingConstants.HORIZONTAL);

        lblObject.setHorizontalAlignment(SwingConstants.TRAILING);
        lblObject.setText("Select object");

        tblResults.setModel(new DefaultTableModel(
                new Object[][]{{null, null, null, null}, {null, null, null, null}, {null, null, null, null}, {null, null, null, null}},
                new String[]{"Title 1", "Title 2", "Title 3", "Title 4"}));
        resultsScrollPane.setViewportView(tblResults);

        resultSizeLabel.setText("  ");

        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(resultsScrollPane, GroupLayout.DEFAULT_SIZE, 533, Short.MAX_VALUE)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(toolBar, GroupLayout.PREFERRED_SIZE, 383, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(lblObject)
                .addContainerGap())
            .add(resultSizeLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(toolBar, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                    .add(lblObject))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(resultsScrollPane, GroupLayout.DEFAULT_SIZE, 316, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(resultSizeLabel))
        );
    }// </editor-fold>//GEN-END:initComponents
    // <editor-fold defaultstate="collapsed" desc="Variables">
    private JScrollPane resultsScrollPane;
    private JToolBar toolBar;
    private JLabel lblObject;
    private JLabel resultSizeLabel;
    private JTable tblResults;
    // End of variables declaration//GEN-END:variables
    private JButton editColumnButton;
    /**
     * Both buttons are declared outside the generated block and assigned in setupToolbar.
     */
    private JButton btnExecute;
    // </editor-fold>

    private static class PreparedAttributesMap {

        /**
         * attributes keeps the display order used by keys(), while mappedAttributes holds each
         * prepared value, which may be null when no presenter supports the type.
         */
        private List<MTAttribute> attributes = new ArrayList<>();
        private Map<MTAttribute, PreparedAttribute> mappedAttributes = new HashMap<>();

        /**
         * A repeated attribute keeps its place in the order and only has its prepared value
         * replaced.
         */
        public void put(MTAttribute attr, PreparedAttribute pattr) {
            if (!attributes.contains(attr)) {
                attributes.add(attr);
            }
            mappedAttributes.put(attr, pattr);
        }

        /**
         * Returns a copy, so callers iterate independently of later sorting.
         */
        public List<MTAttribute> keys() {
            return new ArrayList<>(attributes);
        }

        /**
         * Reorders by the position of each attribute's type in sortOrder, as TypeReorderComparator
         * defines.
         */
        public void sort(List<MTAttributeTypeHeader> sortOrder) {
            Collections.sort(attributes, new TypeReorderComparator(sortOrder));
        }
    }
}
