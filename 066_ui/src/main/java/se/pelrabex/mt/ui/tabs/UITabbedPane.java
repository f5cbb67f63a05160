package se.pelrabex.mt.ui.tabs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * JTabbedPane subclass that makes it possible to drag and drop tabs between splits and JTabbedPanes.
 *
 * @param <T> the user object type contained in this JTabbedPane
 *
 */
public final class UITabbedPane<T> extends JTabbedPane implements DragGestureListener, DragSourceListener {
	/**
	 * This window is shown while a tab is being dragged. It shows a snapshot of the dragged tab.
	 */
	private final JWindow ghostWindow;
	/**
	 * The drag source that starts the drags of tabs from this pane.
	 */
	private final DragSource dragSource;
	/**
	 * Holds the image of the tab that is being dragged.
	 * Showed in {@link #ghostWindow}.
	 */
	private final JLabel ghost;
	/**
	 * Imports all tabs with no regard to source index, source tabbed pane, target index, target tabbed pane and contained
	 * component.
	 */
	private final TabImporter alwaysImport = new TabImporter() {

            @Override
		public boolean canImport(final int sourceIndex, final UITabbedPane source, final int targetIndex, final UITabbedPane target, final Component content) {
			return true;
		}

		@Override
		public void importDone(final int sourceIndex, final UITabbedPane source, final int targetIndex, final UITabbedPane target, final Component content) {
		}
	};
	/**
	 * Exports (that is removes) all tabs with no regard to index, UITabbedPane or content.
	 */
	private final TabExporter alwaysExport = new TabExporter() {

            @Override
		public boolean canExport(final int index, final UITabbedPane source) {
			return true;
		}

		@Override
		public void exportDone(final int index, final UITabbedPane source) {
		}
	};
	  /**
   * The screen location of the dragged tab when the drag and drop operation was started.
   */
  private Point screenLocation;
  /**
   * The screen mouse press location before the drag and drop operation was started.
   */
  private Point pressed;
	/**
	 * The purpose of this object is to decide whether a tab should be accepted or not. It can also
	 * be used for notifying an external party that the move is finished.<br>
	 * Initiated to {@link #alwaysImport}.
	 */
	private TabImporter importer = alwaysImport;
	/**
	 * The purpose of this object is to decide whether a tab should be moved from the source pane or not. It can also
	 * be used for notifying an external party that the move is finished.
	 * Initiated to {@link #alwaysExport}.
	 */
	private TabExporter exporter = alwaysExport;
  /**
	 * The user object. Not used, only for convenience.
	 */
	private T userObject;

	/**
	 * Does the same thing as {@link JTabbedPane#JTabbedPane()}. Sets up the
	 * drag and drop functionality.
	 */
	public UITabbedPane() {
		this(TOP);
	}

	/**
	 * Does the same thing as
	 * {@link JTabbedPane#JTabbedPane(int)}. Sets up the drag
	 * and drop functionality.
	 */
	public UITabbedPane(final int tabPlacement) {
		super(tabPlacement);
		dragSource = new DragSource();
		// The recognizer reports drag gestures on this pane to dragGestureRecognized.
		dragSource.createDefaultDragGestureRecognizer(
						this,
						TransferHandler.MOVE,
						this
		);
		ghostWindow = new JWindow() {

			@Override
			public String getName() {
				// getTabbedPaneAt matches this exact name to skip the ghost, so the two strings
				// must stay equal.
				return "ghost.window";
			}

		};
		// Toolkit-modal dialogs do not block the ghost window.
		ghostWindow.setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
		// The ghost must not take focus from the window being dragged over.
		ghostWindow.setFocusable(false);
		ghostWindow.setVisible(false);
		// A fully transparent background lets the transparent parts of the ghost image show what
		// lies beneath.
		ghostWindow.setBackground(new Color(0, 0, 0, 0));
		// No reduced opacity on Linux
		if (!(System.getProperty("os.name").toLowerCase().contains("linux"))) {
			ghostWindow.setOpacity(0.75f);
		}
		ghostWindow.setAlwaysOnTop(true);
		ghost = new JLabel() {
			@Override
			public String toString() {
				return "Ghost label";
			}
		};
		ghost.setFocusable(false);
		ghost.setOpaque(false);
		ghostWindow.add(ghost);
		// dragOver is delivered only over drop targets. This listener also moves the ghost when
		// the pointer is outside any of them.
		dragSource.addDragSourceMotionListener(new DragSourceMotionListener() {

            @Override
			public void dragMouseMoved(final DragSourceDragEvent dsde) {
				moveGhostWindow(dsde.getLocation());
			}

		});
		final TransferHandler th = new TabTransferHandler();
		setTransferHandler(th);
		// The ghost window is always on top and follows the pointer, so drops can land on it. It
		// shares the handler, which resolves the real target from the screen point.
		ghostWindow.setTransferHandler(th);
	}

