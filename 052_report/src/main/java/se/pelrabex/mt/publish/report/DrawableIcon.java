/*
 * A Swing Icon that paints a Drawable through a DrawableRenderer into a fixed-size box. Each paint
 * works on a copy of the Graphics with antialiasing on. It picks a color transformer from the
 * current repository's color scheme for the symbol variant and shrinks the box by one pixel on
 * each side. It then narrows the box to the wanted width-to-height ratio, centered. Nothing is
 * painted when the drawable or the renderer is null.
 */
package se.pelrabex.mt.publish.report;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * <strong>Internal use only!</strong> provides common functionality for publish engines.
 */
public class DrawableIcon implements Icon {
    /**
     * Smallest difference between wanted and available width/height ratio that triggers a bounds
     * adjustment; smaller differences leave the box as is.
     */
    private final static float RATIO_TRESHOLD = 0.1f;
    private final static int PADDING = 1;
    private MTStore store;
    private DrawableRenderer<Graphics2D> renderer;
    private Dimension size;
    private Drawable drawable;
    private SymbolVariant variant;
    /**
     * Wanted width divided by height of the painted area, compared against the padded box in
     * adjustBounds.
     */
    private float sizeRatio = 1f;

    public DrawableIcon(MTStore store, DrawableRenderer renderer, Drawable drawable, Dimension size, float defaultSizeRatio, SymbolVariant variant) {
        this.store = store;
        this.renderer = renderer;
        this.drawable = drawable;
        this.size = size;
        this.sizeRatio = defaultSizeRatio;
        this.variant = variant;
    }

    @Override
    public int getIconHeight() {
        return this.size.height;
    }

    @Override
    public int getIconWidth() {
        return this.size.width;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Works on a copy so the rendering hints and the final dispose do not affect the caller's
        // Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        MTColorScheme colorScheme = store.getCurrentRepository().getCurrentColorScheme();
        MTColorTransformer transf = null;
        // The transformer stays null when there is no current color scheme or no variant, and is
        // passed to the renderer as null.
        if (colorScheme != null && variant != null) {
            transf = colorScheme.getTransformer(variant);
        }

        if (this.drawable != null && this.renderer != null) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Example: a 16 by 16 icon painted at (0, 0) gives bounds (1, 1, 14, 14).
            Rectangle bounds = new Rectangle(x + PADDING,
                    y + PADDING,
                    this.getIconWidth() - (2 * PADDING),
                    this.getIconHeight() - (2 * PADDING));
            bounds = adjustBounds(bounds, sizeRatio);

            this.renderer.render(g2, null,
                    this.drawable,
                    bounds,
                    store.getCurrentLanguage(),
                    transf, null, null, null);
        }
        // Releases the copy made at the start; the caller's Graphics is left untouched.
        g2.dispose();

    }

    /**
     * Both ratios are width over height. Example with a 14 by 14 box (ratio 1.0): wanted 2.0 gives
     * width 14, height 7, moved down (14 - 7) / 2 = 3. Wanted 0.5 gives height 14, width 7, moved
     * right 3. Wanted 1.05 is within the threshold and leaves the box unchanged.
     */
    private Rectangle adjustBounds(Rectangle original, float ratio) {

        float originalRatio = (float) original.width / original.height;

        if(ratio - originalRatio > RATIO_TRESHOLD) {
            //height dominant
            Rectangle copy = new Rectangle();
            copy.width = original.width;
            // The int cast truncates, so the fitted side can be up to one pixel short of the exact
            // ratio.
            copy.height = (int) (copy.width / ratio);
            copy.x = original.x;
            copy.y = original.y + (original.height - copy.height) / 2;
            return copy;
        } else if(originalRatio - ratio > RATIO_TRESHOLD) {
            //width dominant
            Rectangle copy = new Rectangle();
            copy.height = original.height;
            copy.width = (int) (copy.height * ratio);
            copy.y = original.y;
            copy.x = original.x + (original.width - copy.width) / 2;
            return copy;
        } else {
            //don't need to change
            return original;
        }
    }

}
