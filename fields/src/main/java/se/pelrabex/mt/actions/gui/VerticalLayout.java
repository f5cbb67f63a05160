package se.pelrabex.mt.actions.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible components out top to bottom, each at its preferred height and stretched to
 * the width of the container, with a fixed gap between them.
 */
public class VerticalLayout implements LayoutManager {

    private final int gap;

    public VerticalLayout(int gap) {
        this.gap = gap;
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    private Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int width = 0;
            int height = 0;
            int visible = 0;
            for (Component c : parent.getComponents()) {
                if (c.isVisible()) {
                    Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                    width = Math.max(width, d.width);
                    height += d.height;
                    visible++;
                }
            }
            if (visible > 1) {
                height += gap * (visible - 1);
            }
            return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
        }
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int width = parent.getWidth() - insets.left - insets.right;
            int y = insets.top;
            for (Component c : parent.getComponents()) {
                if (c.isVisible()) {
                    // The width is set first so that components whose height depends on their
                    // width, such as wrapping labels, report the right preferred height.
                    c.setSize(width, c.getHeight());
                    int height = c.getPreferredSize().height;
                    c.setBounds(insets.left, y, width, height);
                    y += height + gap;
                }
            }
        }
    }
}
