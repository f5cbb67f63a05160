/*
 * Renders one edge of an information model as a list of shapes built once in the constructor from
 * the edge's path. The list holds the path itself, then an open bracket at each end flagged as
 * "many", then a short cross bar near each end whose relation is required. The shapes stay in the
 * coordinates of the path's own bounds, and getShape maps them onto whatever rectangle the caller
 * passes. In stroke mode every shape gets the same black paint and 1-pixel stroke, and only the
 * path shape counts as border.
 */
package se.pelrabex.mt.infomodeling.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.mt.infomodeling.storage.InfoModel;
import se.pelrabex.mt.tools.geom.ShapeTools;

public class InfoEdgeDrawable extends AbstractDrawable {

    /**
     * END_LENGTH is how deep a many bracket reaches along the edge and the base distance adjust
     * steps back from a control point. END_WIDTH is the bracket's span across the edge; it is
     * halved with integer division to 6 on each side.
     */
    private static final int END_LENGTH = 10;
    private static final int END_WIDTH = 13;
    private final MTCompleteEdge edge;
    /**
     * getShape and isBorder rely on this index order: 0 is the path, then the start bracket, end
     * bracket, from-required bar and to-required bar. Each one after the path is present only when
     * its condition held in the constructor.
     */
    private List<Shape> shapes = new ArrayList<>();
    private Stroke stroke;
    private Paint paint;
    /**
     * These are the path bounds taken at construction; getShape compares requested bounds against
     * them and scales from them.
     */
    private Rectangle originalBounds;
    /**
     * These flags are false when that dimension is zero, such as for a perfectly horizontal or
     * vertical edge. getShape then uses a factor of 1 there instead of dividing by zero.
     */
    private boolean scaleWidth;
    private boolean scaleHeight;
    private boolean manyAtStart;
    private boolean manyAtEnd;

    public InfoEdgeDrawable(MTCompleteEdge edge, boolean manyAtStart, boolean manyAtEnd, MTDataProvider dataProvider) {
        this.edge = edge;
        MTEdgePath path = edge.getPath();
        // At least one control point is required, because the first and last control points are
        // read below.
        if (path.getControlPoints().isEmpty()) {
            throw new IllegalArgumentException("Can not create and edge drawable for an empty list");
        }
        shapes = new ArrayList<>();
        paint = Color.BLACK;
        stroke = new BasicStroke(1.0f);
        this.manyAtStart = manyAtStart;
        this.manyAtEnd = manyAtEnd;
        Shape edgeShape = path.createShape();
        shapes.add(edgeShape);

        // Index 0 of the returned array is the angle at the path's start and index 1 the angle at
        // its end.
        double[] endAngles = ShapeTools.getEndAngles(edgeShape);
        double startAngle = endAngles[0];
        double endAngle = endAngles[1];
        if (manyAtStart) {
            Point first = path.getFirstControlPoint();
            // The start angle is turned by π so the start bracket is built by the same adjust and
            // createEndShape code as the end bracket, but facing the other way.
            Point2D adjusted = adjust(first, startAngle - Math.PI);
            shapes.add(createEndShape(adjusted, startAngle - Math.PI));
        }
        if (manyAtEnd) {
            Point last = path.getLastControlPoint();
            Point2D adjusted = adjust(last, endAngle);
            shapes.add(createEndShape(adjusted, endAngle));
        }

        // Required bars are added only when there is a data provider, the model's type ID is
        // "INFORMATION_MODEL" and its plugin data is non-null. Otherwise the drawable holds just
        // the path and brackets.
        if (dataProvider != null && "INFORMATION_MODEL".equals(edge.getModel().getTypeID())) {
            InfoModel model = (InfoModel) edge.getModel().getPluginData(dataProvider);
            if (model != null) {
                // The from and to symbols are checked separately, so either end, both ends or
                // neither end can get a bar.
                if (model.getRelation(edge).isRequired(edge.getFrom().getSymbol())) {
                    shapes.add(createRequiredShape(path.getFirstControlPoint(), startAngle));
                }
                if (model.getRelation(edge).isRequired(edge.getTo().getSymbol())) {
                    // reverseAngle turns the end angle by π before the bar is offset from the last
                    // point, just as the start bar is offset along the start angle from the first
                    // point.
                    shapes.add(createRequiredShape(path.getLastControlPoint(), reverseAngle(endAngle)));
                }
            }
        }

        originalBounds = path.getPathBounds();
        scaleWidth = originalBounds.width > 0;
        scaleHeight = originalBounds.height > 0;
    }

    boolean isManyAtStart() {
        return manyAtStart;
    }

    boolean isManyAtEnd() {
        return manyAtEnd;
    }

