package se.pelrabex.mt.ui.colors;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JColorChooser;

/**
 * A modal color chooser dialog.
 */
public class UIColorChooser {

    private UIColorChooser() {
    }

    /**
     * @param parent the window the dialog belongs to
     * @param title the title of the dialog
     * @param initial the color chosen at the start, may be null
     * @return the chosen color, or null if the dialog was cancelled
     */
    public static Color showDialog(Component parent, String title, Color initial) {
        return JColorChooser.showDialog(parent, title, initial == null ? Color.WHITE : initial);
    }
}
