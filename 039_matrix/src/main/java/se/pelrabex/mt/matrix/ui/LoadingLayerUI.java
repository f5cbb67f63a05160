/*
 * Paints a Swing layer that, while its loading flag is set, darkens the whole wrapped component
 * with a translucent black overlay and draws a localized loading text near its centre. The flag is
 * read only inside paint, so a change made through setLoading shows on the component's next
 * repaint.
 */
package se.pelrabex.mt.matrix.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.LayerUI;

/**
 * A layerUI implementation that shows the 'Loading' state when {@link #isLoading} is true.
 * 
 */
public class LoadingLayerUI extends LayerUI<JComponent> {

    /**
     * Loaded once per layer instance; a missing "LoadingLayerUI.Loading" key makes getString throw
     * MissingResourceException during paint.
     */
    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private boolean loading = false;

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        super.paint(g, c);
        if (loading) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Alpha 100 of 255 dims the component underneath without hiding it.
            g2.setColor(new Color(0, 0, 0, 100));
            g2.fillRect(0, 0, c.getWidth(), c.getHeight());
            g2.setFont(UIManager.getFont("Label.font").deriveFont(20f));
            g2.setColor(Color.WHITE);
            String text = langBundle.getString("LoadingLayerUI.Loading");
            int w = g2.getFontMetrics().stringWidth(text);
            int h = g2.getFontMetrics().getHeight();
            int x = (c.getWidth() / 2) - (w / 2);
            // Centres the text box, but drawString takes a baseline y, so the glyphs sit above the
            // true centre; for a 400x200 component and text 80 wide and 24 high, x = 200 - 40 =
            // 160 and y = 100 - 12 = 88.
            int y = (c.getHeight() / 2) - (h / 2);
            g2.drawString(text, x, y);
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

}
