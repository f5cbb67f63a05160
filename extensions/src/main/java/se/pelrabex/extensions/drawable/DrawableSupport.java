package se.pelrabex.extensions.drawable;

import java.awt.Paint;
import java.awt.Stroke;
import java.io.InputStream;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTEdgePath;

/**
 * Service with the standard drawables that drawable factories build on.
 */
public interface DrawableSupport {

    Drawable createSVGDrawable(InputStream svgInputStream);

    /**
     * @return a drawable that draws nothing
     */
    Drawable createNullDrawable();

    Drawable createDefaultEdgeDrawable(Paint paint, Stroke stroke, boolean arrowAtStart, boolean arrowAtEnd);

    Drawable createDefaultEdgeDrawable(MTEdgePath edgePath, Paint paint, Stroke stroke, boolean arrowAtStart,
            boolean arrowAtEnd);

    Drawable createIconDrawable(Icon icon, Icon... icons);
}
