/*
 * Replaces the basic root pane look with custom window decorations: a one-pixel border colored by
 * window activity, a title pane and icon label in the layered pane, and a transparent
 * MouseCapturePanel that lets the user move and resize an undecorated window with the mouse.
 * installUI calls installClientDecorations, which sets the border, adds the title pane and icon
 * label, binds window listeners, swaps in PelrabexRootLayout, and adds the capture panel;
 * uninstallClientDecorations undoes these steps. propertyChange rebuilds the decorations when the
 * decoration style changes and rebinds listeners when the root pane moves to another ancestor. The
 * capture panel only claims a point when its MouseInputHandler reports isActive and the point lies
 * in the resize ring or title pane area, so all other clicks fall through to the components below.
 */
package se.pelrabex.mt.ui.laf.rootpane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Area;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRootPaneUI;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.PelrabexButtonUI;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * One instance serves one root pane; root, window, titlePane and mcp are set while decorations are
 * installed and cleared on uninstall, so the inner handlers read them live rather than keeping
 * copies.
 */
public class PelrabexRootPaneUI extends BasicRootPaneUI {
	enum WindowState {
		MAXIMIZED, ICONIFIED, NORMAL
	}

	public static final String MAXIMIZE_PROPERTY = "mt.isMaximized";
	/**
	 * The resize ring is 10 px wide on the left, right and bottom, and half that (5 px) along the
	 * top, leaving more of the top edge to the title pane for dragging.
	 */
	static final int BORDER_DRAG_THICKNESS = 10;
	static final int BORDER_DRAG_THICKNESS_TOP = BORDER_DRAG_THICKNESS / 2;

	private Window window;
	private PelrabexTitlePane titlePane;
	private JLabel iconLabel;
	private MouseListener iconMouseListener;

	private MouseInputListener mouseInputListener;

	private LayoutManager layoutManager;
	private LayoutManager savedOldLayout;
	private JRootPane root;
	/**
	 * Cursor to restore when the pointer leaves a resize edge; weChangedCursor records whether the
	 * window currently shows a resize cursor set here, so that cursor is not saved as the one to
	 * restore.
	 */
	private Cursor lastCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	private boolean weChangedCursor = false;
	private MouseCapturePanel mcp;
	private final Duration timeoutDuration = Duration.ofSeconds(10);
	/**
	 * Starts one full timeout in the past so the first "used after uninstall" warning in isActive
	 * is logged at once; later ones at most once per 10 seconds.
	 */
	private long lastLogged = System.currentTimeMillis() - timeoutDuration.toMillis();
	/**
	 * When the root pane's default button changes, both the old and the new button get their
	 * border recomputed by PelrabexButtonUI, so the default-button look moves with the property.
	 */
	private final PropertyChangeListener pcl = evt -> {
		if (evt.getPropertyName().equals("defaultButton")) {
			Object oldButton = evt.getOldValue();
			if (oldButton instanceof AbstractButton) {
				PelrabexButtonUI.updateBorder((AbstractButton) oldButton);
			}
			Object newButton = evt.getNewValue();
			if (newButton instanceof AbstractButton) {
				PelrabexButtonUI.updateBorder((AbstractButton) newButton);
			}
		}
	};

	/**
	 * Listens to the owning window; only activation and deactivation do work, restyling the border
	 * and title pane and repainting the root. It is also added as a component listener, but those
	 * callbacks do nothing.
	 */
	private class WindowHandler implements WindowListener, ComponentListener {
		public void windowOpened(WindowEvent e) {
		}

		public void windowClosing(WindowEvent e) {
		}

		public void windowClosed(WindowEvent e) {
		}

		public void windowIconified(WindowEvent e) {
		}

		public void windowDeiconified(WindowEvent e) {
		}

		@Override
		public void componentResized(ComponentEvent e) {}

		@Override
		public void componentShown(ComponentEvent e) {
		}
		@Override
		public void componentHidden(ComponentEvent e) {
		}
		@Override
		public void componentMoved(ComponentEvent e) {

		}

		public void windowActivated(WindowEvent e) {
			setActive(true);
		}

		public void windowDeactivated(WindowEvent e) {
			setActive(false);
		}

		private void setActive(boolean active) {
			updateBorder(active);
			titlePane.setActive(active);
			root.repaint();
		}
	}

	private final WindowHandler windowListener = new WindowHandler();

	public static ComponentUI createUI(JComponent c) {
		return new PelrabexRootPaneUI();
	}

	/**
	 * The root pane is made non-opaque, and decorations are built only when a decoration style
	 * other than NONE is set; an undecorated root keeps the basic layout and gets no capture
	 * panel.
	 */
	public void installUI(JComponent c) {
		super.installUI(c);

		root = (JRootPane) c;
		root.setOpaque(false);

		int style = root.getWindowDecorationStyle();
		if (style != JRootPane.NONE) {
			installClientDecorations(root);
		}

	}

	/**
	 * super.uninstallUI runs first and in turn calls uninstallListeners; the decorations are
	 * removed next, and only then is root cleared, since uninstallClientDecorations still reads
	 * the root pane's layered pane and style.
	 */
	public void uninstallUI(JComponent c) {
		super.uninstallUI(c);

		uninstallClientDecorations(root);
		// Reset the layout manager so that references to
		// frame are severed.
		layoutManager = null;
		mouseInputListener = null;
		root = null;
		// Logs the call stack at INFO on each uninstall, so the caller that removed the UI can be
		// found in the log.
		StringWriter stringWriter = new StringWriter();
		new RuntimeException().printStackTrace(new PrintWriter(stringWriter));
		Logger.getLogger(getClass().getName()).log(Level.INFO, "Uninstalling UI. Stack Trace:\n" + stringWriter.toString());
	}

