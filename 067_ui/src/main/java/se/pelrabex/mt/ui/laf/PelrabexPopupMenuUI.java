/*
 * When a popup's invoker is a top-level menu in a menu bar, gives the popup a border with left,
 * right and bottom lines but no top line, so it joins the open menu's bottomless border above it.
 * A hierarchy listener re-checks the invoker on each hierarchy change, and uninstallDefaults
 * removes that listener.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.event.HierarchyListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

public class PelrabexPopupMenuUI extends BasicPopupMenuUI {
	
	public static ComponentUI createUI(JComponent c) {
		return new PelrabexPopupMenuUI();
	}
	
	private HierarchyListener hierarchyListener;
	public void installDefaults() {
		super.installDefaults();
		hierarchyListener = e -> {
			if (popupMenu.getInvoker() instanceof JMenu && popupMenu.getInvoker().getParent() instanceof JMenuBar) {
				popupMenu.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, UIColorScheme.PELRABEX_POPUP_BORDER_COLOR));
			}
		};
		popupMenu.addHierarchyListener(hierarchyListener);
	}
	
	protected void uninstallDefaults() {
		super.uninstallDefaults();
		popupMenu.removeHierarchyListener(hierarchyListener);
	}
}
