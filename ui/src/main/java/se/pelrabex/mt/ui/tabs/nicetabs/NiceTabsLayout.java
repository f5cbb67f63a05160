package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JTabbedPane;

/**
 * The layout of a tabbed pane with a {@link NiceTabContainer}: the tab strip across the top at
 * its preferred height, and below it the tab contents, of which the pane shows the selected one.
 */
class NiceTabsLayout implements LayoutManager {

    @Override
    public void addLayoutComponent(String name, Component comp) {
        // the pane's components are read from the pane
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        // the pane's components are read from the pane
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    private Dimension size(Container parent, boolean preferred) {
        JTabbedPane pane = (JTabbedPane) parent;
        Insets insets = pane.getInsets();
        Dimension strip = NiceTabbedPaneUI.getTabContainer(pane)
                .map(c -> preferred ? c.getPreferredSize() : c.getMinimumSize())
                .orElse(new Dimension());
        int width = strip.width;
        int height = 0;
        for (int i = 0; i < pane.getTabCount(); i++) {
            Component content = pane.getComponentAt(i);
            if (content != null) {
                Dimension d = preferred ? content.getPreferredSize() : content.getMinimumSize();
                width = Math.max(width, d.width);
                height = Math.max(height, d.height);
            }
        }
        return new Dimension(width + insets.left + insets.right,
                strip.height + height + insets.top + insets.bottom);
    }

    @Override
    public void layoutContainer(Container parent) {
        JTabbedPane pane = (JTabbedPane) parent;
        Insets insets = pane.getInsets();
        int width = pane.getWidth() - insets.left - insets.right;
        int stripHeight = NiceTabbedPaneUI.getTabContainer(pane).map(c -> {
            int h = c.getPreferredSize().height;
            c.setBounds(insets.left, insets.top, width, h);
            return h;
        }).orElse(0);
        int contentY = insets.top + stripHeight;
        int contentHeight = Math.max(0, pane.getHeight() - contentY - insets.bottom);
        // The pane itself shows the selected content and hides the others.
        for (int i = 0; i < pane.getTabCount(); i++) {
            Component content = pane.getComponentAt(i);
            if (content != null) {
                content.setBounds(insets.left, contentY, width, contentHeight);
            }
        }
    }
}
