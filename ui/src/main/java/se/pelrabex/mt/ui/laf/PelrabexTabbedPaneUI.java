/*
 * Paints tabs as flat blocks. Each tab gets a background chosen by its state, a stripe along its
 * top when selected and one line at its right edge. The content border shrinks to a single line
 * just below the tab area, and focus frames are dropped.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Flat tabs: gray tabs, the selected tab white with an orange stripe along its top, and a thin
 * line under the tab row.
 */
public class PelrabexTabbedPaneUI extends BasicTabbedPaneUI {

    private static final int STRIPE = 3;

    @Override
    protected void installDefaults() {
        super.installDefaults();
        // The zero pad insets keep the selected tab the same size as the others, and the 1 px top
        // content inset leaves room for the line that paintContentBorder draws.
        tabInsets = new Insets(6, 12, 6, 12);
        selectedTabPadInsets = new Insets(0, 0, 0, 0);
        contentBorderInsets = new Insets(1, 0, 0, 0);
        tabAreaInsets = new Insets(0, 0, 0, 0);
    }

    @Override
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w,
            int h, boolean isSelected) {
        // Selection wins over rollover; getRolloverTab gives -1 when the mouse is over no tab, so
        // then no index matches.
        g.setColor(isSelected ? UIColorScheme.PELRABEX_TAB_SELECTED_BACKGROUND
                : tabIndex == getRolloverTab() ? UIColorScheme.PELRABEX_TAB_HOVER_BACKGROUND
                : UIColorScheme.PELRABEX_TAB_BACKGROUND);
        g.fillRect(x, y, w, h);
        if (isSelected) {
            g.setColor(UIColorScheme.PELRABEX_TAB_SELECTED_STRIPE_COLOR);
            g.fillRect(x, y, w, STRIPE);
        }
    }

    @Override
    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w,
            int h, boolean isSelected) {
        g.setColor(UIColorScheme.PELRABEX_TAB_BORDER);
        // Only the right edge is drawn, so neighbouring tabs share one dividing line.
        g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
    }

    @Override
    protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex,
            Rectangle iconRect, Rectangle textRect, boolean isSelected) {
        // no focus frame
    }

    @Override
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
        int width = tabPane.getWidth();
        Insets insets = tabPane.getInsets();
        // For example, no insets and one row of 28 px tabs put the line at y 28, right under the
        // tabs.
        int y = insets.top + calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
        g.setColor(UIColorScheme.PELRABEX_TAB_BORDER);
        g.drawLine(insets.left, y, width - insets.right - 1, y);
    }
}
