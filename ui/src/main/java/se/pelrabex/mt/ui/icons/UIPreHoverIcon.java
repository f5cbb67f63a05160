/*
 * Paints the wrapped icon at 40 percent opacity and reports the wrapped icon's size, so the faded
 * icon takes the same space as the hover icon.
 */
package se.pelrabex.mt.ui.icons;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * Paints a hover icon faded, as it is shown before the pointer is over it.
 */
public class UIPreHoverIcon implements Icon {

    private static final float OPACITY = 0.4f;

    private final Icon hoverIcon;

    public UIPreHoverIcon(Icon hoverIcon) {
        this.hoverIcon = hoverIcon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Works on a copy so the translucent composite is not left on the caller's graphics after
        // painting.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, OPACITY));
            hoverIcon.paintIcon(c, g2, x, y);
        } finally {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return hoverIcon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return hoverIcon.getIconHeight();
    }
}
