package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTabbedPane;

/**
 * Lays out the tab strip of a {@link NiceTabContainer} in its own display order, which the user
 * changes by dragging tabs: attached tabs first, then the other tabs, then the action tab. New
 * tabs are placed by their pane index.
 * <p>
 * When a tab is removed while the pointer is over the strip, the other tabs keep their places
 * (so the next close button is under the pointer) until {@link #clearLayoutNeed()} is called.
 */
class NiceTabContainerLayout implements LayoutManager {

    private static final int MIN_TAB_WIDTH = 40;

    private final JTabbedPane tabPane;
    /**
     * Tab components (not the action tab) in display order.
     */
    private final List<Component> order = new ArrayList<>();
    private final Map<Component, NiceTabPage> pages = new IdentityHashMap<>();
    private Container container;
    private boolean layoutNeeded;

    NiceTabContainerLayout(JTabbedPane tabPane) {
        this.tabPane = tabPane;
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        // children are read from the container
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        order.remove(comp);
        pages.remove(comp);
        Container parent = comp.getParent() != null ? comp.getParent() : container;
        if (parent != null && isPointerInside(parent)) {
            layoutNeeded = true;
        }
    }

    private static boolean isPointerInside(Container parent) {
        try {
            return parent.isShowing() && parent.getMousePosition(true) != null;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * @return true while removed tabs left gaps that wait for a new layout
     */
    boolean needsLayout() {
        return layoutNeeded;
    }

    void clearLayoutNeed() {
        layoutNeeded = false;
    }

    /**
     * All pages, the action tab included, in display order.
     */
    List<NiceTabPage> rawTabs() {
        List<NiceTabPage> result = new ArrayList<>(getTabs());
        if (container != null) {
            for (Component c : container.getComponents()) {
                if (c instanceof DefaultActionTab) {
                    result.add(pageFor(c, 0));
                }
            }
        }
        return result;
    }

    /**
     * The tab pages in display order, without the action tab.
     */
    List<NiceTabPage> getTabs() {
        sync();
        List<NiceTabPage> result = new ArrayList<>();
        for (Component c : order) {
            int index = tabPane == null ? -1 : tabPane.indexOfTabComponent(c);
            if (index >= 0) {
                result.add(pageFor(c, index));
            }
        }
        return result;
    }

    private NiceTabPage pageFor(Component tab, int index) {
        NiceTabPage page = pages.get(tab);
        Component content = tab instanceof DefaultActionTab || tabPane == null ? null : tabPane.getComponentAt(index);
        // The pane index of a tab changes when tabs before it are added or removed; the content
        // changes with setComponentAt.
        if (page == null || page.content() != content) {
            page = new NiceTabPage(index, tab, content);
            pages.put(tab, page);
        } else {
            page.setIndex(index);
        }
        return page;
    }

    /**
     * Brings the order up to date with the children of the container: tabs that left are
     * dropped, new ones are put before the first tab with a higher pane index, attached tabs are
     * kept in front.
     */
    private void sync() {
        if (container == null || tabPane == null) {
            return;
        }
        List<Component> children = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (!(c instanceof DefaultActionTab) && tabPane.indexOfTabComponent(c) >= 0) {
                children.add(c);
            }
        }
        order.retainAll(children);
        for (Component c : children) {
            if (!order.contains(c)) {
                int index = tabPane.indexOfTabComponent(c);
                int pos = order.size();
                for (int i = 0; i < order.size(); i++) {
                    if (tabPane.indexOfTabComponent(order.get(i)) > index) {
                        pos = i;
                        break;
                    }
                }
                order.add(pos, c);
            }
        }
        List<Component> attached = new ArrayList<>();
        for (Component c : order) {
            if (NiceTabContainer.isAttached(c)) {
                attached.add(c);
            }
        }
        order.removeAll(attached);
        order.addAll(0, attached);
    }

    /**
     * Takes the display order from the given pages.
     */
    void rebuildTabOrder(List<NiceTabPage> ordering) {
        order.clear();
        for (NiceTabPage page : ordering) {
            if (!NiceTabContainer.isActionComponent(page)) {
                order.add(page.tab());
            }
        }
        sync();
    }

    /**
     * @return the width of the attached tabs at the start of the strip
     */
    int getAttachedTabAreaWidth() {
        int width = 0;
        for (NiceTabPage page : getTabs()) {
            if (NiceTabContainer.isAttached(page.tab())) {
                width += page.tab().getWidth();
            }
        }
        return width;
    }

    /**
     * Places the tabs side by side in the given order at their current widths, leaving the
     * moving tab where the drag put it.
     */
    void layoutTabs(NiceTabContainer parent, List<Component> tabs, Component moving) {
        this.container = parent;
        int x = 0;
        for (Component c : tabs) {
            if (c != moving) {
                c.setLocation(x, c.getY());
            }
            x += c.getWidth();
        }
        parent.getActionTab().ifPresent(action -> action.setLocation(getTabAreaEnd(tabs), action.getY()));
    }

    private static int getTabAreaEnd(List<Component> tabs) {
        int x = 0;
        for (Component c : tabs) {
            x += c.getWidth();
        }
        return x;
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        this.container = parent;
        int width = 0;
        int height = 0;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                Dimension d = c.getPreferredSize();
                width += d.width;
                height = Math.max(height, d.height);
            }
        }
        return new Dimension(width, height);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        this.container = parent;
        int height = 0;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                height = Math.max(height, c.getMinimumSize().height);
            }
        }
        return new Dimension(0, height);
    }

    /**
     * Gives each tab its preferred width; when they do not fit, the tabs that are not attached
     * shrink alike, down to a minimum width.
     */
    @Override
    public void layoutContainer(Container parent) {
        this.container = parent;
        if (layoutNeeded) {
            return;
        }
        List<NiceTabPage> tabs = getTabs();
        Component action = null;
        for (Component c : parent.getComponents()) {
            if (c instanceof DefaultActionTab) {
                action = c;
            }
        }
        int height = parent.getHeight();
        int available = parent.getWidth() - (action == null ? 0 : action.getPreferredSize().width);
        int fixed = 0;
        int flexible = 0;
        for (NiceTabPage page : tabs) {
            int w = page.tab().getPreferredSize().width;
            if (NiceTabContainer.isAttached(page.tab())) {
                fixed += w;
            } else {
                flexible += w;
            }
        }
        double scale = 1.0;
        if (flexible > 0 && fixed + flexible > available) {
            scale = Math.max(0, (double) (available - fixed) / flexible);
        }
        int x = 0;
        for (NiceTabPage page : tabs) {
            Component tab = page.tab();
            int w = tab.getPreferredSize().width;
            if (!NiceTabContainer.isAttached(tab) && scale < 1.0) {
                w = Math.max(Math.min(MIN_TAB_WIDTH, w), (int) (w * scale));
            }
            tab.setBounds(x, 0, w, height);
            x += w;
        }
        if (action != null) {
            action.setBounds(x, 0, action.getPreferredSize().width, height);
        }
        if (parent instanceof NiceTabContainer tabContainer) {
            tabContainer.setFirstAndLast(tabs);
        }
    }
}
