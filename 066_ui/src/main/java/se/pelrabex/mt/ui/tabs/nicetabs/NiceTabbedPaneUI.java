/*
 * Supplies a Swing look for JTabbedPane that replaces the built-in tab strip with a
 * NiceTabContainer child holding one tab component per tab, laid out by NiceTabsLayout and framed
 * by a line border on the left, right and bottom. installUI builds the container, gives each tab
 * that lacks a tab component a DefaultTabComponent, and registers a NiceTabPaneHandler for pane
 * events plus a KeyboardTabHandler as a global key dispatcher; uninstallUI removes those
 * registrations and disposes the container. Hit testing and bounds queries go through the
 * container's pages. Feature flags are on when either the per-instance setter or the matching
 * UIManager key enables them.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.TabbedPaneUI;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class NiceTabbedPaneUI extends TabbedPaneUI {

    /**
     * Keys for UIManager defaults or client properties; in this class only CAN_MOVE_TABS,
     * DEFAULT_TABS_CAN_CLOSE and TAB_BORDER_COLOR are looked up in UIManager, ACTION_TAB is read
     * as a pane client property, and the other keys are not read here.
     */
    public static final String SELECTED_TEXT_COLOR = "__nice_tabbed_pane_selected_text_color__";

    public static final String TEXT_COLOR = "__nice_tabbed_pane_text_color__";

    public static final String FONT = "__nice_tabbed_pane_font__";

    public static final String SELECTED_FONT = "__nice_tabbed_pane_selected_font__";

    public static final String DIRTY_FONT = "__nice_tabbed_pane_dirty_font__";

    public static final String HOVER_TAB_COLOR = "__nice_tabbed_pane_tab_hover_bg_color";

    public static final String SELECTED_TAB_COLOR = "__nice_tabbed_pane_selected_tab_color__";

    public static final String TAB_BG_COLOR = "__nice_tabbed_pane_tab_bg_color__";

    public static final String SELECTED_TAB_BG_COLOR = "__nice_tabbed_pane_selected_tab_bg_color__";

    public static final String HOVER_TAB_BG_COLOR = "__nice_tabbed_pane_hover_tab_bg_color__";

    public static final String TAB_BORDER_COLOR = "__nice_tabbed_pane_ui_border_color";

    /**
     * Client property on the pane; when it holds a DefaultActionTab at install time the container
     * is built around it, and the handler also listens for later changes to it.
     */
    public static final String ACTION_TAB = "__action_tab_component__";

    public static final String IS_ROOT_TAB = "__tab_pane_is_root__";

    public static final String CAN_MOVE_TABS = "__nice_tabbed_pane_can_move_tabs__";

    public static final String DEFAULT_TABS_CAN_CLOSE = "__nice_tabbed_pane_can_close_tabs__";

    /**
     * If fromIndex == 0, draw a border to the left of the tab.
     */
    public static final String DRAW_FIRST_TAB_LEFT = "__draw_first_tab_left__";

    public static final String FIRST_TAB_BORDER_COLOR = "__first_tab_border_color__";

    public static final String TAB_CONTAINER_BG_COLOR = "__tab_container_bg_color__";

    /**
     * The old and new values of the evt will be arrays with the same values at each index as the order of the tabs changed, - for both array, the
     * index corresponds to the tab number, and the value of the array is the internal mutable index for the tab. the internal index of the
     * tab will change when <code>setComponentAt()</code> is called.
     */
    public static final String TAB_ORDER_CHANGED_PROPERTY = "__tab_order_changed_property__";

    /**
     * Created by installUI and used by uninstallUI to remove exactly the registrations installUI
     * made.
     */
    private NiceTabPaneHandler handler;
    private KeyboardTabHandler tabHandler;
    private boolean canMoveTabs = false;
    private boolean canTransferToWindow = false;
    private boolean isDefaultcloseable = false;
    /**
     * Only read in installUI when the container is built, so it must be set before the UI is
     * installed to take effect.
     */
    private TransferHandler customTransferHandler;

    /**
     * Returns a fresh instance per component, so the flags and handlers below belong to a single
     * pane.
     */
    public static ComponentUI createUI(JComponent c) {
        return new NiceTabbedPaneUI();
    }

    @Override
    public int tabForCoordinate(JTabbedPane pane, int x, int y) {
        // Maps a hit to the page's tabPaneIndex and yields -1 when no tab contains the point, the
        // JTabbedPane convention for "no tab".
        return pageForCoordinate(pane, x, y).map(page -> page.tabPaneIndex()).orElse(-1);
    }

    /**
     * Converts the pane-relative point into each tab component's own coordinates and returns the
     * first page whose tab contains it; for a tab whose origin lies at (100, 0) in pane
     * coordinates, pane point (120, 10) becomes (20, 10) and hits. Empty when there is no
     * container or no hit.
     */
    Optional<NiceTabPage> pageForCoordinate(JTabbedPane pane, int x, int y) {
        Optional<NiceTabContainer> tabContOp = getTabContainer(pane);
        if (tabContOp.isPresent()) {
            NiceTabContainer tabContainer = tabContOp.get();
            List<NiceTabPage> tabComponents = tabContainer.getTabs();
            for (NiceTabPage page : tabComponents) {
                Point p = SwingUtilities.convertPoint(pane, x, y, page.tab());
                if (page.tab().contains(p)) {
                    return Optional.of(page);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public Rectangle getTabBounds(JTabbedPane pane, int index) {
        Optional<NiceTabContainer> tabContOp = getTabContainer(pane);
        if (tabContOp.isPresent()) {
            NiceTabContainer tabContainer = tabContOp.get();
            // Bounds come from the container's child at that index, so they are relative to the
            // container rather than the pane; null when no container is present.
            return tabContainer.getComponent(index).getBounds();
        }
        return null;
    }

    @Override
    public int getTabRunCount(JTabbedPane pane) {
        // Always reports a single run of tabs.
        return 1;
    }

    @Override
    public void installUI(JComponent c) {
        JTabbedPane pane = (JTabbedPane) c;
        // The pane's layout is replaced before the container is added so NiceTabsLayout positions
        // it.
        pane.setLayout(new NiceTabsLayout());
        NiceTabContainer tabContainer;

        // The instanceof test alone already rejects null; any other value type falls back to a
        // container without an action tab.
        if (pane.getClientProperty(ACTION_TAB) != null && pane.getClientProperty(ACTION_TAB) instanceof DefaultActionTab) {
            tabContainer = new NiceTabContainer(pane, (DefaultActionTab) pane.getClientProperty(ACTION_TAB));
        } else {
            tabContainer = new NiceTabContainer(pane);
        }
        tabContainer.setTransferHandler(customTransferHandler);
        pane.add(tabContainer);
        pane.setBorder(new NiceTabbedBorder());

        // Seeds the container with a component for each existing tab in index order;
        // tabComponentAt stores any new default component on the pane so later lookups get the
        // same object.
        for (int i = 0; i < pane.getTabCount(); i++) {
            tabContainer.add(tabComponentAt(pane, i));
        }
        // One handler serves all four listeners and the pane's accessible context, where it adds
        // itself. uninstallUI removes the same five registrations.
        pane.addPropertyChangeListener("indexForTabComponent", handler = new NiceTabPaneHandler(pane));
        pane.addPropertyChangeListener("indexForTitle", handler);
        pane.addPropertyChangeListener(ACTION_TAB, handler);
        pane.addChangeListener(handler);
        // The dispatcher sees key events from every window, so KeyboardTabHandler must filter them
        // itself.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(tabHandler = new KeyboardTabHandler(pane));
    }

    /**
     * The tab component of the tab at index i, a new DefaultTabComponent when the tab had none.
     */
    Component tabComponentAt(JTabbedPane pane, int i) {
        // Whether a new default component is closeable is fixed from isDefaultCloseable at
        // creation time; later flag changes do not alter it.
        Component tabComponent = pane.getTabComponentAt(i);
        if (tabComponent == null) {
            tabComponent = new DefaultTabComponent(pane.getTitleAt(i), pane.getToolTipTextAt(i), pane.getIconAt(i),
                    isDefaultCloseable(), false);
            pane.setTabComponentAt(i, tabComponent);
        }
        return tabComponent;
    }

    @Override
    public void uninstallUI(JComponent c) {
        // Closes any open chooser window before the dispatcher is removed, so no window outlives
        // the UI.
        tabHandler.dispose();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(tabHandler);
        JTabbedPane pane = (JTabbedPane) c;
        pane.removePropertyChangeListener("indexForTabComponent", handler);
        pane.removePropertyChangeListener("indexForTitle", handler);
        pane.removePropertyChangeListener(ACTION_TAB, handler);
        pane.removeChangeListener(handler);
        pane.getAccessibleContext().removePropertyChangeListener(handler);

        // The container is detached from the pane and disposed only if one is found.
        getTabContainer(pane).ifPresent(tabContainer -> {
            pane.remove(tabContainer);
            tabContainer.dispose();
        });
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // Paints the border explicitly across the full component size, skipped when there is no
        // border or it is an EmptyBorder.
        super.paint(g, c);
        if (c.getBorder() == null || (c.getBorder() instanceof EmptyBorder)) {
            return;
        }
        c.getBorder().paintBorder(c, g, 0, 0, c.getWidth(), c.getHeight());
    }

    boolean canMoveTabs() {
        // Either the instance flag or the UIManager default enables moving; setMoveTabs(false)
        // cannot override a true default.
        return canMoveTabs || UIManager.getBoolean(CAN_MOVE_TABS);
    }

    boolean canTransferToWindow() {
        return canTransferToWindow;
    }

    /**
     * Returns the position of the page whose content equals comp within the container's tab list,
     * or -1 when nothing matches or the pane has no container.
     */
    public static int getOrderFor(JTabbedPane pane, Component comp) {
        List<NiceTabPage> tabPages = getTabContainer(pane).map(cont -> cont.getTabs()).orElse(null);

        if (tabPages != null) {
            for (int i = 0; i < tabPages.size(); i++) {
                NiceTabPage ntp = tabPages.get(i);
                if (ntp.content().equals(comp)) return i;
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Returns the value passed in so the call can be used inside an expression.
     */
    public boolean setMoveTabs(boolean canMove) {
        canMoveTabs = canMove;
        return canMove;
    }

    public boolean setCanTransferToWindow(boolean transferToWindow) {
        canTransferToWindow = transferToWindow;
        return transferToWindow;
    }

    public boolean isDefaultCloseable() {
        // Same either-or rule as canMoveTabs, using DEFAULT_TABS_CAN_CLOSE.
        return isDefaultcloseable || UIManager.getBoolean(DEFAULT_TABS_CAN_CLOSE);
    }

    public boolean setDefaultCloseable(boolean defaultCloseable) {
        isDefaultcloseable = defaultCloseable;
        return defaultCloseable;
    }

    public void setCustomTransferHandler(TransferHandler transferHandler) {
        customTransferHandler = transferHandler;
    }

    /**
     * Returns the first NiceTabContainer child found; installUI adds one container per install.
     */
    static Optional<NiceTabContainer> getTabContainer(JTabbedPane pane) {
        for (int i = 0; i < pane.getComponentCount(); i++) {
            Component c = pane.getComponent(i);
            if (c instanceof NiceTabContainer) {
                return Optional.of((NiceTabContainer) c);
            }
        }
        return Optional.empty();
    }

    /**
     * Demo frame: seven tabs with random-colour icons, 24 px for tabs 0 to 3 and 16 px after, each
     * immediately given an explicit DefaultTabComponent that replaces the title set by insertTab.
     */
    public static void main(String[] args) throws Exception {
        UISwingUtils.initLAF(false);
        invoke(() -> {
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setLayout(new BorderLayout());
            JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP);
            ImageIcon actionIcon = new ImageIcon(NiceTabbedPaneUI.class.getResource("/icons/small/mt_logo.png"));
            tabs.putClientProperty(ACTION_TAB, new DefaultActionTab("Wut", "waaat", actionIcon) {
                @Override
                public void actionPerformed() {

                }
            });
            tabs.addPropertyChangeListener(TAB_ORDER_CHANGED_PROPERTY, evt -> {

            });
            // Set after the pane is constructed; canMoveTabs reads this key on each call, so it
            // still applies to this pane.
            UIManager.getDefaults().put(CAN_MOVE_TABS, true);
            UIManager.getDefaults().put(DEFAULT_TABS_CAN_CLOSE, true);
            List<Component> comps = Arrays.asList(
                    createTestPanel(0),
                    createTestPanel(1),
                    createTestPanel(2),
                    createTestPanel(3),
                    createTestPanel(4),
                    createTestPanel(5),
                    createTestPanel(6));
            int i = 0;
            for (Component c : comps) {
                tabs.insertTab("Test tab " + i, createIcon(i, i <= 3), c, "Tooltip " + i, i);
                tabs.setTabComponentAt(i, new DefaultTabComponent("def " + i, "foolflip " + i, tabs.getIconAt(i), true, i == 3 || i == 5));
                i++;
            }
            tabs.setSelectedIndex(0);
            frame.add(tabs, BorderLayout.CENTER);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            return 0;
        });
    }

    /**
     * Fills a square of 24 or 16 pixels with a random colour and wraps the single image in a
     * HiDpiIcon.
     */
    private static Icon createIcon(int i, boolean big) {
        int size = big ? 24 : 16;
        BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = (Graphics2D) im.getGraphics();
        g2.setColor(new Color((float) Math.random(), (float) Math.random(), (float) Math.random()));
        g2.fillRect(0, 0, size, size);
        g2.dispose();
        return new HiDpiIcon(new Image[]{im});
    }

    /**
     * Opaque label showing the number, white for 0 and cyan for every other number, in a bold
     * 40-point font.
     */
    private static Component createTestPanel(int number) {
        JLabel l = new JLabel("" + number, SwingConstants.CENTER);
        l.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
            }

            @Override
            public void mouseDragged(MouseEvent e) {
            }
        });
        l.setOpaque(true);
        if (number > 0) {
            l.setBackground(Color.CYAN);
        } else {
            l.setBackground(Color.WHITE);
        }
        l.setFont(Font.decode("Helvetica-bold-40"));
        return l;
    }

    /**
     * Runs the callable later on the event dispatch thread, rethrowing any exception as a
     * RuntimeException on that thread.
     */
    private static void invoke(Callable c) {
        SwingUtilities.invokeLater(() -> {
            try {
                c.call();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * Ctrl+Tab switcher: the first Ctrl+Tab press opens a NiceTabChooserWindow over the pages,
     * further presses move forward or, with Shift, backward, and releasing Ctrl closes it and
     * selects the chosen tab; state is true while the window is open.
     */
    private static class KeyboardTabHandler implements KeyEventDispatcher {

        private boolean state = false;
        private NiceTabChooserWindow window;
        private final JTabbedPane tabbedPane;

        public KeyboardTabHandler(JTabbedPane pane) {
            this.tabbedPane = pane;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            // Only a KEY_PRESSED of Tab with Ctrl held starts or steps the switcher.
            if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_TAB && e.getID() == KeyEvent.KEY_PRESSED) {
                if (state) {
                    if (e.isShiftDown()) {
                        window.previous();
                    } else {
                        window.next();
                    }
                    // Returning true consumes the event so it is not also dispatched to the
                    // focused component.
                    return true;
                } else {
                    Component originator = e.getComponent();
                    List<NiceTabPage> pages = getPages();
                    if (!pages.isEmpty()) {
                        // With no pages, or when this pane should not react, the event falls
                        // through unconsumed.
                        if (originator != null && shouldReact(tabbedPane, originator)) {
                            window = new NiceTabChooserWindow(pages, tabbedPane);
                            // Shown first, then packed and centred on the pane before taking
                            // focus.
                            window.setVisible(true);
                            window.pack();
                            window.setLocationRelativeTo(tabbedPane);
                            window.requestFocus();
                            state = true;
                            return true;
                        }
                    }
                }
            } else if (state && e.getKeyCode() == KeyEvent.VK_CONTROL && e.getID() == KeyEvent.KEY_RELEASED) {
                state = false;
                NiceTabPage p = window.getSelected();
                window.dispose();
                window = null;
                // When the window reports no selection, the pane's selected tab is left unchanged.
                if (p != null) {
                    tabbedPane.setSelectedIndex(p.tabPaneIndex());
                }
                return true;
            }
            return false;
        }

        /**
         * Resets state only when a window exists; without one state is already false.
         */
        private void dispose() {
            if (window != null) {
                window.dispose();
                window = null;
                state = false;
            }
        }

        /**
         * When the key came from inside this pane, it reacts only if no nested pane also using
         * NiceTabbedPaneUI contains the originator, so only the innermost such pane opens a
         * chooser; when the key came from outside, it reacts only if the focused window contains
         * this pane.
         */
        private boolean shouldReact(JTabbedPane tabbedPane, Component originator) {
            if (tabbedPane.isAncestorOf(originator)) {
                return !children(tabbedPane).anyMatch(component -> {
                    boolean closerCandidate = component instanceof JTabbedPane;
                    closerCandidate = closerCandidate && ((JTabbedPane) component).getUI() instanceof NiceTabbedPaneUI;
                    closerCandidate = closerCandidate && ((Container) component).isAncestorOf(originator);
                    return closerCandidate;
                });
            } else {
                return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow().isAncestorOf(tabbedPane);
            }
        }

        /**
         * Flattens all descendant containers depth first, each parent before its children;
         * components that are not Containers are left out.
         */
        private Stream<Component> children(Container parent) {
            return Stream.of(parent.getComponents()).flatMap(comp -> {
                if (comp instanceof Container) {
                    return Stream.concat(Stream.of(comp), children((Container) comp));
                } else {
                    return Stream.empty();
                }
            });
        }

        /**
         * An empty list stands in for a pane without a container, which makes the caller skip
         * opening the chooser.
         */
        private List<NiceTabPage> getPages() {
            return getTabContainer(tabbedPane).map(container -> container.getTabs())
                    .orElse(new ArrayList<>());
        }
    }

    /**
     * One-pixel lines on the left, right and bottom with no top line, coloured from
     * TAB_BORDER_COLOR or the scheme's default when the key is unset.
     */
    private static class NiceTabbedBorder implements Border {

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2 = (Graphics2D) g;
            getBorderInsets(c);
            // Draws at the component's own size rather than the passed rectangle; paint passes 0,
            // 0 and the full size, so both agree there.
            int w = c.getWidth();
            int h = c.getHeight();

            Color borderColor = UIManager.getColor(TAB_BORDER_COLOR) == null
                    ? UIColorScheme.PELRABEX_TAB_BORDER : UIManager.getColor(TAB_BORDER_COLOR);

            g2.setStroke(new BasicStroke(1));
            g2.setPaint(borderColor);
            g2.drawLine(0, 0, 0, h - 1); //left
            g2.drawLine(w - 1, 0, w - 1, h - 1); //right
            g2.drawLine(0, h - 1, w - 1, h - 1); //bottom
        }

        @Override
        public Insets getBorderInsets(Component c) {
            // Insets match the drawn lines: nothing on top and one pixel on each other side.
            return new Insets(0, 1, 1, 1);
        }

        @Override
        public boolean isBorderOpaque() {
            return true;
        }
    }
}