	/**
	 * The default-button listener is added before the basic listeners and removed after them,
	 * keeping the two in reverse order.
	 */
	@Override
	protected void installListeners(JRootPane root) {
		root.addPropertyChangeListener("defaultButton", pcl);
		super.installListeners(root);
	}

	@Override
	protected void uninstallListeners(JRootPane root) {
		super.uninstallListeners(root);
		root.removePropertyChangeListener("defaultButton", pcl);
	}

	/**
	 * A frame uses its real activity; any other window, such as a dialog, starts in the active
	 * style. When called from installClientDecorations, window is still null here, so this branch
	 * always takes the active style until the window listener reports activation.
	 */
	void installBorder(JRootPane root) {
		int style = root.getWindowDecorationStyle();

		if (style == JRootPane.NONE) {
			LookAndFeel.uninstallBorder(root);
		} else if (window instanceof Frame) {
			updateBorder(window.isActive());
		} else {
			updateBorder(true);
		}
	}

	private void uninstallBorder(JRootPane root) {
		LookAndFeel.uninstallBorder(root);
	}

	/**
	 * The parent may be the window itself or a component inside it; with no window ancestor yet,
	 * window stays null and no listeners are added, so the "ancestor" property change must call
	 * this again later.
	 */
	private void installWindowListeners(JRootPane root, Component parent) {
		if (parent instanceof Window) {
			window = (Window) parent;
		} else {
			window = SwingUtilities.getWindowAncestor(parent);
		}
		if (window != null) {
			window.addWindowListener(windowListener);
			window.addComponentListener(windowListener);
		}
	}

