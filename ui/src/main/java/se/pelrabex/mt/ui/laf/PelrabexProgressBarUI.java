/*
 * Replaces the basic determinate and indeterminate painting with flat fills. Each paint first
 * covers the area inside the border with the background, then fills the done part or the moving
 * box with the foreground, and draws the text on top when requested. The painters read their
 * colors back from the bar, where installDefaults put them.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Flat progress bars: a thin frame, a white track and an orange bar.
 */
public class PelrabexProgressBarUI extends BasicProgressBarUI {

    public static ComponentUI createUI(JComponent c) {
        return new PelrabexProgressBarUI();
    }

    @Override
    protected void installDefaults() {
        // These are set after the basic defaults, so they replace the values the basic UI
        // installed.
        super.installDefaults();
        progressBar.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_PROGRESS_BAR_BORDER));
        progressBar.setBackground(UIColorScheme.PELRABEX_PROGRESS_BAR_BACKGROUND);
        progressBar.setForeground(UIColorScheme.PELRABEX_MAIN_COLOR);
        progressBar.setBorderPainted(true);
    }

    @Override
    protected void paintDeterminate(Graphics g, JComponent c) {
        Insets b = progressBar.getInsets();
        int width = progressBar.getWidth() - b.left - b.right;
        int height = progressBar.getHeight() - b.top - b.bottom;
        // When the insets use up the whole bar, for example a 2 px tall bar inside a 1 px line
        // border on each side, nothing is left to paint.
        if (width <= 0 || height <= 0) {
            return;
        }
        g.setColor(progressBar.getBackground());
        g.fillRect(b.left, b.top, width, height);
        int amount = getAmountFull(b, width, height);
        g.setColor(progressBar.getForeground());
        if (progressBar.getOrientation() == JProgressBar.HORIZONTAL) {
            g.fillRect(b.left, b.top, amount, height);
        } else {
            // Vertical bars grow upward: with height 100 and amount 30, the fill starts 70 px
            // below the top inset.
            g.fillRect(b.left, b.top + height - amount, width, amount);
        }
        if (progressBar.isStringPainted()) {
            paintString(g, b.left, b.top, width, height, amount, b);
        }
    }

    @Override
    protected void paintIndeterminate(Graphics g, JComponent c) {
        Insets b = progressBar.getInsets();
        int width = progressBar.getWidth() - b.left - b.right;
        int height = progressBar.getHeight() - b.top - b.bottom;
        if (width <= 0 || height <= 0) {
            return;
        }
        g.setColor(progressBar.getBackground());
        g.fillRect(b.left, b.top, width, height);
        // getBox updates the inherited boxRect with the current place of the moving box and may
        // give null, in which case only the track is painted.
        boxRect = getBox(boxRect);
        if (boxRect != null) {
            Rectangle r = boxRect;
            g.setColor(progressBar.getForeground());
            g.fillRect(r.x, r.y, r.width, r.height);
        }
        if (progressBar.isStringPainted()) {
            paintString(g, b.left, b.top, width, height, 0, b);
        }
    }
}
