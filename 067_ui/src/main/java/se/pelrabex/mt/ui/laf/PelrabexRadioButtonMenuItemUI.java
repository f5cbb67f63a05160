/*
 * Radio button menu item delegate that attaches the popup icon-slot layout along with its
 * listeners and detaches it before the base listeners are removed. Before the basic text painting
 * runs, it sets the orange label color for a selected, enabled item that uses the slot.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRadioButtonMenuItemUI;

public class PelrabexRadioButtonMenuItemUI extends BasicRadioButtonMenuItemUI {
	public static ComponentUI createUI(JComponent c) {
		return new PelrabexRadioButtonMenuItemUI();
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

	@Override
	protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text) {
		WindowsPopupIconLayout.setSelectedLabelColor(g, menuItem);
		super.paintText(g, menuItem, textRect, text);
	}
}