	/**
	 * Sets the TabImporter that this UITabbedPane should use for allowing/denying the incoming of new tabs.
	 * There are two uses for this class; one is to determine if incoming tabs are allowed and the other to
	 * be notified when a move is done (so to say).
	 * @param importer the new importer or null to use the default (all tabs are allowed)
	 * @see #getTabImporter()
	 * @see #setTabExporter(se.pelrabex.mt.ui.tabs.UITabbedPane.TabExporter)
	 */
	public void setTabImporter(final TabImporter importer) {
		// null restores the shared default that accepts every tab.
		if (importer == null) {
			this.importer = alwaysImport;
		} else {
			this.importer = importer;
		}
	}

	/**
	 * Returns the TabImporter that decides on and is notified of tabs that are dragged in to
	 * this component. The default instance accepts all tabs.
	 * @return the TabImporter of this component
	 * @see #setTabImporter(se.pelrabex.mt.ui.tabs.UITabbedPane.TabImporter)
	 */
	public TabImporter getTabImporter() {
		return importer;
	}

	/**
	 * Sets the TabExporter that this UITabbedPane should use for allowing/denying the removal of its tabs.
	 * There are two uses for this class; one is to determine if a tab should be removed from this pane and
	 * successively imported by somewhere else and the other is to notified when an export is done (so to say).
	 * @param exporter the desired behaviour or null to use the default (tabs can always be exported)
	 * @see #getTabMoveAcceptor()
	 * @see #setTabImporter(se.pelrabex.mt.ui.tabs.UITabbedPane.TabImporter)
	 */
	public void setTabExporter(final TabExporter exporter) {
		// null restores the shared default that allows every removal.
		if (exporter == null) {
			this.exporter = alwaysExport;
		} else {
			this.exporter = exporter;
		}
	}

	/**
	 * Returns the TabExporter that is used for allowing/denying the removal of tabs from this pane.
	 * The default instance allows all removals.
	 * @return the instance that delivers the object that is used for allowing/denying the removal of tabs from this pane
	 * @see #setTabExporter(se.pelrabex.mt.ui.tabs.UITabbedPane.TabExporter)
	 */
	public TabExporter getTabMoveAcceptor() {
		return exporter;
	}

  /**
	 * Sets some object on this instance that can be retrieved
	 * later by {@link #getUserObject()}. It is purely for convenience as it does not affect
	 * the functionality of the UITabbedPane.
	 * @param userObject some user specific object
	 * @see #getUserObject()
	 */
	public void setUserObject(final T userObject) {
		this.userObject = userObject;
	}

	/**
	 * Gets some object that was set earlier with {@link #setUserObject(java.lang.Object)}
	 * @return the user object or null if not set
	 * @see #setUserObject(java.lang.Object)
	 */
	public T getUserObject() {
		return userObject;
	}

        @Override
	public String toString() {
		return "'" + getName() + "': " + super.toString();
	}

        @Override
	public void removeNotify() {
		super.removeNotify();
		// The ghost is packed again when the next drag starts.
		ghostWindow.dispose();
	}

