/*
 * Draws an entity as a single rectangle equal to the given bounds, stroked black with a 1-pixel
 * stroke; other paint modes go to the superclass.
 */
package se.pelrabex.mt.infomodeling.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

import se.pelrabex.extensions.drawable.Drawable;

public class InfoEntityDrawable extends AbstractDrawable {

    @Override
    public String getId() {
        return "entity-drawable";
    }

    @Override
    public Shape getShape(int index, Rectangle bounds) {
        // The caller's own Rectangle instance is returned, so the shape always matches whatever
        // bounds are passed.
        return bounds;
    }

    @Override
    public int getShapeCount(Rectangle bounds) {
        return 1;
    }

    @Override
    public Stroke getStroke(int index) {
        return new BasicStroke(1f);
    }

    @Override
    public boolean isPaintTransformable(Drawable.PaintMode paintMode, int index) {
        // The black stroke paint is never transformed with the shape.
        return false;
    }

    @Override
    public Paint getPaint(Drawable.PaintMode paintMode, int index, Rectangle bounds) {
        if (paintMode == Drawable.PaintMode.STROKE) {
            return Color.BLACK;
        } else {
            return super.getPaint(paintMode, index, bounds);
        }
    }


}
