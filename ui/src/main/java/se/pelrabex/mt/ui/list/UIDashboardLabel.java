package se.pelrabex.mt.ui.list;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * A label for the dashboard lists whose text is drawn in its own color while it is disabled,
 * instead of the embossed look of the look and feel.
 */
public class UIDashboardLabel extends JLabel {

    private Color disabledForeground;

    public UIDashboardLabel() {
        this("");
    }

    public UIDashboardLabel(String text) {
        super(text);
    }

    @Override
    public void updateUI() {
        setUI(new DashboardLabelUI());
    }

    /**
     * @param color the text color while disabled, or null for the look and feel's
     */
    public void setDisabledForeground(Color color) {
        this.disabledForeground = color;
        repaint();
    }

    private class DashboardLabelUI extends BasicLabelUI {

        @Override
        protected void paintDisabledText(JLabel l, Graphics g, String s, int textX, int textY) {
            if (disabledForeground == null) {
                super.paintDisabledText(l, g, s, textX, textY);
            } else {
                g.setColor(disabledForeground);
                g.drawString(s, textX, textY);
            }
        }
    }
}
