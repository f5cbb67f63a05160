package se.pelrabex.mt.ui.laf.rootpane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.JComponent;
import javax.swing.JRootPane;

/**
 * The layout of a root pane with a title pane of its own: the title pane on top, then the menu
 * bar, then the content pane, all inside the insets of the root pane. The glass and layered
 * panes cover the whole area inside the insets.
 */
public class PelrabexRootLayout implements LayoutManager2 {

    private static JComponent getTitlePane(JRootPane root) {
        if (root.getUI() instanceof PelrabexRootPaneUI ui) {
            return ui.getTitlePane();
        }
        return null;
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, SizeType.PREFERRED);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, SizeType.MINIMUM);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    private enum SizeType {
        PREFERRED, MINIMUM
    }

    private static Dimension sizeOf(Component c, SizeType type) {
        if (c == null || !c.isVisible()) {
            return new Dimension(0, 0);
        }
        return type == SizeType.PREFERRED ? c.getPreferredSize() : c.getMinimumSize();
    }

    private Dimension size(Container parent, SizeType type) {
        JRootPane root = (JRootPane) parent;
        Insets i = parent.getInsets();
        Dimension content = sizeOf(root.getContentPane(), type);
        Dimension menu = sizeOf(root.getJMenuBar(), type);
        Dimension title = sizeOf(getTitlePane(root), type);
        int width = Math.max(Math.max(content.width, menu.width), title.width);
        int height = content.height + menu.height + title.height;
        return new Dimension(width + i.left + i.right, height + i.top + i.bottom);
    }

    @Override
    public void layoutContainer(Container parent) {
        JRootPane root = (JRootPane) parent;
        Insets i = parent.getInsets();
        int width = root.getWidth() - i.left - i.right;
        int height = root.getHeight() - i.top - i.bottom;

        if (root.getLayeredPane() != null) {
            root.getLayeredPane().setBounds(i.left, i.top, width, height);
        }
        if (root.getGlassPane() != null) {
            root.getGlassPane().setBounds(i.left, i.top, width, height);
        }
        // The title pane, menu bar and content pane are children of the layered pane, so their
        // positions are relative to it.
        int y = 0;
        JComponent titlePane = getTitlePane(root);
        if (titlePane != null && titlePane.isVisible()) {
            int h = titlePane.getPreferredSize().height;
            titlePane.setBounds(0, y, width, h);
            y += h;
        }
        if (root.getJMenuBar() != null && root.getJMenuBar().isVisible()) {
            int h = root.getJMenuBar().getPreferredSize().height;
            root.getJMenuBar().setBounds(0, y, width, h);
            y += h;
        }
        if (root.getContentPane() != null) {
            root.getContentPane().setBounds(0, y, width, Math.max(0, height - y));
        }
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        // the root pane's parts are read from the root pane
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        // the root pane's parts are read from the root pane
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        // the root pane's parts are read from the root pane
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0f;
    }

    @Override
    public void invalidateLayout(Container target) {
        // nothing cached
    }
}
