/*
 * Describes the drawn path of a relation. The path is held as control points that can be set or
 * cleared, and a shape and bounds are built from it. It also works out crossings and overlaps
 * against another path at a given z-order and stores them, and reports whether either end is
 * hidden.
 */
package se.pelrabex.extensions.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.List;

import se.pelrabex.extensions.router.IntersectionPoint;
import se.pelrabex.extensions.router.OverlappingSegment;

/**
 * The drawn path of a relation, with its control points.
 */
public interface MTEdgePath {

    void clearControlPoints();

    /**
     * Takes a start and an end angle. The no-argument overload clears without them.
     */
    void clearControlPoints(double fromAngle, double toAngle);

    Shape createShape();

    List<Point> getControlPoints();

    Point getFirstControlPoint();

    /**
     * Computes against another path at the given z-order. setIntersections is a separate call that
     * stores a result on this path.
     */
    List<IntersectionPoint> getIntersections(MTEdgePath path, int zorder);

    Point getLastControlPoint();

    /**
     * Takes the other path and a z-order, like getIntersections. setOverlappingSegments stores a
     * result.
     */
    List<OverlappingSegment> getOverlappingSegments(MTEdgePath otherPath, int zorder);

    Rectangle getPathBounds();

    boolean isEndHidden();

    boolean isStartHidden();

    /**
     * Replaces the control points with the given list.
     */
    void setControlPoints(List<Point> points);

    void setIntersections(List<IntersectionPoint> intersections);

    void setOverlappingSegments(List<OverlappingSegment> segments);
}
