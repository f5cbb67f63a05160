package se.pelrabex.mt.ui.dialog;

import java.awt.Component;

import javax.swing.JOptionPane;

import se.pelrabex.mt.ui.internal.UIBabel;

/**
 * Asks whether unsaved changes are saved before a window closes.
 */
public class CloseWindowDialog {

    private CloseWindowDialog() {
    }

    /**
     * @param parent the window or component the question is about
     * @return 0 to save and close, 1 to close without saving, 2 or -1 (dialog closed) to keep the
     *         window open
     */
    public static int showDialog(Component parent) {
        UIBabel babel = UIBabel.getInstance();
        Object[] options = {
            babel.getString("CloseWindowDialog.save"),
            babel.getString("CloseWindowDialog.discard"),
            babel.getString("text.cancel")
        };
        return JOptionPane.showOptionDialog(parent,
                babel.getString("CloseWindowDialog.message"),
                babel.getString("CloseWindowDialog.title"),
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null, options, options[0]);
    }
}
