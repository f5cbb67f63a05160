/*
 * Represents the drawn route of one edge and hands its geometry to the edge's own EdgeRouter,
 * which it looks up again on every call. Control points come from an MTEdgeImpl edge or, for other
 * edges, from the function passed at construction. Every change is written back through the
 * private setControlPoints, which also resnaps label bounds. The built shape and its bounds are
 * cached, and both are dropped whenever control points, intersections, overlaps or labels change.
 * For edges using the default router, getIntersections and getOverlappingSegments compare
 * axis-aligned segments against another path. getIntersections also collects near-collinear spans,
 * which the following setIntersections call uses to filter crossings and then clears.
 */
package se.pelrabex.mt.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.router.IntersectionPoint;
import se.pelrabex.extensions.router.OverlappingSegment;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTVertexHeader;

public class MTEdgePathImpl extends AbstractMTImpl implements MTEdgePath {
	private MTEdge edge;
	/**
	 * Cached bounds of the shape and the cached shape itself. Each setter that changes geometry
	 * nulls both, so the next read rebuilds them.
	 */
	private Rectangle pathBounds;
	private Shape shape;
	private List<IntersectionPoint> intersections = new ArrayList<IntersectionPoint>();
	private List<OverlappingSegment> overlappingSegments = new ArrayList<OverlappingSegment>();
	/**
	 * Spans where this path runs within 3 pixels alongside another path. getIntersections adds to
	 * them on each call, and setIntersections uses them and then empties them.
	 */
	private List<OverlappingSegment> overlappingIntersectionSegments = new ArrayList<OverlappingSegment>();
	/**
	 * Source of control points when the edge is not an MTEdgeImpl. It is null with the short
	 * constructor, and such a path then reports an empty list.
	 */
	private Function<MTEdge, List<Point>> controlPoints;
	/**
	 * Pixels cut from each end of an overlap that does not reach an endpoint of this path's own
	 * segment, so the overlap stops short of that inner end.
	 */
	private static final int EXTENSION = 4;

	MTEdgePathImpl(MTStoreImpl store, MTEdge edge) {
		super(store);
		this.edge = edge;
	}

	public MTEdgePathImpl(MTStoreImpl store, MTEdge edge, Function<MTEdge, List<Point>> controlPoints) {
		this(store, edge);
		this.controlPoints = controlPoints;
	}

	EdgeRouter getCurrentRouter() {
		return router();
	}

	/**
	 * Reverses the current points, or the router default when fewer than two are stored, and
	 * stores the result. Storing also resnaps labels and clears the caches.
	 */
	void reverse() {
		List<Point> controlPoints = getControlPoints();
		Collections.reverse(controlPoints);
		setControlPoints(controlPoints);
	}

	public boolean hasValidRouter() {
		// Invisible edges always count as valid. A visible edge is invalid only when its router
		// has the unknown-router ID.
		return !edge.isVisible() || !router().getID().equals("se.pelrabex.extender.store.unknown-router");
	}

	public boolean hasEqualRouter(EdgeRouter other) {
		// Routers are compared by ID, and only when this path's own router is valid.
		return hasValidRouter() && router().getID().equals(other.getID());
	}

	public Shape createShape() {
		// Built once and cached. The router gets fresh list objects holding the current
		// intersections and overlaps, so later changes to the field lists do not reach it.
		if (shape == null)
			shape = router().createShape(getControlPoints(), new ArrayList<>(intersections),
					new ArrayList<>(overlappingSegments));
		return shape;
	}

	public boolean contains(Point p) {
		return router().contains(getControlPoints(), p);
	}

	public boolean isEndHidden() {
		// True when any recorded overlap contains the last control point. The null check covers a
		// null list passed to setOverlappingSegments.
		if (overlappingSegments != null)
			return overlappingSegments.stream().anyMatch(segment -> segment.contains(getLastControlPoint(), 0));
		else
			return false;
	}

	public boolean isStartHidden() {
		// Same test as isEndHidden, applied to the first control point.
		if (overlappingSegments != null)
			return overlappingSegments.stream().anyMatch(segment -> segment.contains(getFirstControlPoint(), 0));
		else
			return false;
	}

