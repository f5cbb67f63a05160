/*
 * Shows the last wizard page, whose only button starts a FinishWorker. The worker locks the button
 * and shows it loading as soon as it is created. Off the event thread it commits the activator
 * when no details are required, then asks the wizard to validate. Back on the event thread, done
 * restores the button and then either closes the enclosing window or shows the failure in a
 * message dialog. On failure the page stays open so the user can try again.
 */
package se.pelrabex.mt.activation.impl.gui.panels;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.mt.activation.impl.gui.Wizard;
import se.pelrabex.slasclient.InvalidRequestException;
import se.pelrabex.slasclient.UnexpectedRequestException;

/**
 * Last wizard step. Finish validates the new activation, which registers it, and closes the
 * wizard. A demo key, which skips the detail pages, is committed here first.
 */
public class FinishedPanel extends JPanel {

    private final ResourceBundle bundle = ResourceBundle.getBundle("i18n");
    private Wizard wizard;
    private JLabel message;

    public FinishedPanel() {
        initComponents();
    }

    public void init(Wizard wizard) {
        this.wizard = wizard;

        wizard.setHeaderTitle(bundle.getString("Finished"));
        wizard.setHeaderDescription("<html>" + bundle.getString("Finished_description") + "</html>");
        wizard.setContent(this);
        wizard.getPreviousButton().setVisible(false);
        wizard.getNextButton().setVisible(true);
        wizard.getNextButton().setAction(createFinishAction());
        // Enabled here so the page does not depend on the state an earlier page left on the shared
        // button.
        wizard.getNextButton().setEnabled(true);
        wizard.getAux1Button().setVisible(false);
        wizard.getAux2Button().setVisible(false);
    }

    private Action createFinishAction() {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A new worker is made for each click, since a SwingWorker can be executed only
                // once.
                new FinishWorker().execute();
            }
        };
        action.putValue(Action.NAME, bundle.getString("Finish"));
        return action;
    }

    private void initComponents() {
        message = new JLabel();
        message.setHorizontalAlignment(JLabel.CENTER);
        message.setText("<html>" + bundle.getString("Finished_message") + "</html>");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(message, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                        .addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(message, GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE)
                        .addContainerGap()));
    }

    /**
     * Commits a demo key and validates off the event thread; the wizard closes only when the
     * activation holds.
     */
    private class FinishWorker extends SwingWorker<Void, Void> {

        /**
         * The constructor runs on the event thread during the click, so the button is disabled
         * before the background work starts and a second click cannot start a second worker.
         */
        FinishWorker() {
            wizard.getNextButton().setEnabled(false);
            wizard.getNextButton().setLoading(true);
        }

        @Override
        protected Void doInBackground() throws Exception {
            // When details were required, the detail pages have already committed, so only the
            // path that skipped them commits here.
            if (!wizard.getActivator().isDetailsRequired()) {
                wizard.getActivator().commit();
            }
            wizard.validateActivation();
            return null;
        }

        @Override
        protected void done() {
            // The button is restored on both outcomes, so Finish can be pressed again after a
            // failed validation.
            wizard.getNextButton().setLoading(false);
            wizard.getNextButton().setEnabled(true);
            try {
                get();
                // get rethrows any failure from doInBackground as an ExecutionException, so
                // reaching this line means the validation held. The window is found from the
                // panel, so the same code closes both the frame and the dialog.
                Window window = SwingUtilities.getWindowAncestor(FinishedPanel.this);
                if (window != null) {
                    window.setVisible(false);
                    window.dispose();
                }
            } catch (ExecutionException ex) {
                // The full exception chain is logged before the message is cut down to one line
                // for the user.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                // The ExecutionException's own message is only a fallback, used when there is no
                // cause.
                String msg = ex.getMessage();
                Throwable th = ex.getCause();
                // The two request exceptions are tested before the general branch, which would
                // otherwise catch them as well.
                if (th instanceof InvalidRequestException) {
                    msg = ((InvalidRequestException) th).getExplanation();
                } else if (th instanceof UnexpectedRequestException) {
                    msg = bundle.getString("unexpectedError") + ": " + th.getMessage();
                } else if (th != null) {
                    // ValidationException carries the localized reason as its message.
                    msg = bundle.getString("activationError") + ": " + th.getMessage();
                }
                JOptionPane.showMessageDialog(FinishedPanel.this, msg, bundle.getString("Activation_failed"),
                        JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                // Any other exception from get, such as an interruption, is rethrown unchecked on
                // the event thread.
                throw new RuntimeException(ex);
            }
        }
    }
}
