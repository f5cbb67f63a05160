package se.pelrabex.mt.ui.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

/**
 * Places its components side by side, each as large as the container, and shows the one that
 * is slid into view. {@link #translate(int, Container)} slides all of them horizontally, so an
 * animation can switch from one component to the next.
 */
public class UISwitchLayout implements LayoutManager2 {

    private final List<Component> components = new ArrayList<>();
    private int offset;

    /**
     * Slides the components.
     *
     * @param x the horizontal offset; 0 shows the first component, minus the container width the
     *          second
     * @param parent the container using this layout
     */
    public void translate(int x, Container parent) {
        this.offset = x;
        layoutContainer(parent);
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        components.add(comp);
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        components.add(comp);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        components.remove(comp);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Dimension d = new Dimension();
        for (Component c : components) {
            Dimension p = c.getPreferredSize();
            d.width = Math.max(d.width, p.width);
            d.height = Math.max(d.height, p.height);
        }
        Insets insets = parent.getInsets();
        d.width += insets.left + insets.right;
        d.height += insets.top + insets.bottom;
        return d;
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        Dimension d = new Dimension();
        for (Component c : components) {
            Dimension m = c.getMinimumSize();
            d.width = Math.max(d.width, m.width);
            d.height = Math.max(d.height, m.height);
        }
        Insets insets = parent.getInsets();
        d.width += insets.left + insets.right;
        d.height += insets.top + insets.bottom;
        return d;
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int width = parent.getWidth() - insets.left - insets.right;
            int height = parent.getHeight() - insets.top - insets.bottom;
            for (int i = 0; i < components.size(); i++) {
                components.get(i).setBounds(insets.left + offset + i * width, insets.top, width, height);
            }
        }
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
        // no cached state
    }
}
