/*
 * Turns mouse events from inside a tab pane into tab selection and tab dragging on its
 * NiceTabContainer header strip. Each event is cast to MouseEvent, so only mouse events may reach
 * it, and it is converted to container coordinates. A press stores the page under the pointer, the
 * pointer point and the tab location. Drags move that page by the pointer's horizontal offset, or
 * start a TransferHandler drag when the pointer leaves the pane. A release, or the pane's
 * "dragging" property becoming non-true, rebuilds the tab order and clears the drag state. A
 * MouseDragEventSupport event marks a tab re-inserted from another drag, which this container
 * looks up by content.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import se.pelrabex.mt.ui.UISwingUtils;

class MouseHandler implements AWTEventListener {

	private final JTabbedPane tabPane;
	private final NiceTabContainer tabContainer;

	/**
	 * Whether the previous event's point lay inside the container; used to detect leaving it.
	 */
	private boolean wasContaining;
	/**
	 * Page being dragged, or null when no drag is in progress.
	 */
	private NiceTabPage pressed;
	/**
	 * True only while dispatching a MouseDragEventSupport event; every other event from the pane
	 * resets it.
	 */
	private boolean reInsertedTab;
	/**
	 * Press point in container coordinates and the tab's location at press time; together they
	 * anchor horizontal moves.
	 */
	private Point pressPoint;
	private Point pressLocation = null;

	MouseHandler(JTabbedPane tabPane, NiceTabContainer tabContainer) {
		this.tabPane = tabPane;
		// Registered before the tabContainer field is assigned, but it uses the constructor
		// parameter, so it is not affected by that order.
		this.tabPane.addPropertyChangeListener("dragging", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// A false or null value ends any drag: the tab order is rebuilt if a page was
				// held, and all press state is cleared.
				if (!Boolean.TRUE.equals(evt.getNewValue())) {
					if (pressed != null) {
						tabContainer.rebuildTabOrder();
						tabContainer.revalidate();
						tabContainer.repaint();
					}
					pressed = null;
					pressLocation = null;
					pressPoint = null;
					reInsertedTab = false;
				}
			}
		});
		this.tabContainer = tabContainer;
	}

	@Override
	public void eventDispatched(AWTEvent event) {
		MouseEvent evt = (MouseEvent) event;
		Component source = evt.getComponent();
		// Events from components outside the tab pane are ignored.
		if (SwingUtilities.isDescendingFrom(source, tabPane)) {
			MouseEvent converted = SwingUtilities.convertMouseEvent(source, evt, tabContainer);

			// The re-inserted page is this container's page whose content equals the event's page
			// content, or null if there is none.
			if (event instanceof MouseDragEventSupport) {
				pressed = getReinsertedNiceTabPage(((MouseDragEventSupport) event).getNiceTabPage()).orElse(null);
				reInsertedTab = true;
			} else {
				reInsertedTab = false;
			}

			// Exit handling runs only when the previous event was inside and this point is outside
			// the container, so exits between child components inside it do nothing.
			if (event.getID() == MouseEvent.MOUSE_EXITED && wasContaining && !tabContainer.contains(converted.getPoint())) {
				mouseExited(converted);
			}
			if (event.getID() == MouseEvent.MOUSE_MOVED) {
				if (!tabContainer.contains(converted.getPoint()) && wasContaining) {
					mouseExited(converted);
				} else if (tabContainer.contains(converted.getPoint())) {
					mouseMoved(converted);
				}
			}

			if (event.getID() == MouseEvent.MOUSE_PRESSED) {
				Point inTabPaneCoords = SwingUtilities.convertPoint(tabContainer, converted.getPoint(),
						tabPane);
				// Presses on the close cross are left to the tab component's own listener, which
				// closes the tab.
				int index = ((NiceTabbedPaneUI) tabPane.getUI()).tabForCoordinate(tabPane, inTabPaneCoords.x,
						inTabPaneCoords.y);
				if (index != -1) {
					Component tabComponent = tabPane.getTabComponentAt(index);
					if (tabComponent instanceof DefaultTabComponent) {
						if (((DefaultTabComponent) tabComponent).isHoveringClose()) {
							return;
						}
					}
					// leave clicks on components nested inside the tab component to those
					// components
					if (SwingUtilities.isDescendingFrom(source, tabComponent)) {
						if (source != tabComponent) {
							return;
						}
					}
					// The press is consumed only once it has been handled here.
					mousePressed(converted);
					evt.consume();
				}
			}
			if (event.getID() == MouseEvent.MOUSE_RELEASED && pressed != null) {
				Component tabComponent = pressed.tab();
				// leave clicks on components nested inside the tab component to those
				// components
				if (SwingUtilities.isDescendingFrom(source, tabComponent)) {
					if (source != tabComponent) {
						return;
					}
				}
				mouseReleased(converted);
				evt.consume();
			}
			if (event.getID() == MouseEvent.MOUSE_DRAGGED) {
				// leave drags on components nested inside the tab component to those
				// components
				if (pressed != null && SwingUtilities.isDescendingFrom(source, pressed.tab())) {
					if (source != pressed.tab()) {
						return;
					}
				}

				// Called even with no pressed page; the event is consumed only while a page is
				// held.
				mouseDragged(converted, event);
				if (pressed != null) {
					evt.consume();
				}
			}
			// Updated last, after every event from the pane, so the next event compares against
			// this one.
			wasContaining = tabContainer.contains(converted.getPoint());
		}
	}

	/**
	 * Applies any layout the container flagged as pending, but only once the pointer has left it.
	 */
	private void mouseExited(MouseEvent e) {
		if (tabContainer.needsLayout()) {
			tabContainer.clearLayoutNeed();
			tabContainer.revalidate();
			tabContainer.repaint();
		}
	}

	private void mouseMoved(MouseEvent e) {
		tabContainer.setFirstAndLast(tabContainer.getTabs());
	}

	/**
	 * Only the left button selects. An enabled page under the pointer becomes selected; attached
	 * pages are selected but never dragged.
	 */
	private void mousePressed(MouseEvent e) {
		Point p = SwingUtilities.convertPoint(tabContainer, e.getPoint(), tabPane);
		if (e.getButton() == MouseEvent.BUTTON1) {
			NiceTabbedPaneUI ui = (NiceTabbedPaneUI) tabPane.getUI();
			tabContainer.clearMoveOrdering();
			ui.pageForCoordinate(tabPane, p.x, p.y).ifPresent(pageUnderMouse -> {
				if (tabPane.isEnabledAt(pageUnderMouse.tabPaneIndex())) {
					tabPane.setSelectedIndex(pageUnderMouse.tabPaneIndex());
					tabContainer.setFirstAndLast(tabContainer.getTabs());
					if (NiceTabContainer.isAttached(pageUnderMouse.tab())) {
						pressed = null;
					} else {
						pressed = pageUnderMouse;
						tabContainer.addAllToMoveOrdering();
						pressPoint = e.getPoint();
						pressLocation = new Point(pressed.tab().getLocation());
					}
				}
			});
		}
	}

	/**
	 * Returns the first page whose content equals the given page's content.
	 */
	private Optional<NiceTabPage> getReinsertedNiceTabPage(NiceTabPage niceTabPage) {
		List<NiceTabPage> tabs = tabContainer.getTabs();
		for (NiceTabPage tabPage : tabs) {
			if (tabPage.content().equals(niceTabPage.content())) {
				return Optional.of(tabPage);
			}
		}
		return Optional.empty();
	}

	/**
	 * Press state is cleared on every left release, even when no page was held.
	 */
	public void mouseReleased(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {
			if (pressed != null) {
				tabContainer.rebuildTabOrder();
				tabPane.setSelectedIndex(pressed.tabPaneIndex());
				tabContainer.setFirstAndLast(tabContainer.getTabs());
				tabContainer.revalidate();
				tabContainer.repaint();
			}
			pressed = null;
			pressPoint = null;
			pressLocation = null;
		}
	}

	public void mouseDragged(MouseEvent e, AWTEvent event) {
		// For a re-inserted tab, the page is added to the move ordering if missing, and the move
		// runs later on the event thread. By then pressed may have been cleared, hence the null
		// check, and missing press data is taken from the tab's top centre.
		if (reInsertedTab && pressed != null) {
			if (tabContainer.moveOrderFor(pressed) < 0) {
				tabContainer.clearMoveOrdering();
				tabContainer.addAllToMoveOrdering();
			}
			SwingUtilities.invokeLater(() -> {
				if (pressed == null) {
					return;
				}
				if (pressPoint == null) {
					pressPoint = new Point((pressed.tab().getLocation().x + pressed.tab().getWidth() / 2),
							pressed.tab().getLocation().y);
				}
				if (pressLocation == null) {
					pressLocation = pressed.tab().getLocation();
				}
				// Example: pressPoint.x=100 and the pointer at 130 give totalMovementX=-30, so a
				// tab at x=60 moves to 90 and keeps its offset from the pointer.
				int totalMovementX = pressPoint.x - e.getX();
				int newX = pressLocation.x - totalMovementX;
				tabContainer.movePageToXpos(newX, pressed);
			});
			reInsertedTab = false;
			return;
		}
		if (pressed != null && pressLocation != null && pressPoint != null) {
			NiceTabbedPaneUI ui = (NiceTabbedPaneUI) tabPane.getUI();
			if (ui.canMoveTabs()) {
				// A page is exported when it is the only tab, or when transfer to a window is
				// allowed and the pointer is more than 10 px outside; otherwise the tab only moves
				// sideways.
				if (tabPane.getTabCount() == 1 || ui.canTransferToWindow() && isDraggedOut(e)) {
					if (pressed.tab() instanceof JComponent) {
						JComponent tab = (JComponent) pressed.tab();
						TransferHandler transferHandler = tab.getTransferHandler();
						// With no TransferHandler, or on macOS, dragging out falls back to a plain
						// move.
						if (transferHandler == null || UISwingUtils.MAC_OS_X) {
							moveToXpos(e.getX());
							return;
						}
						// After the drag is exported, the move ordering is reset and press state
						// cleared, so later drag events from this press move nothing.
						transferHandler.exportAsDrag((JComponent) pressed.content(), new MouseDragEventSupport(e, pressed),
								TransferHandler.MOVE);
						tabContainer.clearMoveOrdering();
						tabContainer.addAllToMoveOrdering();
						tabContainer.revalidate();
						tabContainer.repaint();
						pressed = null;
						pressPoint = null;
						pressLocation = null;
					}
				} else {
					moveToXpos(e.getX());
				}
			}
		}
	}

	private void moveToXpos(int x) {
		int totalMovementX = pressPoint.x - x;
		int newX = pressLocation.x - totalMovementX;
		tabContainer.movePageToXpos(newX, pressed);
	}

	/**
	 * Bounds are those of the converted event's component, the container; with a height of 30, a y
	 * below -10 or above 40 counts as dragged out.
	 */
	private boolean isDraggedOut(MouseEvent e) {
		int padding = 10;
		return e.getY() < 0 - padding || e.getY() > e.getComponent().getHeight() + padding || e.getX() < 0 - padding
				|| e.getX() > e.getComponent().getWidth() + padding;
	}

}