	@Override
	public List<Point> getControlPoints() {
		List<Point> points;
		// MTEdgeImpl edges hold their own points; any other edge asks the supplied function.
		if (edge instanceof MTEdgeImpl)
			points = ((MTEdgeImpl) edge).getControlPoints();
		else {
			if (controlPoints == null)
				return new ArrayList<Point>();
			points = controlPoints.apply(edge);
		}
		// Fewer than two points cannot form a path, so a visible edge with a valid router gets the
		// router's default route between its end vertices' shapes. This default is returned but
		// not stored.
		if (points.size() < 2 && hasValidRouter() && edge.isVisible())
			points = router().getDefaultControlPoints(getShape(edge.getFrom()), getShape(edge.getTo()));
		return points;
	}

	/**
	 * Drops from the passed list, in place, each intersection lying on a segment that the last
	 * getIntersections calls recorded with the same direction and a lower zorder, so the list must
	 * be mutable. Those recorded segments are then cleared. If the list equals the current one,
	 * nothing is dropped, but the recorded segments are still cleared.
	 */
	public void setIntersections(List<IntersectionPoint> intersections) {
		if (!this.intersections.equals(intersections)) {
			for (OverlappingSegment overlappingSegment : overlappingIntersectionSegments) {
				for (Iterator<IntersectionPoint> it = intersections.iterator(); it.hasNext();) {
					IntersectionPoint intersectionPoint = it.next();
					if (overlappingSegment.getDirection() == intersectionPoint.getDirection()
							&& overlappingSegment.getZorder() < intersectionPoint.getZorder()
							&& overlappingSegment.contains(intersectionPoint.getIntersection())) {
						it.remove();
					}
				}
			}
			// The passed list is kept by reference, not copied.
			this.intersections = intersections;
			pathBounds = null;
			shape = null;
		}
		overlappingIntersectionSegments.clear();
	}

	public void setOverlappingSegments(List<OverlappingSegment> segments) {
		// An equal list keeps the caches. A different list replaces the field by reference and
		// drops both caches.
		if (!overlappingSegments.equals(segments)) {
			overlappingSegments = segments;
			pathBounds = null;
			shape = null;
		}
	}

