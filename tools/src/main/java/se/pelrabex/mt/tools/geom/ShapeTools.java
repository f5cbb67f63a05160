package se.pelrabex.mt.tools.geom;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Geometry helpers for shapes, lines and points in screen coordinates (y grows downwards).
 * <p>
 * Angles from {@link #angle(Point2D, Point2D)} and {@link #getEndAngles(Shape)} are screen angles:
 * radians in [0, 2&pi;), 0 pointing right and &pi;/2 pointing down. {@link #iangle(Point2D, Point2D)}
 * gives the mathematical angle (&pi;/2 pointing up), which {@link #boundsIntersection(Rectangle, double)}
 * takes.
 */
public final class ShapeTools {

    /**
     * Where something lies relative to a rectangle: one of its sides, a corner region or the
     * centre.
     */
    public enum Direction {
        TOP, RIGHT, BOTTOM, LEFT, UP_LEFT, UP_RIGHT, DOWN_LEFT, DOWN_RIGHT, CENTER;

        /**
         * @return true for TOP, RIGHT, BOTTOM and LEFT
         */
        public boolean isSide() {
            return this == TOP || this == RIGHT || this == BOTTOM || this == LEFT;
        }
    }

    private static final double FLATNESS = 0.1;
    private static final double EPSILON = 1e-9;

    private ShapeTools() {
    }

    /**
     * @return the point with its coordinates truncated to int, or null for null
     */
    public static Point p(Point2D point) {
        if (point == null) {
            return null;
        }
        return new Point((int) point.getX(), (int) point.getY());
    }

    /**
     * Screen angle of the direction from a to b, in [0, 2&pi;).
     */
    public static double angle(Point2D a, Point2D b) {
        return normalize(Math.atan2(b.getY() - a.getY(), b.getX() - a.getX()));
    }

    /**
     * Mathematical angle (y axis pointing up) of the direction from a to b, in [0, 2&pi;).
     */
    public static double iangle(Point2D a, Point2D b) {
        return normalize(Math.atan2(a.getY() - b.getY(), b.getX() - a.getX()));
    }

    private static double normalize(double angle) {
        double result = angle % (2 * Math.PI);
        if (result < 0) {
            result += 2 * Math.PI;
        }
        return result;
    }

    /**
     * A line of the given length starting at origin in the direction of the screen angle.
     */
    public static Line2D createLine(Point2D origin, double angle, double length) {
        return new Line2D.Double(origin.getX(), origin.getY(),
                origin.getX() + length * Math.cos(angle), origin.getY() + length * Math.sin(angle));
    }

    /**
     * Which side of the line the point lies on: 1 above (to the left when walking from P1 to P2 on
     * screen), -1 below, 0 on the line (extended both ways).
     */
    public static int isAbove(Point2D p, Line2D line) {
        double cross = (line.getX2() - line.getX1()) * (p.getY() - line.getY1())
                - (line.getY2() - line.getY1()) * (p.getX() - line.getX1());
        if (Math.abs(cross) < EPSILON) {
            return 0;
        }
        return cross < 0 ? 1 : -1;
    }

    /**
     * The point on segment a-b nearest to p.
     */
    public static Point2D closestPointOnSegment(Point2D a, Point2D b, Point2D p) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double lengthSq = dx * dx + dy * dy;
        if (lengthSq < EPSILON) {
            return new Point2D.Double(a.getX(), a.getY());
        }
        double t = ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / lengthSq;
        t = Math.max(0, Math.min(1, t));
        return new Point2D.Double(a.getX() + t * dx, a.getY() + t * dy);
    }

    /**
     * @return the candidate nearest to p, or null when there are none
     */
    public static Point2D findClosestPoint(Point2D p, List<? extends Point2D> candidates) {
        Point2D closest = null;
        double min = Double.MAX_VALUE;
        for (Point2D candidate : candidates) {
            double d = candidate.distance(p);
            if (d < min) {
                min = d;
                closest = candidate;
            }
        }
        return closest;
    }

    /**
     * Distance between two segments measured straight across: the shortest perpendicular from an
     * end point of one segment that lands on the other. 0 when they cross, and
     * {@link Double#MAX_VALUE} when no perpendicular lands (the segments do not face each other).
     */
    public static double rayDistance(Line2D a, Line2D b) {
        if (a.intersectsLine(b)) {
            return 0;
        }
        double min = Double.MAX_VALUE;
        min = Math.min(min, perpendicular(a.getP1(), b));
        min = Math.min(min, perpendicular(a.getP2(), b));
        min = Math.min(min, perpendicular(b.getP1(), a));
        min = Math.min(min, perpendicular(b.getP2(), a));
        return min;
    }

    private static double perpendicular(Point2D p, Line2D line) {
        double dx = line.getX2() - line.getX1();
        double dy = line.getY2() - line.getY1();
        double lengthSq = dx * dx + dy * dy;
        if (lengthSq < EPSILON) {
            return p.distance(line.getP1());
        }
        double t = ((p.getX() - line.getX1()) * dx + (p.getY() - line.getY1()) * dy) / lengthSq;
        if (t < -EPSILON || t > 1 + EPSILON) {
            return Double.MAX_VALUE;
        }
        return line.ptLineDist(p);
    }

    /**
     * Tight bounds of a shape, curves included, after the optional transform. The result is stored
     * in {@code result} when it is given.
     */
    public static Rectangle2D getBounds(Shape shape, AffineTransform transform, Rectangle2D result) {
        Rectangle2D bounds = result != null ? result : new Rectangle2D.Double();
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double[] c = new double[6];
        for (PathIterator it = shape.getPathIterator(transform, FLATNESS); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) {
                minX = Math.min(minX, c[0]);
                minY = Math.min(minY, c[1]);
                maxX = Math.max(maxX, c[0]);
                maxY = Math.max(maxY, c[1]);
            }
        }
        if (minX > maxX) {
            bounds.setRect(0, 0, 0, 0);
        } else {
            bounds.setRect(minX, minY, maxX - minX, maxY - minY);
        }
        return bounds;
    }

    /**
     * The side of the rectangle that faces the point, split along the rectangle's diagonals. A
     * point on the centre gives CENTER.
     */
    public static Direction side(Rectangle2D bounds, Point2D p) {
        double halfW = bounds.getWidth() / 2;
        double halfH = bounds.getHeight() / 2;
        double dx = p.getX() - bounds.getCenterX();
        double dy = p.getY() - bounds.getCenterY();
        if (Math.abs(dx) < EPSILON && Math.abs(dy) < EPSILON) {
            return Direction.CENTER;
        }
        double nx = halfW > 0 ? dx / halfW : Math.signum(dx) * Double.MAX_VALUE;
        double ny = halfH > 0 ? dy / halfH : Math.signum(dy) * Double.MAX_VALUE;
        if (Math.abs(nx) >= Math.abs(ny)) {
            return nx < 0 ? Direction.LEFT : Direction.RIGHT;
        }
        return ny < 0 ? Direction.TOP : Direction.BOTTOM;
    }

    /**
     * The side of {@code bounds} that faces the centre of {@code other}, as
     * {@link #side(Rectangle2D, Point2D)}. CENTER when that centre lies inside {@code bounds}.
     */
    public static Direction side(Rectangle2D bounds, Rectangle2D other) {
        Point2D center = new Point2D.Double(other.getCenterX(), other.getCenterY());
        if (center.getX() > bounds.getMinX() && center.getX() < bounds.getMaxX()
                && center.getY() > bounds.getMinY() && center.getY() < bounds.getMaxY()) {
            return Direction.CENTER;
        }
        return side(bounds, center);
    }

    /**
     * Where the point lies among the nine regions the rectangle's sides make: straight out from a
     * side gives that side, diagonally out a corner direction, inside (edges included) CENTER.
     */
    public static Direction cornerSide(Rectangle2D bounds, Point2D p) {
        int h = p.getX() < bounds.getMinX() ? -1 : p.getX() > bounds.getMaxX() ? 1 : 0;
        int v = p.getY() < bounds.getMinY() ? -1 : p.getY() > bounds.getMaxY() ? 1 : 0;
        return region(h, v);
    }

    /**
     * Where {@code other} lies relative to {@code bounds}, from their extents: left when it ends
     * before bounds starts horizontally, above when it ends before bounds starts vertically, and
     * so on. Overlapping on both axes gives CENTER.
     */
    public static Direction sideAlt(Rectangle2D bounds, Rectangle2D other) {
        int h = other.getMaxX() < bounds.getMinX() ? -1 : other.getMinX() > bounds.getMaxX() ? 1 : 0;
        int v = other.getMaxY() < bounds.getMinY() ? -1 : other.getMinY() > bounds.getMaxY() ? 1 : 0;
        return region(h, v);
    }

    private static Direction region(int h, int v) {
        if (v < 0) {
            return h < 0 ? Direction.UP_LEFT : h > 0 ? Direction.UP_RIGHT : Direction.TOP;
        } else if (v > 0) {
            return h < 0 ? Direction.DOWN_LEFT : h > 0 ? Direction.DOWN_RIGHT : Direction.BOTTOM;
        }
        return h < 0 ? Direction.LEFT : h > 0 ? Direction.RIGHT : Direction.CENTER;
    }

    /**
     * The two points where the line through the centre of the rectangle, at the given
     * mathematical angle (see {@link #iangle(Point2D, Point2D)}), meets its border: first the
     * point behind the centre, then the point ahead.
     */
    public static Point2D[] boundsIntersection(Rectangle bounds, double angle) {
        double cx = bounds.getCenterX();
        double cy = bounds.getCenterY();
        double dx = Math.cos(angle);
        double dy = -Math.sin(angle);
        double tx = Math.abs(dx) < EPSILON ? Double.MAX_VALUE : (bounds.getWidth() / 2) / Math.abs(dx);
        double ty = Math.abs(dy) < EPSILON ? Double.MAX_VALUE : (bounds.getHeight() / 2) / Math.abs(dy);
        double t = Math.min(tx, ty);
        return new Point2D[]{
            new Point2D.Double(cx - dx * t, cy - dy * t),
            new Point2D.Double(cx + dx * t, cy + dy * t)
        };
    }

    /**
     * Where the shape's outline crosses the line segment, ordered from the line's first point.
     */
    public static List<Point2D> intersections(Shape shape, Line2D line) {
        List<Point2D> result = new ArrayList<>();
        for (Line2D segment : outline(shape)) {
            Point2D crossing = crossing(line, segment);
            if (crossing != null && !contains(result, crossing)) {
                result.add(crossing);
            }
        }
        Point2D start = line.getP1();
        result.sort(Comparator.comparingDouble(start::distance));
        return result;
    }

    public static List<Point2D> intersections(Line2D line, Shape shape) {
        return intersections(shape, line);
    }

    /**
     * Where the line from p towards the centre of the shape's bounds meets the outline, taking the
     * crossing nearest p. A point inside the shape is projected outwards from the centre. Gives the
     * centre when there is no crossing.
     */
    public static Point2D intersection(Point2D p, Shape shape) {
        Rectangle2D bounds = getBounds(shape, null, null);
        Point2D center = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
        double dx = p.getX() - center.getX();
        double dy = p.getY() - center.getY();
        double length = Math.hypot(dx, dy);
        if (length < EPSILON) {
            return center;
        }
        // Long enough to leave the bounds on the side of p, whether p is inside or outside.
        double reach = Math.max(length, bounds.getWidth() + bounds.getHeight() + 1) / length;
        Line2D ray = new Line2D.Double(center.getX(), center.getY(),
                center.getX() + dx * reach, center.getY() + dy * reach);
        Point2D closest = findClosestPoint(p, intersections(shape, ray));
        return closest != null ? closest : center;
    }

    /**
     * Screen angles of the shape's path at its start (direction of travel from the first point)
     * and at its end (direction of travel into the last point).
     */
    public static double[] getEndAngles(Shape shape) {
        List<List<Point2D>> paths = polylines(shape);
        double start = 0;
        double end = 0;
        if (!paths.isEmpty()) {
            List<Point2D> first = paths.get(0);
            for (int i = 1; i < first.size(); i++) {
                if (first.get(i).distance(first.get(0)) > EPSILON) {
                    start = angle(first.get(0), first.get(i));
                    break;
                }
            }
            List<Point2D> last = paths.get(paths.size() - 1);
            Point2D lastPoint = last.get(last.size() - 1);
            for (int i = last.size() - 2; i >= 0; i--) {
                if (last.get(i).distance(lastPoint) > EPSILON) {
                    end = angle(last.get(i), lastPoint);
                    break;
                }
            }
        }
        return new double[]{start, end};
    }

    /**
     * The segment with {@code start} cut off its beginning and {@code end} off its end. When the
     * cuts are longer than the segment both ends meet at the point where they would cross.
     */
    public static Line2D shorten(Line2D line, double start, double end) {
        double length = line.getP1().distance(line.getP2());
        if (length < EPSILON) {
            return new Line2D.Double(line.getP1(), line.getP2());
        }
        double ux = (line.getX2() - line.getX1()) / length;
        double uy = (line.getY2() - line.getY1()) / length;
        double from = Math.min(start, length);
        double to = Math.max(length - end, 0);
        if (to < from) {
            from = to = (from + to) / 2;
        }
        return new Line2D.Double(line.getX1() + ux * from, line.getY1() + uy * from,
                line.getX1() + ux * to, line.getY1() + uy * to);
    }

    /**
     * The path with {@code start} of its length cut off the beginning and {@code end} off the end
     * (curves are flattened). Used to leave room for arrow heads and end markers.
     */
    public static Shape shorten(Shape shape, double start, double end) {
        List<List<Point2D>> paths = polylines(shape);
        Path2D result = new Path2D.Double();
        if (paths.isEmpty()) {
            return result;
        }
        List<Point2D> first = paths.get(0);
        paths.set(0, cutStart(first, start));
        List<Point2D> last = paths.get(paths.size() - 1);
        paths.set(paths.size() - 1, reverse(cutStart(reverse(last), end)));
        for (List<Point2D> path : paths) {
            if (path.isEmpty()) {
                continue;
            }
            result.moveTo(path.get(0).getX(), path.get(0).getY());
            for (int i = 1; i < path.size(); i++) {
                result.lineTo(path.get(i).getX(), path.get(i).getY());
            }
        }
        return result;
    }

    private static List<Point2D> cutStart(List<Point2D> points, double cut) {
        if (cut <= 0 || points.size() < 2) {
            return points;
        }
        double left = cut;
        for (int i = 1; i < points.size(); i++) {
            Point2D a = points.get(i - 1);
            Point2D b = points.get(i);
            double d = a.distance(b);
            if (d > left) {
                double t = left / d;
                List<Point2D> result = new ArrayList<>();
                result.add(new Point2D.Double(a.getX() + (b.getX() - a.getX()) * t, a.getY() + (b.getY() - a.getY()) * t));
                result.addAll(points.subList(i, points.size()));
                return result;
            }
            left -= d;
        }
        // Cut longer than the path: only the last point remains.
        Point2D end = points.get(points.size() - 1);
        List<Point2D> result = new ArrayList<>();
        result.add(end);
        result.add(end);
        return result;
    }

    private static List<Point2D> reverse(List<Point2D> points) {
        List<Point2D> result = new ArrayList<>(points);
        Collections.reverse(result);
        return result;
    }

    /**
     * The shape's path coordinates relative to the top left corner of its bounds, so shapes of the
     * same form at different places give the same points.
     */
    public static Point2D[] relative(Shape shape) {
        Rectangle2D bounds = shape.getBounds2D();
        List<Point2D> points = new ArrayList<>();
        double[] c = new double[6];
        for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
            int count;
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    count = 1;
                    break;
                case PathIterator.SEG_QUADTO:
                    count = 2;
                    break;
                case PathIterator.SEG_CUBICTO:
                    count = 3;
                    break;
                default:
                    count = 0;
            }
            for (int i = 0; i < count; i++) {
                points.add(new Point2D.Double(c[2 * i] - bounds.getX(), c[2 * i + 1] - bounds.getY()));
            }
        }
        return points.toArray(new Point2D[0]);
    }

    /**
     * SVG path data for the shape, such as "M10 10 L20 10 Z".
     */
    public static String serialize(Shape shape) {
        return serialize(shape.getPathIterator(null));
    }

    /**
     * SVG path data for the path. The winding rule is not part of the result.
     */
    public static String serialize(PathIterator it) {
        StringBuilder sb = new StringBuilder();
        double[] c = new double[6];
        for (; !it.isDone(); it.next()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    sb.append('M').append(number(c[0])).append(' ').append(number(c[1]));
                    break;
                case PathIterator.SEG_LINETO:
                    sb.append('L').append(number(c[0])).append(' ').append(number(c[1]));
                    break;
                case PathIterator.SEG_QUADTO:
                    sb.append('Q').append(number(c[0])).append(' ').append(number(c[1]))
                            .append(' ').append(number(c[2])).append(' ').append(number(c[3]));
                    break;
                case PathIterator.SEG_CUBICTO:
                    sb.append('C').append(number(c[0])).append(' ').append(number(c[1]))
                            .append(' ').append(number(c[2])).append(' ').append(number(c[3]))
                            .append(' ').append(number(c[4])).append(' ').append(number(c[5]));
                    break;
                case PathIterator.SEG_CLOSE:
                    sb.append('Z');
                    break;
                default:
                    break;
            }
        }
        return sb.toString();
    }

    private static String number(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        String s = String.format(Locale.ROOT, "%.3f", value);
        s = s.replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * The flattened shape as one polyline per subpath; a closed subpath ends at its start point.
     */
    private static List<List<Point2D>> polylines(Shape shape) {
        List<List<Point2D>> result = new ArrayList<>();
        List<Point2D> current = null;
        double[] c = new double[6];
        for (PathIterator it = shape.getPathIterator(null, FLATNESS); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    current = new ArrayList<>();
                    current.add(new Point2D.Double(c[0], c[1]));
                    result.add(current);
                    break;
                case PathIterator.SEG_LINETO:
                    if (current == null) {
                        current = new ArrayList<>();
                        current.add(new Point2D.Double(0, 0));
                        result.add(current);
                    }
                    current.add(new Point2D.Double(c[0], c[1]));
                    break;
                case PathIterator.SEG_CLOSE:
                    if (current != null && !current.isEmpty()) {
                        Point2D start = current.get(0);
                        current.add(new Point2D.Double(start.getX(), start.getY()));
                        // A segment after a close starts again at the closed subpath's start.
                        List<Point2D> next = new ArrayList<>();
                        next.add(new Point2D.Double(start.getX(), start.getY()));
                        current = next;
                        result.add(current);
                    }
                    break;
                default:
                    break;
            }
        }
        result.removeIf(path -> path.size() < 2);
        return result;
    }

    /**
     * The flattened outline as segments, closing every subpath.
     */
    private static List<Line2D> outline(Shape shape) {
        List<Line2D> result = new ArrayList<>();
        double[] c = new double[6];
        double startX = 0;
        double startY = 0;
        double lastX = 0;
        double lastY = 0;
        for (PathIterator it = shape.getPathIterator(null, FLATNESS); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    if (lastX != startX || lastY != startY) {
                        result.add(new Line2D.Double(lastX, lastY, startX, startY));
                    }
                    startX = lastX = c[0];
                    startY = lastY = c[1];
                    break;
                case PathIterator.SEG_LINETO:
                    result.add(new Line2D.Double(lastX, lastY, c[0], c[1]));
                    lastX = c[0];
                    lastY = c[1];
                    break;
                case PathIterator.SEG_CLOSE:
                    if (lastX != startX || lastY != startY) {
                        result.add(new Line2D.Double(lastX, lastY, startX, startY));
                    }
                    lastX = startX;
                    lastY = startY;
                    break;
                default:
                    break;
            }
        }
        if (lastX != startX || lastY != startY) {
            result.add(new Line2D.Double(lastX, lastY, startX, startY));
        }
        return result;
    }

    /**
     * The point where two segments cross, or null. Collinear overlapping segments give the end
     * point of the overlap nearest the start of {@code a}.
     */
    private static Point2D crossing(Line2D a, Line2D b) {
        double rx = a.getX2() - a.getX1();
        double ry = a.getY2() - a.getY1();
        double sx = b.getX2() - b.getX1();
        double sy = b.getY2() - b.getY1();
        double denominator = rx * sy - ry * sx;
        double qpx = b.getX1() - a.getX1();
        double qpy = b.getY1() - a.getY1();
        if (Math.abs(denominator) < EPSILON) {
            if (Math.abs(qpx * ry - qpy * rx) > EPSILON || !a.intersectsLine(b)) {
                return null;
            }
            Point2D best = null;
            for (Point2D candidate : new Point2D[]{a.getP1(), a.getP2(), b.getP1(), b.getP2()}) {
                if (a.ptSegDist(candidate) < 1e-6 && b.ptSegDist(candidate) < 1e-6
                        && (best == null || a.getP1().distance(candidate) < a.getP1().distance(best))) {
                    best = candidate;
                }
            }
            return best == null ? null : new Point2D.Double(best.getX(), best.getY());
        }
        double t = (qpx * sy - qpy * sx) / denominator;
        double u = (qpx * ry - qpy * rx) / denominator;
        if (t < -EPSILON || t > 1 + EPSILON || u < -EPSILON || u > 1 + EPSILON) {
            return null;
        }
        return new Point2D.Double(a.getX1() + t * rx, a.getY1() + t * ry);
    }

    private static boolean contains(List<Point2D> points, Point2D p) {
        for (Point2D q : points) {
            if (q.distance(p) < 1e-6) {
                return true;
            }
        }
        return false;
    }
}