	/* DND functionality from here. */
        @Override
	public void dragGestureRecognized(final DragGestureEvent dge) {
		// The dragged tab is the selected one, not the tab under the drag origin. The loop only
		// requires that the origin lies on some tab, so gestures on the content area start no
		// drag.
		final int index = getSelectedIndex();
		boolean inBounds = false;
		for (int i = 0; i < getTabCount(); ++i) {
			final Rectangle r = getBoundsAt(i);
			if (r.contains(dge.getDragOrigin())) {
				inBounds = true;
				break;
			}
		}
		if (index != -1 && inBounds) {
			boolean accepted;
			// An exception from the exporter cancels the drag silently, like a refusal.
			try {
				accepted = exporter.canExport(index, this);
			} catch (final RuntimeException ex) {
				return;
			}
			if (!accepted) {
				return;
			}
			final Component c = getComponentAt(index);
			final String title = getTitleAt(index);
			final Icon icon = getIconAt(index);
			final String tooltip = getToolTipTextAt(index);
			final Component tabComp = getTabComponentAt(index);
			final Transferable t = new TabTransferable(c, title, tooltip, icon, tabComp, this, index);
			dragSource.startDrag(dge, Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR), t, this);
			final Rectangle r = getBoundsAt(index);
			final Point clipPoint = dge.getDragOrigin();
			ghost.setIcon(new HiDpiIcon(new Image[]{createGhostImage(getBoundsAt(getSelectedIndex()))}));
			ghostWindow.pack();
			screenLocation = clipPoint;
			screenLocation = new Point(r.getLocation());
      // pressed and screenLocation are stored in screen coordinates because moveGhostWindow
      // compares them with screen points. Both stay null until the first drag has started.
      pressed = new Point(clipPoint);
      SwingUtilities.convertPointToScreen(screenLocation, this);
      SwingUtilities.convertPointToScreen(pressed, this);
		}
	}

        @Override
	public void dragEnter(final DragSourceDragEvent dsde) {
	}

        @Override
	public void dragExit(final DragSourceEvent dse) {
	}

        @Override
	public void dragOver(final DragSourceDragEvent dsde) {
		moveGhostWindow(dsde.getLocation());
	}

        @Override
	public void dropActionChanged(final DragSourceDragEvent dsde) {
	}

        @Override
	public void dragDropEnd(final DragSourceDropEvent dsde) {
		// The ghost is hidden whether or not the drop succeeded.
		ghostWindow.setVisible(false);
		// Notify the exporter when the drop was successful.
		if (dsde.getDropSuccess()) {
			final Transferable transf = dsde.getDragSourceContext().getTransferable();
			if (transf instanceof TabTransferable) {
				final TabTransferable tabTransf = (TabTransferable) transf;
				// This runs only after importData returned true, so the tab has already left the
				// source. The index names its former position.
				exporter.exportDone(tabTransf.getSourceIndex(), tabTransf.getSource());
			}
		}
	}

  /**
	 * The interface through which it is determined if a tab should be allowed to be removed from a UITabbedPane and notifications
	 * when moves are done.
	 */
	public interface TabExporter {
		/**
		 * Determines if the tab at {@code index} can be removed from {@code source}.
		 * @param index the index of the tab to be removed
		 * @param source the source pane that holds the tab at {@code index}
		 * @return true if and only if the source tab can be removed
		 */
		boolean canExport(int index, UITabbedPane source);

		/**
		 * Will be called after the tab has been imported.
		 * @param index the former index of the tab that was moved
		 * @param source the former pane that held the content
		 */
		void exportDone(int index, UITabbedPane source);
	}

	/**
	 * The interface through which it is determined if a tab should be allowed to be moved in and notifications
	 * when moves are done.
	 */
	public interface TabImporter {
		/**
		 * Determines if the tab holding {@code content} should be allowed to be moved in to {@code target}.
		 * @param sourceIndex the former index in {@code source} of the tab that is being tested
		 * @param source the former pane that held this content
		 * @param targetIndex the index in {@code target} that {@code content} would be moved to should this not return {@code false}
		 * @param target the pane that the tab would be moved to
		 * @param content the Component that is in the source tab
		 * @return true if and only if the tab should be allowed to be moved in to {@code target}
		 */
		boolean canImport(int sourceIndex, UITabbedPane source, int targetIndex, UITabbedPane target, Component content);

		/**
		 * Will be called after a tab is moved in to {@code target}.
		 * @param sourceIndex the former index in {@code source} of the tab that was moved
		 * @param source the former pane that held this content
		 * @param targetIndex the index in {@code target} that {@code content} is now placed at.
		 * @param target the pane that the tab was moved to
		 * @param content the Component that is in the source tab and that now is in the new pane
		 */
		void importDone(int sourceIndex, UITabbedPane source, int targetIndex, UITabbedPane target, Component content);
	}

	/**
	 * Does not hold the content component only but also the title, tooltip and icon
	 * of the tab.
	 */
	private static class TabTransferable implements Transferable {
		private final Component component;
		private final Component tabComponent;
		private final String title;
		private final String tooltip;
		private final Icon icon;
		// Kept so that a tab dropped at the end of the pane it came from is inserted at targetIndex - 1.
		private final UITabbedPane source;
		private final int sourceIndex;

		public TabTransferable(final Component component, final String title, final String tooltip, final Icon icon, final Component tabComponent, final UITabbedPane source, final int sourceIndex) {
			this.component = component;
			this.title = title;
			this.tooltip = tooltip;
			this.icon = icon;
			this.tabComponent = tabComponent;
			this.source = source;
			this.sourceIndex = sourceIndex;
		}

                @Override
		public DataFlavor[] getTransferDataFlavors() {
			// The flavor is identified only by its representation class. getTransferData returns
			// this very object, so the transfer works only within the same JVM.
			final DataFlavor result[] = {new DataFlavor(getClass(), "Tab Info")};
			return result;
		}

                @Override
		public boolean isDataFlavorSupported(final DataFlavor flavor) {
			return flavor.getRepresentationClass().equals(getClass());
		}

                @Override
		public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (isDataFlavorSupported(flavor)) {
				return this;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}

		public Component getComponent() {
			return component;
		}

		public Icon getIcon() {
			return icon;
		}

		public String getTitle() {
			return title;
		}

		public String getTooltip() {
			return tooltip;
		}

		public Component getTabComponent() {
			return tabComponent;
		}

		public UITabbedPane getSource() {
			return source;
		}

		public int getSourceIndex() {
			return sourceIndex;
		}
	}

	/**
	 * Moves a dropped tab from its source pane in to the UITabbedPane
	 * under the drop point.
	 */
	private static class TabTransferHandler extends TransferHandler {
		public TabTransferHandler() {
		}

                @Override
		public int getSourceActions(final JComponent c) {
			// Only MOVE is offered, matching the action requested by the gesture recognizer.
			return TransferHandler.MOVE;
		}

                @Override
		protected Transferable createTransferable(final JComponent c) {
			// Drags start in dragGestureRecognized through the DragSource, not through this
			// handler.
			throw new UnsupportedOperationException("should not be called");
		}

                @Override
		protected void exportDone(final JComponent source, final Transferable data, final int action) {
		}

		/**
		 * Gets the drop point from this being imported in {@code target}.
		 * @param support the describer of the drag this is being used for
		 * @param target the UITabbedPane that the tab is dropped on
		 * @return the drop point related to upper left corner to {@code target}
		 */
		private Point getDropPointInTarget(final TransferHandler.TransferSupport support, final UITabbedPane target) {
			final Point dropPoint = support.getDropLocation().getDropPoint();
			return SwingUtilities.convertPoint(support.getComponent(), dropPoint, target);
		}

                @Override
		public boolean canImport(final TransferHandler.TransferSupport support) {
			// A null target means the drop point is over no UITabbedPane in any visible window.
			final UITabbedPane target = getTabbedPaneFrom(support);
			for (final DataFlavor f : support.getTransferable().getTransferDataFlavors()) {
				if (f.getRepresentationClass().equals(TabTransferable.class)) {
					return target != null;
				}
			}
			return false;
		}

                @Override
		public boolean importData(final TransferHandler.TransferSupport support) {
			final UITabbedPane target = getTabbedPaneFrom(support);
			// The drop point is in the coordinates of the component the handler is installed on; convert it to target.
			final Point dropPoint = getDropPointInTarget(support, target);
			for (final DataFlavor flavor : support.getTransferable().getTransferDataFlavors()) {
				if (flavor.getRepresentationClass().equals(TabTransferable.class)) {
					try {
						final TabTransferable t = (TabTransferable) support.getTransferable().getTransferData(flavor);
						// -1 means no tab position is under the drop point. Returning false makes
						// the drop fail, so the source exporter is not notified.
						int index = target.getTargetTabIndex(dropPoint);
						// Mouse was not at any of the tabs in target... Do nothing.
						if (index == -1) {
							return false;
						}
						// Can the tab be imported from source?
						final TabImporter importer = target.getTabImporter();
						// The target pane's importer decides here, while the source exporter was
						// already asked when the drag started.
						final boolean accept = importer.canImport(t.getSourceIndex(), t.getSource(), index, target, t.getComponent());
						if (!accept) {
							return false;
						}
						// Dragged onto same source where we should be careful to get the order of the tabs okay...
						index = adjustForSameSourceAndTarget(index, t.getSource(), target);
						// Normal case adding tab.
						t.getSource().removeTabAt(t.getSourceIndex());
						// The index was computed against the target before the source tab was
						// removed. Only the end-of-row case of the same pane is corrected above,
						// so for other same-pane drops the tab lands at that index in the
						// shortened pane.
						target.insertTab(
						t.getTitle(),
						t.getIcon(),
						t.getComponent(),
						t.getTooltip(),
						index
						);
						// The custom tab component can only be set once the tab exists at index,
						// so this must follow insertTab.
						target.setTabComponentAt(index, t.getTabComponent());
						target.setSelectedIndex(index);
						// The source index passed here is where the tab was before removeTabAt,
						// not a position that still exists in source.
						importer.importDone(t.getSourceIndex(), t.getSource(), index, target, t.getComponent());
						return true;
					} catch (final UnsupportedFlavorException | IOException ex) {
						Logger.getLogger(UITabbedPane.class.getName()).log(Level.SEVERE, null, ex);
					} catch (final Exception ex) {
						Logger.getLogger(UITabbedPane.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
			}
			return false;
		}
	}

	/**
	 * Creates a snapshot image of the area {@code r} of this component.
	 * @param r the rectangular area of this component to create a ghost image from
	 * @return a snapshot image of this component
	 */
	private BufferedImage createGhostImage(final Rectangle r) {
		// r must have a positive width and height, since BufferedImage rejects zero sizes. The
		// ARGB type keeps the parts outside the tab shape transparent.
		final BufferedImage result = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2 = result.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.translate(-r.x, -r.y);  // paint the area of r at the origin of the image
		// The whole pane is painted, but the image bounds clip it to r.
		paint(g2);
		g2.dispose();
		return result;
	}

	/**
	 * Finds a UITabbedPane among {@code root} and its ancestors.
	 * @param root the Component to start the search in or null
	 * @return the nearest UITabbedPane that is {@code root} or one of its parents or null if none was found
	 */
	private static UITabbedPane getTabbedPaneIn(final Component root) {
		if (root == null) {
			return null;
		}
		if (root instanceof UITabbedPane) {
			return (UITabbedPane) root;
		}
		// The search climbs parents, so a drop over a tab's content still finds the enclosing
		// pane.
		return getTabbedPaneIn(root.getParent());
	}

	private static UITabbedPane getTabbedPaneFrom(final TransferHandler.TransferSupport support) {
		// The drop location is in coordinates of the container this TransferHandler is installed to.
		final Point p = support.getDropLocation().getDropPoint();
		// Convert the point to the screen instead if we want to allow dragging between windows.
		SwingUtilities.convertPointToScreen(p, support.getComponent());
		return getTabbedPaneAt(p);
	}

	private static UITabbedPane getTabbedPaneAt(final Point p) {
		UITabbedPane result = null;
		// The first visible window whose area contains the point and which holds a UITabbedPane at
		// that point wins. It returns null when no window does.
		for (final Window w : Window.getWindows()) {
			final Point inWindow = new Point(p);
		SwingUtilities.convertPointFromScreen(inWindow, w);
		// Do not test against the ghost window
			if (!w.getName().equals("ghost.window") && w.contains(inWindow) && w.isVisible()) {
				final Component c = SwingUtilities.getDeepestComponentAt(w, inWindow.x, inWindow.y);
				result = getTabbedPaneIn(c);
				if (result != null) {
					return result;
				}
			}
		}
		return result;
	}

  /**
   * Moves the ghost window that shows the tab that is being dragged.
   * <ol>
   * <li>When the mouse is not over any visible tabbed pane the ghost follows the mouse freely.</li>
   * <li>Over a tabbed pane with tabs at the top or bottom the x coordinate follows the mouse but the y coordinate
   * is aligned with the top y coordinate of the first tab of that pane.</li>
   * <li>Over a tabbed pane with tabs at the left or right only the y coordinate follows the mouse.</li>
   * </ol>
   * @param p the drop point
   */
	private void moveGhostWindow(final Point p) {
		final UITabbedPane pane = getTabbedPaneAt(p);
		// This point is just the difference from relative clip point at component and absolute point if
		// the component was dragged where the mouse is.
		final Point movement = new Point(pressed.x - p.x, pressed.y - p.y);
		final Point componentPoint = new Point(movement);
		// Only the y of componentPoint is used later, and it is overwritten with the row position
		// of pane before being converted to screen coordinates.
		SwingUtilities.convertPointFromScreen(componentPoint, this);
		// Not over any tabbed pane.
		if (pane == null) {
			ghostWindow.setLocation(screenLocation.x - movement.x, screenLocation.y - movement.y);
		} else {
			// Tabs at top or bottom: align the ghost with the tab row of the pane.
			if (pane.getTabPlacement() == JTabbedPane.TOP || pane.getTabPlacement() == JTabbedPane.BOTTOM) {
				// An empty pane has no tab bounds, so the ghost is aligned with the pane's own top
				// edge.
				if (pane.getTabCount() == 0) {
					componentPoint.y = 0;
				} else {
					componentPoint.y = pane.getBoundsAt(0).y;
				}
				SwingUtilities.convertPointToScreen(componentPoint, pane);
        ghostWindow.setLocation(screenLocation.x - movement.x, componentPoint.y);
			} else  {
				// Keep the x coordinate but update y...
				ghostWindow.setLocation(screenLocation.x, screenLocation.y - movement.y);
			}
		}
		// The ghost is first shown by the first motion event and stays shown until dragDropEnd
		// hides it.
		ghostWindow.setVisible(true);
	}

	/**
	 * Maps a drop point to the index at which a dropped tab should be inserted.<br>
	 * Not only the bounds of the tabs are tested:
	 * - tabs can be dropped beside a tab, not only on it.
	 * - tabs can be dropped when dragged behind the visible bounds of the last tab.
	 * @param point the mapped point to this pane's coordinate system that we want to map to a tab index. This does not have to be relative the upper left corner of a tab
	 * but can be relative the upper left corner of this pane
	 * @return the index of the targeted tab at {@code point} or -1 if no tab is under that point.
	 */
	private int getTargetTabIndex(final Point point) {
		// getTabPlacement() == RIGHT and LEFT are not tested!
		final boolean isTopOrBottom = getTabPlacement() == JTabbedPane.TOP || getTabPlacement() == JTabbedPane.BOTTOM;
		// Easy cases first....
		if (getTabCount() == 0) {
			// An empty pane accepts a drop anywhere and places the tab first.
			return 0;
		}
		// The point may be over the actual area of a tab; then it is simply a question of getting
		// its index.
		for (int i = 0; i < getTabCount(); ++i) {
			final Rectangle r = getBoundsAt(i);
			if (r.contains(point)) {
				return i;
			}
		}
		// Harder case: the point is beside the tab row, e.g. above or below a tab.
		// Move a copy of the point on to the middle of the tab row and test it against each tab.
		final Point special = new Point(point);
		for (int i = 0; i < getTabCount(); ++i) {
			final Rectangle r = getBoundsAt(i);
			if (isTopOrBottom) {
				special.y = r.y + (r.height / 2);
			} else {
				special.x = r.x + (r.width / 2);
			}
			if (getBoundsAt(i).contains(special)) {
				return i;
			}
		}
		// Hardest case: the point is not beside any tab. Extend the bounds of the last tab, from its middle
		// to the end of this component, and place the tab last if the point is within them.
		Rectangle r = getBoundsAt(getTabCount() - 1);
		if (isTopOrBottom) {
			int x = r.x + r.width / 2;
			r.setRect(x, r.y, getWidth() - x, r.height);
		} else {
			int y = r.y + r.height / 2;
			r.setRect(r.x, y, r.width, getHeight() - y);
		}
		if (r.contains(point)) {
			return getTabCount();
		}
		// Otherwise test the point against the middle of the extended bounds.
		if (isTopOrBottom) {
			// Here only the position along the row counts. A point anywhere across from the
			// extended area still appends, and anything else gives -1.
			return r.contains(point.x, r.y + r.height / 2) ? getTabCount() : -1;
		} else {
			return r.contains(r.x + r.width / 2, point.y) ?  getTabCount() : -1;
		}
	}

	/**
	 * If {@code source} is the same as {@code target} and {@code index} is past the last tab, decrements {@code index}
	 * as the tab will be removed from the same pane before it is inserted.
	 * @param index the index that is the result of a computation determining at which index to place the incoming tab
	 * @param source the former pane where the tab came from
	 * @param target the pane that the index has been computed at
	 * @return the index of a valid placement in {@code target}
	 */
	private static int adjustForSameSourceAndTarget(int index, final UITabbedPane source, final UITabbedPane target) {
		// A drop past the last tab of the pane it came from gets index == getTabCount(), but the
		// tab is removed before it is inserted, so the pane then holds one tab fewer. For example,
		// with three tabs the computed index 3 becomes 2, the new last position. Indexes below the
		// count are returned unchanged.
		if ((target == source) && (index == target.getTabCount())) {
			--index;
		}
		return index;
	}

	/**
	 * Testing...
	 * @param args none passed
	 */
	@SuppressWarnings("unchecked")
    public static void main(final String[] args) {
		SwingUtilities.invokeLater(new Runnable() {

                        @Override
			public void run() {
				final UITabbedPane left = new UITabbedPane();
				final UITabbedPane right  = new UITabbedPane();
				left.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
				right.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
				left.setName("left");
				right.setName("right");
				left.addTab("left 1", new JLabel("democrat"));
				left.addTab("left 2", new JLabel("v\u00e4nsterpartiet"));
				left.addTab("left 3", new JLabel("sossarna"));

				right.addTab("right 1", new JLabel("republican"));
				right.addTab("right 2", new JLabel("kristdemokraterna"));
				right.addTab("right 3", new JLabel("moderaterna"));
				right.addTab("right 4", new JLabel("tories"));
				final JFrame frame = new JFrame();
				frame.setLayout(new MigLayout("fill", "[fill][fill]", "[fill, grow 1][fill, grow 100]"));
				frame.add(left, "cell 0 0, span 0 2");
				frame.add(new JLabel("Only adding last"), "cell 1 0");
				frame.add(right, "cell 1 1");
				frame.setSize(new Dimension(500, 500));
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			}

		});
	}

}
