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
import se.pelrabex.mt.tools.geom.ShapeTools;

/**
 * <p>Edge Router that draws a straight line between nodes.</p>
 */
public class EdgeRouter implements se.pelrabex.extensions.router.EdgeRouter {
    /**
     * <p>This value indicates how far from the edge line a point may be and still be contained</p>
     */
    private static final double CONTAIN_TRESHOLD = 4.0;
    /**
     * <p>This value indicates how much space there should be between the edge line
     * and the label</p>
     */
    private static final int LABEL_DISTANCE = 10;

    /** {@inheritDoc} */
    @Override
    public String getID() {
        return "net.steamingbeans.ccedgerouter.router";
    }

    /** {@inheritDoc} */
    @Override
    public String getName(Locale locale) {
        return "Relation (center-center)";
    }

    /** {@inheritDoc} */
    @Override
    public boolean contains(List<Point> points, Point p) {
        // With fewer than two points there is no segment, so no point is contained.
        if (points.size() < 2) return false;
        //check if point is inside a thin rectangle around the line
        Line2D edge = new Line2D.Double(points.get(0), points.get(1)); //line
        // Adding 3π/2 and π/2 to the edge angle gives the two opposite normals, each
        // CONTAIN_TRESHOLD long, so the hit area is a strip 8 units wide centred on the segment.
        Point2D v = ShapeTools.createLine(new Point2D.Double(0,0), Math.PI * 3/2 + ShapeTools.angle(edge.getP1(), edge.getP2()), CONTAIN_TRESHOLD).getP2(); //offset to one side of the line
        Point2D w = ShapeTools.createLine(new Point2D.Double(0,0), Math.PI / 2d + ShapeTools.angle(edge.getP1(), edge.getP2()), CONTAIN_TRESHOLD).getP2(); //offset to the other side of the line
        //the four sides of the rectangle
        Line2D left = new Line2D.Double(v.getX() + edge.getX1(), v.getY() + edge.getY1(), //from
                w.getX() + edge.getX1(), w.getY() + edge.getY1()); //to
        Line2D right = new Line2D.Double(v.getX() + edge.getX2(), v.getY() + edge.getY2(), //from
                w.getX() + edge.getX2(), w.getY() + edge.getY2()); //to
        Line2D top = new Line2D.Double(v.getX() + edge.getX1(), v.getY() + edge.getY1(), //from
                v.getX() + edge.getX2(), v.getY() + edge.getY2()); //to
        Line2D bottom = new Line2D.Double(w.getX() + edge.getX1(), w.getY() + edge.getY1(), //from
                w.getX() + edge.getX2(), w.getY() + edge.getY2()); //to
        //is the point between the two short sides?
        if ((ShapeTools.isAbove(p, right) == 1 && ShapeTools.isAbove(p, left) == -1) ||
                (ShapeTools.isAbove(p, left) == 1 && ShapeTools.isAbove(p, right) == -1)) {
            // Both side orders are accepted because which side counts as above depends on the edge
            // direction.
            return (ShapeTools.isAbove(p, top) == 1 && ShapeTools.isAbove(p, bottom) == -1) ||
                    (ShapeTools.isAbove(p, bottom) == 1 && ShapeTools.isAbove(p, top) == -1);
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public Shape createShape(List<Point> points,
            List<IntersectionPoint> intersections) {
        if (points.size() >= 2) {
            Point start = points.get(0);
            Point end = points.get(1);
            Shape s = new Line2D.Double(start, end);
            return s;
        }
        // An empty path instead of null when there is no segment yet.
        return new GeneralPath();
    }

    /** {@inheritDoc} */
    @Override
    public List<Point> updateEndpoints(List<Point> points, Shape oldFrom,
            Shape newFrom, Shape oldTo, Shape newTo) {
        // Only the new shapes are read, so the points and old shapes may be null, as they are in
        // getDefaultControlPoints.
        Rectangle2D fromRect = (Rectangle2D) ShapeTools.getBounds(newFrom, null, null);
        Point2D fromCenter = new Point2D.Double(fromRect.getCenterX(), fromRect.getCenterY());
        Rectangle2D toRect = (Rectangle2D) ShapeTools.getBounds(newTo, null, null);
        Point2D toCenter = new Point2D.Double(toRect.getCenterX(), toRect.getCenterY());

        //  Unless the other node's center lies inside a node, use the intersection
        //  of that node with the line from the other node's center.
        Point2D p1, p2;
        p1 = fromCenter;
        p2 = toCenter;
        // If the from center lies inside the target shape, the nodes overlap and the endpoint
        // stays at the target center.
        if (!newTo.contains(fromCenter)) {
            p2 = ShapeTools.intersection(fromCenter, newTo);
        }
        if (!newFrom.contains(toCenter)) {
            p1 = ShapeTools.p(ShapeTools.intersection(toCenter, newFrom));
        }

        // The casts truncate toward zero, e.g. 10.7 becomes 10 and -0.5 becomes 0.
        return Arrays.asList(new Point((int)p1.getX(), (int)p1.getY()),new Point((int)p2.getX(), (int)p2.getY()));
    }

    /** {@inheritDoc} */    
    @Override
    public List<Point> appendControlPoint(List<Point> points, Point p,
            Shape from, Shape to) {
        if (to == null) {
            // Without a target shape, a 10x10 square centred on p stands in for one, e.g. p
            // (100,100) gives the square from (95,95) to (105,105).
            to = new Rectangle2D.Double(p.x -5, p.y - 5, 10, 10);
        }
        return updateEndpoints(points, null, from, null, to);
    }

    /** {@inheritDoc} */
    @Override
    public List<Point> addControlPoint(List<Point> controlPoints,
            Point toAdd) {
        // A straight edge has only its two endpoints, so the list is returned unchanged.
        return controlPoints;
    }

    /** {@inheritDoc} */    
    @Override
    public List<Point> removeControlPoint(List<Point> points, Point p,
            Shape from, Shape to) {
        return points;
    }

    /** {@inheritDoc} */    
    @Override
    public void adjust(Collection<AdjustInfo> controlPoints) {
        //do nothing
    }

    /** {@inheritDoc} */    
    @Override
    public List<Point> moveControlPoint(List<Point> points,
            Point controlPoint, Point offset, Shape from, Shape to) {
        return points;
    }

    /** {@inheritDoc} */    
    @Override
    public List<Point> moveSegment(List<Point> points, Point[] segment,
            Map<Point, Point> changes, Point offset, Shape from, Shape to) {
        return points;
    }

    /** {@inheritDoc} */    
    @Override
    public Point[] getSegment(List<Point> points, Point p) {
        // The only segment is the first two points, whatever p is; a shorter list makes subList
        // throw.
        return (Point[]) points.subList(0, 2).toArray(new Point[2]);
    }

    /** {@inheritDoc} */
    @Override
    public Rectangle getNewLabelBounds(Rectangle bounds,
            List<Point> controlPoints) {
        // Needs at least two control points; only the first two are used.
        Line2D edge = new Line2D.Double(controlPoints.get(0), controlPoints.get(1));

        Point2D ca = new Point2D.Double(bounds.x, bounds.y); //NW corner of label bounds
        Point2D cb = new Point2D.Double(bounds.x + bounds.width, bounds.y); //NE corner
        Point2D cc = new Point2D.Double(bounds.x, bounds.y + bounds.height); //SW corner
        Point2D cd = new Point2D.Double(bounds.x + bounds.width, bounds.y + bounds.height); //SE corner


        //the corner of the current label bounds that the new position is based on
        Point2D relativeLocation = null;
        List<Point2D> corners = Arrays.asList(ca, cb, cc, cd);

        Point2D boundsCenter = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
        int boundsAbove = ShapeTools.isAbove(boundsCenter, edge);
        //does the line cross the current label bounds
        if (edge.intersects(bounds)) {
            // Any side value other than 1 maps to 1.
            int oppositeSide = boundsAbove == 1 ? -1 : 1;
            //find the corner on the opposing side that is the farthest away
            Point2D cornerPoint = null; double maxDistance = 0;
            // The farthest corner across the line is later moved onto the offset line on the
            // label's own side, which pulls the whole label clear of the edge.
            for (Point2D corner : corners) {
                if (ShapeTools.isAbove(corner, edge) == oppositeSide) {
                    double cornerDistance = edge.ptLineDist(corner);
                    // maxDistance starts at 0, so corners lying exactly on the line are never
                    // chosen here.
                    if (cornerDistance > maxDistance) {
                        cornerPoint = corner;
                        maxDistance = cornerDistance;
                    }
                }
            }
            // This stays null when no corner is on the opposite side; the nearest-corner fallback
            // below then runs.
            relativeLocation = cornerPoint;
        }
        //either there is no intersection or no corner on the opposing side
        if (relativeLocation == null) {
            //find the corner that is the closest
            Point2D cornerPoint = null; double minDistance = Double.MAX_VALUE;
            for (Point2D corner : corners) {
                double cornerDistance = edge.ptLineDist(corner);
                if (cornerDistance < minDistance) {
                    cornerPoint = corner;
                    minDistance = cornerDistance;
                }
            }
            relativeLocation = cornerPoint;
        }

        Rectangle result = new Rectangle(bounds);
        //we must find a position for the label somewhere close to the outside edge of the line relative to the
        //way the current bounds is related to the same line
        //function for obtaining a line that indicates where the label should be placed
        Point2D v = ShapeTools.createLine(new Point2D.Double(0,0), Math.PI * 3/2d + ShapeTools.angle(edge.getP1(), edge.getP2()), LABEL_DISTANCE).getP2(); //offset to one side of the line
        Point2D w = ShapeTools.createLine(new Point2D.Double(0,0), Math.PI / 2d + ShapeTools.angle(edge.getP1(), edge.getP2()), LABEL_DISTANCE).getP2(); //offset to the other side of the line
        Point2D a1 = new Point2D.Double(v.getX() + edge.getP1().getX(), v.getY() + edge.getP1().getY()); //line A
        Point2D a2 = new Point2D.Double(v.getX() + edge.getP2().getX(), v.getY() + edge.getP2().getY());
        Point2D b1 = new Point2D.Double(w.getX() + edge.getP1().getX(), w.getY() + edge.getP1().getY()); //line B
        Point2D b2 = new Point2D.Double(w.getX() + edge.getP2().getX(), w.getY() + edge.getP2().getY());
        //this line is ok for positioning the label.
        Line2D positionOnThisLine;
        // The offset line on the same side as the label center is used, so the label keeps its
        // side of the edge.
        if (ShapeTools.isAbove(a1, edge) == boundsAbove) positionOnThisLine = new Line2D.Double(a1, a2); else positionOnThisLine = new Line2D.Double(b1, b2);
        //find the point on positionOnThisLine where we should place the label
        //however, the location must be relative to the chosen corner:
        //a) if it is the NW corner, then place the NW corner of the bounds there
        //b) if it is the NE corner, then place the NE corner of the bounds there
        //c) if it is the SW corner, then place the SW corner of the bounds there
        //d) same for SE
        //otherwise place the center there
        Point finalLocation;
        Point2D closest = ShapeTools.closestPointOnSegment(positionOnThisLine.getP1(), positionOnThisLine.getP2(), relativeLocation);
        // equals compares coordinates, so with zero width or height some corners coincide and the
        // first match wins, e.g. width 0 makes ca equal cb and the NW branch is taken.
        if (relativeLocation.equals(ca)) {
            finalLocation = ShapeTools.p(new Point2D.Double(closest.getX(), closest.getY()));
        } else if (relativeLocation.equals(cb)) {
            // The NE corner goes on the point, so x moves left by the width, e.g. closest x 50 and
            // width 30 give x 20.
            finalLocation = ShapeTools.p(new Point2D.Double(closest.getX() - bounds.width, closest.getY()));
        } else if (relativeLocation.equals(cc)) {
            finalLocation = ShapeTools.p(new Point2D.Double(closest.getX(), closest.getY() - bounds.height));
        } else if (relativeLocation.equals(cd)) {
            finalLocation = ShapeTools.p(new Point2D.Double(closest.getX() - bounds.width, closest.getY() - bounds.height));
        } else {
            // Integer halves, e.g. width 15 gives 7.
            finalLocation = ShapeTools.p(new Point2D.Double(closest.getX() - bounds.width / 2, closest.getY() - bounds.height / 2));
        }
        result.setLocation(finalLocation);

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public List<Point> getDefaultControlPoints(Shape from, Shape to) {
        return updateEndpoints(null, null, from, null, to);
    }

    /** {@inheritDoc} */
    @Override
    public Rectangle getDefaultLabelBounds(Dimension dim, List<Point> controlPoints) {
        Point middle = new Point();
        // The midpoint is truncated, e.g. (0,0) and (5,3) give (2,1).
        middle.x = (int)((controlPoints.get(0).getX() + controlPoints.get(1).getX()) / 2);
        middle.y = (int)((controlPoints.get(0).getY() + controlPoints.get(1).getY()) / 2);
        // The NW corner starts at the midpoint, so the label overlaps the edge and
        // getNewLabelBounds moves it clear.
        return getNewLabelBounds(new Rectangle(middle, dim), controlPoints);
    }

    /** {@inheritDoc} */
    @Override
    public Point getBreakdownLocation(List<Point> controlPoints) {
        //return in the middle of the 2 control points
        if (controlPoints != null && controlPoints.size() >= 2) {
            Point p1 = controlPoints.get(0);
            Point p2 = controlPoints.get(1);
            // Integer division truncates toward zero, e.g. x 0 and 5 give 2.
            return new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
        } else return null;
    }

    @Override
    public void adjust(Collection<AdjustInfo> controlPoints, Set<Shape> avoid) {
    }

    @Override
    public List<Point> getDefaultControlPoints(Shape from, Shape to,
            double fromAngle, double toAngle) {
        // The angles are ignored; the straight line depends only on the shapes.
        return getDefaultControlPoints(from, to);
    }

    /** {@inheritDoc} */
    @Override
    public double rotateLabelToFollowShape(Rectangle labelBounds,
            List<Point> controlPoints) {
        // Labels are not rotated; they stay axis-aligned like the bounds from getNewLabelBounds.
        return 0.0;
    }

}
