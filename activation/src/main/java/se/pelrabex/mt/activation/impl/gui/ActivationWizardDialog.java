/*
 * Wraps a WizardPanel with no reason in an application-modal dialog, so the wizard opens on the
 * licence key page. start runs before pack, so the header text and buttons that the first page
 * sets count toward the packed size.
 */
package se.pelrabex.mt.activation.impl.gui;

import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

import se.pelrabex.mt.activation.ActivationContext;
import se.pelrabex.mt.activation.impl.IconHelper;

/**
 * The activation wizard as a modal dialog, opened by the user from the application.
 */
public class ActivationWizardDialog extends JDialog {

    public ActivationWizardDialog(Window parent, ActivationContext ctx) {
        super(parent, ModalityType.APPLICATION_MODAL);
        ResourceBundle bundle = ResourceBundle.getBundle("i18n");
        setTitle(bundle.getString("Activation_title"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        IconHelper.setIcons(this);

        WizardPanel wizard = new WizardPanel(null, ctx);
        setContentPane(wizard);
        wizard.start();
        pack();
    }
}
