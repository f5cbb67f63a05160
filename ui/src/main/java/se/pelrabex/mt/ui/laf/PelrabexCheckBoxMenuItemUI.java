/*
 * Check box menu items hand part of their handling to WindowsPopupIconLayout. It is installed
 * together with the listeners and removed before the basic listeners go, and it is given the
 * graphics before the basic text painting runs.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxMenuItemUI;

/**
 * Check box menu items laid out and colored like the other menu items of the look and feel.
 */
public class PelrabexCheckBoxMenuItemUI extends BasicCheckBoxMenuItemUI {

    public static ComponentUI createUI(JComponent c) {
        return new PelrabexCheckBoxMenuItemUI();
    }

    @Override
    protected void installListeners() {
        super.installListeners();
        WindowsPopupIconLayout.install(menuItem);
    }

    @Override
    protected void uninstallListeners() {
        // Uninstalling reverses the install order, so the helper is detached before the basic
        // listeners it was added after.
        WindowsPopupIconLayout.uninstall(menuItem);
        super.uninstallListeners();
    }

    @Override
    protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text) {
        WindowsPopupIconLayout.setSelectedLabelColor(g, menuItem);
        super.paintText(g, menuItem, textRect, text);
    }
}
