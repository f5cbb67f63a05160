/*
 * Explains to the user why activation is needed, using the ValidationException held by the wizard.
 * The exception's type selects a localized message, which is shown as HTML in a centered label.
 * The only way forward is Next, which hands the wizard on to a LicenseKeyPanel. init must be
 * called after construction, and the wizard must already carry a reason.
 */
package se.pelrabex.mt.activation.impl.gui.panels;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JLabel;

import se.pelrabex.mt.activation.ValidationException;
import se.pelrabex.mt.activation.impl.gui.Wizard;

public class ReasonPanel extends javax.swing.JPanel {

    private final ResourceBundle bundle = ResourceBundle.getBundle("i18n");
    private Wizard wizard;
    private JLabel message;

    /**
     * Creates new form ReasonPanel
     */
    public ReasonPanel() {
        initComponents();
    }

    /**
     * Configures the wizard for this step, then builds the message body from the wizard's reason.
     * getReason must not return null, because its message and type are read without a check.
     */
    public void init(Wizard wizard) {
        this.wizard = wizard;

        wizard.setHeaderTitle(bundle.getString("MUST_ACTIVATE"));
        wizard.setHeaderDescription(
                "<html>" + bundle.getString("HEADER_MSG") + "</html>");
        wizard.setContent(this);
        wizard.getPreviousButton().setVisible(false);
        wizard.getNextButton().setVisible(true);
        wizard.getNextButton().setAction(createNextAction());
        wizard.getAux1Button().setVisible(false);
        wizard.getAux2Button().setVisible(false);

        ValidationException reason = wizard.getReason();
        reason.getMessage().intern();
        String body = "";

        // Each known reason type maps to a bundle key of the same name. Any other type uses
        // UNKNOWN_ACTIVATION_ERROR together with the cause text.
        switch (reason.getType()) {
        case NO_ACTIVATION_FOUND:
            // Bundle texts use newlines, but the label renders HTML, so each "\n" becomes "<br/>"
            // to keep the line breaks.
            body = bundle.getString(
                    "NO_ACTIVATION_FOUND").replaceAll("\n", "<br/>");
            break;
        case ACTIVATION_HAS_EXPIRED:
            body = bundle.getString(
                    "ACTIVATION_HAS_EXPIRED").replaceAll("\n", "<br/>");
            break;
        case CORRUPT_ACTIVATION_FILE:
            // A missing cause contributes an empty string, so the template's placeholder still
            // receives a value.
            String cause = reason.getCause() != null
                    ? reason.getCause().getLocalizedMessage() : "";
            // Newlines are replaced before formatting, so line breaks inside the cause text stay
            // unconverted. For example, a template "Corrupt:\n%s" with cause "bad data" becomes
            // "Corrupt:<br/>bad data".
            body = String.format(
                    bundle.getString("CORRUPT_ACTIVATION_FILE").replaceAll(
                            "\n", "<br/>"), cause);
            break;
        case WRONG_NIC:
            body = bundle.getString(
                    "WRONG_NIC").replaceAll("\n", "<br/>");
            break;
        case WRONG_USERNAME:
            body = bundle.getString(
                    "WRONG_USERNAME").replaceAll("\n", "<br/>");
            break;
        case ACTIVATION_REMOVED:
            body = bundle.getString(
                    "ACTIVATION_REMOVED").replaceAll("\n", "<br/>");
            break;
        default:
            cause = reason.getCause() != null
                    ? reason.getCause().getLocalizedMessage() : "";
            body = String.format(
                    bundle.getString("UNKNOWN_ACTIVATION_ERROR").replaceAll(
                            "\n", "<br/>"), cause);
            break;
        }

        // Wrapping in html tags makes the JLabel render the br tags and wrap long text.
        message.setText("<html>" + body + "</html>");
    }

    /**
     * Next only creates a LicenseKeyPanel and calls its init with the shared wizard; this panel
     * does no further work.
     */
    private Action createNextAction() {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                LicenseKeyPanel panel = new LicenseKeyPanel();
                panel.init(wizard);
            }
        };
        action.putValue(Action.NAME, bundle.getString("Next"));
        return action;
    }

    private void initComponents() {
        this.message = new JLabel();

        this.message.setHorizontalAlignment(0);
        this.message.setText("jLabel1");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(this.message, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                        .addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(this.message, GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE)
                        .addContainerGap()));
    }
}
