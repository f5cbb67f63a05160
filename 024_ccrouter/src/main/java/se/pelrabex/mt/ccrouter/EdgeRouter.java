/*
 * Routes a connection as one straight segment between two shapes, using only the first two control
 * points. updateEndpoints aims the segment from the centre of each shape's bounds toward the other
 * shape, and appendControlPoint and getDefaultControlPoints both delegate to it, so endpoints come
 * from the shapes. contains tests a point against a band built around the segment, while
 * getDefaultLabelBounds puts a label at the segment's midpoint and hands it to getNewLabelBounds
 * to push it to one side. Removing, moving and adding control points return the input list
 * unchanged, and both adjust methods do nothing.
 */
package se.pelrabex.mt.ccrouter;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.router.IntersectionPoint;
import se.pelrabex.extensions.router.OverlappingSegment;
import se.pelrabex.mt.tools.geom.ShapeTools;

public class EdgeRouter implements se.pelrabex.extensions.router.EdgeRouter {
    /**
     * Passed to createLine in contains as the length of the perpendicular offsets that set the
     * width of the hit band.
     */
    private static final double CONTAIN_TRESHOLD = 4d;
    /**
     * Passed to createLine in getNewLabelBounds as the length of the perpendicular offset of the
     * line the label is snapped to.
     */
    private static final int LABEL_DISTANCE = 10;

    public String getID() {
        return "net.steamingbeans.ccedgerouter.router";
    }

    public String getName(Locale locale) {
        return "Relation (center-center)";
    }

    /**
     * Only the segment between the first two control points is tested; with fewer than two points
     * nothing is hit.
     */
    public boolean contains(List<Point> controlPoints, Point position) {
        if (controlPoints.size() < 2)
            return false;

        Line2D edge = new Line2D.Double(controlPoints.get(0), controlPoints.get(1));

        // The two angles differ by pi, so v and w are offsets pointing to opposite sides of the
        // edge, both perpendicular to it.
        Point2D v = ShapeTools.createLine(new Point2D.Double(0, 0), (Math.PI * 1.5d) + ShapeTools.angle(edge.getP1(), edge.getP2()), CONTAIN_TRESHOLD).getP2();
        Point2D w = ShapeTools.createLine(new Point2D.Double(0, 0), (0.5d * Math.PI) + ShapeTools.angle(edge.getP1(), edge.getP2()), CONTAIN_TRESHOLD).getP2();

        // left and right cross the edge at its two ends, and top and bottom run parallel to it,
        // together bounding a band around the segment.
        Line2D left = new Line2D.Double(v.getX() + edge.getX1(), v.getY() + edge.getY1(), w.getX() + edge.getX1(), w.getY() + edge.getY1());
        Line2D right = new Line2D.Double(v.getX() + edge.getX2(), v.getY() + edge.getY2(), w.getX() + edge.getX2(), w.getY() + edge.getY2());
        Line2D top = new Line2D.Double(v.getX() + edge.getX1(), v.getY() + edge.getY1(), v.getX() + edge.getX2(), v.getY() + edge.getY2());
        Line2D bottom = new Line2D.Double(w.getX() + edge.getX1(), w.getY() + edge.getY1(), w.getX() + edge.getX2(), w.getY() + edge.getY2());

        // The point is inside when it lies on opposite sides of the two end lines and on opposite
        // sides of the two parallel lines; a point exactly on any of these lines makes isAbove
        // return neither 1 nor -1 for it, so it is not hit.
        return (((ShapeTools.isAbove(position, right) == 1) && (ShapeTools.isAbove(position, left) == -1))
                || ((ShapeTools.isAbove(position, left) == 1) && (ShapeTools.isAbove(position, right) == -1)))
                && (((ShapeTools.isAbove(position, top) == 1) && (ShapeTools.isAbove(position, bottom) == -1))
                        || ((ShapeTools.isAbove(position, bottom) == 1) && (ShapeTools.isAbove(position, top) == -1)));
    }

    /**
     * The intersection and overlap lists are ignored; fewer than two points give an empty path.
     */
    public Shape createShape(List<Point> points, List<IntersectionPoint> list1, List<OverlappingSegment> list2) {
        Shape path;

        if (points.size() < 2) {
            path = new GeneralPath();
        } else {
            Point start = points.get(0);
            Point end = points.get(1);
            path = new Line2D.Double(start, end);
        }
        return path;
    }

