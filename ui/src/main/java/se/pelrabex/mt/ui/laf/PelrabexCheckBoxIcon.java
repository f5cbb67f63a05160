/*
 * Paints a check box glyph for any AbstractButton from its button model. It draws a square outline
 * whose gray depends on whether the button is disabled, rolled over or neither. It adds a check
 * mark when the box is selected or being pressed. The reported size matches the outline, so the UI
 * that places the icon reserves exactly the drawn area.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.Serializable;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.plaf.UIResource;

/**
 * A flat 12 pixel check box with a check mark, drawn like {@link PelrabexRadioButtonIcon}.
 */
public class PelrabexCheckBoxIcon implements Icon, UIResource, Serializable {

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Only buttons can carry this icon; any other component fails the cast.
        ButtonModel model = ((AbstractButton) c).getModel();
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Pressed and armed means the mouse is held down over the button, so releasing it
            // would toggle the box.
            boolean down = model.isPressed() && model.isArmed();
            if (!model.isEnabled()) {
                g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
            } else if (model.isRollover()) {
                g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
            } else {
                g2.setColor(UIColorScheme.PELRABEX_GRAY_DARK);
            }
            // drawRect with size 12 touches pixels x to x+12, which is 13 in all, so both size
            // getters return 13.
            g2.drawRect(x, y, 12, 12);

            // A pressed but unchecked box previews the mark in the lighter gray.
            if (model.isSelected() || down) {
                if (!model.isEnabled()) {
                    g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
                } else if (down) {
                    g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
                } else {
                    g2.setColor(UIColorScheme.PELRABEX_GRAY_DARK);
                }
                g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.drawPolyline(new int[]{x + 3, x + 5, x + 10}, new int[]{y + 6, y + 9, y + 3}, 3);
            }
        } finally {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return 13;
    }

    @Override
    public int getIconHeight() {
        return 13;
    }
}
