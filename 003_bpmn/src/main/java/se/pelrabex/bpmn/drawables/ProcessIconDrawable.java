/*
 * Draws a small icon: a rounded frame holding a plus sign. The plus is two lines that span a
 * square badge centred in the bounds. All shapes are stroked black with no fill, and paint is
 * never transformable.
 */
package se.pelrabex.bpmn.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

import se.pelrabex.extensions.drawable.Drawable;

public class ProcessIconDrawable extends AbstractDrawable
{
    /**
     * Gap between the shorter side of the bounds and the square badge.
     */
    private final int inset = 3;

    @Override
    public int getShapeCount(Rectangle bounds)
    {
        // Three shapes: frame, horizontal bar and vertical bar.
        return 3;
    }

    @Override
    public Shape getShape(int index, Rectangle bounds)
    {
        if (index == 0) {
            // Integer division happens before widening, so a shorter side of 22 gives corner arcs
            // of 4.
            double corner = Math.min(bounds.width, bounds.height) / 5;
            return new RoundRectangle2D.Double(
                    bounds.x, bounds.y, bounds.width, bounds.height, corner, corner);
        } else if (index == 1) {
            // The horizontal bar crosses the badge at its vertical middle, and the vertical bar
            // below does the same at its horizontal middle.
            Rectangle badgeBounds = getBadgeBounds(bounds);
            return new Line2D.Double(
                    badgeBounds.x, badgeBounds.y + badgeBounds.height / 2,
                    badgeBounds.x + badgeBounds.width,
                    badgeBounds.y + badgeBounds.height / 2);
        } else if (index == 2) {
            Rectangle badgeBounds = getBadgeBounds(bounds);
            return new Line2D.Double(
                    badgeBounds.x + badgeBounds.width / 2, badgeBounds.y,
                    badgeBounds.x + badgeBounds.width / 2,
                    badgeBounds.y + badgeBounds.height);
        } else if (index == 3) {
            return getBadgeBounds(bounds);
        } else {
            return null;
        }
    }

    @Override
    public Stroke getStroke(int index)
    {
        return index == 0 ? new BasicStroke(1) : new BasicStroke(1);
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds)
    {
        // Only STROKE has a paint, so nothing is filled.
        switch (paintMode) {
        case STROKE:
            return Color.BLACK;

        default:
            return null;
        }
    }

    @Override
    public boolean isBorder(int index)
    {
        return index == 0;
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int index)
    {
        return false;
    }

    private Rectangle getBadgeBounds(Rectangle bounds)
    {
        // Example: bounds (0,0,20,30) give space 20 and size 14, so the badge is (3,8,14,14) and
        // the horizontal bar runs at y = 15 from x 3 to 17.
        int space = Math.min(bounds.width, bounds.height);
        int size = space - inset * 2;
        return new Rectangle(bounds.x + (bounds.width - size) / 2,
                bounds.y + (bounds.height - size) / 2, size, size);
    }
}
