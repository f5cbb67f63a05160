/*
 * Shows a model's or symbol's revision log in a table. The LogModel starts empty. A SwingWorker
 * runs the given callable off the event thread and sorts a copy of the entries newest first. Once
 * back on the event thread it hands them to the model. If loading fails, the error is logged and
 * reported in a message box, and the table stays empty. Every cell is drawn by the renderer passed
 * in.
 */
package se.pelrabex.mt.drawingboard.widgets;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import galvovan.language.Babel;
import se.pelrabex.extensions.store.MTRevisionLogEntry;

/**
 * Shows the revision log of a model or symbol, newest first: the revision, when and by whom, the
 * workflow state and the message of each entry. The log is loaded in the background.
 */
class RevisionViewerDialog extends JDialog {

    private static final Logger LOG = Logger.getLogger(RevisionViewerDialog.class.getName());

    private final ResourceBundle strings = ResourceBundle.getBundle("WidgetStrings", Babel.getInstance().getCurrentLocale());
    /**
     * Holds the table's rows; the worker's done replaces them on the event thread.
     */
    private final LogModel model = new LogModel();

    RevisionViewerDialog(Window parent, boolean modal, String title, Callable<List<MTRevisionLogEntry>> log,
            TableCellRenderer renderer) {
        super(parent, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        // The "title" string is a format pattern; the object's title is inserted into it.
        setTitle(String.format(strings.getString("RevisionViewer.title"), title));
        JTable table = new JTable(model);
        // LogModel keeps AbstractTableModel's getColumnClass, which answers Object.class, so this
        // renderer draws every column.
        table.setDefaultRenderer(Object.class, renderer);
        // The table stretches over the empty viewport, so the area below the rows shows the
        // table's background.
        table.setFillsViewportHeight(true);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(new JButton(new AbstractAction(UIManager.getString("OptionPane.okButtonText", getLocale())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }));
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(new JScrollPane(table), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Closing the window disposes the dialog just as OK does.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setPreferredSize(new Dimension(700, 400));
        // The size comes from the preferred size set above, not from the rows, which arrive later.
        pack();

        new SwingWorker<List<MTRevisionLogEntry>, Void>() {
            @Override
            protected List<MTRevisionLogEntry> doInBackground() throws Exception {
                // The entries are copied so the sort works on a list of its own rather than on the
                // one the callable returned.
                List<MTRevisionLogEntry> entries = new ArrayList<>(log.call());
                // Later timestamps come first, and nullsLast sends entries without one to the end.
                // For example, 10:00, null, 12:00 sorts to 12:00, 10:00, null.
                entries.sort(Comparator.comparing(MTRevisionLogEntry::getTimestamp,
                        Comparator.nullsLast(Comparator.reverseOrder())));
                return entries;
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows the callable's failure wrapped in an ExecutionException.
                    model.setEntries(get());
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Cannot load the revisions", ex);
                    JOptionPane.showMessageDialog(RevisionViewerDialog.this,
                            String.format(strings.getString("RevisionViewer.cannotLoad"),
                                    ex.getCause() != null ? ex.getCause() : ex),
                            getTitle(), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private class LogModel extends AbstractTableModel {

        /**
         * These are both the column order that getValueAt's indices follow and the key suffixes
         * for the header texts.
         */
        private final String[] columns = {"revision", "date", "user", "state", "message"};
        /**
         * Formats date and time in the short style of the default locale.
         */
        private final DateFormat dates = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        /**
         * Empty until the worker delivers, so the table shows no rows while loading.
         */
        private List<MTRevisionLogEntry> entries = List.of();

        void setEntries(List<MTRevisionLogEntry> entries) {
            // The list is replaced as a whole, and fireTableDataChanged makes the table re-read
            // its row count and every cell.
            this.entries = entries;
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return entries.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return strings.getString("RevisionViewer." + columns[column]);
        }

        @Override
        public Object getValueAt(int row, int column) {
            MTRevisionLogEntry entry = entries.get(row);
            return switch (column) {
                case 0 -> entry.getRevisionNumber();
                // A missing timestamp or user yields null, and the renderer decides what an empty
                // cell shows.
                case 1 -> entry.getTimestamp() == null ? null : dates.format(entry.getTimestamp());
                case 2 -> entry.getUser() == null ? null : entry.getUser().getFullName();
                case 3 -> entry.getWorkflowState();
                // Column 4, the last one, lands here.
                default -> entry.getMessage();
            };
        }
    }
}