	/**
	 * Finds where this path's segments lie exactly on top of otherPath's segments when both use
	 * the default router; a path never overlaps itself. Only vertical pairs with the same x and
	 * horizontal pairs with the same y count. Within each own segment, results are sorted by how
	 * far their start lies from that segment's first point, and segments follow path order. Any
	 * path that is not an MTEdgePathImpl gives an empty list.
	 */
	public List<OverlappingSegment> getOverlappingSegments(MTEdgePath otherPath, int zorder) {
		List<OverlappingSegment> overlap = new ArrayList<>();
		if (otherPath instanceof MTEdgePathImpl op) {
			if (!op.equals(this) && op.router().getID().equals("se.pelrabex.mt.router.def.router")
					&& this.router().getID().equals("se.pelrabex.mt.router.def.router")) {
				List<Point> points = this.getControlPoints();
				List<Point> otherPoints = op.getControlPoints();
				// Tells whether the previous own segment's overlap reached that segment's end. If
				// so, an overlap starting exactly at the current segment's start gets hideQuad
				// set.
				boolean prevEndHidden = false;
				for (int i = 0; i < points.size() - 1; i++) {
					boolean curEndHidden = false;
					Point p1 = points.get(i);
					Point p2 = points.get(i + 1);
					// Orders overlaps by the distance of their start from p1. Overlaps whose
					// starts are equally far away compare equal, so only the first one added is
					// kept.
					TreeSet<OverlappingSegment> treeSet = new TreeSet<OverlappingSegment>((o1, o2) -> {
						return Double.compare(o1.getStart().distance(p1), o2.getStart().distance(p1));
					});
					for (int j = 0; j < otherPoints.size() - 1; j++) {
						Point op1 = otherPoints.get(j);
						Point op2 = otherPoints.get(j + 1);
						if (p1.x == p2.x && op1.x == op2.x && p1.x == op1.x) {
							// vertical line
							int startY = -1;
							int endY = -1;
							// Worked example: own (10,0)->(10,100) against other (10,30)->(10,60).
							// The first branch gives startY 30 and endY 60. Neither is an own
							// endpoint, so EXTENSION trims them to 34 and 56, giving
							// (10,34)->(10,56) with the end not hidden.
							if (Math.min(p1.y, p2.y) <= Math.min(op1.y, op2.y)
									&& Math.max(p1.y, p2.y) > Math.min(op1.y, op2.y)) {
								startY = p1.y < p2.y ? Math.min(op1.y, op2.y)
										: Math.min(p1.y, Math.max(op1.y, op2.y));
								endY = p1.y < p2.y ? Math.min(p2.y, Math.max(op1.y, op2.y)) : Math.min(op1.y, op2.y);
							} else if (Math.min(op1.y, op2.y) <= Math.min(p1.y, p2.y)
									&& Math.max(op1.y, op2.y) > Math.min(p1.y, p2.y)) {
								startY = p1.y < p2.y ? Math.min(p1.y, p2.y)
										: Math.min(p1.y, Math.max(op1.y, op2.y));
								endY = p1.y < p2.y ? Math.min(p2.y, Math.max(op1.y, op2.y)) : p2.y;
							}
							if (startY != -1 && endY != -1) {
								boolean hideQuad = startY == p1.y && prevEndHidden;
								if (startY != p1.y) {
									if (p1.y < p2.y)
										startY += EXTENSION;
									else
										startY -= EXTENSION;
								}
								if (endY != p2.y) {
									if (p1.y < p2.y)
										endY -= EXTENSION;
									else
										endY += EXTENSION;
								}
								// After trimming, a span that shrank to nothing or reversed
								// against the segment's direction is dropped. For example, an
								// inner overlap from 30 to 35 becomes 34 to 31 and is dropped.
								if ((startY < endY && p1.y < p2.y) || (startY > endY && p1.y > p2.y)) {
									OverlappingSegment os = createOverlappingSegment(p1.x, startY, p1.x, endY,
											hideQuad, zorder, 1);
									treeSet.add(os);
									// An overlap reaching p2 passes hideQuad on to the next
									// segment through prevEndHidden.
									curEndHidden = curEndHidden || endY == p2.y;
								}
							}
						} else if (p1.y == p2.y && op1.y == op2.y && p1.y == op1.y) {
							// horizontal line
							int startX = -1;
							int endX = -1;
							// Same computation as the vertical case, on x, with direction code 0
							// instead of 1.
							if (Math.min(p1.x, p2.x) <= Math.min(op1.x, op2.x)
									&& Math.max(p1.x, p2.x) > Math.min(op1.x, op2.x)) {
								startX = p1.x < p2.x ? Math.min(op1.x, op2.x)
										: Math.min(p1.x, Math.max(op1.x, op2.x));
								endX = p1.x < p2.x ? Math.min(p2.x, Math.max(op1.x, op2.x)) : Math.min(op1.x, op2.x);
							} else if (Math.min(op1.x, op2.x) <= Math.min(p1.x, p2.x)
									&& Math.max(op1.x, op2.x) > Math.min(p1.x, p2.x)) {
								startX = p1.x < p2.x ? Math.min(p1.x, p2.x)
										: Math.min(p1.x, Math.max(op1.x, op2.x));
								endX = p1.x < p2.x ? Math.min(p2.x, Math.max(op1.x, op2.x)) : p2.x;
							}
							if (startX != -1 && endX != -1) {
								boolean hideQuad = startX == p1.x && prevEndHidden;
								if (startX != p1.x) {
									if (p1.x < p2.x)
										startX += EXTENSION;
									else
										startX -= EXTENSION;
								}
								if (endX != p2.x) {
									if (p1.x < p2.x)
										endX -= EXTENSION;
									else
										endX += EXTENSION;
								}
								if ((startX < endX && p1.x < p2.x) || (startX > endX && p1.x > p2.x)) {
									OverlappingSegment os = createOverlappingSegment(startX, p1.y, endX, p1.y,
											hideQuad, zorder, 0);
									treeSet.add(os);
									curEndHidden = curEndHidden || endX == p2.x;
								}
							}
						}
					}
					// Adds this segment's overlaps in distance order before moving to the next
					// segment, so the result follows the path.
					overlap.addAll(treeSet);
					prevEndHidden = curEndHidden;
				}
			}
		}
		return overlap;
	}

