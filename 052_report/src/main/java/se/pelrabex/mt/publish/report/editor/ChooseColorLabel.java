/*
 * Shows a color as a filled swatch that opens a color chooser when pressed while enabled. The
 * chosen color is stored and announced as a "selectedColor" property change, and a disabled label
 * paints light gray.
 */
package se.pelrabex.mt.publish.report.editor;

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

/**
 * A clickable label for choosing colors. Displays a dialog when clicked.
 *
 */
public class ChooseColorLabel extends JLabel {

    /**
     * The color painted over the whole label and passed to the chooser as its starting choice.
     */
    private Color color;

    public ChooseColorLabel() {
        this(Color.WHITE, Color.BLACK);
    }

    public ChooseColorLabel(Color initialColor, Color borderColor) {
        this.color = initialColor;
        setBorderColor(borderColor);
        setOpaque(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Presses on a disabled label are ignored, matching the gray swatch painted in
                // that state.
                if (isEnabled()) {
                    Color newColor = UIColorChooser.showDialog(SwingUtilities.getWindowAncestor(ChooseColorLabel.this),
                            "", color);
                    // A null result from the chooser leaves the current color untouched.
                    if (newColor != null) {
                        setColor(newColor);
                    }
                }
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A null cursor makes the label use its parent's cursor instead of the hand.
        setCursor(enabled ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
        repaint();
    }

    public void setBorderColor(Color borderColor) {
        setBorder(BorderFactory.createLineBorder(borderColor));
    }

    public void setColor(Color newColor) {
        Color oldColor = this.color;
        this.color = newColor;
        repaint();
        // Swing sends no property change event when the old and new colors are equal and non-null.
        firePropertyChange("selectedColor", oldColor, newColor);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy of the Graphics so the composite and color set here do not affect later
        // painting; the label's text and icon are not drawn because super.paintComponent is not
        // called.
        Graphics2D g2 = (Graphics2D) g.create();
        // With SRC_OVER at full extra alpha, only the color's own alpha decides how much of the
        // background shows through.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        g2.setColor(isEnabled() ? color : Color.LIGHT_GRAY);
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.dispose();
    }
}
