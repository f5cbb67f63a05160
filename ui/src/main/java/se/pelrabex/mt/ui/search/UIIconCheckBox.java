package se.pelrabex.mt.ui.search;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box that shows a fixed icon between the check mark and the text, for example the icon
 * of the thing that is checked.
 */
public class UIIconCheckBox extends JCheckBox {

    private static final int GAP = 4;

    private Icon staticIcon;

    public UIIconCheckBox() {
        super();
    }

    /**
     * @param icon the icon shown after the check mark, or null for none
     */
    public void setStaticIcon(Icon icon) {
        this.staticIcon = icon;
        setIcon(icon == null ? null : new CombinedIcon());
        revalidate();
        repaint();
    }

    /**
     * The check mark of the look and feel followed by the static icon.
     */
    private class CombinedIcon implements Icon {

        private Icon checkIcon() {
            return UIManager.getIcon("CheckBox.icon");
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Icon check = checkIcon();
            int h = getIconHeight();
            int checkWidth = 0;
            if (check != null) {
                // The check icon of the look and feel reads the selected state from the button.
                check.paintIcon(c, g, x, y + (h - check.getIconHeight()) / 2);
                checkWidth = check.getIconWidth() + GAP;
            }
            if (staticIcon != null) {
                staticIcon.paintIcon(c, g, x + checkWidth, y + (h - staticIcon.getIconHeight()) / 2);
            }
        }

        @Override
        public int getIconWidth() {
            Icon check = checkIcon();
            return (check == null ? 0 : check.getIconWidth() + GAP)
                    + (staticIcon == null ? 0 : staticIcon.getIconWidth());
        }

        @Override
        public int getIconHeight() {
            Icon check = checkIcon();
            return Math.max(check == null ? 0 : check.getIconHeight(),
                    staticIcon == null ? 0 : staticIcon.getIconHeight());
        }
    }
}