	private OverlappingSegment createOverlappingSegment(int x1, int y1, int x2, int y2, boolean hideQuad, int zorder,
			int direction) {
		return new OverlappingSegment(new Point(x1, y1), new Point(x2, y2), hideQuad, zorder, direction);
	}

	/**
	 * Finds strict crossings between this path's segments and path's segments when both use the
	 * default router. Comparing a path with itself is allowed and flags each point as
	 * selfIntersecting. Segments that only touch at an end give no point. As a side effect, spans
	 * where a segment of path runs within 3 pixels of a parallel segment here are added to
	 * overlappingIntersectionSegments for the next setIntersections call.
	 */
	public List<IntersectionPoint> getIntersections(MTEdgePath path, int zorder) {
		List<IntersectionPoint> is = new ArrayList<IntersectionPoint>();
		if (path instanceof MTEdgePathImpl p) {
			boolean selfIntersecting = p.equals(this);
			if (p.router().getID().equals("se.pelrabex.mt.router.def.router")
					&& this.router().getID().equals("se.pelrabex.mt.router.def.router")) {
				List<Point> points = this.getControlPoints();
				List<Point> otherPoints = p.getControlPoints();
				List<Point[]> horizontalSegments = new ArrayList<Point[]>();
				List<Point[]> verticalSegments = new ArrayList<Point[]>();
				for (int i = 0; i < points.size() - 1; i++) {
					Point p1 = points.get(i);
					Point p2 = points.get(i + 1);
					// Equal x means vertical. Every other segment, diagonal ones included, is
					// treated as horizontal.
					if (p1.x == p2.x)
						verticalSegments.add(new Point[] { p1, p2 });
					else
						horizontalSegments.add(new Point[] { p1, p2 });
				}
				for (int i = 0; i < otherPoints.size() - 1; i++) {
					Point p1 = otherPoints.get(i);
					Point p2 = otherPoints.get(i + 1);
					if (p1.x == p2.x) {
						// Current line is vertical
						int y1 = p1.y;
						int y2 = p2.y;
						if (y1 > y2) {
							y1 = p2.y;
							y2 = p1.y;
						}
						for (Point[] horizontalPoints : horizontalSegments) {
							int x1 = horizontalPoints[0].x;
							int x2 = horizontalPoints[1].x;
							if (x1 > x2) {
								x1 = horizontalPoints[1].x;
								x2 = horizontalPoints[0].x;
							}
							// Example: other segment (10,0)->(10,100) and own (0,40)->(50,40)
							// satisfy 0<40<100 and 0<10<50. This gives intersection (10,40) with
							// direction 0.
							if (y1 < horizontalPoints[0].y && y2 > horizontalPoints[0].y
									&& x1 < p1.x && x2 > p1.x) {
								IntersectionPoint point = new IntersectionPoint(
										new Point(p1.x, horizontalPoints[0].y), selfIntersecting, zorder, 0);
								// A point already in the list, as judged by
								// IntersectionPoint.equals, is not added again.
								if (!is.contains(point))
									is.add(point);
							}
						}
						for (Point[] verticalPoints : verticalSegments) {
							// Parallel within 3 pixels: records the shared y span at the other
							// segment's x. Example: other y 20..80 at x 10 and own y 50..120 at x
							// 12 give (10,50)->(10,80).
							if (Math.abs(verticalPoints[0].x - p1.x) <= 3) {
								int py1 = verticalPoints[0].y;
								int py2 = verticalPoints[1].y;
								if (py1 > py2) {
									py1 = verticalPoints[1].y;
									py2 = verticalPoints[0].y;
								}
								if ((y1 <= py1 && y2 >= py1)) {
									Point start = new Point(p1.x, py1);
									Point end = new Point(p1.x, Math.min(py2, y2));
									overlappingIntersectionSegments
											.add(new OverlappingSegment(start, end, false, zorder, 1));
								} else if ((py1 <= y1 && py2 >= y1)) {
									Point start = new Point(p1.x, y1);
									Point end = new Point(p1.x, Math.min(py2, y2));
									overlappingIntersectionSegments
											.add(new OverlappingSegment(start, end, false, zorder, 1));
								}
							}
						}
					} else {
						// Current line is horizontal
						int x1 = p1.x;
						int x2 = p2.x;
						if (x1 > x2) {
							x1 = p2.x;
							x2 = p1.x;
						}
						for (Point[] verticalPoints : verticalSegments) {
							int y1 = verticalPoints[0].y;
							int y2 = verticalPoints[1].y;
							if (y1 > y2) {
								y1 = verticalPoints[1].y;
								y2 = verticalPoints[0].y;
							}
							if (x1 < verticalPoints[0].x && x2 > verticalPoints[0].x
									&& y1 < p1.y && y2 > p1.y) {
								IntersectionPoint point = new IntersectionPoint(
										new Point(verticalPoints[0].x, p1.y), selfIntersecting, zorder, 1);
								if (!is.contains(point))
									is.add(point);
							}
						}
						for (Point[] horizontalPoints : horizontalSegments) {
							// Horizontal counterpart, working on x with direction code 0 and
							// recorded at the other segment's y.
							if (Math.abs(horizontalPoints[0].y - p1.y) <= 3) {
								int px1 = horizontalPoints[0].x;
								int px2 = horizontalPoints[1].x;
								if (px1 > px2) {
									px1 = horizontalPoints[1].x;
									px2 = horizontalPoints[0].x;
								}
								if ((x1 <= px1 && x2 >= px1)) {
									Point start = new Point(px1, p1.y);
									Point end = new Point(Math.min(px2, x2), p1.y);
									overlappingIntersectionSegments
											.add(new OverlappingSegment(start, end, false, zorder, 0));
								} else if ((px1 <= x1 && px2 >= x1)) {
									Point start = new Point(x1, p1.y);
									Point end = new Point(Math.min(px2, x2), p1.y);
									overlappingIntersectionSegments
											.add(new OverlappingSegment(start, end, false, zorder, 0));
								}
							}
						}
					}
				}
			}
		}
		return is;
	}

