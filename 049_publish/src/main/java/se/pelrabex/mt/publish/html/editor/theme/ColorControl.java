/*
 * Edits one color entry of a theme part, stored under a key as a hex string. A ChooseColorLabel
 * swatch shows the color. Picking a new color fires a "selectedColor" change that stores the hex
 * form. updateControl reads the stored string back into currentColor and the swatch. currentColor
 * is what the swatch paints, so both paths must keep it in step with the stored value.
 */
package se.pelrabex.mt.publish.html.editor.theme;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.pelrabex.mt.publish.html.editor.ChooseColorLabel;
import se.pelrabex.mt.publish.html.theme.ThemePart;
import se.pelrabex.mt.tools.colors.Colors;

public class ColorControl extends ThemeControl {

    private ChooseColorLabel label;
    private String key;
    private Color defaultColor;
    private Color currentColor;

    public ColorControl(ThemePart theme, String title, String key, Color defaultColor) {
        super(theme, title);
        this.key = key;
        this.defaultColor = defaultColor;
        updateControl();
    }

    @Override
    protected JComponent createControl() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        label = new ChooseColorLabel(defaultColor, Color.BLACK) {

            @Override
            protected void paintComponent(Graphics g) {
                // Fills the whole label with currentColor at full opacity, on a copy of the
                // graphics so the composite does not carry over into later painting.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
                g2.setColor(currentColor);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        // Eight spaces give the swatch its width; the text itself is never drawn, since
        // paintComponent only fills the rectangle.
        label.setText("        ");
        label.addPropertyChangeListener("selectedColor", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                currentColor = (Color) evt.getNewValue();
                setValue(key, Colors.toHexString(currentColor));
            }
        });
        panel.add(label);
        return panel;
    }

    @Override
    protected void resetToDefault() {
        // Writes the default first and then reads it back, so the swatch shows the value as it was
        // stored.
        setValue(key, Colors.toHexString(defaultColor));
        updateControl();
    }

    @Override
    protected void updateControl() {
        currentColor = Colors.fromHexString(getValue(key));
        label.setColor(currentColor);
    }
}
