package se.pelrabex.mt.browser.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import se.pelrabex.mt.browser.Babel;

/**
 * Modal dialog shown while a worker loads in the background: a status line over an indeterminate
 * progress bar. Cancel, or closing the window, cancels the worker; the worker's own done() is
 * expected to dispose the dialog.
 */
public class LoadingDialog extends JDialog {

    private final SwingWorker<?, ?> worker;
    private final JLabel lblStatus = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar();
    private final JButton btnCancel = new JButton();

    public LoadingDialog(Window parent, String title, SwingWorker<?, ?> worker) {
        super(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
        this.worker = worker;

        initComponents();

        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Shows the given text as the current status. Call on the event dispatch thread, for example
     * from the worker's process method.
     */
    public void setStatus(String status) {
        lblStatus.setText(status == null || status.isEmpty() ? " " : status);
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });

        progressBar.setIndeterminate(true);

        btnCancel.setText(Babel.getInstance().getString("text.cancel"));
        btnCancel.addActionListener(evt -> cancel());

        JPanel center = new JPanel(new BorderLayout(0, 8));
        center.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        center.add(lblStatus, BorderLayout.NORTH);
        center.add(progressBar, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnCancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        setMinimumSize(new java.awt.Dimension(360, 0));
    }

    /**
     * Interrupts the worker if it is running. A worker that has already finished is left alone, and
     * the dialog is then closed here since no done() call will follow.
     */
    private void cancel() {
        btnCancel.setEnabled(false);
        if (!worker.cancel(true) && worker.isDone()) {
            dispose();
        }
    }
}
