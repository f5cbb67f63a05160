/*
 * Forwards each EdgeRouter method it implements, unchanged, to a wrapped router and returns that
 * router's result. It adds no behaviour of its own. Subclasses such as DebugEdgeRouter override
 * selected methods, call super to reach the wrapped router and inherit plain forwarding for the
 * rest. Arguments are neither checked nor copied, so the delegate receives the caller's own lists,
 * maps and arrays.
 */
package se.pelrabex.mt.router;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.router.IntersectionPoint;
import se.pelrabex.extensions.router.OverlappingSegment;

public class EdgeRouterDelegate implements EdgeRouter
{
    /** The delegate actually doing the work */
    protected EdgeRouter delegate;

    /**
     * The delegate is not checked here; a null delegate surfaces as a NullPointerException on the
     * first forwarded call. The field is protected, so subclasses may also call the delegate
     * directly, as DebugEdgeRouter's adjust overrides do.
     */
    public EdgeRouterDelegate(EdgeRouter delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getID() {
        // The ID and name come from the delegate, so a wrapper reports itself as the router it
        // wraps.
        return delegate.getID();
    }

    @Override
    public String getName(Locale locale) {
        return delegate.getName(locale);
    }

    @Override
    public boolean contains(List<Point> points, Point p) {
        return delegate.contains(points, p);
    }

    @Override
    public Shape createShape(List<Point> points, List<IntersectionPoint> intersections, List<OverlappingSegment> overlappingSegments) {
        return delegate.createShape(points, intersections, overlappingSegments);
    }

    @Override
    public List<Point> updateEndpoints(List<Point> points, List<Point> modifiedPoints, Shape oldFrom, Shape newFrom, Shape oldTo, Shape newTo, Point relativeOffset) {
        return delegate.updateEndpoints(points, modifiedPoints, oldFrom, newFrom, oldTo, newTo, relativeOffset);
    }

    @Override
    public List<Point> appendControlPoint(List<Point> points, Point p, Shape from, Shape to, List<Point[]> otherSegments) {
        return delegate.appendControlPoint(points, p, from, to, otherSegments);
    }

    @Override
    public List<Point> removeControlPoint(List<Point> points, Point p, Shape from, Shape to) {
        return delegate.removeControlPoint(points, p, from, to);
    }

    @Override
    public List<Point> moveControlPoint(List<Point> points, Point controlPoint, Point offset, Shape from, Shape to, List<Point[]> otherSegments) {
        return delegate.moveControlPoint(points, controlPoint, offset, from, to, otherSegments);
    }

    @Override
    public List<Point> moveSegment(List<Point> points, Point[] segment, Map<Point, Point> changes, Point offset, Shape from, Shape to, List<Point[]> otherSegments) {
        return delegate.moveSegment(points, segment, changes, offset, from, to, otherSegments);
    }

    @Override
    public Point[] getSegment(List<Point> points, Point p) {
        return delegate.getSegment(points, p);
    }

    @Override
    public Rectangle getNewLabelBounds(Rectangle oldBounds, List<Point> controlPoints) {
        return delegate.getNewLabelBounds(oldBounds, controlPoints);
    }

    /**
     * The two getDefaultControlPoints overloads forward separately. Overriding this one in a
     * subclass leaves the angle-taking overload going straight to the delegate.
     */
    @Override
    public List<Point> getDefaultControlPoints(Shape from, Shape to) {
        return delegate.getDefaultControlPoints(from, to);
    }

    @Override
    public List<Point> addControlPoint(List<Point> controlPoints, Point toAdd) {
        return delegate.addControlPoint(controlPoints, toAdd);
    }

    /**
     * adjust returns nothing, so whatever it computes is left to the delegate and the objects in
     * the collection.
     */
    @Override
    public void adjust(Collection<AdjustInfo> controlPoints) {
        delegate.adjust(controlPoints);
    }
    
    @Override
    public void adjust(Collection<AdjustInfo> controlPoints, Set<Shape> avoid) {
        // The avoid set is passed through as given, alongside the collection.
        delegate.adjust(controlPoints, avoid);
    }

    @Override
    public List<Point> getDefaultControlPoints(Shape from, Shape to, double fromAngle, double toAngle) {
        return delegate.getDefaultControlPoints(from, to, fromAngle, toAngle);
    }

    @Override
    public double rotateLabelToFollowShape(Rectangle labelBounds, List<Point> controlPoints) {
        return delegate.rotateLabelToFollowShape(labelBounds, controlPoints);
    }

    @Override
    public Rectangle getDefaultLabelBounds(Dimension dim, List<Point> controlPoints) {
        return delegate.getDefaultLabelBounds(dim, controlPoints);
    }

    @Override
    public Point getBreakdownLocation(List<Point> controlPoints) {
        return delegate.getBreakdownLocation(controlPoints);
    }
}
