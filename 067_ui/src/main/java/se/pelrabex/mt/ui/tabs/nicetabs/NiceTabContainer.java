/*
 * Lays out the tab components of a JTabbedPane in a strip whose on-screen order can differ from
 * the pane's indices, and lets the user drag tabs to reorder them. The layout is always a
 * NiceTabContainerLayout, which holds the tab pages, and most helpers here cast getLayout() to
 * reach it. A drag runs in three steps: addAllToMoveOrdering copies the current order, repeated
 * movePageToXpos calls reorder that copy and move the pressed tab, and rebuildTabOrder commits the
 * copy to the layout and notifies the pane's listeners. The mouse listener is registered with the
 * Toolkit in addNotify and is only removed by dispose.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Container for tabs that are not necessarily placed on screen
 * in order of {@link NiceTabPage#tabPaneIndex()}.
 */
final class NiceTabContainer extends JPanel implements UIResource {

    private final JTabbedPane tabPane;
    /**
     * Working copy of the tab order during a drag. It is filled by addAllToMoveOrdering and
     * emptied by rebuildTabOrder, so it is empty between drags.
     */
    private final List<NiceTabPage> moveOrdering;
    private final AWTEventListener moveListener;
    /**
     * The dragged tab while it overlaps another tab, else null. paintBorder uses it to force
     * borders on both sides of the gap.
     */
    private Component movingTab;

    public NiceTabContainer(JTabbedPane tabPane) {
        this(tabPane, null);
    }

    public NiceTabContainer(JTabbedPane tabPane, DefaultActionTab actionTab) {
        this.moveOrdering = new ArrayList<>();
        this.movingTab = null;

        // JPanel's constructor already called the overridden setLayout while the tabPane field was
        // still null; this replaces that layout with one bound to the given pane.
        setLayout(new NiceTabContainerLayout(tabPane));
        this.tabPane = tabPane;
        // Once addListeners registers it, this listener receives mouse events from the whole
        // application, not just this panel.
        this.moveListener = new MouseHandler(tabPane, this);

        if (actionTab != null) {
            add(actionTab);
        }
    }

    /**
     * Only the first DefaultActionTab child found is removed before the new one is added.
     */
    public void setActionTab(DefaultActionTab actionTab) {
        DefaultActionTab existing = null;
        for (Component comp : getComponents()) {
            if (comp instanceof DefaultActionTab) {
                existing = (DefaultActionTab) comp;
                break;
            }
        }
        if (existing != null) {
            remove(existing);
        }

        add(actionTab);
    }

    /**
     * Must be called when the container is discarded, because the Toolkit listener added in
     * addNotify stays registered until then.
     */
    public void dispose() {
        cleanUpTabs();
        removeListeners();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        addListeners();
    }

    @Override
    public Insets getInsets() {
        // With no insets, tabs sit flush against the panel edges and the bottom border line.
        return new Insets(0, 0, 0, 0);
    }

    public static boolean isActionComponent(NiceTabPage page) {
        return page.tab() instanceof DefaultActionTab;
    }

    public static boolean isAttached(Component tabComponent) {
        return tabComponent instanceof DefaultTabComponent
                && ((DefaultTabComponent) tabComponent).isAttached();
    }

    /**
     * Keeps the layout a NiceTabContainerLayout, since getTabs and the other helpers cast to that
     * type; any other manager is swapped for a new one.
     */
    @Override
    public void setLayout(LayoutManager mgr) {
        if (mgr instanceof NiceTabContainerLayout) {
            super.setLayout(mgr);
        } else {
            super.setLayout(new NiceTabContainerLayout(tabPane));
        }
    }

    @Override
    protected void paintComponent(Graphics g) {

        // A colour set on the pane under this client property overrides the background on every
        // paint; without it the current background stays.
        Color background = (Color) tabPane.getClientProperty(
                "__tab_container_bg_color__");
        if (background != null) {
            setBackground(background);
        }

        super.paintComponent(g);
    }

