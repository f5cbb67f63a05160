/*
 * Forwards each EdgeRouter call to a wrapped router, but passes point lists as read-only views
 * from Collections.unmodifiableList. As a result, the wrapped router cannot add, remove or replace
 * elements of the caller's lists; any attempt throws UnsupportedOperationException. The views are
 * not copies: later changes by the caller show through, and the Point objects inside stay mutable.
 * Only lists of points are wrapped. Arrays, maps, segment lists, AdjustInfo collections, shapes
 * and returned values pass through as they are. The delegate field is private, so subclasses
 * cannot reach it.
 */
package se.pelrabex.mt.router;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.router.IntersectionPoint;
import se.pelrabex.extensions.router.OverlappingSegment;

public class UnmodifiableEdgeRouter implements EdgeRouter
{
    /** The delegate actually doing the work */
    private EdgeRouter delegate;

    /**
     * No null check is made; a null delegate fails on the first call.
     */
    public UnmodifiableEdgeRouter(EdgeRouter delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getID() {
        return delegate.getID();
    }

    @Override
    public String getName(Locale locale) {
        return delegate.getName(locale);
    }

    @Override
    public boolean contains(List<Point> points, Point p) {
        // Collections.unmodifiableList throws NullPointerException for a null list, so a null
        // points argument fails here before the delegate runs.
        return delegate.contains(Collections.unmodifiableList(points), p);
    }

    @Override
    public Shape createShape(List<Point> points, List<IntersectionPoint> intersections, List<OverlappingSegment> overlappingSegments) {
        return delegate.createShape(Collections.unmodifiableList(points), intersections, overlappingSegments);
    }

    @Override
    public List<Point> updateEndpoints(List<Point> points, List<Point> modifiedPoints, Shape oldFrom, Shape newFrom, Shape oldTo, Shape newTo, Point relativeOffset) {
        // Both the current and the modified point lists are wrapped, so the delegate has to build
        // and return a new list rather than edit either one.
        return delegate.updateEndpoints(Collections.unmodifiableList(points), Collections.unmodifiableList(modifiedPoints), oldFrom, newFrom, oldTo, newTo, relativeOffset);
    }

    @Override
    public List<Point> appendControlPoint(List<Point> points, Point p, Shape from, Shape to, List<Point[]> otherSegments) {
        return delegate.appendControlPoint(Collections.unmodifiableList(points), p, from, to, otherSegments);
    }

    @Override
    public List<Point> removeControlPoint(List<Point> points, Point p, Shape from, Shape to) {
        return delegate.removeControlPoint(Collections.unmodifiableList(points), p, from, to);
    }

    @Override
    public List<Point> moveControlPoint(List<Point> points, Point controlPoint, Point offset, Shape from, Shape to, List<Point[]> otherSegments) {
        return delegate.moveControlPoint(Collections.unmodifiableList(points), controlPoint, offset, from, to, otherSegments);
    }

    @Override
    public List<Point> moveSegment(List<Point> points, Point[] segment, Map<Point, Point> changes, Point offset, Shape from, Shape to, List<Point[]> otherSegments) {
        // Only points is wrapped. The segment array, the changes map and otherSegments reach the
        // delegate as given, so it can still modify them.
        return delegate.moveSegment(Collections.unmodifiableList(points), segment, changes, offset, from, to, otherSegments);
    }

    @Override
    public Point[] getSegment(List<Point> points, Point p) {
        return delegate.getSegment(Collections.unmodifiableList(points), p);
    }

    @Override
    public Rectangle getNewLabelBounds(Rectangle oldBounds, List<Point> controlPoints) {
        return delegate.getNewLabelBounds(oldBounds, Collections.unmodifiableList(controlPoints));
    }

    @Override
    public List<Point> getDefaultControlPoints(Shape from, Shape to) {
        // Takes no lists, so it forwards unchanged, as does the angle-taking overload.
        return delegate.getDefaultControlPoints(from, to);
    }

    @Override
    public List<Point> addControlPoint(List<Point> controlPoints, Point toAdd) {
        return delegate.addControlPoint(Collections.unmodifiableList(controlPoints), toAdd);
    }

    @Override
    public void adjust(Collection<AdjustInfo> controlPoints) {
        // The AdjustInfo collection is not wrapped, so the delegate may still change it and its
        // elements.
        delegate.adjust(controlPoints);
    }

    @Override
    public void adjust(Collection<AdjustInfo> controlPoints, Set<Shape> avoid) {
        delegate.adjust(controlPoints, avoid);
    }

    @Override
    public List<Point> getDefaultControlPoints(Shape from, Shape to, double fromAngle, double toAngle) {
        return delegate.getDefaultControlPoints(from, to, fromAngle, toAngle);
    }

    @Override
    public double rotateLabelToFollowShape(Rectangle labelBounds, List<Point> controlPoints) {
        return delegate.rotateLabelToFollowShape(labelBounds, Collections.unmodifiableList(controlPoints));
    }

    @Override
    public Rectangle getDefaultLabelBounds(Dimension dim, List<Point> controlPoints) {
        return delegate.getDefaultLabelBounds(dim, Collections.unmodifiableList(controlPoints));
    }

    @Override
    public Point getBreakdownLocation(List<Point> controlPoints) {
        return delegate.getBreakdownLocation(Collections.unmodifiableList(controlPoints));
    }
}
