/*
 * Basic menu item delegate that also attaches the popup icon-slot layout with its listeners and
 * detaches it before the base listeners are removed.
 */
package se.pelrabex.mt.ui.laf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

public class PelrabexMenuItemUI extends BasicMenuItemUI {
	public static ComponentUI createUI(JComponent c) {
		return new PelrabexMenuItemUI();
	}

	@Override
	protected void installListeners() {
		super.installListeners();
		WindowsPopupIconLayout.install(menuItem);
	}

	@Override
	protected void uninstallListeners() {
		WindowsPopupIconLayout.uninstall(menuItem);
		super.uninstallListeners();
	}
}
