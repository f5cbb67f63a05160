/*
 * Builds the drawables this package offers. SVG streams go through one shared loader and then a
 * factory, edges become a LineDrawable or a path-following EdgeDrawable, and icons become an
 * IconDrawable. When an SVG cannot be read, the caller gets the shared NullDrawable instead of an
 * exception.
 */
package se.pelrabex.mt.drawable;

import com.kitfox.svg.SVGException;

import java.awt.Paint;
import java.awt.Stroke;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.mt.drawable.svg.SVGDrawableFactory;
import se.pelrabex.mt.drawable.svg.SVGDrawableLoader;

/**
 * Default DrawableSupport implementation
 */
public class DrawableSupportImpl implements DrawableSupport {

    /**
     * One loader instance serves every createSVGDrawable call made on this object.
     */
    private SVGDrawableLoader svgLoader;

    public DrawableSupportImpl() {
        svgLoader = new SVGDrawableLoader();
    }

    @Override
    public Drawable createSVGDrawable(InputStream svgInputStream) {
        try {
            SVGDrawableFactory fac = new SVGDrawableFactory(svgLoader.createParts(svgInputStream));
            return fac.createDrawable();
        } catch (IOException | SVGException ex) {
            // Only IOException and SVGException are caught and logged at SEVERE; other runtime
            // exceptions still reach the caller.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to register SVG renderer", ex);
        }

        // Failure returns the same singleton that createNullDrawable returns.
        return NullDrawable.getInstance();
    }

    @Override
    public Drawable createNullDrawable() {
        return NullDrawable.getInstance();
    }

    @Override
    public Drawable createDefaultEdgeDrawable(Paint paint, Stroke stroke, boolean arrowAtStart, boolean arrowAtEnd) {
        // With no path, the LineDrawable draws a horizontal line across whatever bounds it is
        // later given.
        return new LineDrawable(paint, stroke, arrowAtStart, arrowAtEnd);
    }

    @Override
    public Drawable createDefaultEdgeDrawable(MTEdgePath edgePath, Paint paint, Stroke stroke, boolean arrowAtStart, boolean arrowAtEnd) {
        // EdgeDrawable throws IllegalArgumentException when the path has no control points.
        return new EdgeDrawable(edgePath, paint, stroke, arrowAtStart, arrowAtEnd);
    }

    @Override
    public Drawable createIconDrawable(Icon icon, Icon... icons) {
        return new IconDrawable(icon, icons);
    }
}
