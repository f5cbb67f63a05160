/*
 * Lets the user pick a texture for one theme part entry from the textures ThemeRollerImageFactory
 * lists. The combo box holds texture keys while the stored value is a texture name, so writes go
 * through getTextureName and reads through getTextureKey. A selection stores the name and calls
 * updateControl, which reselects the matching key and repaints the preview. reactToChange stops
 * that reselection from firing the listener again. TextureLabel draws the preview from whatever
 * key the combo box holds when it paints.
 */
package se.pelrabex.mt.publish.html.editor.theme;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.publish.html.theme.ThemePart;
import se.pelrabex.mt.publish.html.theme.themeroller.ThemeRollerImageFactory;

public class TextureControl extends ThemeControl {

    private boolean reactToChange = true;
    private JLabel label;
    private JComboBox cbTexture;
    private String key;
    /**
     * A texture key, not a name; it is converted to a name when stored.
     */
    private String defaultTexture;

    public TextureControl(ThemePart theme, String title, String key, String defaultTexture) {
        super(theme, title);
        this.key = key;
        this.defaultTexture = defaultTexture;
        updateControl();
    }

    @Override
    protected JComponent createControl() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(label = new TextureLabel());
        cbTexture = new JComboBox();
        cbTexture.setModel(new DefaultComboBoxModel(
                ThemeRollerImageFactory.getTextureKeys().toArray()));
        cbTexture.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (reactToChange) {
                    // A change of selection also fires DESELECTED for the old item; only the newly
                    // selected one is stored.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        String textureKey = (String) e.getItem();
                        setValue(key, ThemeRollerImageFactory.getTextureName(textureKey));
                        updateControl();
                    }
                }
            }
        });
        panel.add(cbTexture);

        return panel;
    }

    @Override
    protected void resetToDefault() {
        setValue(key, ThemeRollerImageFactory.getTextureName(defaultTexture));
        updateControl();
    }

    @Override
    protected void updateControl() {
        reactToChange = false;
        String textureName = getValue(key);
        cbTexture.setSelectedItem(ThemeRollerImageFactory.getTextureKey(textureName));
        label.repaint();
        reactToChange = true;
    }
    
    private class TextureLabel extends JLabel {

        /**
         * Key of the image last loaded into texture, so the resource is read again only when the
         * selection changes.
         */
        private String textureKey;
        private BufferedImage texture;

        public TextureLabel() {
            setText("        ");
            setOpaque(true);
            setBorder(BorderFactory.createLineBorder(Color.BLACK));
        }

        @Override
        protected void paintComponent(Graphics g) {
            String name = (String) cbTexture.getSelectedItem();
            try {
                if (textureKey == null || !textureKey.equals(name)) {
                    textureKey = name;
                    String path = ThemeRollerImageFactory.getTexturePath(textureKey);

                    // A missing resource gives a null stream, and ImageIO.read then throws
                    // IllegalArgumentException, which the catch below logs.
                    InputStream in = getClass().getResourceAsStream(path);
                    try {
                        texture = ImageIO.read(in);
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                }
                Graphics2D g2 = (Graphics2D) g;
                // Light gray shows through any transparent parts of the texture.
                g2.setColor(Color.LIGHT_GRAY);
                g2.fillRect(0, 0, getWidth(), getHeight());
                // Each tile is as wide as the image and as tall as the label, so the image repeats
                // only across and is scaled to the label's height.
                g2.setPaint(new TexturePaint(texture, new Rectangle(0, 0, texture.getWidth(), getHeight())));
                g2.fillRect(0, 0, getWidth(), getHeight());
            } catch (Exception e) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            }
        }
    }
}
