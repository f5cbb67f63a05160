/*
 * Paints a menu bar whose background shows whether its window is active or showing a dialog. It
 * puts the active or inactive scheme color on the bar and its direct children.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Window;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuBarUI;

import se.pelrabex.mt.ui.UISwingUtils;

public class PelrabexMenuBarUI extends BasicMenuBarUI {

    public static ComponentUI createUI(JComponent x) {
        return new PelrabexMenuBarUI();
    }
    
    @Override
    public void update(Graphics g, JComponent c) {
        final Window w = SwingUtilities.getWindowAncestor(c);
        
        // Without a window ancestor the colors are left unchanged. The background is set before
        // super.update so the fill uses it.
        if (w != null && (w.isActive() || UISwingUtils.isShowingDialog(w))) {
            setBackgroundAll(c, UIColorScheme.PELRABEX_MENU_BAR_BACKGROUND);
        } else if (w != null) {
            setBackgroundAll(c, UIColorScheme.PELRABEX_MENU_BAR_BACKGROUND_INACTIVE);
        }
        
        super.update(g, c);
    }
    
    private void setBackgroundAll(JComponent c, Color color) {
        c.setBackground(color);
        Stream.of(c.getComponents()).forEach(child -> child.setBackground(color));
    }
}
