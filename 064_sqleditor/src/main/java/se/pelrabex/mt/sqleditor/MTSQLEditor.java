/*
 * Provides a Swing dialog for typing SQL, running it, and viewing results, log messages, a query
 * history and a list of functions. A query runs through SQLExecutor on a SwingWorker thread.
 * done() then fills a read-only result table or writes to the Log tab, and each query that
 * produced a result is added to the history. The history is a static LinkedHashSet shared by every
 * open editor and saved to a text file with one query per line. Each editor registers a callback
 * in historyCallbacks, so every load or save rebuilds the history list of all open editors.
 * Completion uses AutoCompletion, built on the same SQLFunctions instance the executor gets, and
 * dispose must run so the callback is unregistered.
 */
package se.pelrabex.mt.sqleditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.tools.colors.Colors;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class MTSQLEditor extends JDialog {

    /**
     * Kept in insertion order, oldest first. Re-running a stored query moves it to the end, so the
     * last element is always the most recent. addToHistory and loadHistory synchronize on this
     * set.
     */
    private static final Set<String> history = new LinkedHashSet<>();
    /**
     * Holds one refresh Runnable per live editor, added in the constructor and removed in dispose,
     * so a save or load in one editor also rebuilds the history list of every other open editor.
     */
    private static final List<Runnable> historyCallbacks = new ArrayList<>();
    /**
     * The stored-queries file sits in the directory named by this system property and holds one
     * query per line, oldest first.
     */
    private static final String FILE_PATH = System.getProperty("2c8.appdata.settings") + "/stored_queries.txt";

    private final Consumer<MTSQLEditor> onDispose;
    private final AutoCompletion autoComplete;
    private final SQLFunctions functions;
    private final SQLExecutor executor;
    /**
     * Replaced by a new model in historyChanged on every load or save, newest query at index 0, so
     * code must re-read this field after a save rather than keep an old reference.
     */
    private DefaultListModel previousModel;
    /**
     * Position in previousModel reached with Alt+Up and Alt+Down. A value of -1 means not
     * browsing, so the next Alt+Down loads index 0, the newest query.
     */
    private int previousIndex = -1;
    /**
     * Stored in a field so dispose can remove this exact instance from historyCallbacks; a second
     * this::historyChanged expression is not guaranteed to be equal to this one.
     */
    private final Runnable historyCallback = this::historyChanged;

    /**
     * Order matters here. initComponents creates the widgets that every later line uses. The
     * callback is registered before loadHistory, so loadHistory's callback run builds
     * previousModel before any listener reads it.
     */
    public MTSQLEditor(JFrame frame, boolean modal, MTStore store, Connection connection, Consumer<MTSQLEditor> onDispose) {
        super(frame, modal);
        this.onDispose = onDispose;
        initComponents();
        // With auto-resize off, the preferred widths set in buildResult are kept, and wide results
        // scroll sideways instead of being squeezed.
        resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        historyCallbacks.add(historyCallback);

        loadHistory();

        previousList.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent evt) {
                popup(evt);
            }

            // The popup trigger is checked on both press and release because platforms differ in
            // which of the two reports isPopupTrigger. locationToIndex returns -1 only for an
            // empty list; otherwise it returns the nearest row, so a click below the last item
            // still counts.
            private void popup(MouseEvent evt) {
                int row = previousList.locationToIndex(evt.getPoint());
                if (row == -1) {
                    return;
                }
                if (evt.isPopupTrigger()) {
                    // The menu's Remove action works on the current selection, not on the row
                    // under the pointer.
                    new RemovePreviousPopup(row).show(previousList, evt.getX(), evt.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                popup(evt);
            }

            @Override
            public void mouseClicked(MouseEvent evt) {
                int row = previousList.locationToIndex(evt.getPoint());
                if (row == -1) {
                    return;
                }
                if (evt.getButton() == MouseEvent.BUTTON1) {
                    if (evt.getClickCount() == 2) {
                        // inject to query field
                        String query = (String) previousModel.getElementAt(row);
                        // Replaces the whole query text. Unless this row equals previousIndex, the
                        // next Alt+arrow press sees text that no longer matches and restarts
                        // browsing from the newest entry.
                        queryField.setText(query);
                    }
                }
            }
        });

        queryField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Arrow keys navigate the history only while Alt is held; without Alt they keep
                // their normal caret movement.
                boolean isNext = e.getKeyCode() == KeyEvent.VK_DOWN;
                boolean isPrev = e.getKeyCode() == KeyEvent.VK_UP;

                if (!e.isAltDown()) {
                    isNext = false;
                    isPrev = false;
                }

                // if the query was modified manually, reset the index. Alt + cursor up / cursor down navigates the history
                if ((isNext || isPrev)
                        && previousIndex != -1
                        && !queryField.getText().equals(getPreviousQuery(previousIndex))) {
                    previousIndex = -1;
                }

                // Alt+Down moves toward older entries because the list is newest first, and it
                // stops at the last entry. Example with three entries and index -1: three presses
                // load indices 0, 1 and 2, and further presses do nothing.
                if (isNext) {
                    if (previousIndex < previousModel.getSize() - 1) {
                        previousIndex++;
                        queryField.setText(getPreviousQuery(previousIndex));
                    }
                }

                // Alt+Up moves back toward the newest entry but stops at 0 and never returns to
                // -1. After a reset to -1 it does nothing until Alt+Down is pressed.
                if (isPrev) {
                    if (previousIndex > 0) {
                        previousIndex--;
                        queryField.setText(getPreviousQuery(previousIndex));
                    }
                }

                if (e.getKeyCode() == KeyEvent.VK_ENTER
                        && e.isControlDown()) {
                    // Ctrl+Enter follows the same path as the Execute button.
                    buildResult();
                }

                if (e.getKeyCode() == KeyEvent.VK_SPACE
                        && e.isControlDown()) {
                    autoComplete(true);
                }

                if (e.getKeyCode() == KeyEvent.VK_TAB) {
                    // The Tab press is consumed and used for completing the word before the caret.
                    e.consume();
                    autoComplete(false);
                }
            }
        });

        // The function list is filled once, from functions.all(), while the dialog is built.
        functions = new SQLFunctions(store);
        DefaultListModel functionModel = new DefaultListModel();
        functions.all().forEach(functionModel::addElement);
        functionList.setModel(functionModel);

        functionList.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                int row = functionList.locationToIndex(evt.getPoint());
                if (row == -1) {
                    return;
                }
                if (evt.getButton() == MouseEvent.BUTTON1) {
                    if (evt.getClickCount() == 2) {
                        // Double-click inserts the function text at the caret, or overwrites the
                        // selected text if there is any; pos is only used by the insert branch.
                        String method = (String) functionList.getModel().getElementAt(row);
                        int pos = queryField.getCaretPosition();
                        if (queryField.getSelectedText() != null) {
                            queryField.replaceRange(method, queryField.getSelectionStart(), queryField.getSelectionEnd());
                        } else {
                            queryField.insert(method,
                                    pos);
                        }
                    }
                }
            }
        });

        resultTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    // Only a right-click on an actual cell opens the copy menu; clicks outside
                    // rows or columns give -1 and are ignored.
                    final int row = resultTable.rowAtPoint(e.getPoint());
                    final int col = resultTable.columnAtPoint(e.getPoint());
                    if (row >= 0 && col >= 0) {
                        JPopupMenu menu = new JPopupMenu();
                        menu.add(new AbstractAction("Copy to clipboard") {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // The view column is converted to a model index so a dragged
                                // column still copies the value shown under the pointer. A null
                                // cell copies an empty string.
                                Object cell = resultTable.getModel().getValueAt(row, resultTable.convertColumnIndexToModel(col));
                                String value = cell == null ? "" : cell.toString();
                                Toolkit.getDefaultToolkit().
                                        getSystemClipboard().setContents(new StringSelection(value), null);
                            }
                        });
                        menu.show(resultTable, e.getX(), e.getY());
                    }
                }
            }
        });
        // Assigned after the listeners that use them; those listeners read the fields only on user
        // events, after the constructor has returned.
        autoComplete = new AutoCompletion(functions);
        executor = new SQLExecutor(store, connection, functions,
                msg -> {
                   // The executor runs inside the SwingWorker's background thread, so its messages
                   // are moved to the event thread before errorArea is touched.
                   SwingUtilities.invokeLater(() -> log(msg));
                });
    }

    @Override
    public void dispose() {
        // Unregisters this editor's history callback so later saves in other editors stop
        // rebuilding a disposed dialog's list, then notifies the owner through onDispose.
        super.dispose();
        historyCallbacks.remove(historyCallback);
        onDispose.accept(this);
    }

    public void setSelection(Selection selection) {
        // Forwards the selection to the SQLFunctions instance that the executor and autocompletion
        // share.
        functions.setSelection(selection);
    }

    private String getPreviousQuery(int index) {
        return (String) previousModel.getElementAt(index);
    }

    private void log(String errorMessage) {
        // Always appends and never clears, and every message switches to the Log tab at index 1.
        errorArea.setText(errorArea.getText() + errorMessage + "\n");
        tabbedPane.setSelectedIndex(1);
    }

    /**
     * A new query is appended to the set and put at the top of the list. A repeated query is moved
     * to the end of the set so it counts as newest, and previousIndex is set to 0. Either way
     * saveHistory rewrites the file, and the callbacks replace the model edited here. Example:
     * history [a, b, c], run a again, giving [b, c, a], and the list shows a, c, b.
     */
    private void addToHistory(String query) {
        synchronized (history) {
            if (!history.contains(query)) {
                history.add(query);
                previousModel.add(0, query);
            } else {
                history.remove(query);
                history.add(query);
                previousModel.removeElement(query);
                previousModel.add(0, query);
                previousIndex = 0;
            }
        }
        saveHistory();
    }

    /**
     * run query in queryField and display result in resultTable and tabbedPane
     */
    private void buildResult() {
        // Both texts are read on the event thread before the worker starts, so the background
        // thread only uses the captured strings.
        String query = queryField.getText();
        String params = tfParams.getText();

        // A blank or whitespace-only query does nothing: no cursor change and no history entry.
        if (query.isBlank()) {
            return;
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<Optional<SQLExecutor.SQLResult>, Void>() {
            @Override
            protected Optional<SQLExecutor.SQLResult> doInBackground() throws Exception {
                // Runs off the event thread. An empty Optional makes done() show nothing and skip
                // the history.
                return executor.execute(query, params);
            }

            @Override
            protected void done() {
                // done() runs on the event thread. get() rethrows any exception from execute
                // wrapped in an ExecutionException.
                try {
                    get().ifPresent(result -> {
                        // handle update / create table result
                        if (result.isUpdate()) {
                            // Update and create results only write their message to the Log tab;
                            // the result table keeps its previous content.
                            log(result.getUpdateMessage());
                            addToHistory(query);
                        } else {
                            // build table for query result
                            TableModel model = new DefaultTableModel(result.getResultSet(), result.getColumnNames()) {
                                @Override
                                public boolean isCellEditable(int row, int column) {
                                    return false;
                                }
                            };
                            resultTable.setModel(model);
                            final TableColumnModel columnModel = resultTable.getColumnModel();
                            columnModel.setColumnMargin(5);
                            // Sizes each column to its content. The width starts at the larger of
                            // the minimum width and the header width, is capped at the smaller of
                            // the maximum width and 500, and only the first 500 rows are measured.
                            // Example: header 60, widest cell 120, intercell spacing 1, gives 122;
                            // a 700 px cell stops the scan at 500.
                            for (int column = 0; column < resultTable.getColumnCount(); column++) {
                                TableColumn tc = columnModel.getColumn(column);
                                int headerWidth = resultTable.getTableHeader().getColumnModel().getColumn(column).getWidth();
                                int preferredWidth = Math.max(tc.getMinWidth(), headerWidth);
                                final int maxWidth = Math.min(tc.getMaxWidth(), 500);
                                
                                for (int row = 0; row < resultTable.getRowCount(); row++) {
                                    // Bounds the measuring cost on large results; rows beyond
                                    // index 499 never affect the width.
                                    if (row >= 500) {
                                        break;
                                    }
                                    TableCellRenderer tcr = resultTable.getCellRenderer(row, column);
                                    Component renderer = resultTable.prepareRenderer(tcr, row, column);
                                    // Intercell spacing is added twice, once for each side of the
                                    // cell.
                                    int width = renderer.getPreferredSize().width + resultTable.getIntercellSpacing().width * 2;
                                    preferredWidth = Math.max(preferredWidth, width);
                                    if (preferredWidth >= maxWidth) {
                                        preferredWidth = maxWidth;
                                        break;
                                    }
                                }
                                tc.setPreferredWidth(preferredWidth);
                            }
                            // The row count and elapsed time come from the executor result, not
                            // from the table model.
                            rowsLabel.setText(result.getRowCount() + " rows returned in " + result.getTime() + " ms.");
                            tabbedPane.setSelectedIndex(0);
                            addToHistory(query);
                        }
                    });// end ifPresent
                } catch (ExecutionException | InterruptedException ex) {
                    // Walks to the innermost cause so the Log tab shows that message rather than
                    // the ExecutionException wrapper. The root.getCause() != root test stops on a
                    // cause that points to itself.
                    Throwable root = ex;
                    while (root.getCause() != null && root.getCause() != root) {
                        root = root.getCause();
                    }

                    log(root.getMessage());
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
                } finally {
                    // The cursor is restored after a result, an empty Optional or an exception
                    // alike.
                    setCursor(Cursor.getDefaultCursor());
                }
            }// end done
        }.execute();
    }

    /**
     * Replaces the in-memory history with the file contents. A missing file leaves it empty, a
     * read error keeps the lines read so far, and a duplicate line keeps the position of its first
     * occurrence. Afterwards every open editor is refreshed, not only this one.
     */
    private void loadHistory() {
        synchronized (history) {
            history.clear();
            File file = new File(FILE_PATH);
            if (file.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        history.add(line);
                    }
                } catch (IOException ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
                }
            }
        }
        historyCallbacks.forEach(Runnable::run);
    }

    private void historyChanged() {
        // Builds a fresh model instead of editing the old one. Adding each entry at index 0
        // reverses the set order, so the newest query ends up first.
        previousModel = new DefaultListModel();
        history.forEach(s -> previousModel.add(0, s));
        previousList.setModel(previousModel);
    }

    /**
     * Overwrites the file with the whole history, oldest first. Newlines become spaces so each
     * query stays on one line, which means multi-line queries come back as single lines after
     * loadHistory. A write error is logged, and the callbacks still run.
     */
    private void saveHistory() {
        File file = new File(FILE_PATH);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            for (String query : history) {
                writer.append(query.replace("\n", " "));
                writer.newLine();
            }
            writer.flush();
        } catch (IOException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
        }
        historyCallbacks.forEach(Runnable::run);
    }

    /**
     * The prefix is the text between the last space or newline before the caret and the caret.
     * Example: "SELECT * FROM us" with the caret at the end gives "us". With no separator, all
     * text before the caret is used, and a caret at 0 gives an empty prefix. Tabs are not
     * separators.
     */
    private void autoComplete(boolean showMatches) {
        String text = queryField.getText();
        int pos = queryField.getCaretPosition();
        String prefix = "";

        if (pos > 0) {
            prefix = text.substring(0, pos);
            int idx = Math.max(prefix.lastIndexOf(" "), prefix.lastIndexOf("\n"));
            if (idx >= 0) {
                prefix = prefix.substring(idx + 1, pos);
            }
        }

        if (showMatches) {
            // Ctrl+Space path: a single match is inserted at once, several matches open the popup,
            // and none do nothing. The value is inserted at the caret after the typed prefix, not
            // in place of it.
            List<AutoCompletion.Completion> matches = autoComplete.completions(queryField.getText(), prefix);
            if (matches.size() == 1) {
                queryField.insert(matches.get(0).getValue(), pos);
            } else if (matches.size() > 1) {
                showCompletions(pos, prefix, matches);
            }
        } else {
            // Tab path: the longest completion is inserted if there is one; otherwise it falls
            // back to the Ctrl+Space path, which computes the same prefix again.
            autoComplete.longestCompletion(queryField.getText(), prefix)
                    .ifPresentOrElse(
                            c -> queryField.insert(c.getValue(), pos),
                            () -> autoComplete(true));
        }
    }

    /**
     * Shows the matches in a popup list next to the caret. Text is inserted only when the popup
     * closes after Enter or a double-click, always at insertPos captured when the popup opened.
     */
    private void showCompletions(int insertPos, String prefix, List<AutoCompletion.Completion> completions) {
        JList list = new JList();
        JPopupMenu menu = new JPopupMenu();
        // A mutable flag the anonymous listeners can share, since captured locals must be
        // effectively final.
        AtomicBoolean selected = new AtomicBoolean(false);
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Runs whenever the menu hides. Only Enter or a double-click set the flag, so
                // Escape or a click elsewhere closes the menu without inserting anything.
                AutoCompletion.Completion value = (AutoCompletion.Completion) list.getSelectedValue();
                if (selected.get() && value != null) {
                    queryField.insert(value.getValue(), insertPos);
                }
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

        // expand all completions with tags
        completions = completions.stream()
                .flatMap(c -> c.getTags().isEmpty()
                        ? Stream.of(c)
                        : c.getTags().stream().map(t -> new AutoCompletion.Completion(c.getValue(), t)))
                .collect(Collectors.toList());

        // update model
        DefaultListModel model = new DefaultListModel();
        completions.forEach(completion -> model.addElement(completion));
        list.setModel(model);

        list.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The first entry is preselected so Enter right after opening picks it.
        list.setSelectedIndex(0);
        list.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    selected.set(true);
                    menu.setVisible(false);
                }
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    menu.setVisible(false);
                }
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    selected.set(true);
                    menu.setVisible(false);
                }
            }
        });
        // The renderer gets the prefix so each row can show the whole word, not only the inserted
        // remainder.
        list.setCellRenderer(new CompletionRenderer(prefix));
        // The magic caret position may be null, in which case the menu opens at the field's
        // top-left corner.
        Point p = queryField.getCaret().getMagicCaretPosition();
        if (p == null) {
            p = new Point(0, 0);
        }
        menu.setLayout(new BorderLayout());
        menu.add(list);
        menu.show(queryField, p.x, p.y);
        // Focus is requested after the show has been processed so that arrows, Enter and Escape
        // reach the list's key listener.
        SwingUtilities.invokeLater(list::requestFocusInWindow);
    }

    /**
     * Both actions edit the static history and then call saveHistory, which rewrites the file and
     * rebuilds the list in every open editor.
     */
    private class RemovePreviousPopup extends JPopupMenu {

        public RemovePreviousPopup(int row) {
            add(new AbstractAction("Remove") {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Values are read through the selected indices before anything changes; only
                    // the set is edited, and the model is rebuilt afterwards.
                    int[] rows = previousList.getSelectedIndices();
                    Object[] objects = new Object[rows.length];
                    for (int i = 0; i < rows.length; ++i) {
                        objects[i] = previousModel.getElementAt(rows[i]);
                        history.remove(objects[i]);
                    }
                    // The index is reset because the rebuilt list may be shorter than before.
                    previousIndex = -1;
                    saveHistory();
                }
            });
            add(new AbstractAction("Clear") {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Empties the history for every open editor and leaves an empty file.
                    history.clear();
                    previousIndex = -1;
                    saveHistory();
                }
            });
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainSplitPane = new JSplitPane();
        queryPanel = new JPanel();
        queryScrollPane = new JScrollPane();
        queryField = new JTextArea();
        executeButton = new JButton();
        paramsLabel = new JLabel();
        tfParams = new JTextField();
        // The order in which tabs are added fixes the indices used elsewhere: Result 0, Log 1,
        // History 2, Functions 3. Both log and buildResult select tabs by these numbers.
        tabbedPane = new JTabbedPane();
        resultPanel = new JPanel();
        resultScrollPane = new JScrollPane();
        resultTable = new JTable();
        rowsLabel = new JLabel();
        logPanel = new JPanel();
        errorScrollPane = new JScrollPane();
        errorArea = new JTextArea();
        historyPanel = new JPanel();
        previousScrollPane = new JScrollPane();
        previousList = new JList<>();
        functionsPanel = new JPanel();
        functionScrollPane = new JScrollPane();
        functionList = new JList<>();

        // Closing the window goes through dispose, which unregisters the history callback and
        // fires onDispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("SQL Editor");

        mainSplitPane.setBackground(new Color(255, 255, 255));
        // The query area sits above the divider at 200 px, with the tabbed pane below it.
        mainSplitPane.setDividerLocation(200);
        mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);

        queryField.setColumns(20);
        queryField.setRows(5);
        queryScrollPane.setViewportView(queryField);

        executeButton.setText("Execute");
        executeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                executeButtonActionPerformed(evt);
            }
        });

        paramsLabel.setText("Params:");

        GroupLayout queryPanelLayout = new GroupLayout(queryPanel);
        queryPanel.setLayout(queryPanelLayout);
        queryPanelLayout.setHorizontalGroup(
            queryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(queryPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(queryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(queryPanelLayout.createSequentialGroup()
                        .addComponent(paramsLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tfParams))
                    .addComponent(queryScrollPane, GroupLayout.DEFAULT_SIZE, 801, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(executeButton)
                .addContainerGap())
        );
        queryPanelLayout.setVerticalGroup(
            queryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(queryPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(queryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(queryPanelLayout.createSequentialGroup()
                        .addComponent(executeButton)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(queryScrollPane, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(queryPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(paramsLabel)
                    .addComponent(tfParams, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        mainSplitPane.setTopComponent(queryPanel);

        resultTable.setModel(new DefaultTableModel(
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
        resultScrollPane.setViewportView(resultTable);

        rowsLabel.setText("0 rows returned");

        GroupLayout resultPanelLayout = new GroupLayout(resultPanel);
        resultPanel.setLayout(resultPanelLayout);
        resultPanelLayout.setHorizontalGroup(
            resultPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(resultPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(resultPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(resultScrollPane, GroupLayout.DEFAULT_SIZE, 873, Short.MAX_VALUE)
                    .addComponent(rowsLabel))
                .addContainerGap())
        );
        resultPanelLayout.setVerticalGroup(
            resultPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(resultPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(rowsLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(resultScrollPane, GroupLayout.DEFAULT_SIZE, 303, Short.MAX_VALUE)
                .addContainerGap())
        );

        tabbedPane.addTab("Result", resultPanel);

        errorArea.setColumns(20);
        errorArea.setRows(5);
        errorScrollPane.setViewportView(errorArea);

        GroupLayout logPanelLayout = new GroupLayout(logPanel);
        logPanel.setLayout(logPanelLayout);
        logPanelLayout.setHorizontalGroup(
            logPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(logPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(errorScrollPane, GroupLayout.DEFAULT_SIZE, 873, Short.MAX_VALUE)
                .addContainerGap())
        );
        logPanelLayout.setVerticalGroup(
            logPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(logPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(errorScrollPane, GroupLayout.DEFAULT_SIZE, 323, Short.MAX_VALUE)
                .addContainerGap())
        );

        tabbedPane.addTab("Log", logPanel);

        previousList.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        previousScrollPane.setViewportView(previousList);

        GroupLayout historyPanelLayout = new GroupLayout(historyPanel);
        historyPanel.setLayout(historyPanelLayout);
        historyPanelLayout.setHorizontalGroup(
            historyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(historyPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(previousScrollPane, GroupLayout.DEFAULT_SIZE, 873, Short.MAX_VALUE)
                .addContainerGap())
        );
        historyPanelLayout.setVerticalGroup(
            historyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, historyPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(previousScrollPane, GroupLayout.DEFAULT_SIZE, 323, Short.MAX_VALUE)
                .addContainerGap())
        );

        tabbedPane.addTab("History", historyPanel);

        functionList.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        functionScrollPane.setViewportView(functionList);

        GroupLayout functionsPanelLayout = new GroupLayout(functionsPanel);
        functionsPanel.setLayout(functionsPanelLayout);
        functionsPanelLayout.setHorizontalGroup(
            functionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(functionsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(functionScrollPane, GroupLayout.DEFAULT_SIZE, 873, Short.MAX_VALUE)
                .addContainerGap())
        );
        functionsPanelLayout.setVerticalGroup(
            functionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(functionsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(functionScrollPane, GroupLayout.DEFAULT_SIZE, 323, Short.MAX_VALUE)
                .addContainerGap())
        );

        tabbedPane.addTab("Functions", functionsPanel);

        mainSplitPane.setRightComponent(tabbedPane);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(mainSplitPane)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(mainSplitPane, GroupLayout.DEFAULT_SIZE, 579, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void executeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_executeButtonActionPerformed
        // Same path as Ctrl+Enter in the query field.
        buildResult();
    }//GEN-LAST:event_executeButtonActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JTextArea errorArea;
    private JButton executeButton;
    private JList functionList;
    private JLabel paramsLabel;
    private JPanel resultPanel;
    private JPanel logPanel;
    private JPanel historyPanel;
    private JPanel functionsPanel;
    private JPanel queryPanel;
    private JScrollPane resultScrollPane;
    private JScrollPane errorScrollPane;
    private JScrollPane previousScrollPane;
    private JScrollPane queryScrollPane;
    private JScrollPane functionScrollPane;
    private JSplitPane mainSplitPane;
    private JTabbedPane tabbedPane;
    /**
     * Shows previousModel, newest query first; its model is replaced on every history load or
     * save.
     */
    private JList previousList;
    private JTextArea queryField;
    private JTable resultTable;
    private JLabel rowsLabel;
    /**
     * Its raw text is passed as the second argument to executor.execute for each run.
     */
    private JTextField tfParams;
    // End of variables declaration//GEN-END:variables

    private class CompletionRenderer extends UIListCellRenderer {
        /**
         * The prefix typed before the caret when the popup opened, shown in front of every
         * completion value.
         */
        private final String prefix;

        public CompletionRenderer(String prefix) {
            this.prefix = prefix;
            // A fixed-width font keeps the completion rows aligned.
            setFont(new Font("Consolas", Font.PLAIN, 12));
        }

        /**
         * Builds an HTML label: an optional coloured badge with the first tag, then the prefix,
         * then the completion value. After the expansion in showCompletions each row has at most
         * one tag. A value that is not a Completion leaves the label unchanged.
         */
        public void updateRendererComponent(JLabel label, Object value) {
            if (value instanceof AutoCompletion.Completion c) {
                StringBuilder sb = new StringBuilder("<html>");
                String tag = null;
                if (!c.getTags().isEmpty()) {
                    tag = c.getTags().iterator().next();
                    sb.append("<span style=\"background-color: ").append(colorHex(tag)).append("; color: ffffff;\">&nbsp;")
                            .append(tag)
                            .append("&nbsp;</span>")
                            .append("&nbsp;");
                }
                // the full prefix is shown unless the completion is a column
                if (!"column".equals(tag)) {
                    sb.append(prefix);
                    // for a column referenced as <name>.<column>, only the part after the last dot is shown
                } else {
                    // Example: prefix "t.na" with value "me" shows "name" for a column. Under any
                    // other tag it would show "t.name".
                    int idx = prefix.lastIndexOf(".");
                    sb.append(idx >= 0 ? prefix.substring(idx + 1) : prefix);
                }
                sb.append(c.getValue()).append("&nbsp&nbsp&nbsp</html>");
                label.setText(sb.toString());
            }
        }

        private String colorHex(String tag) {
            // Each known tag has its own colour; any other tag falls through to sand gray.
            switch (tag) {
                case "fn":
                    return Colors.toHexString(UIColorScheme.BRAND_ORANGE);
                case "sql":
                    return Colors.toHexString(UIColorScheme.BRAND_GRAY);
                case "table":
                    return Colors.toHexString(UIColorScheme.BRAND_TURQUOISE_DARK);
                case "column":
                    return Colors.toHexString(UIColorScheme.BRAND_TURQUOISE_MEDIUM);
            }
            return Colors.toHexString(UIColorScheme.BRAND_SAND_GRAY);
        }

    }
}
