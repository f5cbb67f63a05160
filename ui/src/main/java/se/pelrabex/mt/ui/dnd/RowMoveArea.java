/*
 * Paints a drag grip of two columns of 2-pixel dots, 4 pixels apart, with as many rows as the
 * height holds (up to four), centred on a transparent background.
 */
package se.pelrabex.mt.ui.dnd;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * The grip of a row: two columns of dots that the user drags to move the row.
 */
public class RowMoveArea extends JComponent {

    private static final int DOT = 2;
    private static final int SPACING = 4;
    private static final int WIDTH = 12;

    RowMoveArea() {
        setOpaque(false);
    }

    @Override
    public Dimension getPreferredSize() {
        // This height fits four rows: three gaps of 4 plus one 2-pixel dot gives 14.
        return new Dimension(WIDTH, 3 * SPACING + DOT);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
            // The number of rows that fit the height, kept between 1 and 4. A height of 10 gives
            // (10 - 2) / 4 + 1 = 3 rows.
            int rows = Math.max(1, Math.min(4, (getHeight() - DOT) / SPACING + 1));
            int top = (getHeight() - ((rows - 1) * SPACING + DOT)) / 2;
            // Centres the 6-pixel-wide pair of dots. A width of 12 puts the dots at x 3 and 7.
            int left = (getWidth() - (SPACING + DOT)) / 2;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < 2; c++) {
                    g2.fillOval(left + c * SPACING, top + r * SPACING, DOT, DOT);
                }
            }
        } finally {
            g2.dispose();
        }
    }
}
