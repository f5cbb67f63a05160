/*
 * Swing look-and-feel delegate that draws a tabbed pane through a NiceTabContainer child component
 * instead of the standard tab strip, with one tab component per tab. installUI sets a custom
 * layout, adds the container, wraps tabs that lack a tab component in a DefaultTabComponent, and
 * registers one handler for property and change events, a transfer handler and an application-wide
 * key dispatcher for Ctrl+Tab switching. Hit testing, bounds and ordering queries all find the
 * container among the pane's direct children. Behaviour flags combine per-instance setters with
 * UIManager defaults. uninstallUI undoes the registrations and removes the container, and main
 * builds a demo frame.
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

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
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
	 * Keys for UIManager defaults or client properties; this class itself reads TAB_BORDER_COLOR,
	 * CAN_MOVE_TABS and DEFAULT_TABS_CAN_CLOSE from UIManager and ACTION_TAB from the pane's
	 * client properties.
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
	public static final String ACTION_TAB = "__action_tab_component__";
	public static final String IS_ROOT_TAB = "__tab_pane_is_root__";
	public static final String CAN_MOVE_TABS = "__nice_tabbed_pane_can_move_tabs__";
	public static final String DEFAULT_TABS_CAN_CLOSE = "__nice_tabbed_pane_can_close_tabs__";
	public static final String DRAW_FIRST_TAB_LEFT = "__draw_first_tab_left__";
	public static final String FIRST_TAB_BORDER_COLOR = "__first_tab_border_color__";
	public static final String TAB_CONTAINER_BG_COLOR = "__tab_container_bg_color__";

	/**
	 * The same instance is registered for both property names and as change listener, so
	 * uninstallUI can remove it by identity.
	 */
	private NiceTabPaneHandler handler;
	/**
	 * Registered with the global KeyboardFocusManager, so it must be removed in uninstallUI or it
	 * keeps receiving every key event in the application.
	 */
	private KeyboardTabHandler tabHandler;


	/**
	 * Each flag is ORed with its UIManager key in the getters, so setting it false cannot override
	 * a true default.
	 */
	private boolean canMoveTabs = false;
	private boolean canTransferToWindow = false;
	private boolean isDefaultcloseable = false;

	public static ComponentUI createUI(JComponent c) {
		return new NiceTabbedPaneUI();
	}

	@Override
	public int tabForCoordinate(JTabbedPane pane, int x, int y) {
		// Returns -1 when no tab contains the point, the JTabbedPane convention for a miss.
		return pageForCoordinate(pane, x, y).map(page -> page.tabPaneIndex()).orElse(-1);
	}

	/**
	 * Converts the pane coordinate into each tab's own coordinate space and returns the first tab
	 * containing it, in container order; empty when no container is installed.
	 */
	Optional<NiceTabPage> pageForCoordinate(JTabbedPane pane, int x, int y) {
		Optional<NiceTabContainer> tabContOp = getTabContainer(pane);
        if(tabContOp.isPresent()) {
			NiceTabContainer tabContainer = tabContOp.get();
			List<NiceTabPage> tabComponents = tabContainer.getTabs();
			for(NiceTabPage page : tabComponents) {
				Point p  = SwingUtilities.convertPoint(pane, x, y, page.tab());
				if(page.tab().contains(p)) {
					return Optional.of(page);
				}
			}
		}
		return Optional.empty();
	}

	@Override
	public Rectangle getTabBounds(JTabbedPane pane, int index) {
		Optional<NiceTabContainer> tabContOp = getTabContainer(pane);
		if(tabContOp.isPresent()) {
			NiceTabContainer tabContainer = tabContOp.get();
			return tabContainer.getComponent(index).getBounds();
		}
		return null;
	}

	@Override
	public int getTabRunCount(JTabbedPane pane) {
		// All tabs sit in one container row, so there is a single run.
		return 1;
	}

	@Override
	public void installUI(JComponent c) {
		JTabbedPane pane = (JTabbedPane)c;
		pane.setLayout(new NiceTabsLayout());
		NiceTabContainer tabContainer;
		// The action tab is used only when the client property is a DefaultActionTab, and it must
		// be set before setUI, as main does, because it is read only here.
		if(pane.getClientProperty(ACTION_TAB) != null 
			&& pane.getClientProperty(ACTION_TAB) instanceof DefaultActionTab) {
			tabContainer = new NiceTabContainer(pane, (DefaultActionTab)pane.getClientProperty(ACTION_TAB));
		} else {
			tabContainer = new NiceTabContainer(pane);
		}
		pane.add(tabContainer);
		pane.setBorder(new NiceTabbedBorder());
		// Closeability is taken from isDefaultCloseable now; a setDefaultCloseable call after
		// setUI does not reach these components, so at this point the UIManager key usually
		// decides.
		for (int i = 0; i < pane.getTabCount(); i++) {
			Component tabComponent = pane.getTabComponentAt(i);
			if (tabComponent == null) {
				tabComponent = new DefaultTabComponent(pane.getTitleAt(i), pane.getToolTipTextAt(i), pane.getIconAt(i), isDefaultCloseable(), false);
				pane.setTabComponentAt(i, tabComponent);
			}
			tabContainer.add(tabComponent);
		}
		pane.addPropertyChangeListener("indexForTabComponent", handler = new NiceTabPaneHandler(pane));
		pane.addPropertyChangeListener("indexForTitle", handler);
		pane.addChangeListener(handler);
		pane.setTransferHandler(new NiceTabTransferhandler());
		// Sees key events from the whole application; KeyboardTabHandler.shouldReact limits it to
		// events from this pane.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(tabHandler =  new KeyboardTabHandler(pane));
	}

	@Override
	public void uninstallUI(JComponent c) {
		// Closes any open chooser window before the dispatcher is removed, so no window is left
		// orphaned.
		tabHandler.dispose();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(tabHandler);
		JTabbedPane pane = (JTabbedPane)c;
		pane.removePropertyChangeListener("indexForTabComponent", handler);
		pane.removePropertyChangeListener("indexForTitle", handler);
        pane.removeChangeListener(handler);
        getTabContainer(pane).ifPresent(tabContainer -> {
            pane.remove(tabContainer);
            tabContainer.cleanUpTabs();
        });
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		super.paint(g, c);
		// EmptyBorder is skipped because it paints nothing; any other border, such as the matte
		// border main installs, is painted over the full component.
		if(c.getBorder()!=null && !(c.getBorder() instanceof EmptyBorder)) {
			c.getBorder().paintBorder(c, g, 0, 0, c.getWidth(), c.getHeight());
		}
	}

	boolean canMoveTabs() {
        // UIManager.getBoolean yields false for a missing key, so only an explicit true default
        // enables moving.
        return canMoveTabs || UIManager.getBoolean(CAN_MOVE_TABS);
	}

	boolean canTransferToWindow() {
		return canTransferToWindow;
	}

	/**
	 * Position of the page whose content equals comp, in container order; for content at the third
	 * page it returns 2, and -1 when comp is absent or no container exists.
	 */
	public static int getOrderFor(JTabbedPane pane, Component comp) {
		List<NiceTabPage> tabPages = getTabContainer(pane).map(cont -> cont.getTabs()).orElse(null);
		if(tabPages != null) {
			for (int i = 0; i < tabPages.size(); i++) {
				NiceTabPage ntp = tabPages.get(i);
				if(ntp.content().equals(comp)) {
					return i;
				}
			}
			return -1;
		} 
		return -1;
	}

	/**
	 * Each setter returns its argument unchanged.
	 */
	public boolean setMoveTabs(boolean canMove) {
		this.canMoveTabs = canMove;
		return canMove;
	}

	public boolean setCanTransferToWindow(boolean transferToWindow) {
		this.canTransferToWindow = transferToWindow;
		return transferToWindow;
	}
	
	public boolean isDefaultCloseable() {
		return isDefaultcloseable || UIManager.getBoolean(DEFAULT_TABS_CAN_CLOSE);
	}
	
	public boolean setDefaultCloseable(boolean defaultCloseable) {
		this.isDefaultcloseable = defaultCloseable;
		return defaultCloseable;
	}

	/**
	 * Linear scan of direct children only; the first NiceTabContainer found is returned.
	 */
	static Optional<NiceTabContainer> getTabContainer(JTabbedPane pane) {
		for(int i = 0; i < pane.getComponentCount(); ++i) {
			Component c = pane.getComponent(i);
			if(c instanceof NiceTabContainer) {
				return Optional.of((NiceTabContainer)c);
			}
		}
		return Optional.empty();
	}

	private static class NiceTabbedBorder implements Border {

		@Override
		public void paintBorder(Component c, Graphics g, int x,
				int y, int width, int height) {

			Graphics2D g2 = (Graphics2D)g;
			getBorderInsets(c);
			int w = c.getWidth();
			int h = c.getHeight();
			// Falls back to the scheme's tab border colour when the UIManager key is unset.
			Color borderColor = UIManager.getColor(TAB_BORDER_COLOR) == null ? UIColorScheme.PELRABEX_TAB_BORDER : UIManager.getColor(TAB_BORDER_COLOR);
			g2.setStroke(new BasicStroke(1));
			g2.setPaint(borderColor);
			// Left
			g2.drawLine(0, 0, 0, h-1);
			// Right
			g2.drawLine(w-1, 0, w-1, h-1);
			// Bottom
			g2.drawLine(0, h-1, w-1, h-1);
			// No top line is drawn here
		}

		@Override
		public Insets getBorderInsets(Component c) {
			// top, left, bottom, right
			return new Insets(0,1,1,1);
		}

		@Override
		public boolean isBorderOpaque() {
			return true;
		}
	}

	private static class KeyboardTabHandler implements KeyEventDispatcher {

		/**
		 * True exactly while a chooser window is open; window is non-null then.
		 */
		private boolean state = false;
		private NiceTabChooserWindow window;
		private final JTabbedPane tabbedPane;
		
		public KeyboardTabHandler(JTabbedPane pane) {
			this.tabbedPane = pane;
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent e) {
			// Ctrl+Tab while the chooser is open steps forward, or backward with Shift, and
			// returns true to consume the event.
			if(e.isControlDown() && e.getKeyCode() == KeyEvent.VK_TAB && e.getID() == KeyEvent.KEY_PRESSED) {
				if(state) {
					if(e.isShiftDown()) {
						window.previous();
					} else {
						window.next();
					}
					return true;
				} else {
					// The first press opens the chooser only if there are pages and the event came
					// from this pane's area; otherwise false is returned so the event dispatches
					// normally.
					Component originator = e.getComponent();
					List<NiceTabPage> pages = getPages();
					if(!pages.isEmpty() && originator !=  null 
						&& shouldReact(tabbedPane, originator)) {
						window =  new NiceTabChooserWindow(pages, tabbedPane);
						window.setVisible(true);
						window.pack();
						window.setLocationRelativeTo(tabbedPane);
						window.requestFocus();
						state = true;
					return true;
					}
				}
			} else if(state && e.getKeyCode() == KeyEvent.VK_CONTROL && e.getID() == KeyEvent.KEY_RELEASED) {
				state = false;
				NiceTabPage p = window.getSelected();
				window.dispose();
				window = null;
				if(p !=  null) {
					tabbedPane.setSelectedIndex(p.tabPaneIndex());
				}
				return true;
			}
			return false;
		}

		private void dispose() {
			if(window !=  null) {
				window.dispose();
				window = null;
				state = false;
			}
		}

		/**
		 * Inside the pane, react only if no nested pane using this UI also contains the
		 * originator, so the innermost pane wins: with pane A holding pane B and focus in B's
		 * content, A's handler returns false and B's returns true. Outside the pane, react when
		 * the focused window contains it.
		 */
		private boolean shouldReact(JTabbedPane tabbedPane, Component originator) {
			if(tabbedPane.isAncestorOf(originator)) {
				return !children(tabbedPane).anyMatch(component -> {
						boolean closerCandidate = component instanceof JTabbedPane;
						closerCandidate = closerCandidate && ((JTabbedPane)component).getUI() instanceof NiceTabbedPaneUI;
						closerCandidate = closerCandidate && ((Container)component).isAncestorOf(originator);
						return closerCandidate;
				});
			} 
			return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow().isAncestorOf(tabbedPane);
		}

		/**
		 * Depth-first stream of all descendants, each parent before its children.
		 */
		private Stream<Component> children(Container parent){
			return Stream.of(parent.getComponents()).flatMap(comp -> {
				if(comp instanceof Container) {
					return Stream.concat(Stream.of(comp), children((Container)comp));
				}
				return Stream.of(comp);
			});
		}

		/**
		 * Empty list when no container exists, which makes dispatchKeyEvent ignore Ctrl+Tab.
		 */
		private List<NiceTabPage> getPages() {
			return getTabContainer(tabbedPane).map(container -> container.getTabs()).orElse(new ArrayList<>());
		}
		
	}
	
	public static void main(String[] args) throws Exception {
		UISwingUtils.initLAF(false); 
		// Builds the demo on the event dispatch thread.
		invoke(() -> {	
			JFrame f = new JFrame();
			f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			f.setLayout(new BorderLayout());
			JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP);
			// Set before setUI so installUI picks it up; the action marks tabs 0 and 5 dirty when
			// they exist.
			tabs.putClientProperty(ACTION_TAB, new DefaultActionTab("Wut", "waaat", null) {

				@Override
				public void actionPerformed() {
					try {
						int tabCount = tabs.getTabCount();
						if(tabCount > 0) {
							((DefaultTabComponent)tabs.getTabComponentAt(0)).setDirty(true);
						}
						if(tabCount > 5) {
							((DefaultTabComponent)tabs.getTabComponentAt(5)).setDirty(true);
						}
					} catch(IndexOutOfBoundsException ex) {
						System.out.println("Setting tab 0 and 5 as dirty but not enough tabs");
					}
				}
				
			});
			tabs.setName("Root");
			tabs.putClientProperty(IS_ROOT_TAB, Boolean.TRUE);
			tabs.setUI(new NiceTabbedPaneUI());
			// Set after setUI; canMoveTabs reads its key on each call, but DEFAULT_TABS_CAN_CLOSE
			// came too late for installUI, and the demo supplies its own closeable components
			// anyway.
			UIManager.getDefaults().put(CAN_MOVE_TABS, true);
			UIManager.getDefaults().put(DEFAULT_TABS_CAN_CLOSE, true);
			TabbedPaneUI ui = tabs.getUI();
			if(ui instanceof NiceTabbedPaneUI) {
				((NiceTabbedPaneUI)ui).setCanTransferToWindow(true);
			} else {
				throw new RuntimeException();
			}
			// Replaces the NiceTabbedBorder installed by installUI; paint still draws it because
			// it is not an EmptyBorder.
			tabs.setBorder(BorderFactory.createMatteBorder(15, 7, 7, 3, Color.BLUE));
			List<Component> comps = Arrays.asList(new Component[]{ createTestPanel(0), 
											  				  	  createTestPanel(1), 
												  			  	  createTestPanel(2),
												  			  	  createTestPanel(3),
												  			  	  createTestPanel(4),
												  			  	  createTestPanel(5),
																  createTestPanel(6)});
			int i =0;
			for(Component c : comps) {
				tabs.insertTab("Test tab " + i, 
							   createIcon(i, i<=3),
							   c,
							   "Tooltip " + i,
							   i);
				// Replaces the tab component created for the inserted tab; every demo tab is
				// closeable, and tabs 3 and 5 start dirty.
				tabs.setTabComponentAt(i, new DefaultTabComponent("def " + i, "foolflip " + i, tabs.getIconAt(i), true, (i == 3 || i == 5)));
				i++;
			}
			tabs.setSelectedIndex(0);
			f.add(tabs, BorderLayout.CENTER);
			f.pack();
			f.setLocationRelativeTo(null);
			f.setVisible(true);
			return 0;
		});
	}

	private static Icon createIcon(int i, boolean big) {
		// Tabs 0 to 3 get 24-pixel icons, the rest 16 pixels, each filled with a random colour.
		int size = big ? 24:16;
		BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D)im.getGraphics(); 
		g2.setColor(new Color((float)Math.random(), (float)Math.random(), (float)Math.random()));
		g2.fillRect(0, 0, size, size);
		g2.dispose();
		return new HiDpiIcon(im);
	}

	private static Component createTestPanel(int number) {
		JLabel l = new JLabel(number + "", JLabel.CENTER);
		l.addMouseMotionListener(new MouseAdapter(){
			@Override
			public void mouseMoved(MouseEvent e) {
				System.out.println("Hello " + number);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				System.out.println("Bye " + number);
			}
		});
		l.setOpaque(true);
		// Panel 0 is white and the others cyan, so the first tab is easy to tell apart.
		if(number > 0) {
			l.setBackground(Color.CYAN);
		} else{
			l.setBackground(Color.WHITE);
		}
		l.setFont(Font.decode("Helvetica-bold-40"));
		return l;
	}

	/**
	 * The callable's return value is discarded; any exception is rethrown unchecked on the event
	 * dispatch thread.
	 */
	private static void invoke(Callable c) {
		SwingUtilities.invokeLater(() -> {
			try {
				c.call();
			} catch(Exception ex) {
				throw new RuntimeException(ex);
			}
		});
	}

}
