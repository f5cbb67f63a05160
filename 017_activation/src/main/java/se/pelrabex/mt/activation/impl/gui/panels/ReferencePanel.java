/*
 * Asks the user for a free-text reference during activation and then commits the activation. init
 * fills the title and description from the activator and pre-fills the field from any previous
 * activation. Next stores the typed text on the activator and starts a CommitWorker, which runs
 * the commit in the background. It goes to the finished step on success or shows an error dialog
 * and stays on this step on failure. While the commit runs, the Next button shows a loading state
 * and the input and buttons are disabled.
 */
package se.pelrabex.mt.activation.impl.gui.panels;

import java.awt.Color;
import java.awt.Font;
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
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.text.AbstractDocument;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.mt.activation.ActivationException;
import se.pelrabex.mt.activation.impl.gui.Wizard;
import se.pelrabex.mt.ui.text.UIDocumentSizeFilter;
import se.pelrabex.slasclient.InvalidRequestException;
import se.pelrabex.slasclient.UnexpectedRequestException;

public class ReferencePanel extends javax.swing.JPanel {

    private final ResourceBundle bundle = ResourceBundle.getBundle("i18n");
    private Wizard wizard;
    private JLabel descriptionLabel;
    private JPanel jPanel1;
    private JTextField referenceInput;
    private JLabel titleLabel;

    /**
     * Creates new form ReferencePanel
     */
    public ReferencePanel() {
        initComponents();
    }

    /**
     * Must be called after construction; it makes this panel the wizard content and replaces the
     * Next action with one bound to this panel's field.
     */
    public void init(Wizard wizard) {
        this.wizard = wizard;

        wizard.setContent(this);
        wizard.getPreviousButton().setVisible(false);
        wizard.getNextButton().setVisible(true);
        wizard.getNextButton().setAction(createNextAction());
        wizard.getAux1Button().setVisible(false);
        wizard.getAux2Button().setVisible(false);
        titleLabel.setText(wizard.getActivator().getReferenceTitle());
        descriptionLabel.setText(
                "<html>" + wizard.getActivator().getReferenceDescription()
                + "</html>");
        // Replaces the bold font set in initComponents for the title. The next statement installs
        // a UIDocumentSizeFilter built with 200 on the field's document.
        Font standardFont = new Font("SansSerif", Font.PLAIN, 14);
        titleLabel.setFont(standardFont);
        ((AbstractDocument) referenceInput.getDocument()).setDocumentFilter(
                new UIDocumentSizeFilter(200));

        // A previous activation, if one exists, supplies the initial reference so the user can
        // keep or edit it; otherwise the field stays empty.
        Activation prev = wizard.getActivator().getPreviousActivation();
        if (prev != null) {
            referenceInput.setText(prev.getReference());
        }
    }

    private Action createNextAction() {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The reference is stored before the worker starts, so the background commit sees
                // the text exactly as it was when Next was pressed.
                wizard.getActivator().setReference(referenceInput.
                        getText());
                new CommitWorker().execute();
            }
        };
        action.putValue(Action.NAME, bundle.getString("Next"));
        return action;
    }

    /**
     * Runs activator.commit off the event thread and handles success or failure in done.
     */
    private class CommitWorker extends SwingWorker<Void, Long> {

        /**
         * Construction happens in the Next handler on the event thread, so hibernate disables the
         * controls before the background commit begins.
         */
        public CommitWorker() {
            super();
            hibernate();
        }

        @Override
        protected Void doInBackground() throws Exception {
            wizard.getActivator().commit();
            return null;
        }

        @Override
        protected void done() {
            try {
                // Controls are re-enabled before get, so both success and failure leave the panel
                // usable again, for example to correct the reference and retry.
                wakeup();
                get();
                FinishedPanel panel = new FinishedPanel();
                panel.init(wizard);
                wizard.setContent(panel);
            } catch (ExecutionException ex) {
                Logger.getLogger(this.getClass().getName()).log(
                        Level.SEVERE, null, ex);
                // Falls back to the ExecutionException's own message when the cause is none of the
                // three types checked below.
                String msg = ex.getMessage();
                Throwable th = ex.getCause();
                // An InvalidRequestException supplies its explanation as the message. The other
                // two known types get a localized prefix followed by their own message.
                if (th instanceof InvalidRequestException) {
                    InvalidRequestException ire = (InvalidRequestException) th;
                    msg = ire.getExplanation();
                } else if (th instanceof UnexpectedRequestException) {
                    msg = bundle.getString("unexpectedError") + ": " + th.
                            getMessage();
                } else if (th instanceof ActivationException) {
                    msg = bundle.getString("activationError") + ": " + th.
                            getMessage();
                }
                // The dialog is the only feedback on failure; the wizard stays on this panel.
                JOptionPane.showMessageDialog(ReferencePanel.this,
                        msg, bundle.getString("Activation_failed"),
                        JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                // Other failures from get, such as interruption or cancellation, propagate as
                // unchecked exceptions on the event thread.
                throw new RuntimeException(ex);
            }
        }

        /**
         * Sets the Next button's loading indicator and disables Next, the input and both auxiliary
         * buttons for the duration of the commit.
         */
        private void hibernate() {
            wizard.getNextButton().setEnabled(false);
            wizard.getNextButton().setLoading(true);
            referenceInput.setEnabled(false);
            wizard.getAux1Button().setEnabled(false);
            wizard.getAux2Button().setEnabled(false);
        }

        /**
         * Reverses hibernate exactly, re-enabling every control that hibernate disabled.
         */
        private void wakeup() {
            wizard.getNextButton().setEnabled(true);
            wizard.getNextButton().setLoading(false);
            referenceInput.setEnabled(true);
            wizard.getAux1Button().setEnabled(true);
            wizard.getAux2Button().setEnabled(true);
        }
    }

    private void initComponents() {
        this.jPanel1 = new JPanel();
        this.descriptionLabel = new JLabel();
        this.referenceInput = new JTextField();
        this.titleLabel = new JLabel();

        this.descriptionLabel.setForeground(new Color(102, 102, 102));
        this.descriptionLabel.setText("description");

        this.titleLabel.setFont(new Font("Tahoma", 1, 11));
        this.titleLabel.setText("Title");

        // The title, description and input are stacked in an inner panel. Only the description can
        // grow, and the input keeps its preferred height.
        GroupLayout jPanel1Layout = new GroupLayout(this.jPanel1);
        this.jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(this.descriptionLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(this.referenceInput, GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE)
                                .addComponent(this.titleLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap()));
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(this.titleLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.descriptionLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.referenceInput, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap()));

        // The outer panel keeps JPanel's default FlowLayout, so the inner panel is shown at its
        // preferred size instead of being stretched.
        this.add(this.jPanel1);
    }
}
