package se.pelrabex.mt.ui.laf;

import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToggleButtonUI;

/**
 * Flat toggle buttons with the frame of {@link PelrabexButtonUI}; a selected button is filled
 * with the selection color.
 */
public class PelrabexToggleButtonUI extends BasicToggleButtonUI {

    public static ComponentUI createUI(JComponent c) {
        return new PelrabexToggleButtonUI();
    }

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setRolloverEnabled(true);
        b.setOpaque(false);
        PelrabexButtonUI.updateBorder(b);
    }

    @Override
    public void update(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        ButtonModel model = b.getModel();
        if (b.isContentAreaFilled()) {
            if (model.isSelected() || (model.isPressed() && model.isArmed())) {
                g.setColor(UIColorScheme.PELRABEX_SELECTION_ACCENT);
            } else if (model.isRollover() && b.isEnabled()) {
                g.setColor(UIColorScheme.PELRABEX_SELECTION);
            } else {
                g.setColor(b.getBackground());
            }
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
        }
        paint(g, c);
    }

    /**
     * The fill above already shows the selected state.
     */
    @Override
    protected void paintButtonPressed(Graphics g, AbstractButton b) {
        // no extra painting
    }
}