    /**
     * Only newFrom and newTo are read; the old shapes, old points and relative point have no
     * effect on the result.
     */
    public List<Point> updateEndpoints(List<Point> controlPoints, List<Point> oldControlPoints, Shape oldFrom, Shape newFrom, Shape oldTo, Shape newTo, Point oldRelativePoint) {

        Rectangle2D fromRect = ShapeTools.getBounds(newFrom, null, null);
        Point2D fromCenter = new Point2D.Double(fromRect.getCenterX(), fromRect.getCenterY());

        Rectangle2D toRect = ShapeTools.getBounds(newTo, null, null);
        Point2D toCenter = new Point2D.Double(toRect.getCenterX(), toRect.getCenterY());

        Point2D p1 = fromCenter;
        Point2D p2 = toCenter;

        // When the shapes overlap so that one centre lies inside the other shape, that endpoint
        // stays at the centre instead of being clipped to the outline.
        if (!newTo.contains(fromCenter))
            p2 = ShapeTools.intersection(fromCenter, newTo);

        if (!newFrom.contains(toCenter))
            p1 = ShapeTools.p(ShapeTools.intersection(toCenter, newFrom));

        // The int casts truncate toward zero, so 12.9 becomes 12 and -3.7 becomes -3.
        return Arrays.asList(new Point((int) p1.getX(), (int) p1.getY()), new Point((int) p2.getX(), (int) p2.getY()));
    }

    /**
     * With no target shape, a 10 by 10 square centred on the cursor stands in for it; for position
     * (100, 50) it spans (95, 45) to (105, 55), so the segment points at the cursor.
     */
    public List<Point> appendControlPoint(List<Point> controlPoints, Point position, Shape oldFrom, Shape oldTo, List<Point[]> existingConnections) {
        Shape to = oldTo;
        if (to == null)
            to = new Rectangle2D.Double(position.x - 5, position.y - 5, 10, 10);

        return updateEndpoints(controlPoints, null, null, oldFrom, null, to, null);
    }

    public List<Point> removeControlPoint(List<Point> controlPoints, Point position, Shape oldFrom, Shape oldTo) {
        return controlPoints;
    }

    public List<Point> moveControlPoint(List<Point> controlPoints, Point oldPoint, Point newPoint, Shape oldFrom, Shape oldTo, List<Point[]> existingConnections) {
        return controlPoints;
    }

    public List<Point> moveSegment(List<Point> controlPoints, Point[] movedSegment, Map<Point, Point> movedEndpoints, Point offset, Shape oldFrom, Shape oldTo, List<Point[]> existingConnections) {
        return controlPoints;
    }

    /**
     * position is ignored and the first segment is returned; fewer than two control points make
     * subList throw.
     */
    public Point[] getSegment(List<Point> controlPoints, Point position) {
        return controlPoints.subList(0, 2).toArray(new Point[2]);
    }

