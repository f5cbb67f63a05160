package se.pelrabex.mt.drawable.icon;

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
import se.pelrabex.extensions.type.EdgeType;

/**
 * Icon for an edge type that recolours the drawable and its stroke using the colour scheme's
 * settings for that edge type.
 */
public class EdgeTypeDrawableIcon extends DrawableIcon {

    private final EdgeType edgeType;

    EdgeTypeDrawableIcon(MTStore store, DrawableRenderer renderer, Drawable drawable, Dimension size, EdgeType edgeType) {
        super(store, renderer, drawable, size);
        this.edgeType = edgeType;
    }

    @Override
    protected MTColorTransformer getColorTransformer() {
        // Unused by painting here, because renderDrawable is overridden and builds its own
        // transformer.
        return null;
    }

    @Override
    protected void renderDrawable(Graphics2D g2, int x, int y, boolean shadow) {
        // Unlike the base class, no one-pixel shift is applied for a border.
        Rectangle bounds = getDrawableBounds(new Rectangle(x, y, getIconWidth(), getIconHeight()), shadow);
        // The store's current repository must be present, since its colour scheme is read on every
        // paint.
        MTColorScheme colorScheme = store.getCurrentRepository().getCurrentColorScheme();
        Color strokeColor = colorScheme == null ? null : colorScheme.getStrokeColor(edgeType);
        Stroke stroke = colorScheme == null ? null : colorScheme.getStroke(edgeType);
        MTColorTransformer tr = null;
        if (strokeColor != null) {
            final Color c = strokeColor;
            // A solid-colour transformer that maps every paint to the scheme's stroke color, so
            // the whole drawable is drawn in that single colour.
            tr = new MTColorTransformer() {

                @Override
                public MTColorTransformer.Type getType() {
                    return MTColorTransformer.Type.SOLID_COLOR;
                }

                @Override
                public Color getBaseColor() {
                    return c;
                }

                @Override
                public Color transformColor(Color paint) {
                    return c;
                }
            };
        }
        // With no colour scheme, or no stroke color for this edge type, the drawable is rendered
        // with no transformer and null border colour and stroke.
        renderer.render(g2, null, drawable, bounds, store.getCurrentLanguage(), tr, strokeColor, stroke, null);
    }

}
