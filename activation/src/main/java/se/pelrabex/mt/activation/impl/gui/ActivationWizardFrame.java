package se.pelrabex.mt.activation.impl.gui;

import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import se.pelrabex.mt.activation.ActivationContext;
import se.pelrabex.mt.activation.ValidationException;
import se.pelrabex.mt.activation.impl.IconHelper;

/**
 * The activation wizard as a window of its own, opened when the start finds no valid activation.
 */
public class ActivationWizardFrame extends JFrame {

    /**
     * @param reason why the activation did not hold, or null when there is none to tell
     */
    public ActivationWizardFrame(ValidationException reason, ActivationContext ctx) {
        ResourceBundle bundle = ResourceBundle.getBundle("i18n");
        setTitle(bundle.getString("Activation_title"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        IconHelper.setIcons(this);

        WizardPanel wizard = new WizardPanel(reason, ctx);
        setContentPane(wizard);
        wizard.start();
        pack();
    }
}
