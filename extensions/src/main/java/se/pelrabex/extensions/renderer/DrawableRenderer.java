package se.pelrabex.extensions.renderer;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Draws single drawables on a target of type G.
 *
 * @param <G> the target, for example a Graphics2D
 */
public interface DrawableRenderer<G> extends Cloneable {

    /**
     * Draws the drawable within the bounds.
     *
     * @param transform        the transform of the target, may be null
     * @param colorTransformer transforms the transformable paints, may be null
     * @param borderPaint      replaces the paint of the border shapes, may be null
     * @param borderStroke     replaces the stroke of the border shapes, may be null
     * @param textPaint        replaces the transformable text paint, may be null
     */
    void render(G target, AffineTransform transform, Drawable drawable, Rectangle bounds, MTLanguage language,
            MTColorTransformer colorTransformer, Paint borderPaint, Stroke borderStroke, Paint textPaint);

    void setAttribute(String name, Object value) throws IllegalArgumentException;

    Object getAttribute(String name) throws IllegalArgumentException;

    boolean hasAttribute(String name);

    DrawableRenderer<G> clone() throws CloneNotSupportedException;
}
