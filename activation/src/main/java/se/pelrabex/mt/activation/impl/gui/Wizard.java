package se.pelrabex.mt.activation.impl.gui;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;

import se.pelrabex.mt.activation.ValidationException;
import se.pelrabex.mt.activation.impl.Activator;
import se.pelrabex.mt.ui.buttons.UILoadButton;

/**
 * The activation wizard as its pages see it: a header, one page of content and a row of buttons
 * that each page sets up for itself.
 */
public interface Wizard {

    void setHeaderTitle(String title);

    /**
     * @param description the text under the title; may be HTML
     */
    void setHeaderDescription(String description);

    void setContent(JComponent content);

    JButton getPreviousButton();

    UILoadButton getNextButton();

    JButton getAux1Button();

    JButton getAux2Button();

    /**
     * @return the activator that the pages fill in and commit
     */
    Activator getActivator();

    /**
     * @return why the wizard was opened, or null when the user opened it
     */
    ValidationException getReason();

    /**
     * Installs an activation file that the user got from the activation web page, and validates
     * the activation with it.
     *
     * @throws Exception when the file is no valid activation for this product, user and computer
     */
    void importActivationFile(File file) throws Exception;

    /**
     * Validates the activation that the wizard committed, and registers it when it holds.
     */
    void validateActivation() throws ValidationException;
}
