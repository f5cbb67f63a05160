package se.pelrabex.mt.ui;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A panel whose background is covered with light diagonal stripes while
 * {@link #isStriped()} says so, for example to mark the side of a choice that is picked.
 */
public abstract class UIStripedPanel extends JPanel {

    private static final int STRIPE_DISTANCE = 8;

    /**
     * Checked on every paint.
     */
    protected abstract boolean isStriped();

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (isStriped()) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(UIColorScheme.PELRABEX_GRAY_LIGHT);
                g2.setStroke(new BasicStroke(3f));
                int w = getWidth();
                int h = getHeight();
                // Lines from the bottom edge up to the right, spaced along the x axis.
                for (int x = -h; x < w; x += STRIPE_DISTANCE) {
                    g2.drawLine(x, h, x + h, 0);
                }
            } finally {
                g2.dispose();
            }
        }
    }
}