    @Override
    public String getId() {
        String id = "info-edge-drawable";
        if (edge != null) {
            id += "-" + edge.getUUID();
        }
        return id;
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
        // When the bounds equal the original bounds, the stored shape is returned as is and no
        // transform is built.
        if (!bounds.equals(originalBounds)) {
            AffineTransform tf = new AffineTransform();
            float scaleX = scaleWidth ? (float) bounds.width / originalBounds.width : 1F;
            float scaleY = scaleHeight ? (float) bounds.height / originalBounds.height : 1F;
            // The transform applies its steps right to left: shift the original origin to zero,
            // scale, then shift to the new origin. Example: original (10,10,100,50) and bounds
            // (20,20,200,50) give scaleX 2 and scaleY 1, so the point (60,30) maps to (20+2·50,
            // 20+1·20) = (120,40).
            tf.translate(bounds.x, bounds.y);
            tf.scale(scaleX, scaleY);
            tf.translate(-originalBounds.x, -originalBounds.y);
            return tf.createTransformedShape(shape);

        } else {
            return shape;
        }
    }

    @Override
    public boolean isBorder(int index) {
        // Only the path shape is a border; the brackets and bars are not.
        return index == 0;
    }

    @Override
    public boolean isFillImage(int index) {
        return false;
    }

    @Override
    public boolean isPaintTransformable(Drawable.PaintMode paintMode, int index) {
        return true;
    }

    @Override
    public Paint getPaint(Drawable.PaintMode paintMode, int index, Rectangle bounds) {
        if (paintMode == Drawable.PaintMode.STROKE) {
            return paint;
        } else {
            return super.getPaint(paintMode, index, bounds);
        }
    }

    @Override
    public Stroke getStroke(int index) {
        return stroke;
    }

    @Override
    public BufferedImage getFillImage(int index, MTLanguage lang) {
        return null;
    }

    private Point2D adjust(Point2D point, double angle) {
        double distance = END_LENGTH;
        // Only negative angles are normalised, by adding 2π until the angle is non-negative.
        // Values of 2π or more are left unchanged.
        while (angle < 0) {
            angle += Math.PI * 2;
        }
        // For angles strictly between 3π/4 and 7π/4 the step back is 11 instead of 10.
        if (angle > 3 * Math.PI / 4 && angle < 7 * Math.PI / 4) {
            distance += 1;
        }

        // The point moves backwards along the angle. Example: angle 0 and point (100,50) give
        // (90,50).
        double x = point.getX() - distance * Math.cos(angle);
        double y = point.getY() - distance * Math.sin(angle);
        return new Point2D.Double(x, y);
    }

    private Shape createEndShape(Point2D point, double angle) {
        GeneralPath path = new GeneralPath();
        // The bracket is first built unrotated as an open three-sided path from (x+10, y−6) to (x,
        // y−6), down to (x, y+6) and out to (x+10, y+6). With the adjusted point (90,50) its open
        // ends therefore sit at x=100. The path is then rotated about the point by the angle.
        path.moveTo(point.getX() + END_LENGTH, point.getY() - END_WIDTH / 2);
        path.lineTo(point.getX(), point.getY() - END_WIDTH / 2);
        path.lineTo(point.getX(), point.getY() + END_WIDTH / 2);
        path.lineTo(point.getX() + END_LENGTH, point.getY() + END_WIDTH / 2);
        return AffineTransform.getRotateInstance(angle, point.getX(), point.getY()).createTransformedShape(path);
    }

    private Shape createRequiredShape(Point2D start, double angle) {
        // The bar is centred 15 units from the given point along the angle.
        double offset = 15d;
        Point2D intersection = new Point2D.Double(
                start.getX() + offset * Math.cos(angle),
                start.getY() + offset * Math.sin(angle)
        );
        // Using a = π/2 − angle makes (x, y) equal to (6·sin angle, 6·cos angle), so p1 and p2 lie
        // 6 units either side of the centre, across the angle. Example: angle 0 and start (0,0)
        // give a 12-unit bar from (15,6) to (15,−6).
        double a = Math.PI / 2 - angle;
        double x = 6d * Math.cos(a);
        double y = 6d * Math.sin(a);
        Point2D p1 = new Point2D.Double(intersection.getX() - x, intersection.getY() + y);
        Point2D p2 = new Point2D.Double(intersection.getX() + x, intersection.getY() - y);
        return new Line2D.Double(p1, p2);
    }

    private double reverseAngle(double angle) {
        // The angle is turned by π. Example: π/2 gives 3π/2, 3π/2 gives π/2, and exactly π gives
        // 2π.
        if (angle > Math.PI) {
            return angle - Math.PI;
        }
        return angle + Math.PI;
    }
}
