/*
 * Draws a message-flow edge: a gray dashed path, a small hollow circle at its start and an
 * optional arrowhead at its end. All shapes are built once in the constructor, in the path's own
 * coordinates, and cached. Each getShape call maps the cached shape from the path's original
 * bounds onto the requested bounds by scaling and translating. No shape is ever filled. Index 0
 * gets the dashed stroke and every later index gets the arrow stroke.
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
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.tools.geom.ShapeTools;

public class MessageFlowDrawable extends AbstractDrawable
{
    /**
     * Amount passed to ShapeTools.shorten for the end of the line when an arrow is shown. The
     * start is always shortened by 6.
     */
    private static final double EDGE_GAP_END = 11;
    private static final double ARROW_GAP = 1;
    /**
     * Gives a circle 6 units across.
     */
    private static final double CIRCLE_RADIUS = 3;

    private final EdgeArrow arrowUtil = new EdgeArrow();

    /**
     * Cached in build order: the shortened line (when it could be made), then the circle, then the
     * arrow if requested.
     */
    private List<Shape> shapes = new ArrayList<>();
    private Stroke stroke;
    private Paint paint;
    /**
     * The source rectangle for the scale in getShape. It is the path's bounds when the drawable
     * was built.
     */
    private Rectangle originalBounds;

    /**
     * False when the path has zero extent in that direction, for example a purely vertical path
     * with width 0. The scale then stays 1 instead of dividing by zero.
     */
    private boolean scaleWidth;
    private boolean scaleHeight;

    public MessageFlowDrawable(MTEdgePath path, boolean showArrow)
    {
        // At least two control points are required; otherwise an IllegalStateException is thrown.
        if (path.getControlPoints().size() < 2) {
            throw new IllegalStateException("Can not create path with only "
                    + path.getControlPoints().size() + " point(s).");
        }

        this.shapes = new ArrayList<>();

        // set colors, strokes etc.
        paint = Color.GRAY;
        // A 1 px stroke: 7 units on, 5 off.
        stroke = new BasicStroke(1, BasicStroke.CAP_SQUARE,
                BasicStroke.JOIN_MITER, 10f, new float[] { 7, 5 }, 0f);

        // create main outline
        Shape edgeShape = path.createShape();
        // An empty shape adds no line, and a failure while shortening is only logged. In both
        // cases the circle becomes index 0.
        if (!edgeShape.getPathIterator(null).isDone()) {
            try {
                shapes.add(ShapeTools.shorten(
                        edgeShape, 6, showArrow ? EDGE_GAP_END : 0));
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING,
                        "Failed to shorted edge shape", ex);
            }
        }

        // setup angles
        double[] endAngles = ShapeTools.getEndAngles(edgeShape);
        // Both angles are taken from the unshortened shape, so the markers follow the real ends of
        // the path.
        double startAngle = endAngles[0];
        double endAngle = endAngles[1];

        // add start indicator
        Point first = path.getFirstControlPoint();
        // Passing the angle minus PI makes adjust move the point forward along startAngle by the
        // radius, plus one unit in some directions. This places the circle's edge on the first
        // control point instead of its centre.
        Point2D adjusted = adjust(first, startAngle - Math.PI, CIRCLE_RADIUS);
        shapes.add(createCircle(adjusted));

        // add arrow
        if (showArrow) {
            Point last = path.getLastControlPoint();
            // Moves the arrow point back from the last control point by ARROW_GAP against
            // endAngle.
            adjusted = adjust(last, endAngle, ARROW_GAP);
            shapes.add(arrowUtil.createArrow(adjusted, endAngle));
        }

        originalBounds = path.getPathBounds();

        // set if size should be processed
        scaleWidth = originalBounds.width > 0;
        scaleHeight = originalBounds.height > 0;
    }

    @Override
    public String getId()
    {
        return "bpmn-message-flow-drawable";
    }

    @Override
    public boolean hasShadow()
    {
        return false;
    }

    @Override
    public int getShapeCount(Rectangle bounds)
    {
        return shapes.size();
    }

    @Override
    public Shape getOutline(Rectangle bounds)
    {
        return getShape(0, bounds);
    }

    @Override
    public Shape getShape(int index, Rectangle bounds)
    {
        // An index outside the cached list throws IndexOutOfBoundsException.
        Shape shape = shapes.get(index);

        AffineTransform tf = new AffineTransform();

        // Example: an original width of 100 drawn into bounds 150 wide gives scaleX 1.5.
        float scaleX = scaleWidth ? ((float)bounds.width
                / (float)originalBounds.width) : 1;
        float scaleY = scaleHeight ? ((float)bounds.height
                / (float)originalBounds.height) : 1;

        // Coordinates are moved to the origin, scaled, then moved to the bounds:
        // x' = (x - originalBounds.x) * scaleX + bounds.x.
        tf.translate(bounds.x, bounds.y);
        tf.scale(scaleX, scaleY);
        tf.translate(-originalBounds.x, -originalBounds.y);

        // Returns a new transformed shape each time, so the cached shapes keep their path
        // coordinates.
        return tf.createTransformedShape(shape);
    }

    @Override
    public boolean isBorder(int index)
    {
        return index == 0;
    }

    @Override
    public boolean isFillImage(int index)
    {
        return false;
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds)
    {
        switch (paintMode) {
        case FILL:
            // No index is filled, so the start circle is drawn hollow.
            return null;
        case STROKE:
            return paint;
        case TEXT:
            return super.getPaint(paintMode, index, bounds);
        }
        return null;
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int index)
    {
        return true;
    }

    @Override
    public Stroke getStroke(int index)
    {
        return index == 0 ? stroke : EdgeArrow.ARROW_STROKE;
    }

    @Override
    public BufferedImage getFillImage(int index, MTLanguage lang)
    {
        return null;
    }

    private Point2D adjust(Point2D point, double angle, double distance)
    {
        // These are 3PI/4 and 7PI/4. The angle is compared without normalising, so a negative
        // angle never gets the extra unit.
        double lowerAngle = Math.PI - Math.PI / 4;
        double upperAngle = 2 * Math.PI - Math.PI / 4;

        if ((angle > lowerAngle) && (angle < upperAngle))
            distance++;

        // Steps the point distance units opposite to the direction of angle. Example: angle 0 and
        // distance 1 move the point 1 unit left.
        double x = point.getX() - distance * Math.cos(angle);
        double y = point.getY() - distance * Math.sin(angle);
        return new Point2D.Double(x, y);
    }

    private Shape createCircle(Point2D center)
    {
        // Ellipse2D takes a top-left corner and size, so the centre is offset by the radius on
        // each axis.
        return new Ellipse2D.Double(
                center.getX() - CIRCLE_RADIUS, center.getY() - CIRCLE_RADIUS,
                CIRCLE_RADIUS * 2, CIRCLE_RADIUS * 2);
    }
}
