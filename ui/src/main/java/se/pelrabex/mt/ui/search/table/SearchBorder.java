/*
 * A border that paints a gray, antialiased hint text centered vertically in the area it is given,
 * with zero insets. It draws the hint on every paint and checks nothing about the field's text.
 */
package se.pelrabex.mt.ui.search.table;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A border that paints a gray hint text inside an empty search field. It takes no room of its
 * own.
 */
public class SearchBorder extends AbstractBorder {

    private final String hintText;

    public SearchBorder(String hintText) {
        this.hintText = hintText;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
            g2.setFont(c.getFont());
            // The same centering as the field's hint, offset by y: height 20, ascent 12, descent 4
            // gives y + 14.
            int baseline = y + (height + g2.getFontMetrics().getAscent() - g2.getFontMetrics().getDescent()) / 2;
            // Clipping keeps a long hint inside the border's area.
            g2.clipRect(x, y, width, height);
            g2.drawString(hintText, x + 2, baseline);
        } finally {
            g2.dispose();
        }
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(0, 0, 0, 0);
    }
}