    /**
     * One corner of the label is picked as reference, then the label is moved so that corner sits
     * on a line parallel to the edge, offset by LABEL_DISTANCE toward the label centre's side.
     */
    public Rectangle getNewLabelBounds(Rectangle oldLabelBounds, List<Point> controlPoints) {
        Line2D edge = new Line2D.Double(controlPoints.get(0), controlPoints.get(1));

        Point2D ca = new Point2D.Double(oldLabelBounds.x, oldLabelBounds.y);
        Point2D cb = new Point2D.Double(oldLabelBounds.x + oldLabelBounds.width, oldLabelBounds.y);
        Point2D cc = new Point2D.Double(oldLabelBounds.x, oldLabelBounds.y + oldLabelBounds.height);
        Point2D cd = new Point2D.Double(oldLabelBounds.x + oldLabelBounds.width, oldLabelBounds.y + oldLabelBounds.height);

        List<Point2D> corners = Arrays.asList(ca, cb, cc, cd);

        Point2D boundsCenter = new Point2D.Double(oldLabelBounds.getCenterX(), oldLabelBounds.getCenterY());
        int boundsAbove = ShapeTools.isAbove(boundsCenter, edge);

        Point2D relativeLocation = null;

        // When the edge crosses the label, the reference is the corner lying farthest past the
        // edge on the side away from the centre, so moving it back to the offset line lifts the
        // whole label clear of the edge.
        if (edge.intersects(oldLabelBounds)) {
            // label is to be placed outside
            final int oppositeSide = (boundsAbove == 1) ? -1 : 1;

            double maxDistance = 0;
            for (Point2D corner : corners) {
                // only corners on the other side of the edge than the label center
                if (ShapeTools.isAbove(corner, edge) == oppositeSide) {
                    double cornerDistance = edge.ptLineDist(corner);
                    if (cornerDistance > maxDistance) {
                        // this corner is a contender!
                        relativeLocation = corner;
                        maxDistance = cornerDistance;
                    }
                }
            }
        }

        // Used when the edge misses the label, or when no corner lies on the opposite side.
        if (relativeLocation == null) {
            // find closest corner
            double minDistance = Double.MAX_VALUE;
            for (Point2D corner : corners) {
                double cornerDistance = edge.ptLineDist(corner);
                if (cornerDistance < minDistance) {
                    relativeLocation = corner;
                    minDistance = cornerDistance;
                }
            }
        }

        // Copy instead, don't change in-place:
        Rectangle result = new Rectangle(oldLabelBounds);

        if (relativeLocation == null)
            return result;

        Point2D v = ShapeTools.createLine(new Point2D.Double(0, 0), (Math.PI * 1.5d) + ShapeTools.angle(edge.getP1(), edge.getP2()), LABEL_DISTANCE).getP2();
        Point2D w = ShapeTools.createLine(new Point2D.Double(0, 0), (0.5d * Math.PI) + ShapeTools.angle(edge.getP1(), edge.getP2()), LABEL_DISTANCE).getP2();

        Point2D a1 = new Point2D.Double(v.getX() + edge.getP1().getX(), v.getY() + edge.getP1().getY());
        Point2D a2 = new Point2D.Double(v.getX() + edge.getP2().getX(), v.getY() + edge.getP2().getY());

        Point2D b1 = new Point2D.Double(w.getX() + edge.getP1().getX(), w.getY() + edge.getP1().getY());
        Point2D b2 = new Point2D.Double(w.getX() + edge.getP2().getX(), w.getY() + edge.getP2().getY());

        Line2D positionOnThisLine;
        // Picks whichever offset line lies on the same side of the edge as the label centre.
        if (ShapeTools.isAbove(a1, edge) == boundsAbove)
            positionOnThisLine = new Line2D.Double(a1, a2);
        else
            positionOnThisLine = new Line2D.Double(b1, b2);

        // The result is clamped to the offset segment, so a label beyond either end is pulled back
        // alongside the segment.
        Point2D closest = ShapeTools.closestPointOnSegment(positionOnThisLine.getP1(), positionOnThisLine.getP2(), relativeLocation);

        Point finalLocation;

        // Each branch shifts the location so the chosen corner lands on closest; for the top-right
        // corner cb with width 40 and closest at (100, 60), the label's top-left becomes (60, 60).
        if (relativeLocation.equals(ca)) {

            finalLocation = ShapeTools.p(new Point2D.Double(closest.getX(), closest.getY()));

        } else if (relativeLocation.equals(cb)) {

            finalLocation = ShapeTools.p(new Point2D.Double(closest.getX() - oldLabelBounds.width, closest.getY()));

        } else if (relativeLocation.equals(cc)) {

            finalLocation = ShapeTools.p(new Point2D.Double(closest.getX(), closest.getY() - oldLabelBounds.height));

        } else if (relativeLocation.equals(cd)) {

            finalLocation = ShapeTools.p(new Point2D.Double(closest.getX() - oldLabelBounds.width, closest.getY() - oldLabelBounds.height));

        } else {
            finalLocation = ShapeTools.p(new Point2D.Double(closest.getX() - oldLabelBounds.width / 2, closest.getY() - oldLabelBounds.height / 2));

        }

        result.setLocation(finalLocation);

        return result;
    }

    public List<Point> getDefaultControlPoints(Shape oldFrom, Shape oldTo) {
        return updateEndpoints(null, null, null, oldFrom, null, oldTo, null);
    }

    public List<Point> addControlPoint(List<Point> controlPoints, Point position) {
        return controlPoints;
    }

    public void adjust(Collection<se.pelrabex.extensions.router.EdgeRouter.AdjustInfo> edgesToAdjust) {
    }

    public void adjust(Collection<se.pelrabex.extensions.router.EdgeRouter.AdjustInfo> edgesToAdjust, Set<Shape> obstacles) {
    }

    /**
     * The angles are ignored; routing depends only on the shapes.
     */
    public List<Point> getDefaultControlPoints(Shape oldFrom, Shape oldTo, double fromAngle, double toAngle) {
        return getDefaultControlPoints(oldFrom, oldTo);
    }

    /**
     * Labels are never rotated.
     */
    public double rotateLabelToFollowShape(Rectangle newLabelBounds, List<Point> controlPoints) {
        return 0;
    }

    /**
     * The midpoint is truncated to ints and becomes the label's top-left before getNewLabelBounds
     * moves it off the edge.
     */
    public Rectangle getDefaultLabelBounds(Dimension labelSize, List<Point> controlPoints) {
        Point middle = new Point();
        middle.x = (int) ((controlPoints.get(0).getX() + controlPoints.get(1).getX()) / 2);
        middle.y = (int) ((controlPoints.get(0).getY() + controlPoints.get(1).getY()) / 2);
        return getNewLabelBounds(new Rectangle(middle, labelSize), controlPoints);
    }

    /**
     * Integer division rounds toward zero, so endpoints (0, 0) and (5, 3) give (2, 1).
     */
    public Point getBreakdownLocation(List<Point> controlPoints) {
        if (controlPoints == null || controlPoints.size() < 2)
            return null;

        Point p1 = controlPoints.get(0);
        Point p2 = controlPoints.get(1);

        return new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
    }

}
