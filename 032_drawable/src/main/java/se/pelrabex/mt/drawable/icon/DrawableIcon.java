/*
 * Paints a Drawable as a Swing Icon by handing it to a DrawableRenderer with the icon's rectangle,
 * the store's current language and optional colour transformer and border settings. Subclasses
 * change the result only through the protected hooks for bounds, colour transformer, shadow,
 * border stroke and border colour. The renderer can be replaced after construction, and painting
 * is skipped when either the drawable or the renderer is null.
 */
package se.pelrabex.mt.drawable.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTStore;

class DrawableIcon implements Icon {

    protected MTStore store;
    protected DrawableRenderer<Graphics2D> renderer;
    protected Dimension size;
    protected Drawable drawable;

    DrawableIcon(MTStore store, DrawableRenderer renderer, Drawable drawable, Dimension size) {
        this.store = store;
        this.renderer = renderer;
        this.drawable = drawable;
        this.size = size;
    }


    public void setRenderer(DrawableRenderer<Graphics2D> renderer) {
        this.renderer = renderer;
    }

    @Override
    public int getIconHeight() {
        return size.height;
    }

    @Override
    public int getIconWidth() {
        return size.width;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Works on a copy of the caller's Graphics and disposes it at the end, so hint changes
        // never reach the component's own Graphics.
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (drawable != null && renderer != null) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            renderShadow(g2, x, y);
            // The shadow flag is always false here; subclasses that receive it in
            // getDrawableBounds can use it to size a shadow pass differently.
            renderDrawable(g2, x, y, false);
        }

        g2.dispose();
    }

    protected void renderDrawable(Graphics2D g2, int x, int y, boolean shadow) {
        // The store must be set when painting with a drawable and renderer, because the current
        // language is read from it for every paint.
        Rectangle bounds = getDrawableBounds(new Rectangle(x, y, getIconWidth(), getIconHeight()), shadow);
        if (getBorderStroke() != null) {
            //shift the bounds one pixel to the right when a border is drawn
            bounds = new Rectangle(bounds.x + 1, bounds.y, bounds.width - 1, bounds.height);
        }
        renderer.render(g2, null, drawable, bounds, 
                store.getCurrentLanguage(), getColorTransformer(), getBorderColor(),
                getBorderStroke(), null);
    }

    /**
     * Default bounds fill the whole icon; subclasses return a smaller or centred rectangle.
     */
    protected Rectangle getDrawableBounds(Rectangle iconBounds, boolean shadow) {
        return iconBounds;
    }

    protected MTColorTransformer getColorTransformer() {
        return null;
    }

    /**
     * Default paints no shadow; called before the drawable so a shadow would lie underneath it.
     */
    protected void renderShadow(Graphics2D g2, int x, int y) {
        //noop
    }

    protected Stroke getBorderStroke() {
        return null;
    }

    protected Color getBorderColor() {
        return null;
    }

}
