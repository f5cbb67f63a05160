package se.pelrabex.extensions.router;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Plug-in service that lays out the path of an edge through its control points. The first and
 * last control points lie on the outlines of the connected symbols.
 */
public interface EdgeRouter {

    /**
     * One edge to lay out again in {@link EdgeRouter#adjust(Collection)}.
     */
    public interface AdjustInfo {

        Shape getFrom();

        Shape getTo();

        List<Point> getCurrentPoints();

        void setNewPoints(List<Point> points);
    }

    String getID();

    String getName(Locale locale);

    boolean contains(List<Point> points, Point p);

    /**
     * @param intersections       where other edges cross this one
     * @param overlappingSegments stretches that other edges already draw
     */
    Shape createShape(List<Point> points, List<IntersectionPoint> intersections,
            List<OverlappingSegment> overlappingSegments);

    /**
     * @return the control points after the connected symbols have changed from the old to the new
     *         shapes
     */
    List<Point> updateEndpoints(List<Point> points, List<Point> modifiedPoints, Shape oldFrom, Shape newFrom,
            Shape oldTo, Shape newTo, Point relativeOffset);

    List<Point> appendControlPoint(List<Point> points, Point p, Shape from, Shape to, List<Point[]> otherSegments);

    List<Point> removeControlPoint(List<Point> points, Point p, Shape from, Shape to);

    List<Point> moveControlPoint(List<Point> points, Point controlPoint, Point offset, Shape from, Shape to,
            List<Point[]> otherSegments);

    List<Point> moveSegment(List<Point> points, Point[] segment, Map<Point, Point> changes, Point offset,
            Shape from, Shape to, List<Point[]> otherSegments);

    /**
     * @return the two control points of the segment at the point, or null
     */
    Point[] getSegment(List<Point> points, Point p);

    List<Point> addControlPoint(List<Point> controlPoints, Point toAdd);

    List<Point> getDefaultControlPoints(Shape from, Shape to);

    List<Point> getDefaultControlPoints(Shape from, Shape to, double fromAngle, double toAngle);

    /**
     * Lays out the edges again and hands each its new points.
     */
    void adjust(Collection<AdjustInfo> infos);

    /**
     * Lays out the edges again around the shapes to avoid.
     */
    void adjust(Collection<AdjustInfo> infos, Set<Shape> avoid);

    Rectangle getNewLabelBounds(Rectangle oldBounds, List<Point> controlPoints);

    Rectangle getDefaultLabelBounds(Dimension dim, List<Point> controlPoints);

    /**
     * @return the angle, in radians, by which the label is rotated to follow the path
     */
    double rotateLabelToFollowShape(Rectangle labelBounds, List<Point> controlPoints);

    /**
     * @return where the breakdown marker of the edge is drawn
     */
    Point getBreakdownLocation(List<Point> controlPoints);
}
