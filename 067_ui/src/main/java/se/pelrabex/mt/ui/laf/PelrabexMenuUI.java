/*
 * Styles a menu that sits directly in a menu bar with menu-bar colours, a hover background, and a
 * border whose line colour follows whether its window is active. A hierarchy listener added in
 * installDefaults does the work on each ancestry change. It tracks the menu's current window and
 * applies the bar styling. The window listener attached to that window then swaps between the two
 * borders. uninstallDefaults removes the hierarchy, window and mouse listeners again.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Window;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuUI;

import se.pelrabex.mt.ui.UISwingUtils;

public class PelrabexMenuUI extends BasicMenuUI {
	
	/**
	 * Both borders draw top, left and right lines but no bottom line, plus the same padding, so
	 * only the colour differs and switching them never changes the menu's size.
	 */
	private final Border activeBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 1, 0, 1, UIColorScheme.PELRABEX_POPUP_BORDER_COLOR), 
				BorderFactory.createEmptyBorder(8, 9, 8, 9)
			);
	
	private final Border inactiveBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 1, 0, 1, UIColorScheme.PELRABEX_WINDOW_HEADER_INACTIVE), 
				BorderFactory.createEmptyBorder(8, 9, 8, 9)
			);
	
	public static ComponentUI createUI(JComponent c) {
		return new PelrabexMenuUI();
	}
	
	private HierarchyListener hierarchyListener;
	/**
	 * The window that windowListener is currently attached to, or null when it is attached to
	 * none.
	 */
	private Window topWindow;
	private MouseListener mouseListener;
	protected void installDefaults() {
		super.installDefaults();
		// Runs on every hierarchy change. After it detaches from a window the menu has left,
		// topWindow is null, so the new window is only picked up on a later hierarchy event.
		hierarchyListener = e -> {
			if (topWindow == null) {
				topWindow = SwingUtilities.getWindowAncestor(menuItem);
				if (topWindow != null) {
					topWindow.addWindowListener(windowListener);
				}
			} else {
				if (SwingUtilities.getWindowAncestor(menuItem) != topWindow) {
					topWindow.removeWindowListener(windowListener);
					topWindow = null;
				}
			}
			
			// Only top-level menus in a bar get this styling; submenus inside popups keep the
			// basic defaults.
			if (menuItem.getParent() instanceof JMenuBar) {
				setActiveBorder();
				
				selectionBackground = UIColorScheme.PELRABEX_MENU_BAR_ITEM_BACKGROUND_SELECTED;
				selectionForeground = UIColorScheme.PELRABEX_MENU_BAR_ITEM_FOREGROUND_SELECTED;
				menuItem.setBackground(UIColorScheme.PELRABEX_MENU_BAR_BACKGROUND);
				menuItem.setForeground(UIColorScheme.PELRABEX_MENU_BAR_ITEM_FOREGROUND);
				// This block runs again on each hierarchy event, so the previous hover listener is
				// removed first to keep a single one; removing a null listener has no effect.
				menuItem.removeMouseListener(mouseListener);
				menuItem.addMouseListener(mouseListener = new MouseAdapter() {
					public void mouseEntered(MouseEvent e) {
						// Hover changes the background only while the window counts as active; on
						// exit the inactive colour is used otherwise.
						if (isActive()) {
							menuItem.setBackground(UIColorScheme.PELRABEX_MENU_BAR_BACKGROUND_HOVER);	
						}
					}
					
					public void mouseExited(MouseEvent e) {
						if (isActive()) {
							menuItem.setBackground(UIColorScheme.PELRABEX_MENU_BAR_BACKGROUND);
						} else {
							if (menuItem != null) {
								menuItem.setBackground(UIColorScheme.PELRABEX_MENU_BAR_BACKGROUND_INACTIVE);
							}
						}
					}
				});
			}
		};
		menuItem.addHierarchyListener(hierarchyListener);
        menuItem.setBorderPainted(true);
	}
	
	protected void uninstallDefaults() {
		super.uninstallDefaults();
		
		menuItem.removeHierarchyListener(hierarchyListener);
		if (topWindow != null) {
			topWindow.removeWindowListener(windowListener);
		}
		if (mouseListener != null) {
			menuItem.removeMouseListener(mouseListener);
		}
	}
	
	/**
	 * A window showing a dialog still counts as active, so an open dialog doesn't dim the menu; a
	 * menu outside any window is inactive.
	 */
	private boolean isActive() {
		if (menuItem == null) {
			return false;
		}
		Window w = SwingUtilities.getWindowAncestor(menuItem);
		return w != null && (w.isActive() || UISwingUtils.isShowingDialog(w));
	}
	
	private void setActiveBorder() {
		if (menuItem.getParent() instanceof JMenuBar) {
			menuItem.setBorder(activeBorder);
		} else {
			menuItem.setBorder(activeBorder);
		}
	}
	
	private void setInactiveBorder() {
		menuItem.setBorder(inactiveBorder);
	}
	
	/**
	 * Only swaps borders; the background colours are left to the mouse listener.
	 */
	private final WindowAdapter windowListener = new WindowAdapter() {
		
		@Override
		public void windowActivated(WindowEvent e) {
			setActiveBorder();
		}
		
		@Override
		public void windowDeactivated(WindowEvent e) {
			if (UISwingUtils.isShowingDialog(e.getWindow())) {
				// do not change when showing a dialog
				setActiveBorder();
			} else {
				setInactiveBorder();
			}
		}

	};
	
}
