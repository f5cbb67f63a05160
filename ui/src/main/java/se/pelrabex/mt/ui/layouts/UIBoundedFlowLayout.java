/*
 * Lays components out left to right in rows no wider than a fixed bound, wrapping to a new row
 * when the next component would pass it. The size methods and layoutContainer use the same
 * wrapping rule, with a gap at each side and between components. That keeps the measured height in
 * step with the rows actually placed. The size methods measure either preferred or minimum sizes,
 * while placement always uses preferred sizes.
 */
package se.pelrabex.mt.ui.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A left-aligned flow layout whose rows are at most a given width. Components that do not fit
 * start a new row, and the preferred size covers all rows.
 */
public class UIBoundedFlowLayout extends FlowLayout {

    private final int maxWidth;

    /**
     * @param maxWidth the largest width of a row, insets included
     */
    public UIBoundedFlowLayout(int maxWidth) {
        super(FlowLayout.LEFT);
        this.maxWidth = maxWidth;
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return layoutSize(target, false);
    }

    private Dimension layoutSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int hgap = getHgap();
            int vgap = getVgap();
            // Before the container has a width, the bound alone decides where rows wrap.
            int width = target.getWidth() > 0 ? Math.min(target.getWidth(), maxWidth) : maxWidth;
            int rowLimit = width - insets.left - insets.right - 2 * hgap;
            int totalWidth = 0;
            int totalHeight = 0;
            int rowWidth = 0;
            int rowHeight = 0;
            for (Component c : target.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                // The first component of a row takes no leading gap. A component wider than the
                // limit still gets a row of its own, because a row is only broken when it is not
                // empty.
                int needed = rowWidth == 0 ? d.width : rowWidth + hgap + d.width;
                // Example: bound 200, no insets and hgap 5 give a limit of 190. Widths 80 and 80
                // fill 165; a third component of 80 would need 250, so it starts a new row.
                if (needed > rowLimit && rowWidth > 0) {
                    totalWidth = Math.max(totalWidth, rowWidth);
                    totalHeight += rowHeight + vgap;
                    rowWidth = d.width;
                    rowHeight = d.height;
                } else {
                    rowWidth = needed;
                    rowHeight = Math.max(rowHeight, d.height);
                }
            }
            totalWidth = Math.max(totalWidth, rowWidth);
            totalHeight += rowHeight;
            // The hgap and vgap on each side match the margins that layoutContainer leaves, and
            // the width stays capped at the bound.
            return new Dimension(Math.min(maxWidth, totalWidth + insets.left + insets.right + 2 * hgap),
                    totalHeight + insets.top + insets.bottom + 2 * vgap);
        }
    }

    /**
     * Lays the rows out within the bounded width, even when the container is wider.
     */
    @Override
    public void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int hgap = getHgap();
            int vgap = getVgap();
            int right = Math.min(target.getWidth(), maxWidth) - insets.right - hgap;
            int x = insets.left + hgap;
            int y = insets.top + vgap;
            int rowHeight = 0;
            for (Component c : target.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = c.getPreferredSize();
                // The test on x keeps an oversized first component on the current row instead of
                // leaving an empty row above it.
                if (x + d.width > right && x > insets.left + hgap) {
                    x = insets.left + hgap;
                    y += rowHeight + vgap;
                    rowHeight = 0;
                }
                c.setBounds(x, y, d.width, d.height);
                x += d.width + hgap;
                rowHeight = Math.max(rowHeight, d.height);
            }
        }
    }
}
