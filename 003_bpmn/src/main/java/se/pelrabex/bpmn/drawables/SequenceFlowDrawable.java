/*
 * Describes a sequence flow edge as up to two shapes, a line and an optional arrow head, each
 * built once in the constructor from the edge path's control points. The line is stored first and
 * the arrow head second, and the index-based getters depend on that order: getPaint, getStroke and
 * isBorder treat index 0 differently from the rest. getShape maps each stored shape from the
 * path's original bounds onto whatever bounds the caller passes, so the edge follows moves and
 * resizes without being rebuilt.
 */
package se.pelrabex.bpmn.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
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
 * Drawable for bpmn sequence flow edges.
 */
public class SequenceFlowDrawable extends AbstractDrawable {

    /**
     * How far the line end is cut back when an arrow head is drawn, leaving the arrow head room at
     * the end of the path.
     */
    private static final double EDGE_GAP = 11.0;
    /**
     * Base step, in pixels, that adjust moves the arrow tip back along the end direction; some end
     * angles get twice this.
     */
    private static final double ARROW_GAP = 1.0;
    private final EdgeArrow arrowUtil = new EdgeArrow();

    /**
     * Index 0 is normally the line and index 1 the arrow head; getShapeCount reports this list's
     * size.
     */
    private List<Shape> shapes = new ArrayList<>();
    private Stroke stroke;
    private Paint paint;
    /**
     * Path bounds at construction time, used by getShape as the reference frame for translating
     * and scaling.
     */
    private Rectangle originalBounds;
    /**
     * False when the original width or height is zero, so getShape uses scale 1 on that axis
     * instead of dividing by zero.
     */
    private boolean scaleWidth;
    private boolean scaleHeight;

    /**
     * Creates drawable for sequence flow edges.
     * 
     * @param path
     *     the edge path to draw.
     * @param showArrow
     *     true if arrow head should be drawn.
     */
    public SequenceFlowDrawable(MTEdgePath path, boolean showArrow) {
        // Fewer than two control points cannot form an edge, so construction fails here before any
        // shape is built.
        if (path.getControlPoints().size() < 2) {
            throw new IllegalStateException("Can not create path with only " + path.getControlPoints().size()
                    + " point(s).");
        }
        this.shapes = new ArrayList<>();
        this.paint = Color.BLACK;
        this.stroke = new BasicStroke(1f);
        Shape edgeShape = path.createShape();
        
        
        // An empty path iterator means the shape has no segments, so no line is added; any arrow
        // head then lands at index 0 and is handled as the border.
        if (!edgeShape.getPathIterator(null).isDone()) { // do nothing for points
            // With an arrow the end is trimmed by EDGE_GAP (11); without one the trim is 0 on both
            // ends.
            shapes.add(ShapeTools.shorten(edgeShape, 0, showArrow ? EDGE_GAP : 0));
        }

        // The second entry of the returned pair is taken as the direction at the path's last point
        // and orients the arrow head.
        double[] endAngles = ShapeTools.getEndAngles(edgeShape);
        double endAngle = endAngles[1];

        if (showArrow) {
            // arrow head
            Point last = path.getLastControlPoint();
            // The tip is moved back from the last control point by adjust before the arrow is
            // built there.
            Point2D adjusted = adjust(last, endAngle);
            shapes.add(arrowUtil.createArrow(adjusted, endAngle));
        }

        // Captured after the shapes are built; getShape later measures every offset and scale
        // factor against this rectangle.
        originalBounds = path.getPathBounds();
        scaleWidth = originalBounds.width > 0;
        scaleHeight = originalBounds.height > 0;
    }

    @Override
    public String getId() {
        return "bpmn-message-flow-drawable";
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
    public Shape getShape(int index, Rectangle bounds) {
        Shape shape = shapes.get(index);
        AffineTransform tf = new AffineTransform();
        // Example: original bounds (10,10,100,50) and bounds (20,30,200,50) give dx 10, dy 20,
        // scaleX 2 and scaleY 1, so a point at (60,35) maps to (20+50*2, 30+25*1) = (120,55).
        int dx = bounds.x - originalBounds.x;
        int dy = bounds.y - originalBounds.y;
        float scaleX = scaleWidth ? ((float) bounds.width) / originalBounds.width : 1f;
        float scaleY = scaleHeight ? ((float) bounds.height) / originalBounds.height : 1f;
        // Each point is scaled about the original path corner and then shifted by dx, dy.
        tf.translate(originalBounds.x + dx, originalBounds.y + dy);
        tf.scale(scaleX, scaleY);
        tf.translate(-originalBounds.x, -originalBounds.y);
        return tf.createTransformedShape(shape);
    }

    @Override
    public boolean isBorder(int index) {
        // Only the first shape counts as the border, which is normally the line.
        return index == 0;
    }

    @Override
    public boolean isFillImage(int index) {
        return false;
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
        switch (paintMode) {
        case FILL:
            // The line at index 0 gets no fill paint so its open path is not filled; the arrow
            // head is filled with the same black as its stroke.
            return index == 0 ? null : paint;
        case STROKE:
            return paint;
        case TEXT:
            return super.getPaint(paintMode, index, bounds);
        default:
            return null;
        }
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int index) {
        return true;
    }

    @Override
    public Stroke getStroke(int index) {
        // The line uses the 1-pixel stroke set in the constructor; every other index uses the
        // stroke shared by EdgeArrow.
        return index == 0 ? stroke : EdgeArrow.ARROW_STROKE;
    }

    @Override
    public BufferedImage getFillImage(int index, MTLanguage lang) {
        return null;
    }

    /**
     * Get gap position to line endpoint. How many pixels is before line end point.
     * 
     * @param point
     *     line end point
     * @param endAngle
     *     end angle
     * @return gap position to line endpoint
     */
    private Point2D adjust(Point2D point, double endAngle) {
        // Example: endAngle 0 gives distance 1 and returns (x-1, y); endAngle pi (180 degrees)
        // falls inside the range, so distance is 2 and the result is (x+2, y).
        double distance = ARROW_GAP;
        double lowerAngle = 135.0 * Math.PI / 180.0;
        double upperAngle = 315.0 * Math.PI / 180.0;
        // Both bounds are exclusive, so angles of exactly 135 or 315 degrees keep the single gap.
        if (endAngle > lowerAngle && endAngle < upperAngle) {
            distance += ARROW_GAP;
        }
        // Steps back against the end direction, so the point moves from the tip toward the
        // previous segment.
        double x = point.getX() - distance * Math.cos(endAngle);
        double y = point.getY() - distance * Math.sin(endAngle);
        return new Point2D.Double(x, y);
    }
}
