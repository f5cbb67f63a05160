/*
 * Asks the user to confirm a removal in a modal option dialog and maps the answer to one of the
 * three int codes. A question icon and the message are shown, optionally with a checkbox for also
 * removing objects that are not used in other models; the checkbox is read only when the first
 * button was pressed.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RemoveDialog {

    public static final int OPTION_CANCEL = 0;
    public static final int OPTION_REMOVE = 1;
    public static final int OPTION_REMOVE_WITH_OBJECTS = 2;

    private static final ResourceBundle langBundle =
            ResourceBundle.getBundle("UIStrings");

    public static int showDialog(Component parent, String title, String message,
            boolean showRemoveUnUsedObjectsOption) {
        JPanel panel = new JPanel(new MigLayout("", "", ""));
        panel.add(new JLabel(message, new HiDpiIcon("icon:t48/question.png").getImageIcon(), JLabel.LEFT), "cell 0 0");

        // The checkbox is created even when it is not shown, so the result check below can always
        // read it; left off the panel, it stays unselected and the answer can never be
        // OPTION_REMOVE_WITH_OBJECTS.
        JCheckBox removeObjects = new JCheckBox(langBundle.getString("RemoveDialog.remove_objects_that_are_not_used_in_any_other_models"));

        if (showRemoveUnUsedObjectsOption) {
            panel.add(removeObjects, "cell 0 1, gapx 15 15");
        }

        String[] buttons
                = {
                     langBundle.getString("RemoveDialog.remove"),
                     langBundle.getString("RemoveDialog.cancel")
                };

        int result
                = JOptionPane.showOptionDialog(parent, panel, title, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                        buttons, buttons[0]);

        int option = OPTION_CANCEL;

        // showOptionDialog returns the index of the pressed button, so 0 (equal to OK_OPTION)
        // means "remove" and 1 means "cancel"; closing the window returns -1, which also leaves
        // OPTION_CANCEL.
        if (result == JOptionPane.OK_OPTION) {
            option = removeObjects.isSelected() ? OPTION_REMOVE_WITH_OBJECTS : OPTION_REMOVE;
        }

        return option;
    }

}