    @Override
    protected void paintBorder(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        Color borderColor = UIManager.getColor(
                "__nice_tabbed_pane_ui_border_color") == null
                ? UIColorScheme.PELRABEX_TAB_BORDER
                : UIManager.getColor("__nice_tabbed_pane_ui_border_color");
        g2.setPaint(borderColor);
        // One-pixel line along the bottom edge, across the full width.
        g2.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);

        if (movingTab != null) {

            // redraw the borders next to the moving tab
            int index = -1;
            for (int i = 0; i < moveOrdering.size(); i++) {
                NiceTabPage p = moveOrdering.get(i);
                if (p.tab() == movingTab) {
                    // index ends as the position just before the moving tab in moveOrdering, or -1
                    // when the moving tab is first or not found.
                    index = i - 1;
                    break;
                }
            }

            if (movingTab instanceof DefaultTabComponent) {
                ((DefaultTabComponent) movingTab).drawRightBorder(true);
            }

            if (index >= 0 && index < moveOrdering.size()) {
                Component nextToMoving = moveOrdering.get(index).tab();
                if (nextToMoving instanceof DefaultTabComponent) {
                    ((DefaultTabComponent) nextToMoving).drawRightBorder(true);
                }
            }

            // index + 1 is the moving tab's own position; when it is the last tab page, the action
            // tab's left edge borders the gap, so that edge gets a border too.
            if (index + 1 == getTabs().size() - 1) {
                getActionTab().ifPresent(tab -> {
                    if (tab instanceof DefaultTabComponent) {
                        ((DefaultTabComponent) tab).drawLeftBorder(true);
                    }
                });
            }
        }
    }

    /**
     * Drops tab components that the pane no longer indexes: the children other than the action
     * tab, since the tab pages hold only the tabs that the pane indexes.
     */
    void cleanUpTabs() {
        Arrays.stream(getComponents()).filter(c -> !(c instanceof DefaultActionTab)).forEach(c -> {
            int index = tabPane.indexOfTabComponent(c);
            if (index == -1) {
                remove(c);
            }
        });

        // While the pointer is over the panel, the pending layout need is kept, so the revalidate
        // below is deferred. A pointer position that cannot be read counts as outside.
        if (getMousePosition(this) == null) {
            ((NiceTabContainerLayout) getLayout()).clearLayoutNeed();
        }

        if (!needsLayout()) {
            revalidate();
            repaint();
        }
    }

    boolean needsLayout() {
        return ((NiceTabContainerLayout) getLayout()).needsLayout();
    }

    void clearLayoutNeed() {
        ((NiceTabContainerLayout) getLayout()).clearLayoutNeed();
    }

    void clearMoveOrdering() {
        moveOrdering.clear();
    }

    void addAllToMoveOrdering() {
        moveOrdering.addAll(getTabs());
    }

    /**
     * Commits the drag result. NiceTabPage equality compares content only, so an unchanged order
     * fires nothing; otherwise listeners receive the old and new lists of tab components.
     */
    void rebuildTabOrder() {
        if (!moveOrdering.equals(getTabs())) {
            List<Component> oldOrder = getTabs().stream().map(NiceTabPage::tab).collect(
                    Collectors.toList());
            List<Component> newOrder = moveOrdering.stream().map(NiceTabPage::tab).collect(
                    Collectors.toList());
            ((NiceTabContainerLayout) getLayout()).rebuildTabOrder(moveOrdering);
            movingTab = null;
            moveOrdering.clear();
            firePropertyChange(tabPane, "__tab_order_changed_property__", oldOrder, newOrder);
        } else {
            movingTab = null;
            moveOrdering.clear();
        }
    }

    /**
     * Calls the pane's listeners registered for this property name only, synchronously and with
     * the pane as source, and skips them when the old and new values are equal.
     */
    private void firePropertyChange(JTabbedPane tabPane, String property, Object oldValue, Object newValue) {
        PropertyChangeListener[] listeners = tabPane.getPropertyChangeListeners(property);

        if ((oldValue == null || !oldValue.equals(newValue))
                && listeners != null) {
            for (PropertyChangeListener listener : listeners) {
                listener.propertyChange(new PropertyChangeEvent(tabPane, property, oldValue, newValue));
            }
        }
    }

    JTabbedPane getTabPane() {
        return tabPane;
    }

    /**
     * Moves the pressed tab to xPos and, when its centre lands on another tab, moves it to that
     * tab's slot in moveOrdering. Example: tabs A 0–100, B 100–180, C 180–260. Dragging A (index
     * 0) to xPos 130 puts its centre at 180, inside B, so insIndex is 1 and the order becomes B,
     * A, C.
     */
    void movePageToXpos(int xPos, NiceTabPage pressed) {
        Component pressedTab = pressed.tab();
        int curIndex = moveOrderFor(pressed);

        // A page absent from moveOrdering, as when the list is empty, is ignored.
        if (curIndex < 0) {
            // didn't find the moving component
            return;
        }

        int curY = pressedTab.getY();

        // Clamps the tab between the end of the attached tab area and the right end of the tab
        // pages' total width, with the action tab excluded.
        if (xPos < getAttachedTabAreaWidth()) {
            xPos = getAttachedTabAreaWidth();
        }

        if (xPos + pressedTab.getWidth() > getTabAreaWidth(false)) {
            xPos = getTabAreaWidth(false) - pressedTab.getWidth();
        }

        if (pressedTab instanceof Container) {
            // The child at z-order 0 paints above its siblings, so the dragged tab stays visible
            // over the tabs it crosses.
            moveToTop((Container) pressedTab);
        }
        pressedTab.setBounds(xPos, curY, pressedTab.getWidth(), pressedTab.getHeight());

        // The tab's horizontal centre decides the target: the first other tab whose span contains
        // it, edges included, wins.
        int compareTo = pressedTab.getX() + pressedTab.getWidth() / 2;
        int insIndex = -1;

        for (int i = 0; i < moveOrdering.size(); i++) {
            if (i != curIndex) {
                NiceTabPage other = moveOrdering.get(i);
                if (other.tab().getX() <= compareTo
                        && (other.tab().getX() + other.tab().getWidth()
                        >= compareTo)) {
                    insIndex = i;
                    break;
                }
            }
        }

        List<NiceTabPage> ordered = new ArrayList<>();

        if (insIndex != -1) {
            // When moving left the pressed page goes before the hit tab, and when moving right it
            // goes after it. Both branches leave the pressed page out of the copied sublists.
            if (curIndex > insIndex) {
                ordered.addAll(moveOrdering.subList(0, insIndex));
                ordered.add(pressed);
                ordered.addAll(moveOrdering.subList(insIndex, curIndex));
                ordered.addAll(moveOrdering.subList(curIndex + 1, moveOrdering.size()));
            } else {
                ordered.addAll(moveOrdering.subList(0, curIndex));
                ordered.addAll(moveOrdering.subList(curIndex + 1, insIndex + 1));
                ordered.add(pressed);
                ordered.addAll(moveOrdering.subList(insIndex + 1, moveOrdering.size()));
            }

            // Lays out the tabs in the new order and passes the pressed tab along with them.
            layoutTabs(ordered.stream().map(NiceTabPage::tab)
                    .collect(Collectors.toList()), pressed.tab());

            moveOrdering.clear();
            moveOrdering.addAll(ordered);
        }

        // Borders are recomputed after each step, because the first and last tabs may have
        // changed.
        setFirstAndLast(moveOrdering);

        Rectangle movingRect = pressedTab.getBounds();
        Rectangle other = new Rectangle();
        // movingTab is set only while the dragged tab intersects another tab page, so paintBorder
        // draws the gap borders only during an overlap.
        boolean overlapping = getTabs().stream()
                .filter(page -> page != pressed)
                .filter(page -> page.tab().getBounds(other).intersects(movingRect))
                .findAny()
                .map(page -> true).orElse(false);
        if (overlapping) {
            movingTab = pressedTab;
        } else {
            movingTab = null;
        }
        repaint();
    }

    List<NiceTabPage> getTabs() {
        return ((NiceTabContainerLayout) getLayout()).getTabs();
    }

    /**
     * Resets each tab to left border on and right border off. It then adds a right border to the
     * last page unless that page is the action tab, applies the pane's first-tab client properties
     * to the first page, and removes the action tab's left border.
     */
    void setFirstAndLast(List<NiceTabPage> tabs) {
        tabs.stream().map(NiceTabPage::tab)
                .filter(component -> component instanceof DefaultTabComponent)
                .forEach(component -> {
                    ((DefaultTabComponent) component).drawLeftBorder(true);
                    ((DefaultTabComponent) component).drawRightBorder(false);
                });

        if (!tabs.isEmpty()) {
            NiceTabPage last = tabs.get(tabs.size() - 1);
            NiceTabPage first = tabs.get(0);
            if (last.tab() instanceof DefaultTabComponent && !isActionComponent(last)) {
                ((DefaultTabComponent) last.tab()).drawRightBorder(true);
            }
            if (first.tab() instanceof DefaultTabComponent) {
                DefaultTabComponent comp = ((DefaultTabComponent) first.tab());
                // Either client property may be absent; each one is applied only when set.
                Boolean drawFirst = (Boolean) tabPane.getClientProperty(
                        "__draw_first_tab_left__");
                Color leftBorderColor = (Color) tabPane.getClientProperty(
                        "__first_tab_border_color__");
                if (leftBorderColor != null) {
                    comp.setLeftBorderColor(leftBorderColor);
                }
                if (drawFirst != null) {
                    comp.drawLeftBorder(drawFirst);
                }
            }
        }

        getActionTab().filter(tab -> tab instanceof DefaultTabComponent)
                .map(DefaultTabComponent.class::cast)
                .ifPresent(tab -> tab.drawLeftBorder(false));
    }

    /**
     * Empty when no raw tab page holds a DefaultActionTab.
     */
    Optional<Component> getActionTab() {
        return ((NiceTabContainerLayout) getLayout()).rawTabs().stream()
                .filter(NiceTabContainer::isActionComponent)
                .findAny().map(NiceTabPage::tab);
    }

    private void moveToTop(Container comp) {
        // The tab is already on top, so the z-order rewrite is skipped.
        if (getComponents()[0] == comp) {
            return;
        }

        // Reassigns every child's z-order, so the other children keep their relative order below
        // comp.
        List<Component> children = new ArrayList<>(Arrays.asList(getComponents()));
        children.remove(comp);
        children.add(0, comp);
        for (int i = 0; i < children.size(); i++) {
            setComponentZOrder(children.get(i), i);
        }
    }

    private int getAttachedTabAreaWidth() {
        return ((NiceTabContainerLayout) getLayout()).getAttachedTabAreaWidth();
    }

    /**
     * Sums the tab pages' current widths, adding the action tab's width when asked and when one is
     * present.
     */
    private int getTabAreaWidth(boolean includeActionTab) {
        int width = getTabs().stream()
                .map(page -> page.tab().getWidth())
                .reduce(0, Integer::sum);

        if (includeActionTab) {
            return width + getActionTab().map(Component::getWidth).orElse(0);
        }
        return width;
    }

    public int moveOrderFor(NiceTabPage pressed) {
        // Relies on NiceTabPage.equals, so a page matches any page with the same content.
        return moveOrdering.indexOf(pressed);
    }

    private void addListeners() {
        // Both masks are registered for the same listener, so it gets presses and releases as well
        // as motion.
        Toolkit.getDefaultToolkit().addAWTEventListener(moveListener, AWTEvent.MOUSE_EVENT_MASK);
        Toolkit.getDefaultToolkit().addAWTEventListener(moveListener, AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    private void removeListeners() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(moveListener);
        Toolkit.getDefaultToolkit().removeAWTEventListener(moveListener);
    }

    private void layoutTabs(List<Component> collect, Component tab) {
        ((NiceTabContainerLayout) getLayout()).layoutTabs(this, collect, tab);
    }

    /**
     * A NullPointerException from getMousePosition is logged and read as the pointer being outside
     * the panel.
     */
    private Point getMousePosition(Component c) {
        try {
            return c.getMousePosition();
        } catch (NullPointerException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            return null;
        }
    }
}
