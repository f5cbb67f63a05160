/*
 * Shows a map of validation errors to exceptions as a list beside a stack-trace view. Each error's
 * text goes into the list model and its exception into a parallel list at the same index.
 * Selecting a row prints that row's exception into a read-only text area below the list. The first
 * row is selected once the components exist, so a trace shows at once; closing disposes the
 * dialog.
 */
package se.pelrabex.validator.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import se.pelrabex.validator.Babel;
import se.pelrabex.validator.errors.ValidationError;

/**
 * Lists the validation errors whose correcting action failed. Selecting one shows the exception
 * that stopped its action.
 */
public class ErrorDialog extends JDialog {

    /**
     * Parallel to listModel: index i here holds the exception of row i there, kept in step by
     * adding both in one forEach.
     */
    private final List<Exception> exceptions = new ArrayList<>();
    private final DefaultListModel<String> listModel = new DefaultListModel<>();
    private final JList<String> lstErrors = new JList<>(listModel);
    private final JTextArea txtException = new JTextArea(8, 60);

    public ErrorDialog(Dialog parent, boolean modal, Map<ValidationError, Exception> errors) {
        super(parent, Babel.getInstance().getString("ErrorDialog.title"), modal);

        // Rows follow the map's iteration order.
        errors.forEach((error, ex) -> {
            listModel.addElement(error.toString());
            exceptions.add(ex);
        });

        // Runs after the lists are filled, so the message below gets the final count.
        initComponents();

        // Selecting only after initComponents lets the listener registered there print the first
        // trace; an empty map leaves the area blank.
        if (!listModel.isEmpty()) {
            lstErrors.setSelectedIndex(0);
        }
        pack();
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The message text takes the number of errors as its format argument.
        JLabel lblMessage = new JLabel(String.format(
                Babel.getInstance().getString("ErrorDialog.message"), listModel.size()));

        lstErrors.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstErrors.addListSelectionListener(evt -> {
            // Ignores intermediate events while a selection is still changing, so each trace is
            // printed once.
            if (!evt.getValueIsAdjusting()) {
                showException(lstErrors.getSelectedIndex());
            }
        });

        txtException.setEditable(false);
        // Stack-trace lines stay whole and scroll sideways instead of wrapping.
        txtException.setLineWrap(false);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                new JScrollPane(lstErrors), new JScrollPane(txtException));
        split.setResizeWeight(0.5);
        split.setPreferredSize(new Dimension(640, 400));

        JButton btnClose = new JButton(Babel.getInstance().getString("text.close"));
        btnClose.addActionListener(evt -> dispose());
        // Enter presses Close.
        getRootPane().setDefaultButton(btnClose);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnClose);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));
        content.add(lblMessage, BorderLayout.NORTH);
        content.add(split, BorderLayout.CENTER);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(content, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    private void showException(int index) {
        // The index is -1 when the selection is cleared; that, an out-of-range index or a null
        // exception leaves the area empty.
        if (index < 0 || index >= exceptions.size() || exceptions.get(index) == null) {
            txtException.setText("");
            return;
        }
        StringWriter trace = new StringWriter();
        exceptions.get(index).printStackTrace(new PrintWriter(trace));
        txtException.setText(trace.toString());
        // Puts the view back at the top of the trace instead of its end.
        txtException.setCaretPosition(0);
    }
}
