/*
 * Draws a default edge inside any bounds as a horizontal line through the vertical middle, with
 * optional arrowheads on the left and right ends. Nothing is cached: every getShape call builds
 * its shape from the bounds it receives. Shape indices are packed, so index 1 is whichever arrow
 * exists first, and the count runs from 1 to 3.
 */
package se.pelrabex.mt.drawable;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import se.pelrabex.extensions.drawable.Drawable;

/**
 * This drawable provides basic edge cell line with or without arrows to be
 * rendered as default edges.
 *
 */
public class LineDrawable extends AbstractDrawable {

    private enum ShapeType {

        /**
         * Kinds of shape an index can map to; getShapeType picks one and getShape builds it.
         */
        LINE, START_ARROW, END_ARROW
    }

    private final EdgeArrow arrowUtil = new EdgeArrow();
    private final Paint paint;
    private final Stroke stroke;
    private final boolean arrowAtStart;
    private final boolean arrowAtEnd;

    public LineDrawable(Paint paint, Stroke stroke, boolean arrowAtStart, boolean arrowAtEnd) {
        this.paint = paint;
        this.stroke = stroke;
        this.arrowAtStart = arrowAtStart;
        this.arrowAtEnd = arrowAtEnd;
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int n) {
        return true;
    }

    @Override
    public boolean isBorder(int n) {
        return n == 0;
    }

    @Override
    public int getShapeCount(Rectangle bounds) {
        // For example, arrowAtStart false and arrowAtEnd true gives 2: index 0 is the line and
        // index 1 is the end arrow.
        return 1 + (arrowAtStart ? 1 : 0) + (arrowAtEnd ? 1 : 0);
    }

    @Override
    public Shape getShape(int n, Rectangle bounds) {

        ShapeType shape = getShapeType(n);

        if (shape == ShapeType.LINE) {
            return createLine(bounds);
        } else if (shape == ShapeType.START_ARROW) {
            return createStartArrow(bounds);
        }

        return createEndArrow(bounds);
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int n, Rectangle bounds) {

        switch (paintMode) {
            case FILL:
                // Only the arrowheads get a fill; the line at index 0 is only stroked, with the
                // given paint and stroke.
                return n == 0 ? null : paint;
            case STROKE:
                return paint;
            case TEXT:
                return super.getPaint(paintMode, n, bounds);
        }

        return null;

    }

    @Override
    public Stroke getStroke(int n) {
        return n == 0 ? stroke : EdgeArrow.ARROW_STROKE;
    }

    private ShapeType getShapeType(int n) {

        // Any index of 2 or more maps to the end arrow, which is the last shape whenever both
        // arrows exist.
        if (n == 0) {
            return ShapeType.LINE;
        } else if (n == 1) {
            return arrowAtStart ? ShapeType.START_ARROW : ShapeType.END_ARROW;
        }

        return ShapeType.END_ARROW;
    }

    /**
     * Create the edge line middle line
     */
    private Shape createLine(Rectangle bounds) {

        double x1 = bounds.x;
        // Integer division, so for bounds (0, 0, 40, 9) the line runs from (0, 4) to (40, 4).
        double y1 = bounds.y + bounds.height / 2;
        double x2 = bounds.x + bounds.width;
        double y2 = y1;

        return new Line2D.Double(x1, y1, x2, y2);
    }

    private boolean isDoubleEnded() {
        return arrowAtStart && arrowAtEnd;
    }

    /**
     * Create the start arrowhead
     */
    private Shape createStartArrow(Rectangle bounds) {

        int x = bounds.x;
        int y = bounds.y + bounds.height / 2;

        // Smaller arrowheads for narrow bounds
        if (bounds.width > 16) {
            // Angle π turns the arrow to point left, so its tip sits on the left edge and its body
            // extends right, into the bounds.
            return arrowUtil.createArrow(new Point2D.Double(x, y), Math.PI);

        } else if (isDoubleEnded()) {
            return arrowUtil.createArrow(new Point2D.Double(x, y), Math.PI, 6, 4);

        } else {
            return arrowUtil.createArrow(new Point2D.Double(x, y), Math.PI, 7, 5);
        }
    }

    /**
     * Create the end arrowhead
     */
    private Shape createEndArrow(Rectangle bounds) {

        int x = bounds.x + bounds.width;
        int y = bounds.y + bounds.height / 2;

        // Smaller arrowheads for narrow bounds
        if (bounds.width > 16) {
            // Angle 0 keeps the arrow pointing right, with its tip on the right edge and its body
            // extending left, into the bounds.
            return arrowUtil.createArrow(new Point2D.Double(x, y), 0);

        } else if (isDoubleEnded()) {
            return arrowUtil.createArrow(new Point2D.Double(x, y), 0, 6, 4);

        } else {
            return arrowUtil.createArrow(new Point2D.Double(x, y), 0, 7, 5);
        }
    }

}
