/*
 * Turns an edge path into up to three shapes: the path shortened where arrowheads go, then a start
 * arrow, then an end arrow. All three are computed once, in the constructor, in path coordinates.
 * getShape later maps each stored shape from the path's original bounds into the requested bounds
 * by translation and per-axis scaling. Shape 0 is the stroked, unfilled line, and the arrows are
 * filled and outlined.
 */
package se.pelrabex.mt.drawable;

import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.tools.geom.ShapeTools;

/**
 * Edge drawable
 */
public class EdgeDrawable extends AbstractDrawable {

    /**
     * Distance trimmed off each end that carries an arrow; ends without an arrow keep their full
     * length.
     */
    private static final double EDGE_GAP = 8;
    /**
     * Base distance that adjust pulls the arrow tip back from the control point.
     */
    private static final double ARROW_GAP = 1;

    private EdgeArrow arrowUtil = new EdgeArrow();
    private List<Shape> shapes;
    private Stroke stroke;
    private Paint paint;
    /**
     * Path bounds taken at construction; getShape scales from these to the caller's bounds.
     */
    private Rectangle originalBounds;
    private boolean scaleWidth;
    private boolean scaleHeight;

    public EdgeDrawable(MTEdgePath edgePath, Paint paint, Stroke stroke, boolean arrowAtStart, boolean arrowAtEnd) {

        // Verify some parameters
        if (edgePath.getControlPoints().isEmpty()) {
            throw new IllegalArgumentException("Can not create and edge drawable for an empty list");
        }

        this.shapes = new ArrayList<>();
        this.paint = paint;
        this.stroke = stroke;

        // A hidden end never gets an arrow, even when one was requested.
        arrowAtStart = arrowAtStart && !edgePath.isStartHidden();
        arrowAtEnd = arrowAtEnd && !edgePath.isEndHidden();

        // Create the actual path
        Shape edgeShape = edgePath.createShape();
        Rectangle bounds = edgeShape.getBounds();

        // A path whose bounds are zero in both directions adds no shapes, leaving getShapeCount at
        // 0.
        if (bounds.height != 0 || bounds.width != 0) {

            // Shorten the line so it doesn't overlap any drawable at the end
            shapes.add(ShapeTools.shorten(edgeShape, arrowAtStart ? EDGE_GAP : 0, arrowAtEnd ? EDGE_GAP : 0));

            double[] endAngles = ShapeTools.getEndAngles(edgeShape);
            double startAngle = endAngles[0];
            double endAngle = endAngles[1];

            // Create a simple arrow
            if (arrowAtStart) {
                Point first = edgePath.getFirstControlPoint();
                // The start arrow points back out of the path, so its angle is the start angle
                // turned by half a turn.
                Point2D adjusted = adjust(first, startAngle - Math.PI);
                shapes.add(arrowUtil.createArrow(adjusted, startAngle - Math.PI));
            }

            if (arrowAtEnd) {
                Point last = edgePath.getLastControlPoint();
                Point2D adjusted = adjust(last, endAngle);
                shapes.add(arrowUtil.createArrow(adjusted, endAngle));
            }
        }

        originalBounds = edgePath.getPathBounds();

        // Prevent scaling if original bounds are exactly 0
        scaleWidth = originalBounds.width > 0;
        scaleHeight = originalBounds.height > 0;
    }

    @Override
    public String getId() {
        return "default-edge-drawable";
    }

    @Override
    public boolean hasShadow() {
        return false;
    }

    @Override
    public int getShapeCount(Rectangle bounds) {
        return shapes.size();
    }

    @Override
    public Shape getOutline(Rectangle bounds) {
        return getShape(0, bounds);
    }

    @Override
    public Shape getShape(int n, Rectangle bounds) {

        // Stored shapes stay in path coordinates, and each call builds a fresh transform, so the
        // list is never modified.
        Shape shape = shapes.get(n);
        AffineTransform tf = new AffineTransform();

        float scaleX = scaleWidth ? (float) bounds.width / ( float) originalBounds.width : 1;
        float scaleY = scaleHeight ? (float) bounds.height / ( float) originalBounds.height : 1;

        // Shape points are moved to the origin, scaled, then moved to the bounds:
        // x' = (x - originalBounds.x) * scaleX + bounds.x.
        tf.translate(bounds.x, bounds.y);
        // AffineTransform applies the last concatenated step first, so these three calls must stay
        // in this order. For original bounds (10,20,100,50) and bounds (0,0,200,50), x = 60 maps
        // to (60 - 10) * 2 + 0 = 100.
        tf.scale(scaleX, scaleY);
        tf.translate(-originalBounds.x, -originalBounds.y);

        return tf.createTransformedShape(shape);
    }

    @Override
    public boolean isBorder(int n) {
        return n == 0;
    }

    @Override
    public boolean isFillImage(int n) {
        return false;
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int n, Rectangle bounds) {

        switch (paintMode) {
            case FILL:
                // The line at index 0 is only stroked; arrowheads are both filled and stroked with
                // the same paint.
                return n == 0 ? null : paint;
            case STROKE:
                return paint;
            case TEXT:
                return super.getPaint(paintMode, n, bounds);
        }

        return null;
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int n) {
        return true;
    }

    @Override
    public Stroke getStroke(int n) {
        return n == 0 ? stroke : EdgeArrow.ARROW_STROKE;
    }

    @Override
    public BufferedImage getFillImage(int n, MTLanguage lang) {
        return null;
    }

    /**
     * Move the point back along the given angle to leave a small gap before
     * the arrow tip.
     */
    private Point2D adjust(Point2D point2, double angle) {

        double d = ARROW_GAP;

        // Angles strictly between 3π/4 and 7π/4 get one extra unit. For angle π a point (px, py)
        // moves to (px + 2, py), while for angle 0 it moves to (px - 1, py).
        if (angle > Math.PI * 3 / 4 && angle < Math.PI * 7 / 4) {
            d += 1;
        }

        double x = point2.getX() - d * Math.cos(angle);
        double y = point2.getY() - d * Math.sin(angle);

        return new Point2D.Double(x, y);
    }
}
