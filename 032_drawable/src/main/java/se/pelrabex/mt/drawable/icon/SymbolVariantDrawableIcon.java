/*
 * Icon for a symbol variant that fits the drawable to the variant's default width-to-height ratio
 * inside the icon. Colours, the border stroke and the border colour come from the colour scheme of
 * the store's current repository for that variant. No shadow is drawn.
 */
package se.pelrabex.mt.drawable.icon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.SymbolVariant;

public class SymbolVariantDrawableIcon extends DrawableIcon {

    /**
     * Ratio difference up to which the drawable is treated as matching the icon's shape and just
     * padded.
     */
    private static final float RATIO_TRESHOLD = 0.1f;

    private SymbolVariant variant;
    private float sizeRatio = 1.0f;
    /**
     * Variants narrower than this ratio are scaled to a height of icon height / MAX_RATIO rather
     * than filling the icon.
     */
    private final static float MAX_RATIO = 5.0f / 3.0f;

    SymbolVariantDrawableIcon(MTStore store, DrawableRenderer renderer, Drawable drawable, Dimension size, SymbolVariant variant) {
        super(store, renderer, drawable, size);
        setVariant(variant);
    }

    @Override
    protected MTColorTransformer getColorTransformer() {
        MTColorScheme colorScheme = null;
        // Null repository, null colour scheme or null variant all fall through to a null
        // transformer.
        if (store.getCurrentRepository() != null) {
            colorScheme = store.getCurrentRepository().getCurrentColorScheme();
        }
        if (colorScheme != null && variant != null) {
            return colorScheme.getTransformer(variant);
        } else {
            return null;
        }
    }

    @Override
    protected Rectangle getDrawableBounds(Rectangle iconBounds, boolean shadow) {
        Rectangle bounds;
        // Example: icon 30x30 and variant ratio 4/3 give height round(30 / 1.667) = 18 and width
        // round(18 * 1.333) = 24. The drawable is then centred at offset (3, 6). The centring
        // differences use integer division before rounding.
        if (sizeRatio < MAX_RATIO) {
            Rectangle copy = new Rectangle();
            copy.height = Math.round(iconBounds.height / MAX_RATIO);
            copy.width = Math.round(copy.height * this.sizeRatio);
            copy.y = iconBounds.y + Math.round((iconBounds.height - copy.height) / 2);
            copy.x = iconBounds.x + Math.round((iconBounds.width - copy.width) / 2);
            bounds = copy;
        } else {
            float originalRatio = (float) iconBounds.width / iconBounds.height;
            // Variant wider than the icon: full width, height cut to match. Example: ratio 2.0 in
            // a 30x30 icon gives height 15 at y offset 7.
            if (sizeRatio - originalRatio > RATIO_TRESHOLD) {
                Rectangle copy = new Rectangle();
                copy.width = iconBounds.width;
                copy.height = (int) (copy.width / sizeRatio);
                copy.x = iconBounds.x;
                copy.y = iconBounds.y + (iconBounds.height - copy.height) / 2;
                bounds = copy;
            } else if (originalRatio - sizeRatio > RATIO_TRESHOLD) {
                Rectangle copy = new Rectangle();
                copy.height = iconBounds.height;
                copy.width = (int) (copy.height * this.sizeRatio);
                copy.y = iconBounds.y;
                copy.x = iconBounds.x + (iconBounds.width - copy.width) / 2;
                bounds = copy;
            } else {
                // Ratios within the threshold: fill the icon less a 2-pixel margin on every side.
                int padding = 2;
                bounds = new Rectangle(iconBounds.x + padding, iconBounds.y + padding, iconBounds.width - 2 * padding, iconBounds.height - 2 * padding);
            }
        }
        return bounds;
    }

    @Override
    protected Stroke getBorderStroke() {
        MTColorScheme colorScheme = null;
        if (store.getCurrentRepository() != null) {
            colorScheme = store.getCurrentRepository().getCurrentColorScheme();
        }
        if (colorScheme != null && variant != null) {
            Stroke stroke = colorScheme.getBorderStroke(variant);
            // Any border stroke in the scheme is replaced by a 1-pixel BasicStroke at icon size,
            // and a non-null result makes renderDrawable shift the bounds one pixel right.
            if (stroke != null) {
                return new BasicStroke(1.0f);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    protected Color getBorderColor() {
        MTColorScheme colorScheme = null;
        if (store.getCurrentRepository() != null) {
            colorScheme = store.getCurrentRepository().getCurrentColorScheme();
        }
        if (colorScheme != null && variant != null) {
            return colorScheme.getBorderColor(variant);
        } else {
            return null;
        }
    }

    private void setVariant(SymbolVariant variant) {
        this.variant = variant;
        // Reads the default size at once, so the variant must not be null; the ratio is computed
        // only here.
        Dimension defaultSize = variant.getDefaultSize();
        this.sizeRatio = (float) defaultSize.width / defaultSize.height;
    }

    /**
     * No shadow is drawn for symbol variant icons.
     * @param g2 graphics
     * @param x x
     * @param y y
     */
    @Override
    protected void renderShadow(Graphics2D g2, int x, int y) {
        //noop
    }

}
