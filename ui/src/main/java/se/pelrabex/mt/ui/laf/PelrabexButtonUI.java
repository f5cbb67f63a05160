package se.pelrabex.mt.ui.laf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Flat buttons: a thin frame, orange for the default button of the window, and a light fill
 * on rollover and press.
 */
public class PelrabexButtonUI extends BasicButtonUI {

    /**
     * Marks the frames set by this UI, so a border set by the application is never replaced.
     */
    private static class ButtonBorder extends CompoundBorder implements UIResource {
        ButtonBorder(Border outside, Border inside) {
            super(outside, inside);
        }
    }

    public static ComponentUI createUI(JComponent c) {
        return new PelrabexButtonUI();
    }

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setRolloverEnabled(true);
        b.setOpaque(false);
        updateBorder(b);
    }

    /**
     * Sets the frame of a button: orange for the default button of its root pane, gray for the
     * others and light gray while disabled. A border set by the application is kept.
     */
    public static void updateBorder(AbstractButton b) {
        if (b.getBorder() != null && !(b.getBorder() instanceof UIResource)) {
            return;
        }
        Color color;
        if (!b.isEnabled()) {
            color = UIColorScheme.PELRABEX_BUTTON_BORDER_INACTIVE;
        } else if (b instanceof JButton button && button.isDefaultButton()) {
            color = UIColorScheme.PELRABEX_BUTTON_DEFAULT_BUTTON_BORDER_COLOR;
        } else {
            color = UIColorScheme.PELRABEX_BUTTON_BORDER_COLOR;
        }
        Insets m = b.getMargin();
        Border inside = m == null ? BorderFactory.createEmptyBorder(2, 14, 2, 14)
                : BorderFactory.createEmptyBorder(m.top, m.left, m.bottom, m.right);
        b.setBorder(new ButtonBorder(BorderFactory.createLineBorder(color), inside));
        b.repaint();
    }

    @Override
    public void update(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        ButtonModel model = b.getModel();
        if (b.isContentAreaFilled()) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (model.isPressed() && model.isArmed()) {
                g2.setColor(UIColorScheme.PELRABEX_SELECTION_ACCENT);
            } else if (model.isRollover() && b.isEnabled()) {
                g2.setColor(UIColorScheme.PELRABEX_SELECTION);
            } else {
                g2.setColor(b.getBackground());
            }
            g2.fillRect(0, 0, c.getWidth(), c.getHeight());
            g2.dispose();
        }
        paint(g, c);
    }
}