	@Override
	public void setControlPoints(List<Point> points) {
		setControlPoints(router(), points);
	}

	public void moveControlPoint(List<Point> controlPoints, Point controlPoint, Point offset,
			List<Point[]> otherSegments) {
		Shape from = getShape(edge.getFrom());
		Shape to = getShape(edge.getTo());
		// Uses the passed points when given, else the current ones. The router returns the new
		// list, which is stored.
		List<Point> points = controlPoints != null ? controlPoints : getControlPoints();
		setControlPoints(router().moveControlPoint(points, controlPoint, offset,
				from, to, otherSegments));
	}

	public void moveSegment(List<Point> controlPoints, Point[] segment, Point[] newSegment, Point offset,
			List<Point[]> otherSegments) {
		List<Point> points = controlPoints != null ? controlPoints : getControlPoints();
		// Records the last index matching each end point. The move runs only when the two indexes
		// are neighbours in the list.
		int i1 = -1, i2 = -1;
		for (int i = 0; i < points.size(); ++i) {
			Point p = points.get(i);
			if (p.equals(segment[0])) {
				i1 = i;
			}
			if (p.equals(segment[1])) {
				i2 = i;
			}
		}
		if (i1 != -1 && i2 != -1 && Math.abs(i1 - i2) == 1) {
			Shape from = getShape(edge.getFrom());
			Shape to = getShape(edge.getTo());
			// The router fills changes with old-to-new positions of the points it moved. Ends
			// missing from it are reported unchanged in newSegment.
			Map<Point, Point> changes = new HashMap<>();
			setControlPoints(router().moveSegment(points, segment, changes, offset,
					from, to, otherSegments));
			if (newSegment != null) {
				newSegment[0] = segment[0];
				newSegment[1] = segment[1];
				if (changes.containsKey(segment[0])) {
					newSegment[0] = changes.get(segment[0]);
				}
				if (changes.containsKey(segment[1])) {
					newSegment[1] = changes.get(segment[1]);
				}
			}
		} else {
			// The segment is not a pair of adjacent control points: log and ignore it.
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,
					"Invalid handle passed to moveSegment() - ignoring it");
		}
	}

	public void removeControlPoint(Point cp) {
		Shape from = getShape(edge.getFrom());
		Shape to = getShape(edge.getTo());
		setControlPoints(router().removeControlPoint(getControlPoints(), cp, from, to));
	}

	public void updateEndpoints(List<Point> controlPoints, Shape oldFrom, Shape oldTo, Point relativeOffset) {
		Shape from = getShape(edge.getFrom());
		Shape to = getShape(edge.getTo());
		List<Point> points = controlPoints != null ? controlPoints : getControlPoints();
		// The router receives both the passed points (or current ones) and the current points,
		// along with the old and new end shapes.
		setControlPoints(router().updateEndpoints(points, getControlPoints(), oldFrom, from, oldTo, to, relativeOffset));
	}

	public Point getFirstControlPoint() {
		List<Point> cp = getControlPoints();
		// Null only when no points exist. A visible edge with a valid router already gets default
		// points from getControlPoints.
		return cp.isEmpty() ? null : cp.get(0);
	}

	public Point getLastControlPoint() {
		List<Point> cp = getControlPoints();
		return cp.isEmpty() ? null : cp.get(cp.size() - 1);
	}

	public Rectangle getPathBounds() {
		List<Point> cp = getControlPoints();
		// An empty path gets a fresh empty rectangle, which is not cached.
		if (cp.isEmpty())
			return new Rectangle();
		if (pathBounds == null)
			pathBounds = createShape().getBounds();
		return pathBounds;
	}

	public Point[] getSegment(Point p) {
		return router().getSegment(getControlPoints(), p);
	}

	public void snapLabelBoundsToPath(Rectangle oldBounds) {
		snapLabelBoundsToPath(getStore().getCurrentLanguage(), oldBounds);
	}

	public void snapLabelBoundsToPath(MTLanguage language, Rectangle oldBounds) {
		snapLabelBoundsToPath(router(), language, oldBounds);
	}

	@Override
	public void clearControlPoints() {
		// Unlike getControlPoints, this resets to the router's default regardless of visibility or
		// router validity.
		setControlPoints(router().getDefaultControlPoints(
				getShape(edge.getFrom()), getShape(edge.getTo())));
	}

	public void clearControlPoints(double fromAngle, double toAngle) {
		setControlPoints(router().getDefaultControlPoints(
				getShape(edge.getFrom()), getShape(edge.getTo()), fromAngle, toAngle));
	}

	public void addControlPoint(Point toAdd) {
		setControlPoints(router().addControlPoint(getControlPoints(), toAdd));
	}

	public Point getBreakdownLocation() {
		return router().getBreakdownLocation(getControlPoints());
	}

	private EdgeRouter router() {
		return edge.getEdgeRouter();
	}

	private void setControlPoints(EdgeRouter router, List<Point> points) {
		// Only MTEdgeImpl edges store points. For other edges nothing is stored, no label moves
		// and the caches stay.
		if (edge instanceof MTEdgeImpl) {
			((MTEdgeImpl) edge).setControlPoints(points);

			// Labels are resnapped after the points are stored, and the router reads the points
			// through getControlPoints. Only languages that already have label bounds are touched.
			for (MTLanguage lang : getStore().getCurrentLanguages()) {
				Rectangle bounds = edge.getLabelBounds(lang);
				if (bounds != null)
					snapLabelBoundsToPath(router, lang, bounds);
			}

			pathBounds = null;
			shape = null;
		}
	}

	private void snapLabelBoundsToPath(EdgeRouter router, MTLanguage language, Rectangle oldBounds) {
		// A null result leaves the label where it was. The caches are cleared either way.
		Rectangle newBounds = router.getNewLabelBounds(oldBounds, getControlPoints());
		if (newBounds != null)
			edge.setLabelBounds(language, newBounds);
		pathBounds = null;
		shape = null;
	}

	Shape getShape(MTVertexHeader vertex) {
		// Complete vertices with both an image URL and a cached image use their plain bounds.
		// Other complete vertices use their drawable's outline fitted to the bounds.
		if (vertex instanceof MTCompleteVertex complete) {
			// Vertices showing an image use their bounds as shape
			if (complete.getImageURL() != null && complete.getCachedImage() != null)
				return vertex.getBounds();
			Drawable drawable = ((MTCompleteVertex) vertex).getDrawable();
			return drawable.getOutline(vertex.getBounds());
		} else {
			// Only a header: log it and fall back to the bounds.
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,
					"Can not get shape from a MTVertexHeader, using bounds");
		}
		return vertex.getBounds();
	}
}
