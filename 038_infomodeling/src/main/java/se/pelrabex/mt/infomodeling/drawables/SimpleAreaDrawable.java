/*
 * Outlines an area in black with two rectangles and no fill, leaving text paint to the superclass.
 */
package se.pelrabex.mt.infomodeling.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

import se.pelrabex.extensions.drawable.Drawable;

/**
 * A simple drawable that illustrates an area as a rectangle with a smaller
 * rectangle in its top left quarter.
 */
public class SimpleAreaDrawable extends AbstractDrawable {


    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
        switch (paintMode) {
            case FILL:
                return null;
            case STROKE:
                return Color.BLACK;
            case TEXT:
                return super.getPaint(paintMode, index, bounds);
            default:
                return null;
        }
    }

    @Override
    public boolean isPaintTransformable(Drawable.PaintMode paintMode, int index) {
        return false;
    }

    @Override
    public String getId() {
        return "area-simple-drawable";
    }

    @Override
    public Shape getShape(int index, Rectangle bounds) {
        // Index 0 is the full bounds, and every other index gets the inner rectangle.
        if (index == 0) {
            return bounds;
        } else {
            // The inner size uses integer division. Example: bounds (0,0,51,31) give an inner
            // rectangle of (0,0,25,15).
            return new Rectangle(bounds.x, bounds.y, bounds.width / 2, bounds.height / 2);
        }
    }

    @Override
    public int getShapeCount(Rectangle bounds) {
        // The count is two shapes regardless of the bounds.
        return 2;
    }

    @Override
    public Stroke getStroke(int index) {
        return new BasicStroke(1f);
    }
}