	@Override
	protected void installKeyboardActions(JRootPane root) {
		// Adds a shortcut, shift ctrl alt HOME, to the root pane's ancestor-of-focus input map
		// that pulls lost windows back onto their screen.
		super.installKeyboardActions(root);
		String key = "NotAllWhoWanderAreLost...ButSomeOfMyFramesSeemToBe";
		InputMap im = root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		im.put(KeyStroke.getKeyStroke("shift ctrl alt HOME"), key);
		im = root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		im.put(KeyStroke.getKeyStroke("shift ctrl alt HOME"), key);
		ActionMap am = root.getActionMap();
		am.put(key, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// && binds tighter than ||, so this keeps every JFrame and every dialog whose
				// modality is not MODELESS.
				Stream.of(Window.getWindows()).filter(w -> w instanceof Dialog && ((Dialog) w).getModalityType() != Dialog.ModalityType.MODELESS || w instanceof JFrame)
						.forEach(w -> {
							GraphicsConfiguration gc = w.getGraphicsConfiguration();
							Rectangle r = gc.getBounds();
							Insets ins = Toolkit.getDefaultToolkit().getScreenInsets(gc);
							int location = 20;
							w.setLocation(r.x + ins.left + location, r.y + ins.top + location);
							// Shrinks a window that would overflow its screen's usable area.
							// Example: screen 1920x1080 with a 40 px bottom inset and a window
							// 2000 wide: 20 + 2000 > 1920 - 20, so width becomes 1920 - 40 = 1880;
							// for height, the limit is 1080 - 20 - 40 = 1020 and a taller window
							// is cut to 1080 - 40 - 40 = 1000.
							if (location + w.getBounds().width > (r.width - location - ins.left - ins.right)) {
								w.setSize(r.width - location * 2 - ins.left - ins.right, w.getHeight());
							}
							if (location + w.getBounds().height > (r.height - location - ins.top - ins.bottom)) {
								w.setSize(w.getWidth(), r.height - location * 2 - ins.top - ins.bottom);
							}
						});
			}
		});
	}

	private void uninstallWindowListeners(JRootPane root) {
		if (window != null) {
			window.removeMouseListener(mouseInputListener);
			window.removeMouseMotionListener(mouseInputListener);
			window.removeWindowListener(windowListener);
			window.removeComponentListener(windowListener);
		}
	}

	/**
	 * The layout manager is created once and reused; the previous layout is kept so
	 * uninstallLayout can put it back, and it is restored only once because savedOldLayout is
	 * cleared afterwards.
	 */
	private void installLayout(JRootPane root) {
		if (layoutManager == null) {
			layoutManager = createLayoutManager();
		}
		savedOldLayout = root.getLayout();
		root.setLayout(layoutManager);
	}

	private void uninstallLayout(JRootPane root) {
		if (savedOldLayout != null) {
			root.setLayout(savedOldLayout);
			savedOldLayout = null;
		}
	}

	/**
	 * The area where a press starts a window move: the title pane's bounds minus its state panel
	 * area. With no title pane the result is empty, so no point starts a move.
	 */
	private Area calculateMoveArea(Rectangle windowBounds) {
		Area result = new Area(new Rectangle(0, 0, 0, 0));
		if (titlePane != null) {
			result.add(new Area(titlePane.getBounds()));
			result.subtract(titlePane.getStatePanelArea());
		}
		return result;
	}

	/**
	 * Shared and reused: calculateResizeArea returns this same object on each call, so a caller
	 * must copy it (as calculateCaptureArea does with add) before another call overwrites it.
	 */
	private final Area resizeArea = new Area();

	private Area calculateResizeArea(Rectangle windowBounds) {
		resizeArea.reset();
		resizeArea.add(new Area(new Rectangle(0, 0, windowBounds.width, windowBounds.height)));
		// The ring left after removing the inner rectangle. Example for an 800x600 window: the
		// inner rectangle is (10, 5, 780, 585), leaving 10 px on the left, right and bottom and 5
		// px at the top.
		resizeArea.subtract(new Area(new Rectangle(BORDER_DRAG_THICKNESS, BORDER_DRAG_THICKNESS_TOP, windowBounds.width - BORDER_DRAG_THICKNESS * 2, windowBounds.height - BORDER_DRAG_THICKNESS - BORDER_DRAG_THICKNESS_TOP)));
		if (titlePane != null) {
			resizeArea.subtract(titlePane.getStatePanelArea());
		}
		return resizeArea;
	}

	/**
	 * The capture panel claims the union of the resize ring and the title pane move area; both are
	 * measured in window-local coordinates.
	 */
	private Area calculateCaptureArea(Rectangle bounds) {
		Area result = new Area();
		result.add(calculateResizeArea(bounds));
		result.add(calculateMoveArea(bounds));
		return result;
	}

	/**
	 * Window-local bounds with origin (0, 0), matching the coordinates of mouse events on the
	 * capture panel and the areas computed from them.
	 */
	private static Rectangle getOuterWindowBounds(Window w) {
		return new Rectangle(0, 0, w.getWidth(), w.getHeight());
	}

	private static Rectangle getInnerWindowBounds(Window w) {
		Insets ins;
		if (w instanceof RootPaneContainer) {
			ins = ((RootPaneContainer) w).getLayeredPane().getInsets();
		} else {
			ins = new Insets(0, 0, 0, 0);
		}
		return new Rectangle(ins.left, ins.top, w.getWidth() - ins.left - ins.right, w.getHeight() - ins.top - ins.bottom);
	}

	/**
	 * Order matters: the title pane must exist before the capture area is computed, and window
	 * must be bound before the capture panel is made, because the panel registers on the window's
	 * layered pane. Layer 150 sits above the default and palette layers (0 and 100) and below the
	 * modal layer (200).
	 */
	private void installClientDecorations(JRootPane root) {
		installBorder(root);

		setTitlePane(root, createTitlePane(root));
		setIconLabel(root, createIconLabel(root));

		installWindowListeners(root, root.getParent());
		installLayout(root);
		if (window != null) {
			root.revalidate();
			root.repaint();
			mcp = new MouseCapturePanel(window, null, this::calculateCaptureArea, new MouseInputHandler());
			root.getLayeredPane().add(mcp, Integer.valueOf(150));
		}
	}

	/**
	 * Reverses installClientDecorations. The capture panel is uninstalled before window is cleared
	 * because it needs the window to find the layered pane listener to remove; the cursor is reset
	 * so a resize cursor does not stay on the window.
	 */
	private void uninstallClientDecorations(JRootPane root) {
		uninstallBorder(root);
		uninstallWindowListeners(root);
		setTitlePane(root, null);
		setIconLabel(root, null);
		uninstallLayout(root);

		int style = root.getWindowDecorationStyle();
		if (style == JRootPane.NONE) {
			root.repaint();
			root.revalidate();
		}
		if (mcp != null) {
			mcp.uninstall(window);
			root.getLayeredPane().remove(mcp);
			mcp = null;
		}
		if (window != null) {
			window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		window = null;
	}

	private PelrabexTitlePane createTitlePane(JRootPane root) {
		return new PelrabexTitlePane(root, this);
	}

	/**
	 * Default logo icon with 10 px of space on both sides; setIconAction can later replace the
	 * icon.
	 */
	private JLabel createIconLabel(JRootPane root) {
		JLabel label = new JLabel(new HiDpiIcon(getClass().getResource("/icons/small/mt_logo_white.png")));
		label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		return label;
	}

	private LayoutManager createLayoutManager() {
		return new PelrabexRootLayout();
	}

	/**
	 * Replaces any earlier title pane in the frame-content layer; passing null only removes the
	 * current one. setIconLabel below follows the same pattern.
	 */
	private void setTitlePane(JRootPane root, PelrabexTitlePane titlePane) {
		JLayeredPane layeredPane = root.getLayeredPane();
		JComponent oldTitlePane = getTitlePane();

		if (oldTitlePane != null) {
			oldTitlePane.setVisible(false);
			layeredPane.remove(oldTitlePane);
		}
		if (titlePane != null) {
			layeredPane.add(titlePane, JLayeredPane.FRAME_CONTENT_LAYER);
			titlePane.setVisible(true);
		}
		this.titlePane = titlePane;
	}

	private void setIconLabel(JRootPane root, JLabel iconLabel) {
		JLayeredPane layeredPane = root.getLayeredPane();
		JComponent oldIconLabel = getIconLabel();

		if (oldIconLabel != null) {
			oldIconLabel.setVisible(false);
			layeredPane.remove(oldIconLabel);
		}
		if (iconLabel != null) {
			layeredPane.add(iconLabel, JLayeredPane.FRAME_CONTENT_LAYER);
			iconLabel.setVisible(true);
		}
		this.iconLabel = iconLabel;
	}

	public JComponent getTitlePane() {
		return titlePane;
	}

	public JComponent getIconLabel() {
		return iconLabel;
	}

	/**
	 * Has effect only after decorations are installed, because iconLabel is null otherwise. Each
	 * call removes the previous mouse listener first, so at most one action is bound; a
	 * left-button press fires the action with this UI as its source.
	 */
	public void setIconAction(Action iconAction) {
		if (iconLabel != null) {
			if (iconMouseListener != null) {
				iconLabel.removeMouseListener(iconMouseListener);
			}
			if (iconAction != null) {
				iconLabel.setIcon((Icon) iconAction.getValue(Action.SMALL_ICON));
				iconLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				iconLabel.addMouseListener(iconMouseListener = new MouseAdapter() {

					@Override
					public void mousePressed(MouseEvent e) {
						if (e.getButton() == MouseEvent.BUTTON1) {
							iconAction.actionPerformed(new ActionEvent(PelrabexRootPaneUI.this, ActionEvent.ACTION_PERFORMED, null));
						}
					}
				});
			} else {
				iconLabel.setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	private JRootPane getRootPane() {
		return root;
	}

	/**
	 * Only four property names are handled; any other name, and a null name, does nothing after
	 * the superclass has run.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		super.propertyChange(e);
		final String propertyName = e.getPropertyName();

		if (propertyName == null) {
			return;
		}

		switch (propertyName) {
			// The full decoration set is torn down and rebuilt for the new style; with NONE it is
			// only torn down.
			case "windowDecorationStyle" -> {
				JRootPane r = (JRootPane) e.getSource();
				int style = r.getWindowDecorationStyle();
				// Recreate the decorations for the new style
				uninstallClientDecorations(r);
				if (style != JRootPane.NONE) {
					installClientDecorations(r);
				}
			}
			// When the root pane gets a new ancestor, the window listeners move to the new window;
			// if no decoration style is set, they are only removed.
			case "ancestor" -> {
				uninstallWindowListeners(root);
				if (((JRootPane) e.getSource()).getWindowDecorationStyle() != JRootPane.NONE) {
					installWindowListeners(root, root.getParent());
				}
			}
			case "size" -> root.repaint();
			case "location" -> {} // This doesn't do anything
		}
	}

	/**
	 * Only the ICONIFIED bit is changed, so other state bits remain. Example: MAXIMIZED_BOTH (6)
	 * iconified becomes 7, and restoring gives back 6.
	 */
	static void setIconified(Frame f, boolean iconified) {
		int currentState = f.getExtendedState();
		if (iconified) {
			f.setExtendedState(currentState | Frame.ICONIFIED);
		} else {
			f.setExtendedState(currentState & ~Frame.ICONIFIED);
		}
		updateBorder(f);
	}

	/**
	 * A frame counts as maximized either by its extended state or by the MAXIMIZE_PROPERTY client
	 * property on a JFrame's root pane. The property must hold a Boolean, since it is cast without
	 * a check.
	 */
	public static boolean isMaximized(Frame f) {
		boolean maximizePropertySet = false;
		// The root pane client property can also mark the frame as maximized
		if (f instanceof JFrame frame) {
			JRootPane rootPane = frame.getRootPane();
			if (rootPane != null) {
				Object clientProperty = rootPane.getClientProperty(PelrabexRootPaneUI.MAXIMIZE_PROPERTY);
				if (clientProperty != null) {
					maximizePropertySet = (Boolean) clientProperty;
				}
			}
		}
		return (f.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0 || maximizePropertySet;
	}

	static boolean isIconified(Frame frame) {
		int state = frame.getExtendedState();
		return (state & Frame.ICONIFIED) != 0;
	}

	/**
	 * Acts only on a JFrame whose root pane uses this UI; any other frame is ignored.
	 */
	public static void updateBorder(Frame f) {
		if ((f instanceof JFrame) && (((JFrame) f).getRootPane().getUI()) instanceof PelrabexRootPaneUI) {
			((PelrabexRootPaneUI) ((JFrame) f).getRootPane().getUI()).updateBorder(f.isActive());
		}
	}

	private enum SideCorner {NORTH, SOUTH, EAST, WEST, NORTH_EAST, NORTH_WEST, SOUTH_EAST, SOUTH_WEST, NONE}

	/**
	 * Checks corners before sides so a point near a corner takes the diagonal. Example in an
	 * 800x600 window: (3, 2) gives NORTH_WEST, (3, 300) gives WEST, (400, 597) gives SOUTH, and
	 * (400, 300) gives NONE. The top test uses the 5 px thickness and the bottom test the 10 px
	 * thickness.
	 */
	private static SideCorner getSideCorner(Window w, int x, int y) {
		Rectangle winRect = w.getBounds();
		if (x <= BORDER_DRAG_THICKNESS && y <= BORDER_DRAG_THICKNESS_TOP) {
			return SideCorner.NORTH_WEST;
		} else if (x <= BORDER_DRAG_THICKNESS && y >= winRect.height - BORDER_DRAG_THICKNESS) {
			return SideCorner.SOUTH_WEST;
		} else if (x <= BORDER_DRAG_THICKNESS) {
			return SideCorner.WEST;
		} else if (x >= winRect.width - BORDER_DRAG_THICKNESS && y <= BORDER_DRAG_THICKNESS_TOP) {
			return SideCorner.NORTH_EAST;
		} else if (x >= winRect.width - BORDER_DRAG_THICKNESS && y >= winRect.height - BORDER_DRAG_THICKNESS) {
			return SideCorner.SOUTH_EAST;
		} else if (x >= winRect.width - BORDER_DRAG_THICKNESS) {
			return SideCorner.EAST;
		} else if (y <= BORDER_DRAG_THICKNESS_TOP) {
			return SideCorner.NORTH;
		} else if (y >= winRect.height - BORDER_DRAG_THICKNESS) {
			return SideCorner.SOUTH;
		} else {
			return SideCorner.NONE;
		}
	}

	/**
	 * Moves and resizes the window from events sent by the capture panel. The press decides
	 * between a move, a resize or nothing, and the drags apply it. Each method returns false, so
	 * the capture area is never recomputed from here.
	 */
	private class MouseInputHandler implements CaptureHandler {

		private boolean windowMoveStarted;
		private PelrabexRootPaneUI.SideCorner dragCursor = PelrabexRootPaneUI.SideCorner.NONE;
		private int dragOffsetX;
		private int dragOffsetY;
		private int dragWidth;
		private int dragHeight;
		private boolean isDragging;

		public MouseInputHandler() {
		}

		/**
		 * A press inside the move area but outside the resize ring starts a move, unless the
		 * window is a maximized frame. Otherwise, on a resizable, non-maximized window, it records
		 * the press point, the window size and which edge was hit. A press away from any edge
		 * leaves dragCursor at NONE, so the drags that follow do nothing.
		 */
		@Override
		public boolean mousePressed(MouseEvent ev) {
			JRootPane rootPane = getRootPane();
			if (rootPane.getWindowDecorationStyle() == JRootPane.NONE) {
				return false;
			}
			Point dragWindowOffset = ev.getPoint();
			Window w = SwingUtilities.getWindowAncestor((Component) ev.getSource());
			if (w != null) {
				w.toFront();
			}
			Frame f = null;
			Dialog d = null;

			if (w instanceof Frame) {
				f = (Frame) w;
			} else if (w instanceof Dialog) {
				d = (Dialog) w;
			}

			// Support for clicking anywhere in the title bar to drag
			Area moveArea = PelrabexRootPaneUI.this.calculateMoveArea(getOuterWindowBounds(w));
			Area resizeArea = PelrabexRootPaneUI.this.calculateResizeArea(getOuterWindowBounds(w));
			// In the last operand, && binds tighter than ||: a dialog may always be moved, a frame
			// only when it is not maximized.
			if (moveArea.contains(dragWindowOffset) && !resizeArea.contains(dragWindowOffset) && (f != null && !isMaximized(f) || d != null)) {
				windowMoveStarted = true;
				dragOffsetX = dragWindowOffset.x;
				dragOffsetY = dragWindowOffset.y;
			}
			if (!windowMoveStarted && ((f != null && f.isResizable() && !isMaximized(f)) || (d != null && d.isResizable()))) {
				dragOffsetX = dragWindowOffset.x;
				dragOffsetY = dragWindowOffset.y;
				dragWidth = w.getWidth();
				dragHeight = w.getHeight();
				dragCursor = getSideCorner(w, dragWindowOffset.x, dragWindowOffset.y);
				isDragging = true;
			}
			return false;
		}

		/**
		 * Validates only when a resize was in progress and left the window invalid, which happens
		 * when dynamic layout was off during the drag. All drag state is then reset so the next
		 * press starts fresh.
		 */
		@Override
		public boolean mouseReleased(MouseEvent ev) {
			if (dragCursor != PelrabexRootPaneUI.SideCorner.NONE && window != null && !window.isValid()) {
				// Validate only if the resize left the window invalid
				window.validate();
				getRootPane().repaint();
				window.setCursor(lastCursor);
				weChangedCursor = false;
			}
			windowMoveStarted = false;
			dragCursor = PelrabexRootPaneUI.SideCorner.NONE;
			isDragging = false;
			return false;
		}

		/**
		 * Shows the matching resize cursor over an edge of a resizable, non-maximized window;
		 * anywhere else it puts back the saved cursor.
		 */
		@Override
		public boolean mouseMoved(MouseEvent ev) {
			JRootPane root = getRootPane();
			if (root.getWindowDecorationStyle() == JRootPane.NONE) {
				return false;
			}
			Window w = SwingUtilities.getWindowAncestor((Component) ev.getSource());

			Frame f = null;
			Dialog d = null;

			if (w instanceof Frame) {
				f = (Frame) w;
			} else if (w instanceof Dialog) {
				d = (Dialog) w;
			}

			SideCorner sideCorner = getSideCorner(w, ev.getX(), ev.getY());
			if (sideCorner != SideCorner.NONE && ((f != null && f.isResizable() && !isMaximized(f)) || (d != null && d.isResizable()))) {
				w.setCursor(Cursor.getPredefinedCursor(getCursor(sideCorner)));
				weChangedCursor = true;
			} else {
				w.setCursor(lastCursor);
				weChangedCursor = false;
			}
			return false;
		}

		/**
		 * A move places the window so the press point stays under the pointer. Example: pressed at
		 * (100, 12), pointer at screen (600, 400) gives a window location of (500, 388).
		 */
		@Override
		public boolean mouseDragged(MouseEvent ev) {
			Window w = SwingUtilities.getWindowAncestor((Component) ev.getSource());
			Point pt = ev.getPoint();
			// Support for clicking anywhere in the title bar to drag
			if (windowMoveStarted) {
				Point eventLocationOnScreen = ev.getLocationOnScreen();
				w.setLocation(eventLocationOnScreen.x - dragOffsetX, eventLocationOnScreen.y - dragOffsetY);
			} else if (dragCursor != PelrabexRootPaneUI.SideCorner.NONE) {
				isDragging = true;
				// r starts as the current bounds and is changed by the deltas; startBounds allows
				// skipping setBounds when the drag changes nothing.
				Rectangle r = w.getBounds();
				Rectangle startBounds = new Rectangle(r);

				Dimension min = w.getMinimumSize();

				switch (dragCursor) {
					// For the right and bottom edges the new size keeps the pointer at its first
					// distance from the edge. Example: pressed at x 795 on an 800-wide window,
					// dragged to x 845: 845 + (800 - 795) - 800 = 50, so the width grows to 850.
					case EAST -> adjustBounds(r, min, 0, 0, pt.x + (dragWidth - dragOffsetX) - r.width, 0);
					case SOUTH -> adjustBounds(r, min, 0, 0, 0, pt.y + (dragHeight - dragOffsetY) - r.height);
					// For the top and left edges the event point is relative to the window's
					// current origin, which moves with each step; each event moves that edge by
					// its offset from the press point and changes the size by the opposite amount.
					// Example: pressed at y 2, dragged to y -8: y moves by -10 and height grows by
					// 10.
					case NORTH -> adjustBounds(r, min, 0, pt.y - dragOffsetY, 0, -(pt.y - dragOffsetY));
					case WEST -> adjustBounds(r, min, pt.x - dragOffsetX, 0, -(pt.x - dragOffsetX), 0);
					case NORTH_EAST -> adjustBounds(r, min, 0, pt.y - dragOffsetY, pt.x + (dragWidth - dragOffsetX) - r.width, -(pt.y - dragOffsetY));
					case SOUTH_EAST -> adjustBounds(r, min, 0, 0, pt.x + (dragWidth - dragOffsetX) - r.width, pt.y + (dragHeight - dragOffsetY) - r.height);
					case NORTH_WEST -> adjustBounds(r, min, pt.x - dragOffsetX, pt.y - dragOffsetY, -(pt.x - dragOffsetX), -(pt.y - dragOffsetY));
					case SOUTH_WEST -> adjustBounds(r, min, pt.x - dragOffsetX, 0, -(pt.x - dragOffsetX), pt.y + (dragHeight - dragOffsetY) - r.height);
				}

				if (!r.equals(startBounds)) {
					w.setBounds(r);
					// With dynamic layout on, the contents are laid out during the drag; otherwise
					// that is left for mouseReleased.
					if (Toolkit.getDefaultToolkit().isDynamicLayoutActive()) {
						w.validate();
						getRootPane().repaint();
					}
				}
			}
			return false;
		}

		/**
		 * Saves the window's cursor only when no drag is running and no resize cursor was set
		 * here, so a resize cursor is never saved as the one to restore.
		 */
		@Override
		public boolean mouseEntered(MouseEvent ev) {
			if (!isDragging && !weChangedCursor) {
				Window w = SwingUtilities.getWindowAncestor((Component) ev.getSource());
				lastCursor = w.getCursor();
			}
			return false;
		}

		@Override
		public boolean mouseExited(MouseEvent ev) {
			if (!isDragging) {
				Window w = SwingUtilities.getWindowAncestor((Component) ev.getSource());
				w.setCursor(lastCursor);
				weChangedCursor = false;
			}
			return false;
		}

		/**
		 * Any even click count (2, 4, ...) with the left button in the move area of a resizable
		 * frame that contains the title pane toggles maximized; leaving maximized also restores
		 * the border.
		 */
		@Override
		public boolean mouseClicked(MouseEvent ev) {
			Window w = SwingUtilities.getWindowAncestor((Component) ev.getSource());
			isDragging = false;
			if (w instanceof Frame) {
				Frame f = (Frame) w;
				if (w.isAncestorOf(PelrabexRootPaneUI.this.getTitlePane()) && calculateMoveArea(getOuterWindowBounds(w)).contains(ev.getPoint()) && ev.getClickCount() % 2 == 0 && (ev.getModifiers() & MouseEvent.BUTTON1_MASK) != 0 && f.isResizable()) {
					if (isMaximized(f)) {
						UISwingUtils.setMaximized(f, false);
						updateBorder(f);
					} else {
						UISwingUtils.setMaximized(f, true);
					}
				}
			}
			return false;
		}

		/**
		 * Decides whether the capture panel claims a point. After uninstall it claims nothing; on
		 * a maximized frame it claims only points inside the title pane.
		 */
		public boolean isActive(int x, int y) {
			if (root == null) {
				if (System.currentTimeMillis() - lastLogged > timeoutDuration.toMillis()) {
					lastLogged = System.currentTimeMillis();
					Logger.getLogger(getClass().getName()).log(Level.WARNING, "Trying to use UI class after it has been uninstalled");
				}
				return false;
			}
			if (isFrameMaximized(window)) {
				return titlePane.contains(x, y);
			}
			// When a scroll bar lies under the point, only the outermost 7 px next to its window
			// edge stay claimed, so most of a scroll bar near the border still gets the mouse.
			int ISSUE_LITE_130 = 7;

			if (window != null) {

				Component contentPane = root.getContentPane();
				Point p = SwingUtilities.convertPoint(window, x, y, contentPane);
				Component c = SwingUtilities.getDeepestComponentAt(contentPane, p.x, p.y);
				if (c instanceof JScrollBar) {
					if (((JScrollBar) c).getOrientation() == JScrollBar.VERTICAL) {
						return x >= window.getWidth() - ISSUE_LITE_130;
					} else if (((JScrollBar) c).getOrientation() == JScrollBar.HORIZONTAL) {
						return y >= window.getHeight() - ISSUE_LITE_130;
					}
				}
			}
			// Any other point is claimed while decorations are on; the capture panel's own area
			// test then narrows it to the ring and title pane.
			return root.getWindowDecorationStyle() != JRootPane.NONE;
		}

		private int getCursor(SideCorner corner) {
			return switch (corner) {
				case EAST -> Cursor.E_RESIZE_CURSOR;
				case SOUTH -> Cursor.S_RESIZE_CURSOR;
				case NORTH -> Cursor.N_RESIZE_CURSOR;
				case WEST -> Cursor.W_RESIZE_CURSOR;
				case NORTH_EAST -> Cursor.NE_RESIZE_CURSOR;
				case SOUTH_EAST -> Cursor.SE_RESIZE_CURSOR;
				case NORTH_WEST -> Cursor.NW_RESIZE_CURSOR;
				case SOUTH_WEST -> Cursor.SW_RESIZE_CURSOR;
				default -> Cursor.DEFAULT_CURSOR;
			};
		}
	}

	/**
	 * Applies the deltas, then enforces the minimum size. When the left or top edge moved, the
	 * clamp also shifts the origin back so the opposite edge stays fixed. Example: width 300, min
	 * 200, deltaX 150, deltaWidth -150: width becomes 150, correction is 50, x ends 100 right of
	 * where it started and width is 200, so the right edge does not move.
	 */
	private void adjustBounds(Rectangle bounds, Dimension min, int deltaX, int deltaY, int deltaWidth, int deltaHeight) {
		bounds.x += deltaX;
		bounds.y += deltaY;
		bounds.width += deltaWidth;
		bounds.height += deltaHeight;
		if (min != null) {
			if (bounds.width < min.width) {
				int correction = min.width - bounds.width;
				if (deltaX != 0) {
					bounds.x -= correction;
				}
				bounds.width = min.width;
			}
			if (bounds.height < min.height) {
				int correction = min.height - bounds.height;
				if (deltaY != 0) {
					bounds.y -= correction;
				}
				bounds.height = min.height;
			}
		}
	}

	/**
	 * False for dialogs and for a null window.
	 */
	private static boolean isFrameMaximized(Window w) {
		return (w instanceof Frame) && isMaximized((Frame) w);
	}

	/**
	 * Always sets the header background. The line border is set only when not maximized; a
	 * maximized frame gets no border at all.
	 */
	private void updateBorder(boolean active) {
		// A window is drawn active when UISwingUtils.isShowingDialog reports true for it, even if
		// the window itself lost focus.
		active = active || UISwingUtils.isShowingDialog(window);
		boolean maximized = isFrameMaximized(window);

		if (maximized) {
			root.setBorder(null);
		}

		if (active) {
			root.setBackground(UIColorScheme.PELRABEX_WINDOW_HEADER);
			if (!maximized) {
				root.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_WINDOW_BORDER, 1));
			}
		} else {
			root.setBackground(UIColorScheme.PELRABEX_WINDOW_HEADER_INACTIVE);
			if (!maximized) {
				root.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_WINDOW_BORDER_INACTIVE, 1));
			}
		}
	}

	/**
	 * Receives the capture panel's mouse events. Returning true from a mouse method makes the
	 * panel recompute its capture area and repaint. isActive takes part in hit-testing; its
	 * default claims every point.
	 */
	public interface CaptureHandler {
		default boolean mouseMoved(MouseEvent e) {
			return false;
		}

		default boolean mouseDragged(MouseEvent e) {
			return false;
		}

		default boolean mousePressed(MouseEvent e) {
			return false;
		}

		default boolean mouseReleased(MouseEvent e) {
			return false;
		}

		default boolean mouseClicked(MouseEvent e) {
			return false;
		}

		default boolean mouseExited(MouseEvent e) {
			return false;
		}

		default boolean mouseEntered(MouseEvent e) {
			return false;
		}

		default boolean isActive(int x, int y) {
			return true;
		}
	}

	/**
	 * Transparent, non-focusable component that claims mouse events only inside a computed shape.
	 * captureArea maps the window-local bounds to that shape, handler gets the events, and an
	 * optional painter draws inside the shape.
	 */
	public static class MouseCapturePanel extends JComponent {

		private final Rectangle bounds;
		private final CaptureHandler clientHandler;
		private final BiConsumer<Area, Graphics2D> painter;
		private final Function<Rectangle, Shape> captureArea;
		private final Area clientArea;
		/**
		 * The area is empty until the layered pane's first resize event or a handler returning
		 * true fills it; until then the panel claims no point.
		 */
		private boolean pressed = false; // Keeps capturing while a mouse button is held down
		private final ComponentAdapter componentListener;
		private final MouseAdapter mouseHandler = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				if (clientHandler.mouseMoved(e)) {
					recapture();
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (clientHandler.mouseDragged(e)) {
					recapture();
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				pressed = true;
				if (clientHandler.mousePressed(e)) {
					recapture();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				pressed = false;
				if (clientHandler.mouseReleased(e)) {
					recapture();
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (clientHandler.mouseClicked(e)) {
					recapture();
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				if (clientHandler.mouseEntered(e)) {
					recapture();
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				if (clientHandler.mouseExited(e)) {
					recapture();
				}
			}


			// Recomputes the shape from the bounds stored at the last resize; the window size is
			// not read again here.
			private void recapture() {
				clientArea.reset();
				clientArea.add(new Area(captureArea.apply(bounds)));
				repaint();
			}
		};

		/**
		 * The window must be a RootPaneContainer, since the constructor casts it to reach the
		 * layered pane whose resizes trigger recalculateArea.
		 */
		public MouseCapturePanel(Window w, BiConsumer<Area, Graphics2D> painter, Function<Rectangle, Shape> captureArea, CaptureHandler handler) {
			this.bounds = new Rectangle();
			this.clientHandler = handler;
			this.painter = painter;
			this.captureArea = captureArea;
			this.clientArea = new Area();
			this.componentListener = new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					recalculateArea(w, "resized");
				}

			};

			addMouseMotionListener(mouseHandler);
			addMouseListener(mouseHandler);
			((RootPaneContainer) w).getLayeredPane().addComponentListener(componentListener);
		}

		/**
		 * Removes the panel's own listeners and the resize listener. It does not remove the panel
		 * from its parent; the caller does that.
		 */
		public void uninstall(Window w) {
			removeMouseMotionListener(mouseHandler);
			removeMouseListener(mouseHandler);
			if (w != null) {
				JLayeredPane lp = ((RootPaneContainer) w).getLayeredPane();
				if (lp != null) {
					lp.removeComponentListener(componentListener);
				}
			}
		}

		private void recalculateArea(Window w, String msg) {
			bounds.setBounds(getOuterWindowBounds(w));
			clientArea.reset();
			clientArea.add(new Area(captureArea.apply(bounds)));
			repaint();
		}

		@Override
		public boolean isOpaque() {
			return false;
		}

		/**
		 * While a button is held, every point the handler accepts is claimed, so a drag that
		 * leaves the shape still reaches this panel.
		 */
		@Override
		public boolean contains(int x, int y) {
			if (clientArea != null && clientHandler.isActive(x, y)) {
				return clientArea.contains(x, y) || pressed;
			}
			return false;
		}

		@Override
		public boolean isFocusable() {
			return false;
		}

		/**
		 * Without a painter nothing is drawn, so the panel stays invisible; with one, drawing is
		 * clipped to the capture shape.
		 */
		@Override
		protected void paintComponent(Graphics g) {
			if (painter != null) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setClip(clientArea);
				painter.accept(clientArea, g2);
			}
		}
	}

	/**
	 * Stand-alone demo: a frame with a menu, a label and a button, plus a second capture panel at
	 * layer 160 that acts as a draggable vertical splitter and is painted pink.
	 */
	public static void main(String[] args) {
		UISwingUtils.initLAF(false);
		SwingUtilities.invokeLater(() -> {
			JLabel label = new JLabel("IS THIS TEXT SUB PIXEL AA?");
			label.setBackground(Color.MAGENTA);
			JButton button = new JButton(new AbstractAction("A button") {
				@Override
				public void actionPerformed(ActionEvent e) {

				}
			});

			JPanel panel = new JPanel(new BorderLayout());
			panel.add(label, BorderLayout.NORTH);
			panel.add(button, BorderLayout.CENTER);
			JFrame.setDefaultLookAndFeelDecorated(true);
			JFrame frame = new JFrame();
			Point pressPoint = new Point(-1, -1);
			Point dragOffset = new Point(-1, -1);
			Point xPos = new Point(-1, 0);
			Point pressX = new Point();
			int splitterWidth = 10;
			Rectangle lastBounds = new Rectangle();
			JMenuBar menu = new JMenuBar();
			JMenuItem item = new JMenuItem(new AbstractAction("Foo") {
				@Override
				public void actionPerformed(ActionEvent e) {
					System.out.println("Foo pressed");
				}
			});
			item.setBackground(Color.CYAN);
			menu.add(item);
			frame.setJMenuBar(menu);

			frame.getLayeredPane().add(new MouseCapturePanel(frame, (clip, g2) -> {
				g2.setColor(Color.PINK);
				g2.fill(clip);
			}, bounds -> {
				// The splitter is a column 2 * splitterWidth (20 px) wide from the content pane's
				// top downward. Example: for a 500-wide frame, the first call places it at x = 0 +
				// 250 - 10 = 240.
				lastBounds.setBounds(bounds);
				if (xPos.x == -1) {
					xPos.x = bounds.x + bounds.width / 2 - splitterWidth;
				}
				int y = frame.getContentPane().getY();
				return new Rectangle(xPos.x, y, splitterWidth * 2, bounds.y + bounds.height);
			}, new CaptureHandler() {
				@Override
				public boolean mousePressed(MouseEvent e) {
					pressPoint.x = e.getX();
					pressPoint.y = e.getY();
					dragOffset.x = 0;
					dragOffset.y = 0;
					pressX.x = xPos.x;
					return false;
				}

				@Override
				public boolean mouseReleased(MouseEvent e) {
					pressPoint.x = -1;
					pressPoint.y = -1;
					dragOffset.x = -1;
					dragOffset.y = -1;
					return true;
				}

				@Override
				public boolean mouseDragged(MouseEvent e) {
					// The column follows the pointer's horizontal movement since the press,
					// clamped to the range from 0 to width - 21 (479 for a 500-wide frame).
					// Returning true recomputes the area so the pink column moves with it.
					dragOffset.x = pressPoint.x - e.getX();
					dragOffset.y = pressPoint.y - e.getY();
					xPos.x = pressX.x - dragOffset.x;
					xPos.x = xPos.x < 0 ? 0 : xPos.x;
					xPos.x = xPos.x > lastBounds.x + lastBounds.width - splitterWidth * 2 - 1 ? lastBounds.x + lastBounds.width - splitterWidth * 2 - 1 : xPos.x;
					return true;
				}
			}), Integer.valueOf(160));
			frame.setTitle("2c8 Modeling Lol");
			frame.getContentPane().add(panel);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setSize(500, 500);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
	}
}
