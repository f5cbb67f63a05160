package se.pelrabex.mt.ui.icons;

import java.awt.Cursor;

import javax.swing.JLabel;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A help icon that shows its help text as a tooltip when the pointer rests on it.
 */
public class UIHelpIcon extends JLabel {

    /**
     * @param helpText the help text, may contain html
     * @param iconUrl the url of the icon, for example "icon:t16/question.png"
     */
    public UIHelpIcon(String helpText, String iconUrl) {
        super(new HiDpiIcon(iconUrl));
        setToolTipText(helpText);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
