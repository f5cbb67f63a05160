/*
 * A clickable color swatch. Pressing it while it is enabled opens a color chooser that starts at
 * the current color. A chosen color is stored, repainted and announced as a "selectedColor"
 * property change. Painting fills the whole label with the color, or with light gray when the
 * label is disabled.
 */
package se.pelrabex.mt.publish.html.editor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.colors.UIColorChooser;

public class ChooseColorLabel extends JLabel {

    /**
     * Fill color and the only state the swatch paints; it changes only through setColor.
     */
    private Color color;

    public ChooseColorLabel() {
        // Defaults to a white swatch with a black one-pixel line border.
        this(Color.WHITE, Color.BLACK);
    }

    public ChooseColorLabel(Color color, Color borderColor) {
        this.color = color;
        setBorderColor(borderColor);
        setOpaque(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (isEnabled()) {
                    // The chooser is parented to this label's window; a null result leaves the
                    // current color unchanged.
                    Color c = UIColorChooser.showDialog(SwingUtilities.getWindowAncestor(ChooseColorLabel.this), "", ChooseColorLabel.this.color);
                    if (c != null) {
                        setColor(c);
                    }
                }
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
            // A null cursor falls back to the parent's cursor, so the hand only shows when a click
            // would open the chooser.
            setCursor(null);
        }
        repaint();
    }

    public void setBorderColor(Color color) {
        setBorder(BorderFactory.createLineBorder(color));
    }

    public void setColor(Color color) {
        Color oldColor = this.color;
        this.color = color;
        repaint();
        // Listeners receive the old and new colors; Component.firePropertyChange sends no event
        // when both are non-null and equal.
        firePropertyChange("selectedColor", oldColor, color);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Draws on a copy of the graphics so the composite and color changes don't leak into later
        // painting; super.paintComponent is not called, so the label's own text and icon are not
        // painted here.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
        g2.setColor(isEnabled() ? color : Color.LIGHT_GRAY);
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.dispose();
    }

}
