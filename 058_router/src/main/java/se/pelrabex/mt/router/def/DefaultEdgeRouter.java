/*
 * Computes and edits orthogonal point lists ("control points") for an edge that runs from one
 * shape to another, and turns them into a drawable outline. The public EdgeRouter operations edit
 * a copy of the point list and then pass it through simplify, which trims the ends onto the
 * shapes' outlines and drops short or collinear steps. Those operations are appending points while
 * an edge is drawn, moving a point or a segment, adapting to a moved or resized shape, and
 * building a default route. modifySnapPointToShape pins a first or last point onto a shape's
 * outline, and change keeps an old-to-new point map current so callers can follow each point
 * through these edits. createShape draws the points with rounded corners, bumps at crossings and
 * gaps at overlapping stretches, and the nested LabelSnapLines places labels around the route.
 */
package se.pelrabex.mt.router.def;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.router.IntersectionPoint;
import se.pelrabex.extensions.router.OverlappingSegment;
import se.pelrabex.mt.router.def.search.Obstacle;
import se.pelrabex.mt.router.def.search.RouteFinder;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.tools.geom.ShapeTools.Direction;

/**
 * Keeps no per-edge state: every method works only on the point lists and shapes passed in, so one
 * instance can serve any number of edges; the only instance field is the stroke used for hit
 * testing.
 */
public class DefaultEdgeRouter
        implements EdgeRouter {

    /**
     * One-pixel stroke used by contains to widen the path outline into an area that a click box
     * can intersect.
     */
    private BasicStroke stroke = new BasicStroke(1f);
    /**
     * Side of the square hit box in contains, and the distance below which moveControlPoint takes
     * a control point as the one clicked; with 5 the box starts 2 pixels left of and above the
     * click (integer 5 / 2) and spans 5 pixels.
     */
    private static final int CLICK_MARGIN = 5;
    /**
     * Distance outside a shape's bounds at which detour points (left, right, top, bottom of the
     * center lines) are placed when an end must enter the shape from another side.
     */
    private static final int FORCED_ENDPOINT_DISTANCE = 15;
    /**
     * Segments whose Euclidean length is below this many pixels are collapsed by simplify by
     * shifting the following run onto the previous point's line.
     */
    private static final int SIMPLIFY_LIMIT = 5;
    /**
     * Inclusive pixel tolerance within which a dragged point snaps to a shape's center line or to
     * an aligned segment of another edge.
     */
    private static final int SNAP_LIMIT = 5;
    private static final int MIN_DISTANCE_TO_FIRST_POINT = 5;
    /**
     * Length cut from each side of an inner corner in createShape; the gap is bridged by a
     * quadratic curve, and the cut is capped at half the segment's length.
     */
    private static final int BEND_RADIUS = 5;
    /**
     * Half-width and height, in pixels, of the bump that createShape draws where the edge crosses
     * another edge.
     */
    private static final int CURVE_DISTANCE = 4;
    /**
     * Short-leg limit used by updateEndpoints to force a rebuild, the offset of detour legs beyond
     * a shape, and the margin that separates shapes when choosing default angles.
     */
    private static final int BEND_DISTANCE = 10;
    /**
     * Margin added around one shape's bounds when updateEndpoints tests whether the other shape is
     * too close for a rebuilt route; it also bounds how far bend legs may reach toward the other
     * end.
     */
    private static final int DISTANCE_THRESHOLD = 30;

    /**
     * Orientation of the segment dragged in moveSegment; it decides whether the moved point still
     * forms the first or last segment after simplification.
     */
    private static enum Orientation {

        VERTICAL, HORIZONTAL
    }

    /**
     * Fixed identifier of this router; it does not depend on any state.
     */
    @Override
    public String getID() {
        return "se.pelrabex.mt.router.def.router";

    }

    /**
     * The locale is ignored; every locale gets the same display name.
     */
    @Override
    public String getName(Locale locale) {
        return "Relation";
    }

    /**
     * Builds the route click by click and returns a new list; the first click is kept as is, the
     * second leaves from's side at its center line, later clicks get an elbow so each segment
     * stays axis-aligned. With to given the route is finished into to, otherwise the last segment
     * snaps to other edges. The passed-in next point, and for open edges the previous point, have
     * their coordinates changed in place.
     */
    @Override
    public List<Point> appendControlPoint(List<Point> points, Point next, Shape from, Shape to, List<Point[]> otherSegments) {
        // from is required here even for the first click, because the second click and simplify
        // both measure against it.
        if (from == null) {
            throw new IllegalArgumentException("from can not be null");
        }
        // Copies the list so the caller's list keeps its size; the Point objects are shared, so
        // coordinate changes below still reach the caller's points.
        List<Point> result = new ArrayList<>(points);

        // First click: only the start point is recorded; it is moved onto from's outline once a
        // second point gives a direction.
        if (result.isEmpty()) {
            result.add(next);
        } else if (result.size() == 1) {

            // Second click: when cornerSide puts next on a plain side, next is aligned with from's
            // center line. For bounds (0,0,100,40) and next (130,7) on the RIGHT side, next.y
            // becomes 20, so the first segment leaves from horizontally at mid height.
            Rectangle bounds = from.getBounds();
            Direction side = ShapeTools.cornerSide(bounds, next);
            if (side.isSide()) {
                switch (side) {
                    case TOP:
                    case BOTTOM:
                        next.x = (int) (bounds.getX() + bounds.getWidth() / 2d);
                        break;
                    case LEFT:
                    case RIGHT:
                        next.y = (int) (bounds.getY() + bounds.getHeight() / 2d);
                        break;
                    default:
                    //nothing
                }
            }
            // The start point is then slid onto from's outline along the line toward next; a fresh
            // map is passed because no change tracking is needed here.
            result.add(next);
            modifySnapPointToShape(result, 0, 1, from, null, new HashMap<>());
        } else {

            // Third and later clicks: previous is the last point placed so far.
            Point previous = result.get(result.size() - 1);

            // When next shares neither x nor y with previous, an elbow at (previous.x, next.y) is
            // inserted; previous (50,20) and next (120,80) give (50,80), a vertical leg then a
            // horizontal one.
            if (!isStraigtLine(previous, next)) {
                result.add(new Point(previous.x, next.y));

            }

            result.add(next);
            if (result.size() > 2) {
            }
        }

        // With a target shape the route is closed: appendControlPointFinish brings the end into to
        // and simplify trims both ends.
        if (to != null) {
            return simplify(appendControlPointFinish(result, from, to), from, to, null);
        } else {
            // Open route with at least two segments: the last segment may be nudged onto an
            // aligned segment of another edge.
            if (result.size() > 2) {
                //snap the last segment to aligned segments of other edges

                Point previous = result.get(result.size() - 2);
                // point is the same object as next, so snapping it moves the newest click.
                Point point = result.get(result.size() - 1);

                // If the last segment is vertical, point.x may snap to a vertical segment of
                // another edge within SNAP_LIMIT; previous.x is then copied so the segment stays
                // vertical. The throwaway Point collects the offset, which is not needed here.
                if (previous.x == next.x) {
                    snapOtherSegmentsVertically(point, new Point(), previous, point, otherSegments);
                    previous.x = point.x;
                } else {
                    snapOtherSegmentsHorizontally(point, new Point(), previous, point, otherSegments);
                    previous.y = point.y;
                }
            }

            // With to null, simplify only trims the start against from.
            return simplify(result, from, to, null);
        }

    }

    /**
     * Adapts the route after one end's shape changed; a non-null oldFrom selects the from end,
     * otherwise oldTo selects the to end, and lists with fewer than two points are returned as a
     * copy. The changed end is rescaled into the new bounds and its neighbour realigned, giving a
     * simplified candidate. The sides of the old route, of modifiedPoints and of the candidate are
     * then compared; when they disagree and relativeOffset is set, a new two, four or U-shaped
     * route is built instead. Otherwise the candidate is returned.
     */
    @Override
    public List<Point> updateEndpoints(List<Point> controlPoints, List<Point> modifiedPoints, Shape oldFrom, Shape newFrom, Shape oldTo, Shape newTo, Point relativeOffset) {
        // From branch; it takes priority, so a call with both oldFrom and oldTo set only updates
        // the from end.
        if (oldFrom != null && controlPoints.size() > 1) {
            List<Point> result = new ArrayList<>();

            // connectedToShape is the last point, connectedFromShape the start, otherInSegment the
            // start's neighbour.
            Point connectedToShape = controlPoints.get(controlPoints.size() - 1);
            Point connectedFromShape = controlPoints.get(0);
            Point otherInSegment = controlPoints.get(1);

            boolean force = false;
            boolean modifiedForce = false;
            // The first segment counts as horizontal when both points share y; anything else is
            // handled as vertical.
            boolean horizontalSegment = connectedFromShape.y == otherInSegment.y;

            // The start keeps its relative position in the bounds: old bounds (0,0,100,50) and
            // start (100,25) give 100% and 50%, so new bounds (200,0,80,60) put it at (280,30).
            Point newConnectedFromShape = updateLastPointForNewShape(oldFrom, connectedFromShape, newFrom);
            // A new Point for the neighbour, so the caller's point is not changed while realigning
            // it.
            Point newOtherInSegment = new Point(otherInSegment);

            result.add(newConnectedFromShape);
            result.add(newOtherInSegment);
            // The neighbour follows the start on the shared axis so the first segment stays
            // axis-aligned.
            if (horizontalSegment) {
                newOtherInSegment.y = newConnectedFromShape.y;
            } else {
                newOtherInSegment.x = newConnectedFromShape.x;
            }

            // The rest of the route is reused as is; the same Point objects end up in result.
            result.addAll(controlPoints.subList(2, controlPoints.size()));

            // The last point is re-pinned onto newTo along the direction from its neighbour.
            if (newTo != null) {
                modifySnapPointToShape(result, result.size() - 1, result.size() - 2, newTo, null, new HashMap<>());
            }

            // This candidate is the plain adaptation; it is returned unless the checks below call
            // for a rebuild.
            List<Point> candidateControlPoints = simplify(result, newFrom, newTo, null);

            if (newTo != null) {
                // Records how the old route sat: where oldFrom lies relative to newTo (sideAlt),
                // which side of newTo the penultimate point is on, which side of oldFrom the
                // start's neighbour is on, and where a straight ray from that neighbour meets
                // oldFrom's outline.
                Direction originalSide = ShapeTools.sideAlt(newTo.getBounds(), oldFrom.getBounds());
                Direction originalRelationSideTo = ShapeTools.side(
                        newTo.getBounds(),
                        controlPoints.get(controlPoints.size() - 2));
                Direction originalRelationSideFrom = ShapeTools.side(oldFrom.getBounds(), otherInSegment);
                Point compensatedConnectedFromShape = getPointAtEdge(originalRelationSideFrom, otherInSegment, oldFrom.getBounds());

                // The old route is forced to rebuild when it was a four-point route whose ends
                // face each other across the gap and its first leg is at most BEND_DISTANCE long.
                // For example, it leaves from's RIGHT and enters to's LEFT while oldFrom lies
                // LEFT, UP_LEFT or DOWN_LEFT of newTo, and the neighbour sits within 10 pixels of
                // the ray's hit point.
                if (controlPoints.size() == 4
                        && ((originalSide == Direction.LEFT
                        || originalSide == Direction.UP_LEFT
                        || originalSide == Direction.DOWN_LEFT)
                        && originalRelationSideFrom == Direction.RIGHT
                        && originalRelationSideTo == Direction.LEFT
                        || (originalSide == Direction.TOP
                        || originalSide == Direction.UP_LEFT
                        || originalSide == Direction.UP_RIGHT)
                        && originalRelationSideFrom == Direction.BOTTOM
                        && originalRelationSideTo == Direction.TOP
                        || (originalSide == Direction.RIGHT
                        || originalSide == Direction.UP_RIGHT
                        || originalSide == Direction.DOWN_RIGHT)
                        && originalRelationSideFrom == Direction.LEFT
                        && originalRelationSideTo == Direction.RIGHT
                        || (originalSide == Direction.BOTTOM
                        || originalSide == Direction.DOWN_LEFT
                        || originalSide == Direction.DOWN_RIGHT)
                        && originalRelationSideFrom == Direction.TOP
                        && originalRelationSideTo == Direction.BOTTOM)
                        && otherInSegment.distance(compensatedConnectedFromShape) <= BEND_DISTANCE) {
                    force = true;
                }

                // The same four-point test is applied to modifiedPoints against the new shapes,
                // setting modifiedForce.
                otherInSegment = modifiedPoints.get(1);
                Direction side = ShapeTools.sideAlt(newTo.getBounds(), newFrom.getBounds());
                Direction relationSideTo = ShapeTools.side(
                        newTo.getBounds(),
                        modifiedPoints.get(modifiedPoints.size() - 2));
                Direction relationSideFrom = ShapeTools.side(newFrom.getBounds(), otherInSegment);
                compensatedConnectedFromShape = getPointAtEdge(
                        relationSideFrom,
                        otherInSegment,
                        newFrom.getBounds());

                if (modifiedPoints.size() == 4
                        && ((side == Direction.LEFT
                        || side == Direction.UP_LEFT
                        || side == Direction.DOWN_LEFT)
                        && relationSideFrom == Direction.RIGHT
                        && relationSideTo == Direction.LEFT
                        || (side == Direction.TOP
                        || side == Direction.UP_LEFT
                        || side == Direction.UP_RIGHT)
                        && relationSideFrom == Direction.BOTTOM
                        && relationSideTo == Direction.TOP
                        || (side == Direction.RIGHT
                        || side == Direction.UP_RIGHT
                        || side == Direction.DOWN_RIGHT)
                        && relationSideFrom == Direction.LEFT
                        && relationSideTo == Direction.RIGHT
                        || (side == Direction.BOTTOM
                        || side == Direction.DOWN_LEFT
                        || side == Direction.DOWN_RIGHT)
                        && relationSideFrom == Direction.TOP
                        && relationSideTo == Direction.BOTTOM)
                        && otherInSegment.distance(compensatedConnectedFromShape) <= BEND_DISTANCE) {
                    modifiedForce = true;
                }
                // Sides of the candidate's inner points, compared below with the original sides to
                // see whether adapting flipped the side an end enters from.
                Direction candidateRelationSideTo = ShapeTools.side(
                        newTo.getBounds(),
                        candidateControlPoints.get(candidateControlPoints.size() - 2));
                Direction candidateRelationSideFrom = ShapeTools.side(
                        newFrom.getBounds(),
                        candidateControlPoints.get(1));
                // When modifiedPoints qualifies, a rebuild is also forced if the candidate is not
                // four points long or its first leg is 10 pixels or shorter.
                if (modifiedForce) {
                    if (candidateControlPoints.size() != 4) {
                        force = true;
                    } else {
                        newConnectedFromShape = candidateControlPoints.get(0);
                        newOtherInSegment = candidateControlPoints.get(1);
                        if (newOtherInSegment.distance(newConnectedFromShape) <= BEND_DISTANCE) {
                            force = true;
                        }
                    }
                }

                // Rebuilding happens when forced, when either end would enter from a different
                // side than before, or when the candidate's last point is no longer equal by
                // coordinates to the old last point.
                if (force
                        || candidateRelationSideTo != originalRelationSideTo
                        || candidateRelationSideFrom != originalRelationSideFrom
                        || !candidateControlPoints.get(
                                candidateControlPoints.size() - 1).equals(connectedToShape)) {//Start over when  horizontal and vertical need toggle.

                    // result is reused for the rebuilt route; if nothing is returned below, the
                    // method falls back to the candidate.
                    result.clear();

                    // Without a relativeOffset no rebuild is attempted and the candidate is used.
                    if (relativeOffset != null) {

                        //Do not use orthogonal points when intersecting shapes.

                        Rectangle2D rec = new Rectangle2D.Double(
                                newTo.getBounds2D().getMinX()
                                - DISTANCE_THRESHOLD,
                                newTo.getBounds2D().getMinY()
                                - DISTANCE_THRESHOLD,
                                newTo.getBounds2D().getWidth() + DISTANCE_THRESHOLD * 2,
                                newTo.getBounds2D().getHeight() + DISTANCE_THRESHOLD * 2);

                        // rec is newTo's bounds grown by 30 on every side; newTo at
                        // (100,100,50,50) gives (70,70,110,110), so a from shape at (175,90,20,20)
                        // touches it and the candidate is kept instead.
                        Rectangle2D newFromBounds = ShapeTools.getBounds(newFrom, null, null);
                        boolean intersect = rec.intersects(newFromBounds) || newFromBounds.intersects(rec);

                        // Only routes of up to four points are rebuilt, and only when the shapes
                        // are clear of each other.
                        if (modifiedPoints.size() <= 4 && !intersect) {

                            // Holds the two extra corners of a U-shaped detour, used only when
                            // bend ends up true.
                            List<Point> legPoints = new ArrayList<>();
                            // The original sides are recomputed from controlPoints itself, using
                            // its second point for the from side.
                            originalSide = ShapeTools.sideAlt(newTo.getBounds(), oldFrom.getBounds());
                            originalRelationSideTo = ShapeTools.side(newTo.getBounds(),
                                    controlPoints.get(controlPoints.size() - 2));
                            originalRelationSideFrom = ShapeTools.side(oldFrom.getBounds(), controlPoints.get(1));

                            // The rebuilt route starts from modifiedPoints' ends and neighbour.
                            connectedToShape = modifiedPoints.get(modifiedPoints.size() - 1);
                            connectedFromShape = modifiedPoints.get(0);
                            otherInSegment = modifiedPoints.get(1);

                            side = ShapeTools.sideAlt(newTo.getBounds(), newFrom.getBounds());
                            relationSideTo = ShapeTools.side(newTo.getBounds(),
                                    modifiedPoints.get(modifiedPoints.size() - 2));
                            relationSideFrom = ShapeTools.side(newFrom.getBounds(), otherInSegment);

                            // Bounds of newFrom, used to place detour legs just outside it.
                            Rectangle bounds = newFrom.getBounds();
                            boolean bend = false;
                            boolean collapse = false;
                            // jump stays true while a side must be remapped and the switch rerun;
                            // counter caps this at two passes.
                            boolean jump = true;

                            Point newToCenter = getCenter(newTo);
                            Point newFromCenter = getCenter(newFrom);
                            Point newConnectedToShape = connectedToShape;

                            // Three-point (L-shaped) routes whose from side and the shapes'
                            // placement disagree are turned around. With the neighbour on from's
                            // TOP and sideAlt reporting BOTTOM, DOWN_LEFT or DOWN_RIGHT, the end
                            // moves to the outline below newTo's bottom-center and the start to
                            // newFrom's top-center. The next three blocks do the same for the
                            // other sides.
                            if (modifiedPoints.size() == 3) {
                                if (relationSideFrom == Direction.TOP
                                        && (side == Direction.DOWN_RIGHT
                                        || side == Direction.DOWN_LEFT
                                        || side == Direction.BOTTOM)) {
                                    relationSideTo = Direction.BOTTOM;
                                    newConnectedToShape = getPointAtEdge(relationSideTo,
                                            new Point(newToCenter.x, newTo.getBounds().y
                                                    + newTo.getBounds().height),
                                            newTo);
                                    connectedToShape = newConnectedToShape;
                                    connectedFromShape = new Point(newFromCenter.x, newFrom.getBounds().y);
                                }
                                // Mirror of the block above: a neighbour on from's BOTTOM with
                                // sideAlt reporting TOP, UP_LEFT or UP_RIGHT sends the end to
                                // newTo's top-center and the start to newFrom's bottom-center.
                                if (relationSideFrom == Direction.BOTTOM
                                        && (side == Direction.UP_RIGHT
                                        || side == Direction.UP_LEFT
                                        || side == Direction.TOP)) {

                                    relationSideTo = Direction.TOP;
                                    newConnectedToShape = getPointAtEdge(relationSideTo,
                                            new Point(newToCenter.x, newTo.getBounds().y),
                                            newTo);
                                    connectedToShape = newConnectedToShape;
                                    connectedFromShape = new Point(newFromCenter.x,
                                            newFrom.getBounds().y + newFrom.getBounds().height);
                                }
                                // Horizontal counterpart: a neighbour on from's LEFT with sideAlt
                                // reporting RIGHT, UP_RIGHT or DOWN_RIGHT sends the end to newTo's
                                // right-middle and the start to newFrom's left-middle.
                                if (relationSideFrom == Direction.LEFT
                                        && (side == Direction.DOWN_RIGHT
                                        || side == Direction.UP_RIGHT
                                        || side == Direction.RIGHT)) {
                                    relationSideTo = Direction.RIGHT;
                                    newConnectedToShape = getPointAtEdge(relationSideTo,
                                            new Point(newTo.getBounds().x + newTo.getBounds().width, newToCenter.y),
                                            newTo);
                                    connectedToShape = newConnectedToShape;
                                    connectedFromShape = new Point(newFrom.getBounds().x, newFromCenter.y);
                                }
                                // Last counterpart: a neighbour on from's RIGHT with sideAlt
                                // reporting LEFT, UP_LEFT or DOWN_LEFT sends the end to newTo's
                                // left-middle and the start to newFrom's right-middle.
                                if (relationSideFrom == Direction.RIGHT
                                        && (side == Direction.DOWN_LEFT
                                        || side == Direction.UP_LEFT
                                        || side == Direction.LEFT)) {
                                    relationSideTo = Direction.LEFT;
                                    newConnectedToShape = getPointAtEdge(relationSideTo,
                                            new Point(newTo.getBounds().x, newToCenter.y),
                                            newTo);
                                    connectedToShape = newConnectedToShape;
                                    connectedFromShape = new Point(newFrom.getBounds().x
                                            + newFrom.getBounds().width, newFromCenter.y);
                                }
                            }

                            // The offset is added to the start and the result projected onto
                            // newFrom's outline from relationSideFrom; start (100,25) with offset
                            // (5,-3) is first taken to (105,22), then moved onto the edge.
                            newConnectedFromShape = getPointAtEdge(relationSideFrom,
                                    new Point(
                                            connectedFromShape.x + relativeOffset.x,
                                            connectedFromShape.y + relativeOffset.y),
                                    newFrom);
                            // Default neighbour for a horizontal first leg; each branch of the
                            // switch below recomputes it for its own orientation.
                            newOtherInSegment = new Point(otherInSegment.x, newConnectedFromShape.y);

                            int counter = 0;

                            // At most two passes: a pass that meets a plain side conflicting with
                            // the entry direction remaps relationSideTo and sets jump again.
                            while (jump && counter < 2) {
                                counter++;
                                // End enters through TOP or BOTTOM, so the first leg is vertical
                                // and the neighbour shares the start's x.
                                switch (relationSideTo) {
                                    case TOP:
                                    case BOTTOM:
                                        newOtherInSegment = new Point(newConnectedFromShape.x, otherInSegment.y);

                                        // Picks start and end points for each placement that
                                        // sideAlt reports.
                                        switch (side) {
                                            case TOP:
                                            case UP_LEFT:
                                            case UP_RIGHT:
                                                // When the old route already had this shape (bottom
                                                // of from to top of to), the old end point is
                                                // restored and the old start is rescaled into
                                                // newFrom instead of snapping to centers; the
                                                // identity check keeps this from repeating on a
                                                // second pass.
                                                if (originalRelationSideFrom == Direction.BOTTOM
                                                        && originalRelationSideTo == Direction.TOP
                                                        && (originalSide == Direction.TOP
                                                        || originalSide == Direction.UP_RIGHT
                                                        || originalSide == Direction.UP_LEFT)) {
                                                    if (connectedToShape != controlPoints.get(controlPoints.size() - 1)) {
                                                        connectedToShape = controlPoints.get(controlPoints.size() - 1);
                                                        newConnectedToShape = connectedToShape;
                                                        connectedFromShape = updateLastPointForNewShape(oldFrom,
                                                                controlPoints.get(0),
                                                                newFrom);
                                                        newConnectedFromShape = connectedFromShape;
                                                    }
                                                } else {

                                                    // Otherwise the start is moved to newFrom's
                                                    // bottom-center and the end to newTo's top-center,
                                                    // both projected onto the outlines.
                                                    newConnectedFromShape = getPointAtEdge(Direction.BOTTOM,
                                                            new Point(newFromCenter.x, bounds.y + bounds.height),
                                                            newFrom);
                                                    connectedToShape = getPointAtEdge(relationSideTo,
                                                            new Point(newToCenter.x, newTo.getBounds().y),
                                                            newTo
                                                    );
                                                    newConnectedToShape = connectedToShape;

                                                }

                                                // With a vertical segment and a zero offset, bend is
                                                // true when the two ends differ in x and collapse
                                                // when they match, so exactly one of them is set.
                                                bend = shouldBend(
                                                        newConnectedFromShape,
                                                        newConnectedToShape,
                                                        false,
                                                        true,
                                                        new Point());
                                                collapse = shouldCollapse(
                                                        newConnectedFromShape,
                                                        newConnectedToShape,
                                                        false,
                                                        true,
                                                        new Point());
                                                // The legs run horizontally at min(from bottom + 10,
                                                // end.y − 30 + 10); with from's bottom at 200 and
                                                // the end at y 300 that is min(210, 280) = 210, just
                                                // below from.
                                                if (bend) {
                                                    legPoints.add(
                                                            new Point(newConnectedFromShape.x,
                                                                    Math.min((bounds.y + bounds.height) + BEND_DISTANCE,
                                                                            (connectedToShape.y
                                                                            - DISTANCE_THRESHOLD)
                                                                            + BEND_DISTANCE)
                                                            )
                                                    );
                                                    legPoints.add(
                                                            new Point(
                                                                    connectedToShape.x,
                                                                    Math.min((bounds.y + bounds.height) + BEND_DISTANCE,
                                                                            (connectedToShape.y
                                                                            - DISTANCE_THRESHOLD)
                                                                            + BEND_DISTANCE)
                                                            )
                                                    );
                                                }
                                                // A corner placement resolves the route, so no
                                                // further pass is needed.
                                                jump = false;
                                                break;
                                            // Mirror for placements below: the start goes to
                                            // newFrom's top-center, the end to newTo's
                                            // bottom-center, and legs run at max(from top − 10,
                                            // end.y + 30 − 10).
                                            case BOTTOM:
                                            case DOWN_LEFT:
                                            case DOWN_RIGHT:
                                                if (originalRelationSideFrom == Direction.TOP
                                                        && originalRelationSideTo == Direction.BOTTOM
                                                        && (originalSide == Direction.BOTTOM
                                                        || originalSide == Direction.DOWN_RIGHT
                                                        || originalSide == Direction.DOWN_LEFT)) {
                                                    if (connectedToShape != controlPoints.get(controlPoints.size() - 1)) {
                                                        connectedToShape = controlPoints.get(controlPoints.size() - 1);
                                                        newConnectedToShape = connectedToShape;
                                                        connectedFromShape = updateLastPointForNewShape(oldFrom,
                                                                controlPoints.get(0),
                                                                newFrom);
                                                        newConnectedFromShape = connectedFromShape;
                                                    }
                                                } else {
                                                    newConnectedFromShape = getPointAtEdge(Direction.TOP,
                                                            new Point(newFromCenter.x, bounds.y),
                                                            newFrom);
                                                    connectedToShape = getPointAtEdge(relationSideTo,
                                                            new Point(newToCenter.x, newTo.getBounds().y
                                                                    + newTo.getBounds().height),
                                                            newTo
                                                    );
                                                    newConnectedToShape = connectedToShape;
                                                }
                                                bend = shouldBend(newConnectedFromShape,
                                                        newConnectedToShape,
                                                        false,
                                                        true,
                                                        new Point());
                                                collapse = shouldCollapse(newConnectedFromShape,
                                                        newConnectedToShape,
                                                        false,
                                                        true,
                                                        new Point());
                                                if (bend) {
                                                    legPoints.add(
                                                            new Point(newConnectedFromShape.x, Math.max(bounds.y - BEND_DISTANCE,
                                                                    (connectedToShape.y
                                                                    + DISTANCE_THRESHOLD)
                                                                    - BEND_DISTANCE)
                                                            )
                                                    );
                                                    legPoints.add(
                                                            new Point(connectedToShape.x,
                                                                    Math.max(bounds.y - BEND_DISTANCE,
                                                                            (connectedToShape.y
                                                                            + DISTANCE_THRESHOLD)
                                                                            - BEND_DISTANCE)
                                                            )
                                                    );
                                                }
                                                jump = false;
                                                break;
                                            // A plain LEFT or RIGHT placement does not fit a
                                            // vertical entry; relationSideTo takes that side and
                                            // the loop reruns in the horizontal branch.
                                            case LEFT:
                                            case RIGHT:
                                                relationSideTo = side;
                                                jump = true;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    // End enters through LEFT or RIGHT, so the first leg is
                                    // horizontal and the neighbour shares the start's y.
                                    case LEFT:
                                    case RIGHT:
                                        newOtherInSegment = new Point(otherInSegment.x, newConnectedFromShape.y);

                                        switch (side) {
                                            // A plain TOP or BOTTOM placement does not fit a
                                            // horizontal entry; the loop reruns in the vertical
                                            // branch with that side.
                                            case TOP:
                                            case BOTTOM:
                                                jump = true;
                                                relationSideTo = side;
                                                break;

                                            // Start at newFrom's right-middle and end at newTo's
                                            // left-middle unless the old route already ran right
                                            // to left; legs run vertically at min(from right + 10,
                                            // end.x − 30 + 10).
                                            case LEFT:
                                            case UP_LEFT:
                                            case DOWN_LEFT:
                                                if (originalRelationSideFrom == Direction.RIGHT
                                                        && originalRelationSideTo == Direction.LEFT
                                                        && (originalSide == Direction.LEFT
                                                        || originalSide == Direction.DOWN_LEFT
                                                        || originalSide == Direction.UP_LEFT)) {
                                                    if (connectedToShape != controlPoints.get(controlPoints.size() - 1)) {
                                                        connectedToShape = controlPoints.get(controlPoints.size() - 1);
                                                        newConnectedToShape = connectedToShape;
                                                        connectedFromShape = updateLastPointForNewShape(oldFrom,
                                                                controlPoints.get(0),
                                                                newFrom);
                                                        newConnectedFromShape = connectedFromShape;
                                                    }
                                                } else {
                                                    newConnectedFromShape = getPointAtEdge(Direction.RIGHT,
                                                            new Point(bounds.x + bounds.width, newFromCenter.y),
                                                            newFrom);
                                                    connectedToShape = getPointAtEdge(relationSideTo,
                                                            new Point(newTo.getBounds().x, newToCenter.y),
                                                            newTo
                                                    );
                                                    newConnectedToShape = connectedToShape;
                                                }
                                                // Horizontal segment flags: bend when the ends
                                                // differ in y, collapse when they share it.
                                                bend = shouldBend(newConnectedFromShape,
                                                        newConnectedToShape,
                                                        true,
                                                        false,
                                                        new Point());
                                                collapse = shouldCollapse(newConnectedFromShape,
                                                        newConnectedToShape,
                                                        true,
                                                        false,
                                                        new Point());
                                                if (bend) {
                                                    legPoints.add(new Point(Math.min(((bounds.x + bounds.width) + BEND_DISTANCE),
                                                            (connectedToShape.x
                                                            - DISTANCE_THRESHOLD)
                                                            + BEND_DISTANCE),
                                                            newConnectedFromShape.y
                                                    )
                                                    );
                                                    legPoints.add(new Point(Math.min(((bounds.x + bounds.width) + BEND_DISTANCE),
                                                            (connectedToShape.x
                                                            - DISTANCE_THRESHOLD)
                                                            + BEND_DISTANCE),
                                                            connectedToShape.y
                                                    )
                                                    );
                                                }
                                                jump = false;
                                                break;
                                            // Mirror of the left group: start at newFrom's
                                            // left-middle, end at newTo's right-middle, legs at
                                            // max(from left − 10, end.x + 30 − 10).
                                            case RIGHT:
                                            case UP_RIGHT:
                                            case DOWN_RIGHT:
                                                if (originalRelationSideFrom == Direction.LEFT
                                                        && originalRelationSideTo == Direction.RIGHT
                                                        && (originalSide == Direction.RIGHT
                                                        || originalSide == Direction.DOWN_RIGHT
                                                        || originalSide == Direction.UP_RIGHT)) {
                                                    if (connectedToShape != controlPoints.get(controlPoints.size() - 1)) {
                                                        connectedToShape = controlPoints.get(controlPoints.size() - 1);
                                                        newConnectedToShape = connectedToShape;
                                                        connectedFromShape = updateLastPointForNewShape(oldFrom,
                                                                controlPoints.get(0),
                                                                newFrom);
                                                        newConnectedFromShape = connectedFromShape;
                                                    }
                                                } else {
                                                    newConnectedFromShape = getPointAtEdge(Direction.LEFT,
                                                            new Point(bounds.x, newFromCenter.y),
                                                            newFrom);
                                                    connectedToShape = getPointAtEdge(relationSideTo,
                                                            new Point(newTo.getBounds().x + newTo.getBounds().width, newToCenter.y),
                                                            newTo
                                                    );
                                                    newConnectedToShape = connectedToShape;
                                                }
                                                bend = shouldBend(newConnectedFromShape,
                                                        newConnectedToShape,
                                                        true,
                                                        false,
                                                        new Point());
                                                collapse = shouldCollapse(newConnectedFromShape,
                                                        newConnectedToShape,
                                                        true,
                                                        false,
                                                        new Point());
                                                if (bend) {
                                                    legPoints.add(new Point(Math.max(bounds.x - BEND_DISTANCE,
                                                            (connectedToShape.x
                                                            + DISTANCE_THRESHOLD)
                                                            - BEND_DISTANCE),
                                                            newConnectedFromShape.y
                                                    )
                                                    );
                                                    legPoints.add(new Point(Math.max((bounds.x
                                                            - BEND_DISTANCE),
                                                            (connectedToShape.x
                                                            + DISTANCE_THRESHOLD)
                                                            - BEND_DISTANCE),
                                                            connectedToShape.y
                                                    )
                                                    );
                                                }
                                                jump = false;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    // Any side other than the four plain ones cannot be handled by
                                    // the switch and is rejected.
                                    default:
                                        throw new IllegalArgumentException(
                                                "Unexpected to side: " + relationSideTo);
                                }
                            }

                            // Builds the route: a bend gives start, two legs and end; a collapse
                            // gives a straight two-point line; otherwise a four-point list keeps
                            // its tail behind the new start and neighbour, and a two-point list
                            // keeps both new ends. Any other case clears result so the candidate
                            // is used.
                            if (bend) {
                                result.add(newConnectedFromShape);
                                result.addAll(legPoints);
                                result.add(connectedToShape);
                            } else if (collapse) {
                                result.add(newConnectedFromShape);
                                result.add(connectedToShape);
                            } else if (modifiedPoints.size() == 4) {
                                result.add(newConnectedFromShape);
                                result.add(newOtherInSegment);
                                result.addAll(modifiedPoints.subList(2, modifiedPoints.size()));
                            } else if (modifiedPoints.size() == 2) {
                                result.add(newConnectedFromShape);
                                result.add(newConnectedToShape);
                            } else {
                                result.clear();
                            }

                            if (!result.isEmpty()) {
                                // Consecutive equal points are dropped first; when any are, the
                                // inside-the-shape trimming below is skipped.
                                boolean removed = removeDuplicatePoints(result);
                                int pointsToRemove = 0;
                                if (!removed) {
                                    Rectangle2D newFrombounds = ShapeTools.getBounds(newFrom, null, null);
                                    // Counts inner points inside newFrom's bounds, starting from
                                    // index 1; for [s, a, b, e] with only a inside the count is 1,
                                    // b becomes the new start projected onto newFrom's outline,
                                    // and s and a are removed.
                                    for (int i = 1; i < result.size() - 1 && newFrombounds.contains(result.get(i)); i++) {
                                        pointsToRemove++;
                                    }
                                    if (pointsToRemove > 0) {
                                        Point p = result.get(pointsToRemove + 1);
                                        Direction s = ShapeTools.side(newFrom.getBounds(), p);
                                        Point newStartPoint = getPointAtEdge(s, p, newFrom);
                                        // Nothing is replaced when the projected start equals the
                                        // current one, so removed stays false.
                                        if (!newStartPoint.equals(result.get(0))) {
                                            removed = true;
                                            for (int i = 0; i < pointsToRemove + 1; i++) {
                                                result.remove(0);
                                            }
                                            result.add(0, newStartPoint);
                                        }
                                    }
                                    // Same trimming at the end: counts points inside newTo's
                                    // bounds backward from the last point, stopping at the first
                                    // point outside, then replaces them by one projected end
                                    // point.
                                    pointsToRemove = 0;
                                    Rectangle2D newTobounds = ShapeTools.getBounds(newTo, null, null);
                                    for (int i = result.size() - 1; i >= 1 && newTobounds.contains(result.get(i)); i--) {
                                        pointsToRemove++;
                                    }
                                    if (pointsToRemove > 0) {
                                        Point p = result.get((result.size() - pointsToRemove) - 1);
                                        Direction s = ShapeTools.side(newTo.getBounds(), p);
                                        Point newEndPoint = getPointAtEdge(s, p, newTo);
                                        if (!newEndPoint.equals(result.get(result.size() - 1))) {
                                            removed = true;
                                            for (int i = 0; i < pointsToRemove; i++) {
                                                result.remove(result.size() - 1);
                                            }
                                            result.add(newEndPoint);
                                        }
                                    }
                                }
                                // A trimmed three-point route is run once more through
                                // updateEndpoints as modifiedPoints with a zero offset, which can
                                // turn it into a bend or collapse.
                                if (removed && result.size() == 3) {
                                    result = updateEndpoints(controlPoints, result, oldFrom, newFrom, oldTo, newTo, new Point(0, 0));
                                }
                                // Three-point results are not returned here; they fall through to
                                // the candidate.
                                if (!result.isEmpty() && result.size() != 3) {
                                    return new ArrayList<>(result);

                                }
                            }
                        }
                    }
                }
            }

            // No rebuilt route was returned, so the candidate becomes the answer.
            controlPoints = candidateControlPoints;
        } else if (oldTo != null && controlPoints.size() > 1) {

            // To branch; runs only when oldFrom is null, and mirrors the from branch with the two
            // ends swapped.
            List<Point> result = new ArrayList<>();

            Point connectedToShape = controlPoints.get(controlPoints.size() - 1);
            Point connectedFromShape = controlPoints.get(0);
            // otherInSegment is the end's neighbour, the penultimate point.
            Point otherInSegment = controlPoints.get(controlPoints.size() - 2);
            // The last segment counts as horizontal when end and neighbour share y.
            boolean horizontalSegment = connectedToShape.y == otherInSegment.y;

            // The end keeps its relative position in the new bounds, computed the same way as the
            // start in the from branch.
            Point newConnectedToShape = updateLastPointForNewShape(oldTo, connectedToShape, newTo);
            Point newOtherInSegment = new Point(otherInSegment);

            result.add(newOtherInSegment);
            result.add(newConnectedToShape);
            // The neighbour follows the end on the shared axis so the last segment stays
            // axis-aligned.
            if (horizontalSegment) {
                newOtherInSegment.y = newConnectedToShape.y;
            } else {
                newOtherInSegment.x = newConnectedToShape.x;
            }

            // The untouched head of the route is put in front of the realigned last two points.
            result.addAll(0, controlPoints.subList(0, controlPoints.size() - 2));

            // The start is re-pinned onto newFrom along the direction from point 1.
            if (newFrom != null) {
                modifySnapPointToShape(result, 0, 1, newFrom, null, new HashMap<>());
            }

            // Plain adaptation, returned unless a rebuild is called for below.
            List<Point> candidateControlPoints = simplify(result, newFrom, newTo, null);

            if (newFrom != null) {

                boolean force = false;
                boolean modifiedForce = false;

                // Old sides for comparison: where oldTo lies relative to newFrom, which side of
                // oldTo the penultimate point is on, which side of newFrom the start is on.
                Direction originalSide = ShapeTools.sideAlt(newFrom.getBounds(), oldTo.getBounds());
                Direction originalRelationSideTo = ShapeTools.side(oldTo.getBounds(), otherInSegment);
                Direction originalRelationSideFrom = ShapeTools.side(newFrom.getBounds(), connectedFromShape);
                Point compensatedConnectedFromShape = getPointAtEdge(originalRelationSideFrom, otherInSegment, newFrom.getBounds());

                // Forces a rebuild for a four-point route whose ends face each other and whose
                // first inner point lies within BEND_DISTANCE of where a ray from the penultimate
                // point meets newFrom.
                if (controlPoints.size() == 4
                        && ((originalSide == Direction.LEFT
                        || originalSide == Direction.UP_LEFT
                        || originalSide == Direction.DOWN_LEFT)
                        && originalRelationSideFrom == Direction.LEFT
                        && originalRelationSideTo == Direction.RIGHT
                        || (originalSide == Direction.TOP
                        || originalSide == Direction.UP_LEFT
                        || originalSide == Direction.UP_RIGHT)
                        && originalRelationSideFrom == Direction.TOP
                        && originalRelationSideTo == Direction.BOTTOM
                        || (originalSide == Direction.RIGHT
                        || originalSide == Direction.UP_RIGHT
                        || originalSide == Direction.DOWN_RIGHT)
                        && originalRelationSideFrom == Direction.RIGHT
                        && originalRelationSideTo == Direction.LEFT
                        || (originalSide == Direction.BOTTOM
                        || originalSide == Direction.DOWN_LEFT
                        || originalSide == Direction.DOWN_RIGHT)
                        && originalRelationSideFrom == Direction.BOTTOM
                        && originalRelationSideTo == Direction.TOP)
                        && controlPoints.get(1).distance(compensatedConnectedFromShape) <= BEND_DISTANCE) {
                    force = true;
                }

                // The same test is applied to modifiedPoints, setting modifiedForce.
                connectedFromShape = modifiedPoints.get(0);
                otherInSegment = modifiedPoints.get(modifiedPoints.size() - 2);

                Direction side = ShapeTools.sideAlt(newFrom.getBounds(), newTo.getBounds());
                Direction relationSideTo = ShapeTools.side(newTo.getBounds(), otherInSegment);
                Direction relationSideFrom = ShapeTools.side(newFrom.getBounds(), connectedFromShape);
                compensatedConnectedFromShape = getPointAtEdge(relationSideFrom, otherInSegment, newFrom.getBounds());

                if (modifiedPoints.size() == 4
                        && ((side == Direction.LEFT
                        || side == Direction.UP_LEFT
                        || side == Direction.DOWN_LEFT)
                        && relationSideFrom == Direction.LEFT
                        && relationSideTo == Direction.RIGHT
                        || (side == Direction.TOP
                        || side == Direction.UP_LEFT
                        || side == Direction.UP_RIGHT)
                        && relationSideFrom == Direction.TOP
                        && relationSideTo == Direction.BOTTOM
                        || (side == Direction.RIGHT
                        || side == Direction.UP_RIGHT
                        || side == Direction.DOWN_RIGHT)
                        && relationSideFrom == Direction.RIGHT
                        && relationSideTo == Direction.LEFT
                        || (side == Direction.BOTTOM
                        || side == Direction.DOWN_LEFT
                        || side == Direction.DOWN_RIGHT)
                        && relationSideFrom == Direction.BOTTOM
                        && relationSideTo == Direction.TOP)
                        && modifiedPoints.get(1).distance(compensatedConnectedFromShape) <= BEND_DISTANCE) {
                    modifiedForce = true;

                }

                // Candidate sides; here the from side is taken from the candidate's first point
                // rather than its second.
                Direction candidateRelationSideTo = ShapeTools.side(
                        newTo.getBounds(),
                        candidateControlPoints.get(candidateControlPoints.size() - 2));
                Direction candidateRelationSideFrom = ShapeTools.side(
                        newFrom.getBounds(),
                        candidateControlPoints.get(0));

                // When modifiedPoints qualifies, a rebuild is forced if the candidate is not four
                // points or its first leg is 10 pixels or shorter.
                if (modifiedForce) {
                    if (candidateControlPoints.size() != 4) {
                        force = true;
                    } else {

                        Point newConnectedFromShape = candidateControlPoints.get(0);
                        if (candidateControlPoints.get(1).distance(newConnectedFromShape) <= BEND_DISTANCE) {
                            force = true;
                        }
                    }
                }

                // Rebuilds when forced, when an end changed sides, or when the candidate's start
                // no longer equals the start of modifiedPoints.
                if (force
                        || candidateRelationSideTo != originalRelationSideTo
                        || candidateRelationSideFrom != originalRelationSideFrom
                        || !candidateControlPoints.get(0).equals(connectedFromShape)) {//Start over when horizontal and vertical need toggle.
                    result.clear();

                    // Without an offset the candidate is used.
                    if (relativeOffset != null) {

                        //Do not use orthogonal points when intersecting shapes.
                        originalSide = ShapeTools.sideAlt(newFrom.getBounds(), oldTo.getBounds());
                        originalRelationSideTo = ShapeTools.side(oldTo.getBounds(), controlPoints.get(controlPoints.size() - 2));
                        originalRelationSideFrom = ShapeTools.side(newFrom.getBounds(), controlPoints.get(0));

                        Rectangle2D rec = new Rectangle2D.Double(
                                newFrom.getBounds2D().getMinX()
                                - DISTANCE_THRESHOLD,
                                newFrom.getBounds2D().getMinY()
                                - DISTANCE_THRESHOLD,
                                newFrom.getBounds2D().getWidth() + DISTANCE_THRESHOLD * 2,
                                newFrom.getBounds2D().getHeight() + DISTANCE_THRESHOLD * 2);

                        // rec is newFrom's bounds grown by 30 on every side; if newTo touches it,
                        // the shapes are too close and no rebuild happens.
                        Rectangle2D newToBounds = ShapeTools.getBounds(newTo, null, null);
                        boolean intersect = rec.intersects(newToBounds) || newToBounds.intersects(rec);

                        // Only routes of up to four points are rebuilt.
                        if (modifiedPoints.size() <= 4 && !intersect) {
                            List<Point> legPoints = new ArrayList<>();

                            connectedToShape = modifiedPoints.get(modifiedPoints.size() - 1);
                            connectedFromShape = modifiedPoints.get(0);
                            otherInSegment = modifiedPoints.get(modifiedPoints.size() - 2);

                            side = ShapeTools.sideAlt(newFrom.getBounds(), newTo.getBounds());
                            relationSideTo = ShapeTools.side(newTo.getBounds(), otherInSegment);
                            relationSideFrom = ShapeTools.side(newFrom.getBounds(), connectedFromShape);

                            // Bounds of newTo, used to place the end's projections; the legs here
                            // are placed relative to newFrom.
                            Rectangle bounds = newTo.getBounds();
                            boolean bend = false;
                            boolean collapse = false;
                            boolean jump = true;

                            Point newFromCenter = getCenter(newFrom);
                            Point newToCenter = getCenter(newTo);
                            Point newConnectedFromShape = connectedFromShape;

                            // Three-point routes are turned around when the to side and the
                            // shapes' placement disagree, as in the from branch but with the start
                            // moved to newFrom's edge and the end to newTo's edge center.
                            if (modifiedPoints.size() == 3) {
                                if (relationSideTo == Direction.TOP
                                        && (side == Direction.DOWN_RIGHT
                                        || side == Direction.DOWN_LEFT
                                        || side == Direction.BOTTOM)) {
                                    relationSideFrom = Direction.BOTTOM;
                                    newConnectedFromShape =
                                            getPointAtEdge(relationSideFrom,
                                                    new Point(newFromCenter.x,
                                                            newFrom.getBounds().y
                                                            + newFrom.getBounds().height),
                                                    newFrom);
                                    connectedFromShape = newConnectedFromShape;
                                    connectedToShape = new Point(newToCenter.x, newTo.getBounds().y);
                                }
                                // A neighbour on to's BOTTOM with sideAlt reporting TOP, UP_LEFT
                                // or UP_RIGHT moves the start to newFrom's top-center and the end
                                // to newTo's bottom-center.
                                if (relationSideTo == Direction.BOTTOM
                                        && (side == Direction.UP_RIGHT
                                        || side == Direction.UP_LEFT
                                        || side == Direction.TOP)) {
                                    relationSideFrom = Direction.TOP;
                                    newConnectedFromShape = getPointAtEdge(relationSideFrom,
                                            new Point(newFromCenter.x, newFrom.getBounds().y),
                                            newFrom);
                                    connectedFromShape = newConnectedFromShape;
                                    connectedToShape = new Point(newToCenter.x,
                                            newTo.getBounds().y
                                            + newTo.getBounds().height);
                                }
                                // A neighbour on to's LEFT with a rightward placement moves the
                                // start to newFrom's right-middle and the end to newTo's
                                // left-middle.
                                if (relationSideTo == Direction.LEFT
                                        && (side == Direction.DOWN_RIGHT
                                        || side == Direction.UP_RIGHT
                                        || side == Direction.RIGHT)) {
                                    relationSideFrom = Direction.RIGHT;
                                    newConnectedFromShape = getPointAtEdge(relationSideFrom,
                                            new Point(newFrom.getBounds().x
                                                    + newFrom.getBounds().width,
                                                    newFromCenter.y),
                                            newFrom);
                                    connectedFromShape = newConnectedFromShape;
                                    connectedToShape = new Point(newTo.getBounds().x, newToCenter.y);
                                }
                                // A neighbour on to's RIGHT with a leftward placement moves the
                                // start to newFrom's left-middle and the end to newTo's
                                // right-middle.
                                if (relationSideTo == Direction.RIGHT
                                        && (side == Direction.DOWN_LEFT
                                        || side == Direction.UP_LEFT
                                        || side == Direction.LEFT)) {
                                    relationSideFrom = Direction.LEFT;
                                    newConnectedFromShape = getPointAtEdge(relationSideFrom,
                                            new Point(newFrom.getBounds().x, newFromCenter.y),
                                            newFrom);
                                    connectedFromShape = newConnectedFromShape;
                                    connectedToShape = new Point(newTo.getBounds().x + newTo.getBounds().width,
                                            newToCenter.y);
                                }
                            }

                            // The offset is added to the end and the result projected onto newTo's
                            // outline from relationSideTo.
                            newConnectedToShape = getPointAtEdge(relationSideTo,
                                    new Point(connectedToShape.x + relativeOffset.x,
                                            connectedToShape.y + relativeOffset.y),
                                    newTo);
                            newOtherInSegment = new Point(otherInSegment.x, newConnectedToShape.y);

                            int counter = 0;
                            // At most two passes; a conflicting plain side remaps relationSideFrom
                            // and reruns the switch.
                            while (jump && counter < 2) {
                                counter++;
                                // Switches on the start's side; TOP or BOTTOM means a vertical
                                // first leg.
                                switch (relationSideFrom) {
                                    case TOP:
                                    case BOTTOM:
                                        newOtherInSegment = new Point(newConnectedToShape.x, otherInSegment.y);

                                        switch (side) {
                                            case TOP:
                                            case UP_LEFT:
                                            case UP_RIGHT:
                                                // When the old route already ran from from's top
                                                // into to's bottom, the old start and the rescaled
                                                // old end are reused instead of center points.
                                                if (originalRelationSideTo == Direction.BOTTOM
                                                        && originalRelationSideFrom == Direction.TOP
                                                        && (originalSide == Direction.TOP
                                                        || originalSide == Direction.UP_RIGHT
                                                        || originalSide == Direction.UP_LEFT)) {
                                                    if (connectedFromShape != controlPoints.get(0)) {
                                                        connectedFromShape = controlPoints.get(0);
                                                        newConnectedFromShape = connectedFromShape;
                                                        connectedToShape = updateLastPointForNewShape(oldTo,
                                                                controlPoints.get(controlPoints.size() - 1),
                                                                newTo);
                                                        newConnectedToShape = connectedToShape;
                                                    }
                                                } else {
                                                    // Otherwise the end goes to newTo's bottom-center
                                                    // and the start to newFrom's top-center.
                                                    newConnectedToShape =
                                                            getPointAtEdge(Direction.BOTTOM,
                                                                    new Point(newToCenter.x, bounds.y + bounds.height),
                                                                    newTo);
                                                    connectedFromShape = getPointAtEdge(
                                                            relationSideFrom,
                                                            new Point(newFromCenter.x, newFrom.getBounds().y),
                                                            newFrom
                                                    );
                                                    newConnectedFromShape = connectedFromShape;
                                                }

                                                // The new end is passed as the first argument; the
                                                // comparison of x values is symmetric, so the order
                                                // does not matter.
                                                bend = shouldBend(newConnectedToShape,
                                                        newConnectedFromShape,
                                                        false,
                                                        true,
                                                        new Point());
                                                collapse = shouldCollapse(
                                                        newConnectedToShape,
                                                        newConnectedFromShape,
                                                        false,
                                                        true,
                                                        new Point());
                                                // Legs run horizontally 10 pixels above newFrom's
                                                // top, at the start's x and at the end's x.
                                                if (bend) {
                                                    legPoints.add(
                                                            new Point(connectedFromShape.x,
                                                                    newFrom.getBounds().y - BEND_DISTANCE));
                                                    legPoints.add(new Point(newConnectedToShape.x,
                                                            newFrom.getBounds().y - BEND_DISTANCE));
                                                }
                                                jump = false;
                                                break;

                                            // Mirror: the end goes to newTo's top-center, the
                                            // start to newFrom's bottom-center, and legs run 10
                                            // pixels below newFrom.
                                            case BOTTOM:
                                            case DOWN_LEFT:
                                            case DOWN_RIGHT:
                                                if (originalRelationSideTo == Direction.TOP
                                                        && originalRelationSideFrom == Direction.BOTTOM
                                                        && (originalSide == Direction.BOTTOM
                                                        || originalSide == Direction.DOWN_RIGHT
                                                        || originalSide == Direction.DOWN_LEFT)) {
                                                    if (connectedFromShape != controlPoints.get(0)) {
                                                        connectedFromShape = controlPoints.get(0);
                                                        newConnectedFromShape = connectedFromShape;
                                                        connectedToShape = updateLastPointForNewShape(oldTo,
                                                                controlPoints.get(controlPoints.size() - 1),
                                                                newTo);
                                                        newConnectedToShape = connectedToShape;
                                                    }
                                                } else {
                                                    newConnectedToShape = getPointAtEdge(Direction.TOP,
                                                            new Point(newToCenter.x, bounds.y),
                                                            newTo);
                                                    connectedFromShape = getPointAtEdge(relationSideFrom,
                                                            new Point(newFromCenter.x,
                                                                    newFrom.getBounds().y
                                                                    + newFrom.getBounds().height),
                                                            newFrom
                                                    );
                                                    newConnectedFromShape = connectedFromShape;
                                                }
                                                bend = shouldBend(newConnectedToShape,
                                                        newConnectedFromShape,
                                                        false,
                                                        true,
                                                        new Point());
                                                collapse = shouldCollapse(newConnectedToShape,
                                                        newConnectedFromShape,
                                                        false,
                                                        true,
                                                        new Point());
                                                if (bend) {
                                                    legPoints.add(new Point(connectedFromShape.x,
                                                            newFrom.getBounds().y
                                                            + newFrom.getBounds().height
                                                            + BEND_DISTANCE));
                                                    legPoints.add(
                                                            new Point(newConnectedToShape.x,
                                                                    newFrom.getBounds().y
                                                                    + newFrom.getBounds().height
                                                                    + BEND_DISTANCE));
                                                }
                                                jump = false;
                                                break;
                                            // A plain LEFT or RIGHT placement conflicts with a
                                            // vertical start; the loop reruns in the horizontal
                                            // branch.
                                            case LEFT:
                                            case RIGHT:
                                                relationSideFrom = side;
                                                jump = true;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;

                                    // Horizontal first leg: the neighbour keeps its x and takes
                                    // the end's y.
                                    case LEFT:
                                    case RIGHT:
                                        newOtherInSegment = new Point(otherInSegment.x, newConnectedToShape.y);

                                        // A plain TOP or BOTTOM placement conflicts with a
                                        // horizontal start; the loop reruns in the vertical
                                        // branch.
                                        switch (side) {
                                            case TOP:
                                            case BOTTOM:
                                                jump = true;
                                                relationSideFrom = side;
                                                break;

                                            // Start at newFrom's left-middle and end at newTo's
                                            // right-middle unless the old route already ran this
                                            // way; legs run vertically 10 pixels left of newFrom.
                                            case LEFT:
                                            case UP_LEFT:
                                            case DOWN_LEFT:
                                                if (originalRelationSideTo == Direction.RIGHT
                                                        && originalRelationSideFrom == Direction.LEFT
                                                        && (originalSide == Direction.LEFT
                                                        || originalSide == Direction.DOWN_LEFT
                                                        || originalSide == Direction.UP_LEFT)) {
                                                    if (connectedFromShape != controlPoints.get(0)) {
                                                        connectedFromShape = controlPoints.get(0);
                                                        newConnectedFromShape = connectedFromShape;
                                                        connectedToShape = updateLastPointForNewShape(oldTo,
                                                                controlPoints.get(controlPoints.size() - 1),
                                                                newTo);
                                                        newConnectedToShape = connectedToShape;
                                                    }
                                                } else {
                                                    newConnectedToShape =
                                                            getPointAtEdge(Direction.RIGHT,
                                                                    new Point(bounds.x + bounds.width, newToCenter.y),
                                                                    newTo);
                                                    connectedFromShape = getPointAtEdge(relationSideFrom,
                                                            new Point(newFrom.getBounds().x,
                                                                    newFromCenter.y),
                                                            newFrom
                                                    );
                                                    newConnectedFromShape = connectedFromShape;
                                                }
                                                bend = shouldBend(newConnectedToShape,
                                                        newConnectedFromShape,
                                                        true,
                                                        false,
                                                        new Point());
                                                collapse = shouldCollapse(newConnectedToShape,
                                                        newConnectedFromShape,
                                                        true,
                                                        false,
                                                        new Point());
                                                if (bend) {
                                                    legPoints.add(new Point(newFrom.getBounds().x
                                                            - BEND_DISTANCE,
                                                            connectedFromShape.y));
                                                    legPoints.add(new Point(newFrom.getBounds().x
                                                            - BEND_DISTANCE,
                                                            newConnectedToShape.y));
                                                }
                                                jump = false;
                                                break;

                                            // Mirror: start at newFrom's right-middle, end at
                                            // newTo's left-middle, legs 10 pixels right of
                                            // newFrom.
                                            case RIGHT:
                                            case UP_RIGHT:
                                            case DOWN_RIGHT:
                                                if (originalRelationSideTo == Direction.LEFT
                                                        && originalRelationSideFrom == Direction.RIGHT
                                                        && (originalSide == Direction.RIGHT
                                                        || originalSide == Direction.DOWN_RIGHT
                                                        || originalSide == Direction.UP_RIGHT)) {
                                                    if (connectedFromShape != controlPoints.get(0)) {
                                                        connectedFromShape = controlPoints.get(0);
                                                        newConnectedFromShape = connectedFromShape;
                                                        connectedToShape = updateLastPointForNewShape(
                                                                oldTo,
                                                                controlPoints.get(controlPoints.size() - 1),
                                                                newTo
                                                        );
                                                        newConnectedToShape = connectedToShape;
                                                    }
                                                } else {
                                                    newConnectedToShape = getPointAtEdge(Direction.LEFT,
                                                            new Point(bounds.x, newToCenter.y),
                                                            newTo);
                                                    connectedFromShape =
                                                            getPointAtEdge(relationSideFrom,
                                                                    new Point(newFrom.getBounds().x
                                                                            + newFrom.getBounds().width,
                                                                            newFromCenter.y),
                                                                    newFrom
                                                            );
                                                    newConnectedFromShape = connectedFromShape;
                                                }
                                                bend =
                                                        shouldBend(newConnectedToShape,
                                                                newConnectedFromShape,
                                                                true,
                                                                false,
                                                                new Point());
                                                collapse = shouldCollapse(
                                                        newConnectedToShape,
                                                        newConnectedFromShape,
                                                        true,
                                                        false,
                                                        new Point());
                                                if (bend) {
                                                    legPoints.add(new Point(newFrom.getBounds().x
                                                            + newFrom.getBounds().width
                                                            + BEND_DISTANCE,
                                                            connectedFromShape.y));
                                                    legPoints.add(new Point(newFrom.getBounds().x
                                                            + newFrom.getBounds().width
                                                            + BEND_DISTANCE,
                                                            newConnectedToShape.y));
                                                }
                                                jump = false;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        throw new IllegalArgumentException(
                                                "Unexpected to side: " + relationSideTo);
                                }
                            }

                            // Same assembly as the from branch; the four-point case keeps
                            // modifiedPoints' head in front of the new neighbour and end.
                            if (bend) {
                                result.add(connectedFromShape);
                                result.addAll(legPoints);
                                result.add(newConnectedToShape);
                            } else if (collapse) {
                                result.add(connectedFromShape);
                                result.add(newConnectedToShape);
                            } else if (modifiedPoints.size() == 4) {
                                result.add(newOtherInSegment);
                                result.add(newConnectedToShape);
                                result.addAll(0, modifiedPoints.subList(0, modifiedPoints.size() - 2));
                            } else if (modifiedPoints.size() == 2) {
                                result.add(newConnectedFromShape);
                                result.add(newConnectedToShape);
                            } else {
                                result.clear();
                            }

                            if (!result.isEmpty()) {
                                // Consecutive equal points are dropped; when any are, the trimming
                                // below is skipped.
                                boolean removed = removeDuplicatePoints(result);
                                int pointsToRemove = 0;
                                if (!removed) {
                                    // Points inside newFrom's bounds after the start are replaced
                                    // by one start point projected onto newFrom's outline.
                                    Rectangle2D newFrombounds = ShapeTools.getBounds(newFrom, null, null);
                                    for (int i = 1; i < result.size() - 1 && newFrombounds.contains(result.get(i)); i++) {
                                        pointsToRemove++;
                                    }
                                    if (pointsToRemove > 0) {
                                        Point p = result.get(pointsToRemove + 1);
                                        Direction s = ShapeTools.side(newFrom.getBounds(), p);
                                        Point newStartPoint = getPointAtEdge(s, p, newFrom);
                                        if (!newStartPoint.equals(result.get(0))) {
                                            removed = true;
                                            for (int i = 0; i < pointsToRemove + 1; i++) {
                                                result.remove(0);
                                            }
                                            result.add(0, newStartPoint);
                                        }
                                    }
                                    pointsToRemove = 0;
                                    Rectangle2D newTobounds = ShapeTools.getBounds(newTo, null, null);
                                    // Unlike the from branch, the last point itself being outside
                                    // newTo does not stop the scan; for [a, b, c, d] with d
                                    // outside, c inside and b outside, the count is 2, so c and d
                                    // are replaced by b projected onto newTo.
                                    for (int i = result.size() - 1; i >= 1; i--) {
                                        if (newTobounds.contains(result.get(i))) {
                                            pointsToRemove = result.size() - i;
                                        } else if (i != result.size() - 1) {
                                            break;
                                        }
                                    }

                                    if (pointsToRemove > 0) {
                                        Point p = result.get((result.size() - pointsToRemove) - 1);
                                        Direction s = ShapeTools.side(newTo.getBounds(), p);
                                        Point newEndPoint = getPointAtEdge(s, p, newTo);
                                        if (!newEndPoint.equals(result.get(result.size() - 1))) {
                                            removed = true;
                                            for (int i = 0; i < pointsToRemove; i++) {
                                                result.remove(result.size() - 1);
                                            }
                                            result.add(newEndPoint);
                                        }
                                    }
                                }
                                // A trimmed three-point route gets one more pass as modifiedPoints
                                // with a zero offset.
                                if (removed && result.size() == 3) {
                                    result = updateEndpoints(controlPoints, result, oldFrom, newFrom, oldTo, newTo, new Point(0, 0));
                                }
                                // Three-point and empty results fall through to the candidate.
                                if (!result.isEmpty() && result.size() != 3) {
                                    return new ArrayList<>(result);
                                }
                            }
                        }
                    }
                }
            }
            controlPoints = candidateControlPoints;
        }
        // Returns a copy, so the caller never receives controlPoints or the candidate list itself.
        return new ArrayList<>(controlPoints);
    }

    /**
     * True when a horizontal segment's ends differ in y, or a vertical one's differ in x, after
     * shifting the first point by relativeOffset; such ends need a two-corner detour.
     */
    private boolean shouldBend(
            Point connectedFromShape,
            Point connectedToShape,
            boolean horizontalSegment,
            boolean verticalSegment,
            Point relativeOffset) {
        return (horizontalSegment
                && (connectedFromShape.y + relativeOffset.y) != connectedToShape.y)
                || (verticalSegment
                && (connectedFromShape.x + relativeOffset.x) != connectedToShape.x);
    }

    /**
     * Complement of shouldBend for the same arguments: true when the ends already line up on the
     * checked axis, so a single straight segment connects them.
     */
    private boolean shouldCollapse(
            Point connectedFromShape,
            Point connectedToShape,
            boolean horizontalSegment,
            boolean verticalSegment,
            Point relativeOffset) {
        return (horizontalSegment
                && (connectedToShape.y) == connectedFromShape.y + relativeOffset.y)
                || (verticalSegment
                && (connectedToShape.x) == connectedFromShape.x + relativeOffset.x);
    }

    /**
     * Moves p onto the shape's outline by casting an axis-aligned ray from p toward the far edge
     * of the bounds, for example downward to the bottom edge for TOP. Of several crossings the one
     * nearest p is returned, a single crossing is rounded, and p itself is returned (same object)
     * when there is none. For bounds (0,0,100,50), p (40,-20) and TOP the ray runs from (40,-20)
     * to (40,50).
     */
    private Point getPointAtEdge(Direction side, Point p, Shape shape) {
        Rectangle2D bounds = ShapeTools.getBounds(shape, null, null);
        Line2D line;
        switch (side) {
            case TOP:
                line = new Line2D.Double(p.getX(),
                        p.getY(), p.getX(),
                        bounds.getY() + bounds.getHeight());
                break;
            case BOTTOM:
                line = new Line2D.Double(p.getX(),
                        p.getY(), p.getX(),
                        bounds.getY());
                break;
            case LEFT:
                line = new Line2D.Double(p.getX(),
                        p.getY(),
                        bounds.getX() + bounds.getWidth(), p.getY());
                break;
            case RIGHT:
                line = new Line2D.Double(p.getX(),
                        p.getY(),
                        bounds.getX(), p.getY());
                break;
            // Corner or other non-side values have no ray direction and are rejected.
            default:
                throw new IllegalArgumentException("Unexpected side: " + side);
        }

        List<Point2D> intersections = ShapeTools.intersections(shape, line);
        if (intersections.size() > 1) {
            return ShapeTools.p(ShapeTools.findClosestPoint(p, intersections));
        } else if (intersections.size() == 1) {
            return new Point(Math.round((float) intersections.get(0).getX()),
                    Math.round((float) intersections.get(0).getY()));
        }
        return p;
    }

    /**
     * Removes, in place, every point equal to the one before it, so a run [a, a, a, b] becomes [a,
     * b]; returns whether anything was removed.
     */
    private boolean removeDuplicatePoints(List<Point> points) {
        Point prevPoint = null;
        Iterator<Point> it;
        boolean removed = false;
        it = points.iterator();
        while (it.hasNext()) {
            // prevPoint is set once; after a removal it stays on the kept point so the next point
            // is compared with it too.
            if (prevPoint == null) {
                prevPoint = it.next();
            }
            if (it.hasNext()) {
                Point point = it.next();
                if (point.equals(prevPoint)) {
                    it.remove();
                    removed = true;
                } else {
                    prevPoint = point;
                }
            }
        }
        return removed;
    }

    /**
     * Builds the drawable path: segments are trimmed by BEND_RADIUS around inner corners and
     * joined by quadratic curves through the corner point. Crossings with other edges get bumps,
     * and overlapping stretches are skipped with moveTo, leaving a gap. The intersections list is
     * sorted and consumed; drawn entries are removed from it.
     */
    @Override
    public Shape createShape(List<Point> points, List<IntersectionPoint> intersections, List<OverlappingSegment> overlappingSegments) {
        if (points.isEmpty()) {
            throw new IllegalArgumentException("Can not create a shape without points");

        }
        if (points.size() == 1) {
            throw new IllegalArgumentException("Can not create a shape from one point");
        }
        GeneralPath path = new GeneralPath();
        // Copied because the overlap handling moves previousPoint's coordinates, and the caller's
        // point must not change.
        Point previousPoint = new Point(points.get(0));
        path.moveTo(previousPoint.x, previousPoint.y);
        Line2D previousSegment = null;

        // Self-intersections are crossed twice; the first crossing is recorded here and only the
        // second gets a bump.
        Set<IntersectionPoint> selfIntersectingPoints = new HashSet<>();

        for (int i = 1; i < points.size(); i++) {
            Point currentPoint = points.get(i);
            // A diagonal segment is neither vertical nor horizontal; it is sorted and bumped like
            // a vertical one.
            boolean vertical = currentPoint.x == previousPoint.x;
            boolean horizontal = currentPoint.y == previousPoint.y;
            // reversed means the segment runs upward or leftward, which flips the sort order and
            // the bump offsets.
            boolean reversed = vertical && currentPoint.y < previousPoint.y
                    || horizontal && currentPoint.x < previousPoint.x;
            if (!intersections.isEmpty()) {
                // Re-sorted per segment so crossings come in travel order along it; e.g. on a
                // leftward horizontal segment the largest x comes first.
                Collections.sort(intersections, (o1, o2) -> {
                    Point p1 = o1.getIntersection();
                    Point p2 = o2.getIntersection();
                    if (horizontal) {
                        if (reversed) {
                            return p1.x < p2.x ? 1 : p1.x > p2.x ? -1 : 0;
                        } else {
                            return p1.x < p2.x ? -1 : p1.x > p2.x ? 1 : 0;
                        }
                    } else {
                        if (reversed) {
                            return p1.y < p2.y ? 1 : p1.y > p2.y ? -1 : 0;
                        } else {
                            return p1.y < p2.y ? -1 : p1.y > p2.y ? 1 : 0;
                        }
                    }
                });
            }
            double dist = currentPoint.distance(previousPoint);
            // Trim lengths: none at the route's two ends, BEND_RADIUS elsewhere, capped at half
            // the length; a 6-pixel inner segment gets 3 on each side.
            int spaceBefore = i == 1 ? 0 : BEND_RADIUS;
            if (spaceBefore > dist / 2d) {
                spaceBefore = (int) (dist / 2d);
            }
            int spaceAfter = i == points.size() - 1 ? 0 : BEND_RADIUS;
            if (spaceAfter > dist / 2d) {
                spaceAfter = (int) (dist / 2d);
            }
            boolean overlapping = false;
            // currentSegment runs from the end of the previous corner curve to the start of the
            // next one.
            Line2D currentSegment = ShapeTools.shorten(
                    new Line2D.Double(
                            previousPoint.x,
                            previousPoint.y,
                            currentPoint.x,
                            currentPoint.y),
                    spaceBefore,
                    spaceAfter
            );
            // An overlap applies when a vertical segment has a direction-1 overlap at the same x
            // lying wholly within its y range (direction 0 and the x range for horizontal
            // segments).
            for (OverlappingSegment overlappingSegment : overlappingSegments) {
                if (vertical
                        && overlappingSegment.getDirection() == 1
                        && overlappingSegment.getStart().x == currentPoint.x
                        && Math.min(overlappingSegment.getStart().y, overlappingSegment.getEnd().y) >= Math.min(currentPoint.y, previousPoint.y)
                        && Math.max(overlappingSegment.getStart().y, overlappingSegment.getEnd().y) <= Math.max(currentPoint.y, previousPoint.y)) {
                    // The corner curve into this segment is drawn once, before the first overlap,
                    // unless that overlap asks to hide it.
                    if (previousSegment != null && !overlapping) {
                        if (!overlappingSegment.isHideQuad()) {
                            path.quadTo(
                                    previousPoint.x,
                                    previousPoint.y,
                                    currentSegment.getX1(),
                                    currentSegment.getY1());
                        }
                    }
                    // Draws up to where the overlap starts, trimmed only at the corner end, with
                    // any bumps before it.
                    if (overlappingSegment.getStart().y != previousPoint.y) {
                        Line2D l1 = ShapeTools.shorten(
                                new Line2D.Double(
                                        previousPoint.x,
                                        previousPoint.y,
                                        currentPoint.x,
                                        overlappingSegment.getStart().y
                                ),
                                spaceBefore, 0);
                        renderIntersections(
                                intersections, horizontal, new Point(currentPoint.x,
                                        overlappingSegment.getStart().y), previousPoint, reversed, selfIntersectingPoints, path);
                        path.lineTo(l1.getX2(), l1.getY2());
                    }
                    // Skips the overlapped stretch with moveTo; previousPoint is moved to the
                    // overlap's end so the rest of the segment continues from there.
                    if (overlappingSegment.getEnd().y != currentPoint.y) {
                        path.moveTo(currentPoint.x, overlappingSegment.getEnd().y);
                        previousPoint.y = overlappingSegment.getEnd().y;
                    } else {
                        previousPoint.y = overlappingSegment.getEnd().y;
                    }
                    overlapping = true;
                } else if (horizontal
                        && overlappingSegment.getDirection() == 0
                        && overlappingSegment.getStart().y == currentPoint.y
                        && Math.min(overlappingSegment.getStart().x, overlappingSegment.getEnd().x) >= Math.min(currentPoint.x, previousPoint.x)
                        && Math.max(overlappingSegment.getStart().x, overlappingSegment.getEnd().x) <= Math.max(currentPoint.x, previousPoint.x)) {
                    if (previousSegment != null && !overlapping) {
                        if (!overlappingSegment.isHideQuad()) {
                            path.quadTo(previousPoint.x, previousPoint.y, currentSegment.getX1(), currentSegment.getY1());
                        }
                    }
                    if (overlappingSegment.getStart().x != previousPoint.x) {
                        Line2D l1 = ShapeTools.shorten(new Line2D.Double(previousPoint.x, previousPoint.y, overlappingSegment.getStart().x, currentPoint.y), spaceBefore, 0);
                        renderIntersections(intersections, horizontal, new Point(overlappingSegment.getStart().x, currentPoint.y), previousPoint, reversed, selfIntersectingPoints, path);
                        path.lineTo(l1.getX2(), l1.getY2());
                    }
                    if (overlappingSegment.getEnd().x != currentPoint.x) {
                        path.moveTo(overlappingSegment.getEnd().x, currentPoint.y);
                        previousPoint.x = overlappingSegment.getEnd().x;
                    } else {
                        previousPoint.x = overlappingSegment.getEnd().x;
                    }
                    overlapping = true;
                }
            }

            // After overlaps, draws the remaining part with its bumps; if the overlap reached the
            // segment's end only a line to the point is added.
            if (overlapping) {
                if (!currentPoint.equals(previousPoint)) {
                    renderIntersections(intersections, horizontal, currentPoint, previousPoint, reversed, selfIntersectingPoints, path);
                    path.lineTo(currentSegment.getX2(), currentSegment.getY2());
                } else {
                    path.lineTo(currentPoint.x, currentPoint.y);
                }
            } else {
                // Corner curve from the end of the previous trimmed segment, with the corner point
                // as control: corner (100,0) and next point (100,50) give a curve ending at
                // (100,5).
                if (previousSegment != null) {
                    path.quadTo(
                            previousPoint.x,
                            previousPoint.y,
                            currentSegment.getX1(),
                            currentSegment.getY1());
                }
                renderIntersections(intersections, horizontal, currentPoint, previousPoint, reversed, selfIntersectingPoints, path);
                path.lineTo(currentSegment.getX2(), currentSegment.getY2());
            }

            // Fresh copy, so the previous copy's changes in the overlap code never reach the
            // caller's points.
            previousPoint = new Point(currentPoint);
            previousSegment = currentSegment;

        }

        return path;

    }

    /**
     * Draws bumps for crossings that lie strictly inside the current segment's span on its line,
     * in list order, and removes each drawn one so no later segment draws it again. previousPoint
     * is reassigned to each bump's end, which narrows the span for the remaining crossings.
     */
    private void renderIntersections(List<IntersectionPoint> intersections, boolean horizontal, Point currentPoint, Point previousPoint, boolean reversed, Set<IntersectionPoint> selfIntersectingPoints, GeneralPath path) {
        if (!intersections.isEmpty()) {

            Iterator<IntersectionPoint> it = intersections.iterator();

            while (it.hasNext()) {
                IntersectionPoint intersectionPoint = it.next();
                Point p = intersectionPoint.getIntersection();
                if (horizontal) {
                    int x1 = currentPoint.x;
                    int x2 = previousPoint.x;
                    if (!reversed) {
                        x1 = previousPoint.x;
                        x2 = currentPoint.x;
                    }
                    // Only crossings on this segment's y and strictly between its ends count; a
                    // crossing exactly at a corner is left alone.
                    if (p.y == currentPoint.y
                            && p.x > x1
                            && p.x
                            < x2) {
                        // the first crossing of a self intersection is skipped, the second one gets the bump
                        if (intersectionPoint.isSelfIntersecting()
                                && !selfIntersectingPoints.contains(intersectionPoint)) {
                            selfIntersectingPoints.add(intersectionPoint);
                        } else {
                            // Horizontal bump, not reversed, at (50,20): line to (46,20), then a
                            // cubic with controls (46,24) and (54,24) ending at (54,20); reversed
                            // segments bend the other way.
                            x1 = p.x + (reversed ? CURVE_DISTANCE : -CURVE_DISTANCE);
                            x2 = p.x + (reversed ? -CURVE_DISTANCE : CURVE_DISTANCE);
                            path.lineTo(x1, p.y);
                            path.curveTo(
                                    x1,
                                    p.y - (reversed ? CURVE_DISTANCE : -CURVE_DISTANCE),
                                    x2,
                                    p.y - (reversed ? CURVE_DISTANCE : -CURVE_DISTANCE),
                                    x2,
                                    p.y);
                            previousPoint = new Point(x2, currentPoint.y);
                            it.remove();
                        }
                    }
                } else {
                    int y1 = currentPoint.y;
                    int y2 = previousPoint.y;
                    if (!reversed) {
                        y1 = previousPoint.y;
                        y2 = currentPoint.y;
                    }
                    // Vertical counterpart: crossings on this x and strictly between the y ends;
                    // the bump is offset in x by CURVE_DISTANCE.
                    if (p.x == currentPoint.x
                            && p.y > y1
                            && p.y
                            < y2) {
                        if (intersectionPoint.isSelfIntersecting()
                                && !selfIntersectingPoints.contains(intersectionPoint)) {
                            selfIntersectingPoints.add(intersectionPoint);
                        } else {
                            y1 = p.y + (reversed ? CURVE_DISTANCE : -CURVE_DISTANCE);
                            y2 = p.y + (reversed ? -CURVE_DISTANCE : CURVE_DISTANCE);
                            path.lineTo(p.x, y1);
                            path.curveTo(
                                    p.x
                                    + (reversed ? CURVE_DISTANCE : -CURVE_DISTANCE),
                                    y1,
                                    p.x
                                    + (reversed ? CURVE_DISTANCE : -CURVE_DISTANCE),
                                    y2,
                                    p.x,
                                    y2);
                            previousPoint = new Point(currentPoint.x, y2);
                            it.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Hit test: the plain path, without bumps or gaps, is stroked one pixel wide and tested
     * against a CLICK_MARGIN box around p.
     */
    @Override
    public boolean contains(List<Point> points, Point p) {
        Shape strokedShape = stroke.createStrokedShape(createShape(
                points,
                Collections.EMPTY_LIST,
                Collections.EMPTY_LIST));
        return strokedShape.intersects(
                new Rectangle(p.x - CLICK_MARGIN / 2, p.y - CLICK_MARGIN / 2, CLICK_MARGIN, CLICK_MARGIN)
        );
    }

    /**
     * Moves the first inner point within CLICK_MARGIN of controlPoint by offset, dragging
     * neighbours so segments stay axis-aligned, then simplifies. The two end points are never
     * picked. If simplification made the moved point the second or second-to-last point, it is
     * snapped to the shape's center line; offset is zeroed in place first.
     */
    @Override
    public List<Point> moveControlPoint(List<Point> _points, Point controlPoint, Point offset, Shape from, Shape to, List<Point[]> otherSegments) {

        List<Point> result = new ArrayList<>(_points);
        Map<Point, Point> changes = new HashMap<>();
        int pointToMove = -1;
        for (int i = 1; i < result.size() - 1; i++) {
            Point cp = result.get(i);
            if (cp.distance(controlPoint) < CLICK_MARGIN) {
                modifyMoveControlPoints(result, i, offset, from, to, changes, otherSegments);
                pointToMove = i;
                break;
            }
        }

        Point cur = result.get(pointToMove);
        // Whether the point was next to an end before simplify; snapping only happens when this
        // changes.
        boolean first = isFirstPoint(result, pointToMove);
        boolean last = isLastPoint(result, pointToMove);

        // simplify records how points moved in changes, which the snap calls below keep updating.
        result = simplify(result, from, to, changes);

        // indexOf matches by coordinates, finding the moved point if simplify kept it.
        pointToMove = result.indexOf(cur);
        if (pointToMove != -1) {
            if (!first && isFirstPoint(result, pointToMove)) {
                offset.x = 0;
                offset.y = 0;
                snapControlPoints(result, pointToMove, offset, from, to, changes);
            }

            if (!last && isLastPoint(result, pointToMove)) {
                offset.x = 0;
                offset.y = 0;
                snapControlPoints(result, pointToMove, offset, from, to, changes);
            }
        }
        return result;
    }

    /**
     * Removing points is not supported: the same list instance is returned unchanged.
     */
    @Override
    public List<Point> removeControlPoint(List<Point> points, Point p, Shape from, Shape to) {
        return points;
    }

    /**
     * Drags the segment between two adjacent points perpendicular to itself: a vertical segment
     * only takes offset.x, a horizontal one only offset.y. changes is cleared and used as an
     * out-parameter mapping old points to new ones. Throws when the points are not adjacent
     * control points or not axis-aligned.
     */
    @Override
    public List<Point> moveSegment(List<Point> points, Point[] segment, Map<Point, Point> changes, Point offset, Shape from, Shape to, List<Point[]> otherSegments) {
        List<Point> result = new ArrayList<>(points);

        if (changes == null) {
            changes = new HashMap<>();
        } else {
            changes.clear(); // outparam
        }

        // Identity entries ensure fixFoldedSegment can look both segment points up even if neither
        // moves.
        change(changes, segment[0], segment[0]);
        change(changes, segment[1], segment[1]);

        int p1 = points.indexOf(segment[0]);
        int p2 = points.indexOf(segment[1]);

        if (!(p1 != -1 && p2 != -1)) {
            throw new IllegalArgumentException("One or more of the points in the segment is not a control point");
        }

        if (Math.abs(p1 - p2) != 1) {
            throw new IllegalArgumentException("The points in the segment does not lie next to each other");
        }

        // The moved point is p1 unless it is an end point, then p2: for [A, B, C, D] and segment
        // (A, B), p1 is 0 so B at index 1 moves.
        int pointToMove = p1 > 0 && p1 < result.size() - 1 ? p1 : p2;

        Point directionalOffset = new Point(0, 0);

        Orientation orientation;
        if (segment[0].x == segment[1].x) {
            directionalOffset.x = offset.x;
            orientation = Orientation.VERTICAL;
        } else if (segment[0].y == segment[1].y) {
            directionalOffset.y = offset.y;
            orientation = Orientation.HORIZONTAL;
        } else {
            throw new IllegalStateException("Control points in segment are not aligned");
        }

        boolean first = isFirstSegment(result, pointToMove, orientation);
        boolean last = isLastSegment(result, pointToMove, orientation);

        // A zero perpendicular offset only matters next to an end, where the point may snap to the
        // shape's center; otherwise the input list itself is returned.
        if (directionalOffset.x == 0 && directionalOffset.y == 0) {
            if (!first && !last) {
                return points;

            } else {
                snapControlPoints(result, pointToMove, directionalOffset, from, to, changes);

            }
        } else {
            modifyMoveControlPoints(result, pointToMove, directionalOffset, from, to, changes, otherSegments);
            result = simplify(result, from, to, changes);
            // Simplification may fold the dragged segment to zero length; fixFoldedSegment then
            // remaps one of its ends in changes.
            fixFoldedSegment(result, segment, changes);
            if (!first && isFirstSegment(result, pointToMove, orientation)) {
                // With only one component set, these two lines leave both components zero, so the
                // snap below runs with a zero offset.
                directionalOffset.x = directionalOffset.y == 0 ? 0 : directionalOffset.x;
                directionalOffset.y = directionalOffset.x == 0 ? 0 : directionalOffset.y;
                snapControlPoints(result, pointToMove, directionalOffset, from, to, changes);
            }

            if (!last && isLastSegment(result, pointToMove, orientation)) {
                directionalOffset.x = directionalOffset.y == 0 ? 0 : directionalOffset.x;
                directionalOffset.y = directionalOffset.x == 0 ? 0 : directionalOffset.y;
                snapControlPoints(result, pointToMove, directionalOffset, from, to, changes);
            }

        }
        return result;
    }

    /**
     * Returns the segment whose infinite line (ptLineDist) is nearest to p; ties keep the earlier
     * segment, and a single-point list yields null as does an empty one.
     */
    @Override
    public Point[] getSegment(List<Point> points, Point p) {
        if (points.isEmpty()) {
            return null;
        }
        double minDist = Double.MAX_VALUE;
        Point[] closestSegment = null;
        Iterator<Point> it = points.iterator();
        Point prev = it.next();
        while (it.hasNext()) {
            Point current = it.next();
            Line2D line = new Line2D.Double(prev, current);
            double d = line.ptLineDist(p);
            if (d < minDist) {
                minDist = d;
                closestSegment = new Point[]{prev, current};
            }
            prev = current;
        }
        return closestSegment;
    }

    /**
     * Recenters the label on the nearest point of the snap outline, which LabelSnapLines builds
     * around the route.
     */
    @Override
    public Rectangle getNewLabelBounds(Rectangle oldBounds, List<Point> controlPoints) {

        LabelSnapLines snapper = new LabelSnapLines(controlPoints, oldBounds.getSize());
        return snapper.snap(oldBounds);
    }

    /**
     * Default route with given exit and entry angles: the route starts at from's center, then
     * RouteFinder plans a path between points 10 pixels outside each shape. The two shapes are
     * obstacles and the planner is seeded with a preferred start direction. Each found point goes
     * through appendControlPoint, which adds elbows and pins the start to from's outline.
     */
    @Override
    public List<Point> getDefaultControlPoints(Shape from, Shape to, double fromAngle, double toAngle) {

        List<Point> result = new ArrayList<>();
        Rectangle fromBounds = from.getBounds();
        Point fromCenter = getCenter(fromBounds);
        Rectangle toBounds = to.getBounds();
        Point toCenter = getCenter(toBounds);
        result = appendControlPoint(result, fromCenter, from, null, Collections.EMPTY_LIST);

        // findPointOutside takes the 0-3 direction codes: angle π/2 gives 0, a point 10 pixels
        // above from's top-center.
        Point start = findPointOutside(from, getDirection(fromAngle), BEND_DISTANCE);
        Point end = findPointOutside(to, getDirection(toAngle), BEND_DISTANCE);
        Obstacle o1 = new Obstacle(fromBounds);
        Obstacle o2 = new Obstacle(to.getBounds());
        RouteFinder rf = new RouteFinder();
        // -1 when the requested direction does not face the other shape.
        int dir = findPreferredStartDirection(fromBounds, toBounds,
                getDirection(fromAngle),
                getDirection(toAngle));

        for (Point p : rf.find(dir, start.x, start.y, end.x, end.y, Arrays.asList(o1, o2))) {
            result = appendControlPoint(result, p, from, null, Collections.EMPTY_LIST);
        }
        // The route ends where the line from its last point to to's center meets to's outline.
        result.add(snapToEdge(to, result.get(result.size() - 1), toCenter));
        return simplify(result, from, to, null);
    }

    /**
     * Picks angles from the shapes' placement, requiring a gap of more than BEND_DISTANCE: from at
     * (0,200,50,50) and to at (0,0,50,50) give 200 > 60, so the route leaves from upward (π/2) and
     * enters to from below (3π/2). Shapes closer than that on both axes get a direct two-click
     * route.
     */
    @Override
    public List<Point> getDefaultControlPoints(Shape from, Shape to) {
        Rectangle fromBounds = from.getBounds();
        Point fromCenter = getCenter(fromBounds);
        Rectangle toBounds = to.getBounds();
        Point toCenter = getCenter(toBounds);

        double fromAngle;
        double toAngle;

        if (fromBounds.y > toBounds.y + toBounds.height + BEND_DISTANCE) {
            //bounds on top of self.
            fromAngle = Math.PI / 2;
            toAngle = (3 * Math.PI) / 2;
        } else if (fromBounds.y + fromBounds.height + BEND_DISTANCE < toBounds.y) {
            //bounds under self.
            fromAngle = (3 * Math.PI) / 2;
            toAngle = Math.PI / 2;
        } else if (fromBounds.x > toBounds.x + toBounds.width + BEND_DISTANCE) {
            //bounds to the left.
            fromAngle = Math.PI;
            toAngle = 0;
        } else if (fromBounds.x + fromBounds.width + BEND_DISTANCE < toBounds.x) {
            //bounds to the right.
            fromAngle = 0;
            toAngle = Math.PI;
        } else {
            List<Point> result = new ArrayList<>();
            result = appendControlPoint(result, fromCenter, from, null, Collections.EMPTY_LIST);
            return appendControlPoint(result, toCenter, from, to, Collections.EMPTY_LIST);
        }

        return getDefaultControlPoints(from, to, fromAngle, toAngle);

    }

    /**
     * Splits the segment nearest toAdd with a 20-pixel step: toAdd is clamped onto the segment,
     * the segment's second point is shifted 20 pixels, and two points are inserted after the
     * first. For (0,0)-(100,0) and toAdd (40,3) the route becomes (0,0), (40,0), (40,20),
     * (100,20). The shifted point is the list's own object, so the caller's point changes too.
     */
    @Override
    public List<Point> addControlPoint(List<Point> controlPoints, Point toAdd) {
        List<Point> newPoints = new ArrayList<>(controlPoints);
        Point[] segment = getSegment(newPoints, toAdd);
        if (segment != null) {
            Line2D.Double line = new Line2D.Double(segment[0].x, segment[0].y, segment[1].x, segment[1].y);
            toAdd = closestPointOnLine(line, toAdd);
            if (toAdd != null) {
                // Inserted after the first point equal by coordinates to segment[0].
                int dist = 20;
                int idx = newPoints.indexOf(segment[0]);
                Point p1 = new Point(toAdd);
                Point p2 = null;
                if (segment[0].y == segment[1].y) {//horizontal
                    segment[1].y += dist;
                    p2 = new Point(toAdd.x, segment[1].y);
                }

                if (segment[0].x == segment[1].x) {//vertical
                    segment[1].x += dist;
                    p2 = new Point(segment[1].x, toAdd.y);
                }
                // A diagonal segment sets neither branch, so nothing is inserted.
                if (p2 != null) {
                    newPoints.add(idx + 1, p1);
                    newPoints.add(idx + 2, p2);
                }
            }
        }
        return newPoints;
    }

    @Override
    public void adjust(Collection<AdjustInfo> controlPoints) {

        // Delegates with an empty set of shapes to avoid.
        adjust(controlPoints, new HashSet());
    }

    @Override
    public void adjust(Collection<AdjustInfo> controlPoints, Set<Shape> avoid) {
        // Each AdjustInfo is wrapped and the whole set handed to DefaultEdgeAdjust together with
        // this router.
        Set<AdjustInfoWrapper> wrapps = new HashSet<>();
        for (AdjustInfo info : controlPoints) {
            wrapps.add(new AdjustInfoWrapper(info));
        }
        new DefaultEdgeAdjust().adjust(wrapps, avoid, this);
    }

    /**
     * Returns a point 8 pixels left of and above the first segment's midpoint: (0,0)-(0,40) gives
     * (-8,12); null for a missing list or fewer than two points.
     */
    @Override
    public Point getBreakdownLocation(List<Point> points) {
        if (points == null || points.size() < 2) {
            return null;
        }
        Point p1 = points.get(0);
        Point p2 = points.get(1);
        int x;
        int y;
        if (p1.x == p2.x) {
            x = p1.x - 8;
            if (p1.y < p2.y) {
                y = p1.y + ((p2.y - p1.y) / 2) - 8;
            } else {
                y = p2.y + ((p1.y - p2.y) / 2) - 8;
            }
        } else {
            y = p1.y - 8;
            if (p1.x < p2.x) {
                x = p1.x + ((p2.x - p1.x) / 2) - 8;
            } else {
                x = p2.x + ((p1.x - p2.x) / 2) - 8;
            }
        }
        return new Point(x, y);
    }

    /**
     * Moves the inner point at index by offset and drags its neighbours so both adjacent segments
     * stay axis-aligned, snapping first to other edges' segments and, next to an end, to the
     * shape's center. Snapping rewrites newCur and offset in place. For a two-point route both
     * points are shifted and re-pinned to the shapes instead.
     */
    private void modifyMoveControlPoints(
            List<Point> mutablePoints, int index, Point offset,
            Shape from, Shape to, Map<Point, Point> changes, List<Point[]> otherSegments) {
        Point cur = mutablePoints.get(index);
        Point prev = index - 1 < 0 ? null : mutablePoints.get(index - 1);
        Point next = index + 1 > mutablePoints.size() - 1 ? null : mutablePoints.get(index + 1);
        if (next != null) {

            Point newCur = new Point(cur.x + offset.x, cur.y + offset.y);
            boolean first = index - 1 == 0;
            boolean last = index + 1 == mutablePoints.size() - 1;
            // Neighbour moves are deferred until cur is replaced, so they read the final, snapped
            // offset and look up next by coordinates after any earlier neighbour move changed
            // indices.
            List<Runnable> runnables = new ArrayList<>();

            // Moving a point sideways on a vertical segment shifts the previous point by the same
            // x, so the segment stays vertical.
            if (cur.x == prev.x && Math.abs(offset.x) > 0) {
                snapOtherSegmentsVertically(newCur, offset, prev, cur, otherSegments);
                if (first) {
                    snapVertically(from, newCur, offset, cur);
                }
                runnables.add(() -> modifyMoveControlPoint(mutablePoints, index - 1, new Point(offset.x, 0), from, to, changes));
            }
            // Moving a point vertically on a horizontal segment shifts the previous point by the
            // same y.
            if (cur.y == prev.y && Math.abs(offset.y) > 0) {
                snapOtherSegmentsHorizontally(newCur, offset, prev, cur, otherSegments);
                if (first) {
                    snapHorizontally(from, newCur, offset, cur);
                }
                runnables.add(() -> modifyMoveControlPoint(mutablePoints, index - 1, new Point(0, offset.y), from, to, changes));
            }

            if (cur.x == next.x && Math.abs(offset.x) > 0) {
                snapOtherSegmentsVertically(newCur, offset, next, cur, otherSegments);
                if (last) {
                    snapVertically(to, newCur, offset, cur);
                }
                runnables.add(() -> modifyMoveControlPoint(mutablePoints, mutablePoints.indexOf(next), new Point(offset.x, 0), from, to, changes));
            }
            if (cur.y == next.y && Math.abs(offset.y) > 0) {
                snapOtherSegmentsHorizontally(newCur, offset, next, cur, otherSegments);
                if (last) {
                    snapHorizontally(to, newCur, offset, cur);
                }
                runnables.add(() -> modifyMoveControlPoint(mutablePoints, mutablePoints.indexOf(next), new Point(0, offset.y), from, to, changes));
            }

            // Recorded before the list changes so later change calls can chain onto this mapping.
            change(changes, cur, newCur);

            mutablePoints.set(index, newCur);
            runnables.forEach(r -> r.run());

        } else if (mutablePoints.size() == 2) {

            // Two-point route: both points move together; a sideways move keeps each end on its
            // shape's center y, and an x within SNAP_LIMIT of a center x snaps both ends onto it.
            Point first = mutablePoints.get(0);
            Point last = mutablePoints.get(1);

            Point firstAdjusted = new Point(first.x + offset.x, first.y + offset.y);
            Point lastAdjusted = new Point(last.x + offset.x, last.y + offset.y);
            Point centerFrom = getCenter(from);
            Point centerTo = getCenter(to);

            if (offset.x != 0) {
                firstAdjusted.y = centerFrom.y;
                lastAdjusted.y = centerTo.y;

                if (Math.abs(firstAdjusted.x - centerFrom.x) <= SNAP_LIMIT) {
                    firstAdjusted.x = centerFrom.x;
                    lastAdjusted.x = centerFrom.x;
                } else if (Math.abs(lastAdjusted.x - centerTo.x) <= SNAP_LIMIT) {
                    firstAdjusted.x = centerTo.x;
                    lastAdjusted.x = centerTo.x;
                }

            } else {

                // Vertical move of a two-point route: ends keep their shapes' center x, and a y
                // close to a center y snaps both ends onto it.
                firstAdjusted.x = centerFrom.x;
                lastAdjusted.x = centerTo.x;

                if (Math.abs(firstAdjusted.y - centerFrom.y) <= SNAP_LIMIT) {
                    firstAdjusted.y = centerFrom.y;
                    lastAdjusted.y = centerFrom.y;
                } else if (Math.abs(lastAdjusted.y - centerTo.y) <= SNAP_LIMIT) {
                    firstAdjusted.y = centerTo.y;
                    lastAdjusted.y = centerTo.y;
                }

            }

            mutablePoints.set(0, firstAdjusted);
            mutablePoints.set(1, lastAdjusted);

            change(changes, first, firstAdjusted);
            change(changes, last, lastAdjusted);

            // The line through the old end points decides how each end is re-pinned.
            Line2D.Double l = new Line2D.Double(first, last);

            // If the old line crossed from's bounds, the start is slid onto from's outline;
            // otherwise from's center is inserted as a new start and pinned, so the route gains an
            // elbow.
            if (l.intersects(ShapeTools.getBounds(from, null, null))) {
                modifySnapPointToShape(mutablePoints, 0, 1, from, firstAdjusted, changes);
            } else {
                mutablePoints.add(0, centerFrom);
                modifySnapPointToShape(mutablePoints, 0, 1, from, centerFrom, changes);

            }

            // Same for the end against to: pinned directly, or a new end at to's center is
            // appended and pinned.
            if (l.intersects(ShapeTools.getBounds(to, null, null))) {
                modifySnapPointToShape(mutablePoints, mutablePoints.size() - 1, mutablePoints.size() - 2, to, lastAdjusted, changes);
            } else {
                mutablePoints.add(centerTo);
                modifySnapPointToShape(mutablePoints, mutablePoints.size() - 1, mutablePoints.size() - 2, to, centerTo, changes);

            }

        } else {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "next point is missing, but we were expecting a list with two control points");
        }

    }

    /**
     * True for index 1, the point right after the start.
     */
    private boolean isFirstPoint(List<Point> mutablePoints, int index) {
        return index - 1 == 0;
    }

    /**
     * True for the second-to-last point.
     */
    private boolean isLastPoint(List<Point> mutablePoints, int index) {
        return index + 1 == mutablePoints.size() - 1;
    }

    /**
     * True when the point at index 1 meets the start with a segment of the given orientation.
     */
    private boolean isFirstSegment(List<Point> mutablePoints, int index, Orientation orientation) {
        if (index - 1 == 0) {
            Point prev = mutablePoints.get(index - 1);
            Point cur = mutablePoints.get(index);

            if ((cur.y == prev.y && orientation == Orientation.HORIZONTAL)
                    || (cur.x == prev.x && orientation == Orientation.VERTICAL)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the second-to-last point meets the end with a segment of the given orientation.
     */
    private boolean isLastSegment(List<Point> mutablePoints, int index, Orientation orientation) {
        if (index + 1 == mutablePoints.size() - 1) {
            Point next = mutablePoints.get(index + 1);
            Point cur = mutablePoints.get(index);
            if ((cur.y == next.y && orientation == Orientation.HORIZONTAL)
                    || (cur.x == next.x && orientation == Orientation.VERTICAL)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Snaps point.x onto the first vertical segment in otherSegments whose y range overlaps the
     * moved segment and whose x is within SNAP_LIMIT, and sets offset.x to match. With cur at x
     * 100 moved to 103 and a segment at x 106, point.x becomes 106 and offset.x 6.
     */
    private boolean snapOtherSegmentsVertically(Point point, Point offset, Point other, Point cur, List<Point[]> otherSegments) {
        for (Point[] s : otherSegments) {
            if (s[0].x == s[1].x
                    && Math.min(point.y, other.y) <= Math.max(s[0].y, s[1].y)
                    && Math.max(point.y, other.y) >= Math.min(s[0].y, s[1].y)
                    && Math.abs(point.x - s[0].x) <= SNAP_LIMIT) {
                point.x = s[0].x;
                offset.x = s[0].x - cur.x;
                return true;
            }
        }
        return false;
    }

    /**
     * Snaps point.x to the shape's center x when within SNAP_LIMIT, setting offset.x to the move
     * from cur that reaches it.
     */
    private boolean snapVertically(Shape shape, Point point, Point offset, Point cur) {
        Point snap = getCenter(shape);
        if (Math.abs(point.x - snap.x) <= SNAP_LIMIT) {
            point.x = snap.x;
            offset.x = snap.x - cur.x;
            return true;
        }
        return false;
    }

    /**
     * Horizontal counterpart: snaps point.y onto a horizontal segment whose x range overlaps and
     * whose y is within SNAP_LIMIT.
     */
    private boolean snapOtherSegmentsHorizontally(Point point, Point offset, Point other, Point cur, List<Point[]> otherSegments) {
        for (Point[] s : otherSegments) {
            if (s[0].y == s[1].y
                    && Math.min(point.x, other.x) <= Math.max(s[0].x, s[1].x)
                    && Math.max(point.x, other.x) >= Math.min(s[0].x, s[1].x)
                    && Math.abs(point.y - s[0].y) <= SNAP_LIMIT) {
                point.y = s[0].y;
                offset.y = s[0].y - cur.y;
                return true;
            }
        }
        return false;
    }

    /**
     * Snaps point.y to the shape's center y when within SNAP_LIMIT, adjusting offset.y.
     */
    private boolean snapHorizontally(Shape shape, Point point, Point offset, Point cur) {
        Point snap = getCenter(shape);
        if (Math.abs(point.y - snap.y) <= SNAP_LIMIT) {
            point.y = snap.y;
            offset.y = snap.y - cur.y;
            return true;
        }

        return false;
    }

    /**
     * For a point next to an end only, moves it onto the shape's center line if within SNAP_LIMIT
     * and drags the end point along; offset is rewritten by the snap. The list and changes stay
     * untouched unless a snap happened.
     */
    private void snapControlPoints(
            List<Point> mutablePoints,
            int index,
            Point offset,
            Shape from,
            Shape to,
            Map<Point, Point> changes) {

        Point cur = mutablePoints.get(index);
        Point prev = index - 1 < 0 ? null : mutablePoints.get(index - 1);
        Point next = index + 1 > mutablePoints.size() - 1 ? null : mutablePoints.get(index + 1);
        Point newCur = new Point(cur.x + offset.x, cur.y + offset.y);
        boolean first = index - 1 == 0;
        boolean last = index + 1 == mutablePoints.size() - 1;
        List<Runnable> runnables = new ArrayList<>();

        if (prev != null) {
            //snap endpoints to middle
            if (first && cur.y == prev.y) {
                // The segment to the start is horizontal, so only y may snap, to from's center y.
                if (snapHorizontally(from, newCur, offset, cur)) {
                    runnables.add(() -> modifyMoveControlPoint(mutablePoints, index - 1, new Point(0, offset.y), from, to, changes));
                }
            }
            if (first && cur.x == prev.x) {

                if (snapVertically(from, newCur, offset, cur)) {
                    runnables.add(() -> modifyMoveControlPoint(mutablePoints, index - 1, new Point(offset.x, 0), from, to, changes));
                }
            }

        }
        if (next != null) {
            //snap endpoints
            if (last && cur.x == next.x) {
                if (snapVertically(to, newCur, offset, cur)) {
                    runnables.add(() -> modifyMoveControlPoint(mutablePoints, mutablePoints.indexOf(next), new Point(offset.x, 0), from, to, changes));
                }
            }
            if (last && cur.y == next.y
                    && snapHorizontally(to, newCur, offset, cur)) {
                runnables.add(() -> modifyMoveControlPoint(mutablePoints, mutablePoints.indexOf(next), new Point(0, offset.y), from, to, changes));
            }
        }
        if (!runnables.isEmpty()) {
            change(changes, cur, newCur);
            mutablePoints.set(index, newCur);
            runnables.forEach(r -> r.run());
        }

    }

    /**
     * End points go through modifyMoveControlPointEnding, which may add detour points; inner
     * points just shift by offset.
     */
    private void modifyMoveControlPoint(List<Point> mutablePoints, int index, Point offset, Shape from, Shape to, Map<Point, Point> changes) {
        if (index == 0) {
            modifyMoveControlPointEnding(mutablePoints, 0, 1, offset, from, changes);
        } else if (index == mutablePoints.size() - 1) {
            modifyMoveControlPointEnding(mutablePoints, mutablePoints.size() - 1, mutablePoints.size() - 2, offset, to, changes);
        } else {
            Point current = mutablePoints.get(index);
            Point newCurrent = new Point(current.x + offset.x, current.y + offset.y);
            mutablePoints.set(index, newCurrent);
            change(changes, current, newCurrent);
        }

    }

    private Direction getSideWithFixForCorners(Point point, Rectangle bounds, Direction preferredSide) {
        Point topLeft = new Point(bounds.x, bounds.y);
        Point topRight = new Point(bounds.x + bounds.width, bounds.y);
        Point bottomLeft = new Point(bounds.x, bounds.y + bounds.height);
        Point bottomRight = new Point(bounds.x + bounds.width, bounds.y + bounds.height);
        double treshold = 2;
        if (point.distance(topLeft) < treshold
                && (preferredSide == Direction.TOP
                || preferredSide == Direction.LEFT)) {
            return preferredSide;
        }

        if (point.distance(topRight) < treshold
                && (preferredSide == Direction.TOP
                || preferredSide == Direction.RIGHT)) {
            return preferredSide;
        }

        if (point.distance(bottomLeft) < treshold
                && (preferredSide == Direction.BOTTOM
                || preferredSide == Direction.LEFT)) {
            return preferredSide;
        }

        if (point.distance(bottomRight) < treshold
                && (preferredSide == Direction.BOTTOM
                || preferredSide == Direction.RIGHT)) {
            return preferredSide;
        }

        return ShapeTools.side(bounds, point);

    }

    /**
     * Moves an end point by offset and keeps it on the shape. If the move brings the end to a
     * different side of the bounds than before, and that side differs from where the neighbour
     * sits, a detour toward the shape's center replaces the end. Otherwise the end is just
     * re-pinned along its neighbour's axis.
     */
    private void modifyMoveControlPointEnding(
            List<Point> mutablePoints,
            int endIndex,
            int penultimateIndex,
            Point offset,
            Shape shape,
            Map<Point, Point> changes) {
        Point oldEnd = mutablePoints.get(endIndex);
        Point penultimate = mutablePoints.get(penultimateIndex);
        Rectangle2D bounds = ShapeTools.getBounds(shape, null, null);
        Point end = oldEnd;
        // A null offset only re-pins the end without moving it.
        if (offset != null) {
            end = new Point(oldEnd.x + offset.x, oldEnd.y + offset.y);
            mutablePoints.set(endIndex, end);
            change(changes, oldEnd, end);
        }

        Direction newEndSide = ShapeTools.side(bounds, end);
        Direction oldEndSide = ShapeTools.side(bounds, oldEnd);

        Direction goingInSide = ShapeTools.side(bounds, end);
        // cornerSide can report corner values such as UP_LEFT, which the cases below group with
        // TOP or BOTTOM.
        Direction comingFromSide = ShapeTools.cornerSide(bounds, penultimate);

        if (oldEndSide != newEndSide && goingInSide != comingFromSide) {
            List<Point> result = new ArrayList<>();

            Point boundsCenter = getCenter(bounds);
            Point left = new Point((int) bounds.getX() - FORCED_ENDPOINT_DISTANCE, boundsCenter.y);
            Point right = new Point((int) bounds.getX() + (int) bounds.getWidth() + FORCED_ENDPOINT_DISTANCE, boundsCenter.y);
            Point top = new Point(boundsCenter.x, (int) bounds.getY() - FORCED_ENDPOINT_DISTANCE);
            Point bottom = new Point(boundsCenter.x, (int) bounds.getY() + (int) bounds.getHeight() + FORCED_ENDPOINT_DISTANCE);
            Point center = new Point(boundsCenter.x, boundsCenter.y);

            // An end landing exactly on the bottom edge line is pushed one pixel further out, and
            // offset grows by the same pixel; the next three checks do this for the top, right and
            // left edges.
            if (offset.y != 0 && end.y == (int) bounds.getY() + (int) bounds.getHeight()) {
                offset.y++;
                end.y++;
                mutablePoints.set(endIndex, end);
                change(changes, oldEnd, end);
            }

            if (offset.y != 0 && end.y == (int) bounds.getY()) {
                offset.y--;
                end.y--;
                mutablePoints.set(endIndex, end);
                change(changes, oldEnd, end);
            }

            if (offset.x != 0 && end.x == (int) bounds.getX() + (int) bounds.getWidth()) {
                offset.x++;
                end.x++;
                mutablePoints.set(endIndex, end);
                change(changes, oldEnd, end);
            }

            if (offset.x != 0 && end.x == (int) bounds.getX()) {
                offset.x--;
                end.x--;
                mutablePoints.set(endIndex, end);
                change(changes, oldEnd, end);
            }

            // Coming from above or a top corner: entering TOP adds (center.x, end.y) then the
            // center, so the route turns toward the middle and goes straight in.
            if (EnumSet.of(
                    Direction.TOP,
                    Direction.UP_LEFT,
                    Direction.UP_RIGHT).contains(comingFromSide)) {
                switch (goingInSide) {
                    case TOP:
                        result.add(new Point(center.x, end.y));
                        result.add(center);
                        break;
                    case BOTTOM:
                        System.out.printf("TODO: comingFromSide: %s,"
                                + "  goingInSide: %s%n",
                                comingFromSide,
                                goingInSide);
                        break;
                    case LEFT:
                        result.add(new Point(end.x, center.y));
                        result.add(center);
                        break;
                    case RIGHT:
                        result.add(new Point(end.x, center.y));
                        result.add(center);
                        break;
                    default:
                }
            } else if (comingFromSide == Direction.RIGHT) {
                switch (goingInSide) {
                    case TOP:
                        result.add(new Point(center.x, end.y));
                        result.add(center);
                        break;
                    case BOTTOM:
                        result.add(new Point(center.x, end.y));
                        result.add(center);
                        break;
                    case LEFT:
                        System.out.printf("TODO: comingFromSide: %s,  goingInSide: %s%n",
                                comingFromSide,
                                goingInSide);
                        break;

                    case RIGHT:

                        System.out.printf("TODO: comingFromSide: %s," + "  goingInSide: %s%n",
                                comingFromSide,
                                goingInSide);

                    default:
                }
            } else if (comingFromSide == Direction.LEFT) {
                // Coming from the left: entering TOP or BOTTOM goes via (center.x, end.y) and then
                // the center.
                switch (goingInSide) {
                    case TOP:
                        result.add(new Point(center.x, end.y));
                        result.add(center);
                        break;
                    case BOTTOM:
                        result.add(new Point(center.x, end.y));
                        result.add(center);
                        break;
                    case LEFT:

                        System.out.printf("TODO: comingFromSide: %s," + "  goingInSide: %s%n",
                                comingFromSide,
                                goingInSide);

                        break;
                    case RIGHT:

                        System.out.printf("TODO: comingFromSide: %s," + "  goingInSide: %s%n",
                                comingFromSide,
                                goingInSide);

                    default:
                }
            } else if (EnumSet.of(
                    Direction.BOTTOM,
                    Direction.DOWN_LEFT,
                    Direction.DOWN_RIGHT).contains(comingFromSide)) {

                switch (goingInSide) {
                    case TOP:

                        System.out.printf("TODO: comingFromSide: %s,"
                                + "  goingInSide: %s%n",
                                comingFromSide,
                                goingInSide);
                        break;
                    case BOTTOM:
                        result.add(new Point(center.x, end.y));
                        result.add(center);
                        break;
                    // Coming from below and entering LEFT: (end.x, center y) then the center, so
                    // the route turns along the middle line; RIGHT mirrors this.
                    case LEFT:
                        result.add(new Point(end.x, left.y));
                        result.add(new Point(center.x, left.y));
                        break;
                    case RIGHT:
                        result.add(new Point(end.x, right.y));
                        result.add(new Point(center.x, right.y));
                        break;
                }

            } else {
                System.out.printf("UNHANDLES CASE: comingFromSide: %s, "
                        + " goingInSide: %s%n",
                        comingFromSide,
                        goingInSide);
            }

            // No detour was built, so the moved end is only re-pinned onto the outline.
            if (result.isEmpty()) {
                modifySnapPointToShape(mutablePoints, endIndex, penultimateIndex, shape, end, changes);
                return;
            }
            // The end is replaced by the detour; for the start the detour is reversed so the
            // center lands at index 0. The removed end maps to the new end in changes before the
            // center is pinned onto the outline.
            Point removedEndPoint = mutablePoints.remove(endIndex);
            if (endIndex == 0) {
                change(changes, removedEndPoint, result.get(0));
                Collections.reverse(result);
                mutablePoints.addAll(0, result);
                change(changes, removedEndPoint, mutablePoints.get(0));
                modifySnapPointToShape(mutablePoints, 0, 1, shape, removedEndPoint, changes);

            } else {
                change(changes, removedEndPoint, result.get(0));
                mutablePoints.addAll(result);
                change(changes, removedEndPoint, mutablePoints.get(mutablePoints.size() - 1));
                modifySnapPointToShape(mutablePoints, mutablePoints.size() - 1, mutablePoints.size() - 2, shape, removedEndPoint, changes);
            }

        } else {
            // Same side as before, or entering where the neighbour already is: only re-pin the
            // end.
            modifySnapPointToShape(mutablePoints, endIndex, penultimateIndex, shape, end, changes);
        }

    }

    /**
     * Finishes a route whose last point is the click on to. Collinear inner points are removed,
     * and trailing points already touching to are dropped. If at most two points remain and the
     * shapes share a y or x range, a straight horizontal or vertical line is returned. Otherwise
     * approach points FORCED_ENDPOINT_DISTANCE outside to are chosen from the side of the last
     * kept point and the side of the click.
     */
    private List<Point> appendControlPointFinish(List<Point> points, Shape from, Shape to) {
        if (points.size() < 2) {
            throw new IllegalArgumentException("must have at least two points");
        }
        List<Point> result = new ArrayList<>(points);
        removeInBetweenPointsOnLine(result);

        Point clicked = result.remove(result.size() - 1);
        Point previous = result.get(result.size() - 1);

        // drop trailing points that already touch the target shape
        while (to.intersects(previous.x - 2, previous.y - 2, 4.0, 4.0) && result.size() > 1) {
            result.remove(previous);
            previous = result.get(result.size() - 1);
        }
        Rectangle2D fromBounds = ShapeTools.getBounds(from, null, null);
        Rectangle2D toBounds = ShapeTools.getBounds(to, null, null);
        boolean straightLine = result.size() <= 2;
        if (straightLine) {
            //horizontal vs vertical straight lines?
            boolean a = (fromBounds.getY() >= toBounds.getY() && fromBounds.getY() <= toBounds.getY() + toBounds.getHeight());
            boolean b = (toBounds.getY() >= fromBounds.getY() && toBounds.getY() <= fromBounds.getY() + fromBounds.getHeight());
            if (a || b) {
                return appendControlPointFinishHorizontalStraightLine(from, to);
            } else {
                // Otherwise overlapping x ranges give a vertical straight line; with neither, the
                // routed approach below is used.
                boolean c = (fromBounds.getX() >= toBounds.getX() && fromBounds.getX() <= toBounds.getX() + toBounds.getWidth());
                boolean d = (toBounds.getX() >= fromBounds.getX() && toBounds.getX() <= fromBounds.getX() + fromBounds.getWidth());
                if (c || d) {
                    return appendControlPointFinishVerticalStraightLine(from, to);
                }
            }
        }

        Rectangle2D bounds = ShapeTools.getBounds(to, null, null);

        Point boundsCenter = getCenter(bounds);
        Point left = new Point((int) bounds.getX() - FORCED_ENDPOINT_DISTANCE, boundsCenter.y);
        Point right = new Point((int) bounds.getX() + (int) bounds.getWidth() + FORCED_ENDPOINT_DISTANCE, boundsCenter.y);
        Point top = new Point(boundsCenter.x, (int) bounds.getY() - FORCED_ENDPOINT_DISTANCE);
        Point bottom = new Point(boundsCenter.x, (int) bounds.getY() + (int) bounds.getHeight() + FORCED_ENDPOINT_DISTANCE);

        Direction goingInSide = ShapeTools.side(bounds, clicked);
        Direction comingFromSide = ShapeTools.side(bounds, previous);

        // From the LEFT of to, entering TOP: (previous.x, top.y) then top, a vertical leg up to
        // the line above to and a horizontal leg to its center x.
        if (comingFromSide == Direction.LEFT) {
            switch (goingInSide) {
                case TOP:
                    result.add(new Point(previous.x, top.y));
                    result.add(top);
                    break;
                case BOTTOM:
                    result.add(new Point(previous.x, bottom.y));
                    result.add(bottom);
                    break;
                // Entering the side the route comes from: the previous point is replaced by one at
                // its x on to's center line, followed by the point 15 pixels outside that side.
                case LEFT:

                    result.remove(result.size() - 1);
                    result.add(new Point(previous.x, left.y));
                    result.add(left);
                    break;
                // Entering the opposite side: the route goes around below to, via (previous.x,
                // bottom.y) and (right.x, bottom.y).
                case RIGHT:
                    result.add(new Point(previous.x, bottom.y));
                    result.add(new Point(right.x, bottom.y));
                    result.add(right);
                    break;
            }
        } else if (comingFromSide == Direction.RIGHT) {
            switch (goingInSide) {
                case TOP:
                    result.add(new Point(previous.x, top.y));
                    result.add(top);
                    break;
                case BOTTOM:
                    result.add(new Point(previous.x, bottom.y));
                    result.add(bottom);
                    break;
                case LEFT:
                    result.add(new Point(previous.x, bottom.y));
                    result.add(new Point(left.x, bottom.y));
                    result.add(left);
                    break;

                case RIGHT:
                    result.remove(result.size() - 1);
                    result.add(new Point(previous.x, right.y));
                    result.add(right);
                    break;
            }
        } else if (comingFromSide == Direction.TOP) {
            switch (goingInSide) {
                case TOP:
                    result.remove(result.size() - 1);
                    result.add(new Point(top.x, previous.y));
                    result.add(top);
                    break;
                // From above, entering BOTTOM: around the right side, via (right.x, previous.y)
                // and (right.x, bottom.y).
                case BOTTOM:
                    result.add(new Point(right.x, previous.y));
                    result.add(new Point(right.x, bottom.y));
                    result.add(bottom);

                    break;
                case LEFT:
                    result.add(new Point(left.x, previous.y));
                    result.add(left);
                    break;

                case RIGHT:
                    result.add(new Point(right.x, previous.y));
                    result.add(right);
                    break;

            }
        } else if (comingFromSide == Direction.BOTTOM) {
            switch (goingInSide) {
                // From below, entering TOP: around the right side, via (right.x, previous.y) and
                // (right.x, top.y).
                case TOP:
                    result.add(new Point(right.x, previous.y));
                    result.add(new Point(right.x, top.y));
                    result.add(top);
                    break;
                case BOTTOM:
                    result.remove(result.size() - 1);
                    result.add(new Point(bottom.x, previous.y));
                    result.add(bottom);
                    break;
                case LEFT:
                    result.add(new Point(left.x, previous.y));
                    result.add(left);
                    break;

                case RIGHT:
                    result.add(new Point(right.x, previous.y));
                    result.add(right);
                    break;

            }
        }
        // The final end is where the line from the last approach point toward to's center meets
        // to's outline.
        result.add(snapToEdge(to, result.get(result.size() - 1), new Point(boundsCenter.x, boundsCenter.y)));
        // A failed alignment check is only logged; the route is returned either way.
        try {
            ValidatingEdgeRouter.validateAligned(result);
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
        return result;

    }

    /**
     * Walks backward removing the middle of any three consecutive points on one vertical or
     * horizontal line: (0,0), (0,10), (0,20) loses (0,10). The i < size check keeps the index
     * valid after a removal.
     */
    private void removeInBetweenPointsOnLine(List<Point> points) {
        for (int i = points.size() - 1; i > 1 && i < points.size(); i--) {

            Point last = points.get(i);
            Point middle = points.get(i - 1);
            Point first = points.get(i - 2);

            if ((last.x == middle.x && middle.x == first.x)
                    || (last.y == middle.y && middle.y == first.y)) {
                points.remove(i - 1);
            }
        }
    }

    /**
     * Returns the crossing of the line from outside to center with the shape's outline that is
     * nearest outside, truncated to int; falls back to center when the lookup yields null.
     */
    private Point snapToEdge(Shape shape, Point outside, Point center) {
        Line2D line = new Line2D.Double(outside, center);
        List<Point2D> points = ShapeTools.intersections(shape, line);
        Point closestToOutside = ShapeTools.p(ShapeTools.findClosestPoint(outside, points));
        if (closestToOutside == null) {
            return center;
        }
        return new Point((int) closestToOutside.getX(), (int) closestToOutside.getY());
    }

    /**
     * Vertical line between shapes that share an x range. x is the narrower shape's center if
     * inside the overlap, else the wider one's, else the overlap's middle. From x 0..100 and to x
     * 80..120 give to's center 100, which lies in [80,100].
     */
    private List<Point> appendControlPointFinishVerticalStraightLine(Shape from, Shape to) {
        List<Point> result = new ArrayList<>();
        Rectangle2D fromBounds = ShapeTools.getBounds(from, null, null);
        Rectangle2D toBounds = ShapeTools.getBounds(to, null, null);
        Point fromBoundsCenter = getCenter(fromBounds);
        Point toBoundsCenter = getCenter(toBounds);

        int xLeft = (int) Math.max(fromBounds.getX(), toBounds.getX());
        int xRight = (int) Math.min(fromBounds.getX() + fromBounds.getWidth(), toBounds.getX() + toBounds.getWidth());
        int x = fromBounds.getWidth() > toBounds.getWidth() ? toBoundsCenter.x : fromBoundsCenter.x;
        if (x < xLeft || x > xRight) {
            x = fromBounds.getWidth() > toBounds.getWidth() ? fromBoundsCenter.x : toBoundsCenter.x;
            if (x < xLeft || x > xRight) {
                x = xLeft + (xRight - xLeft) / 2;
            }
        }
        // The line runs from each shape's far edge, so it passes through both shapes; the crossing
        // of each outline nearest the other end then gives the facing points.
        double fromY = fromBounds.getY() + (fromBounds.getY() > toBounds.getY() ? fromBounds.getHeight() : 0d);
        double toY = toBounds.getY() + (toBounds.getY() > fromBounds.getY() ? toBounds.getHeight() : 0d);

        Point p1 = new Point(x, (int) fromY);
        Point p2 = new Point(x, (int) toY);
        Line2D line = new Line2D.Double(p1, p2);
        Point crossing;
        crossing = ShapeTools.p(ShapeTools.findClosestPoint(p2, ShapeTools.intersections(from, line)));
        result.add(crossing != null ? crossing : p1);
        crossing = ShapeTools.p(ShapeTools.findClosestPoint(p1, ShapeTools.intersections(to, line)));
        result.add(crossing != null ? crossing : p2);
        return result;
    }

    /**
     * Horizontal line between shapes that share a y range; y is chosen the same way as x in the
     * vertical case.
     */
    private List<Point> appendControlPointFinishHorizontalStraightLine(Shape from, Shape to) {
        List<Point> result = new ArrayList<>();
        Rectangle2D fromBounds = ShapeTools.getBounds(from, null, null);
        Rectangle2D toBounds = ShapeTools.getBounds(to, null, null);
        Point fromBoundsCenter = getCenter(fromBounds);
        Point toBoundsCenter = getCenter(toBounds);

        int yTop = (int) Math.max(fromBounds.getY(), toBounds.getY());
        int yBottom = (int) Math.min(fromBounds.getY() + fromBounds.getHeight(), toBounds.getY() + toBounds.getHeight());
        int y = fromBounds.getHeight() > toBounds.getHeight() ? toBoundsCenter.y : fromBoundsCenter.y;
        if (y < yTop || y > yBottom) {
            y = fromBounds.getHeight() > toBounds.getHeight() ? fromBoundsCenter.y : toBoundsCenter.y;
            if (y < yTop || y > yBottom) {
                y = yTop + (yBottom - yTop) / 2;
            }
        }
        // Far edges again, so the line spans both shapes before the facing crossings are picked.
        double fromX = fromBounds.getX() + (fromBounds.getX() > toBounds.getX() ? fromBounds.getWidth() : 0d);
        double toX = toBounds.getX() + (toBounds.getX() > fromBounds.getX() ? toBounds.getWidth() : 0d);

        Point p1 = new Point((int) fromX, y);
        Point p2 = new Point((int) toX, y);
        Line2D line = new Line2D.Double(p1, p2);
        Point crossing;
        crossing = ShapeTools.p(ShapeTools.findClosestPoint(p2, ShapeTools.intersections(from, line)));
        result.add(crossing != null ? crossing : p1);
        crossing = ShapeTools.p(ShapeTools.findClosestPoint(p1, ShapeTools.intersections(to, line)));
        result.add(crossing != null ? crossing : p2);
        return result;
    }

    /**
     * Moves the end point at modifyIndex onto the shape's outline along the axis from its
     * neighbour at anchorIndex, recording the move in changes under mapKey or, if null, the old
     * point. Throws for indices out of range, for an inner point, and for an anchor that is not
     * adjacent.
     */
    private void modifySnapPointToShape(List<Point> mutablePoints, int modifyIndex, int anchorIndex, Shape shape, Point mapKey, Map<Point, Point> changes) {
        if (modifyIndex < 0 || modifyIndex >= mutablePoints.size()) {
            throw new IllegalArgumentException("modify index is out of bounds: " + modifyIndex);
        } else if (anchorIndex >= 0 && anchorIndex < mutablePoints.size()) {
            if (modifyIndex != 0 && modifyIndex != mutablePoints.size() - 1) {
                throw new IllegalArgumentException("Can only modify endpoints, that is the first or the last control point (modifyIndex=" + modifyIndex + ", size=" + mutablePoints.size() + " )");
            } else if (anchorIndex != modifyIndex + 1 && anchorIndex != modifyIndex - 1) {
                throw new IllegalArgumentException("Anchor index must be next to the modified control point (anchorIndex=" + anchorIndex + ", size=" + mutablePoints.size() + ")");
            } else {
                Point anchor = mutablePoints.get(anchorIndex);
                Point toModify = mutablePoints.get(modifyIndex);
                Rectangle2D bounds = ShapeTools.getBounds(shape, null, null);

                // A plain side means the anchor lies straight beside the shape, so an axis-aligned
                // ray can reach the outline.
                Direction side = ShapeTools.cornerSide(bounds, anchor);

                if (side.isSide()) {
                    List<Point2D> intersections;
                    if (EnumSet.of(Direction.TOP, Direction.BOTTOM).contains(side)) {
                        // BOTTOM casts the ray up to the bounds' top, TOP down to the bottom edge;
                        // RIGHT and LEFT cast toward the far vertical edge.
                        Line2D line = side == Direction.BOTTOM
                                ? new Line2D.Double(anchor.getX(), anchor.getY(), anchor.getX(), bounds.getY())
                                : new Line2D.Double(anchor.getX(), anchor.getY(), anchor.getX(), bounds.getY() + bounds.getHeight());
                        intersections = ShapeTools.intersections(shape, line);
                    } else {

                        Line2D line = side == Direction.RIGHT
                                ? new Line2D.Double(anchor.getX(), anchor.getY(), bounds.getX(), anchor.getY())
                                : new Line2D.Double(anchor.getX(), anchor.getY(), bounds.getX() + bounds.getWidth(), anchor.getY());

                        intersections = ShapeTools.intersections(shape, line);
                    }

                    // No crossing: both anchor and end move onto the bounds' center line, and the
                    // snap is retried against the bounding rectangle.
                    if (intersections.isEmpty()) {
                        Point2D center = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
                        Point newAnchor = new Point(anchor);
                        Point newToModify = new Point(toModify);
                        if (side.equals(Direction.BOTTOM) || side.equals(Direction.TOP)) {
                            newAnchor.setLocation(center.getX(), anchor.y);
                            newToModify.setLocation(center.getX(), toModify.y);
                        } else if (side.equals(Direction.RIGHT) || side.equals(Direction.LEFT)) {
                            newAnchor.setLocation(anchor.x, center.getY());
                            newToModify.setLocation(toModify.x, center.getY());
                        }
                        mutablePoints.set(modifyIndex, newToModify);
                        mutablePoints.set(anchorIndex, newAnchor);
                        change(changes, anchor, newAnchor);
                        change(changes, toModify, newToModify);

                        modifySnapPointToShape(mutablePoints, modifyIndex, anchorIndex, bounds, toModify, changes);

                    } else if (intersections.size() == 1) {
                        Point change = ShapeTools.p(intersections.get(0));
                        Point old = mutablePoints.set(modifyIndex, change);
                        change(changes, mapKey == null ? old : mapKey, change);
                    } else {
                        Point change = ShapeTools.p(ShapeTools.findClosestPoint(anchor, intersections));
                        Point old = mutablePoints.set(modifyIndex, change);
                        change(changes, mapKey == null ? old : mapKey, change);
                    }

                } else {

                    // Anchor beside a corner: an elbow on the shape's center line is inserted
                    // between anchor and end. With anchor (150,-20) and end (150,25) on the same
                    // x, the elbow is (150, center y), and the end becomes the outline point
                    // returned by ShapeTools.intersection for it.
                    boolean horizontal = anchor.y == toModify.y;
                    Point interpolated;

                    if (horizontal) {
                        interpolated = new Point(Math.round((float) bounds.getCenterX()), anchor.y);
                    } else { // vertical
                        interpolated = new Point(anchor.x, Math.round((float) bounds.getCenterY()));
                    }

                    Point modifyPointMovedToEdge = ShapeTools.p(ShapeTools.intersection(interpolated, shape));
                    mutablePoints.set(modifyIndex, modifyPointMovedToEdge);
                    change(changes, mapKey, interpolated);

                    // The elbow goes between anchor and end whichever of the two comes first in
                    // the list.
                    if (modifyIndex > anchorIndex) {
                        mutablePoints.add(modifyIndex, interpolated);
                        change(changes, mapKey, interpolated);
                    } else {
                        mutablePoints.add(anchorIndex, interpolated);
                        change(changes, mapKey, interpolated);
                    }
                }

            }
        } else {
            throw new IllegalArgumentException("anchor index is out of bounds: " + anchorIndex);
        }
    }

    /**
     * Returns a cleaned copy: endpoints on the wrong face are moved, segments shorter than
     * SIMPLIFY_LIMIT are collapsed, ends are trimmed onto the outlines, and points in the middle
     * of straight runs are removed. Each move is recorded in changes when it is non-null.
     */
    protected List<Point> simplify(List<Point> controlPoints, Shape from, Shape to, Map<Point, Point> changes) {

        List<Point> result = new ArrayList<>(controlPoints);
        removeIntersectingEndpoints(result, from, to, changes);
        // With fewer than three points there is nothing to straighten.
        if (result.size() < 3) {
            return result;
        }
        /*
         * First remove small segments by moving it
         */
        for (int i = 1; i < result.size() - 1; i++) {
            Point p1 = result.get(i - 1);
            Point p2 = result.get(i);
            if (p1.distance(p2) < SIMPLIFY_LIMIT) {
                // A short vertical step is removed by moving the horizontal run from p2 onto p1's
                // y: p1 (10,10), p2 (10,13), p3 (50,13) become (10,10), (10,10), (50,10).
                if (p1.x == p2.x) { // these points are aligned vertically
                    // move the following horizontal run
                    // to the y of the previous point.
                    int q;
                    for (q = i; q < result.size() && result.get(q).y == p2.y; ++q) {
                    }
                    //q points to last moved point + 1
                    boolean lastWillMove = q >= result.size();
                    // If the run would include the last point, it may only move when that point
                    // meets to on its LEFT or RIGHT, where a new y is still valid; with to null
                    // the run stays.
                    boolean ok = !lastWillMove;
                    if (!ok && to != null) {
                        // test if the last point will connect to a non-position
                        // dependent side of the shape, in that case it is OK
                        // for this segment to disappear. Otherwise we must
                        // keep it in order to maintain a horizontal line
                        // to the connected shape.
                        Direction side = ShapeTools.cornerSide(ShapeTools.getBounds(to, null, null), p2);
                        ok = side == Direction.LEFT || side == Direction.RIGHT;
                    }
                    if (ok) {
                        for (int n = i; n < result.size() && result.get(n).y == p2.y; ++n) {
                            Point np = new Point(result.get(n).x, p1.y);
                            change(changes, result.get(n), np);
                            result.set(n, np);
                        }
                    }
                } else {
                    // Short horizontal step: the vertical run from p2 is moved onto p1's x, under
                    // the same rule with TOP or BOTTOM for the last point.
                    int q;
                    for (q = i; q < result.size() && result.get(q).x == p2.x; ++q) {
                    }
                    //q points to last moved point + 1
                    boolean lastWillMove = q >= result.size();
                    boolean ok = !lastWillMove;
                    if (!ok && to != null) {
                        // test if the last point will connect to a non-position
                        // dependent side of the shape, in that case it is OK
                        // for this segment to disappear. Otherwise we must
                        // keep it in order to maintain a vertical line
                        // to the connected shape.
                        Direction side = ShapeTools.cornerSide(ShapeTools.getBounds(to, null, null), p2);
                        ok = side == Direction.TOP || side == Direction.BOTTOM;
                    }
                    if (ok) {
                        for (int n = i; n < result.size() && result.get(n).x == p2.x; ++n) {
                            Point np = new Point(p1.x, result.get(n).y);
                            change(changes, result.get(n), np);
                            result.set(n, np);
                        }
                    }
                }
            }
        }
        // Trimming happens after collapsing, since collapsing can move points into or out of the
        // shapes.
        modifyTrimEndings(result, from, to, changes);
        // then remove points in the middle of straight lines
        boolean tryAgain = true;
        // Repeats until no point lies between two neighbours on the same vertical or horizontal
        // line; equal points count as collinear, so collapsed duplicates go too.
        while (tryAgain) {
            tryAgain = false;

            for (int i = 1; i < result.size() - 1; i++) {
                Point p1 = result.get(i - 1);
                Point p2 = result.get(i);
                Point p3 = result.get(i + 1);
                double p1p2 = p1.distance(p2);
                double p2p3 = p2.distance(p3);
                // The removed point is mapped to its nearer neighbour so callers tracking it
                // follow the shorter jump.
                Point newPoint = p1p2 < p2p3 ? p1 : p3;

                if ((p1.x == p2.x && p1.x == p3.x)
                        || (p1.y == p2.y && p1.y == p3.y)) {
                    result.remove(p2);
                    change(changes, p2, newPoint);
                    tryAgain = true;
                }
            }
        }
        return result;
    }

    /**
     * Maps oldPoint to newPoint and rewrites any earlier mapping that ended at oldPoint, so A to B
     * followed by B to C leaves A to C. A null map is ignored. Keys use Point's coordinate
     * equality and hashing, so a Point must not be mutated after it has become a key.
     */
    protected static void change(Map<Point, Point> changes, Point oldPoint, Point newPoint) {
        if (changes == null) {
            return;
        }
        changes.put(oldPoint, newPoint);

        for (Map.Entry<Point, Point> entry : changes.entrySet()) {
            if (entry.getValue().equals(oldPoint)) {
                entry.setValue(newPoint);
            }
        }

    }

    /**
     * Point offset pixels outside the bounds on the center line: 0 above, 1 right, 2 below, any
     * other code left. Bounds (0,0,100,50), code 1 and offset 10 give (110,25).
     */
    private Point findPointOutside(Shape shape, int direction, int offset) {
        Rectangle bounds = shape.getBounds();
        Point center = getCenter(bounds);
        Point p1;
        switch (direction) {
            case 0:
                p1 = new Point(center.x, bounds.y - offset);
                break;
            case 1:
                p1 = new Point(bounds.x + bounds.width + offset, center.y);
                break;
            case 2:
                p1 = new Point(center.x, bounds.y + bounds.height + offset);
                break;
            default:
                p1 = new Point(bounds.x - offset, center.y);
        }
        return p1;
    }

    /**
     *
     * @param angle
     * @return 0=up, 1=right, 2=down, 3=left
     */
    private int getDirection(double angle) {
        // cos beyond ±√2/2 (within 45° of 0 or π) gives right or left; otherwise a negative sine
        // gives 2 and the rest 0. So π/2 gives 0 and 3π/2 gives 2, matching findPointOutside's
        // above and below, and exactly π/4 gives 0.
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        double middleVal = Math.sqrt(2) / 2;
        if (cos < -middleVal) {
            return 3;
        } else if (cos > middleVal) {
            return 1;
        } else if (sin < 0) {
            return 2;
        }
        return 0;
    }

    /**
     * When the requested direction faces the other shape, returns it if the centers line up within
     * 2 pixels, else the sideways direction toward the other shape. For direction 0 with from
     * wholly below to, from's center right of to's gives 3. Returns -1 otherwise.
     */
    private int findPreferredStartDirection(Rectangle from, Rectangle to, int fromDir, int toDir) {
        if ((fromDir == 0) && (from.y > (to.y + to.height))) {
            return (Math.abs(from.getCenterX() - to.getCenterX()) < 2) ? 0 : (from.getCenterX() > to.getCenterX()) ? 3 : 1;
        }
        if ((fromDir == 1) && ((from.x + from.width) < to.x)) {
            return (Math.abs(from.getCenterY() - to.getCenterY()) < 2) ? 1 : (from.getCenterY() > to.getCenterY()) ? 0 : 2;
        }
        if ((fromDir == 2) && ((from.y + from.height) < to.y)) {
            return (Math.abs(from.getCenterX() - to.getCenterX()) < 2) ? 2 : (from.getCenterX() > to.getCenterX()) ? 3 : 1;
        }
        if ((fromDir == 3) && (from.x > (to.x + to.width))) {
            return (Math.abs(from.getCenterY() - to.getCenterY()) < 2) ? 3 : (from.getCenterY() > to.getCenterY()) ? 0 : 2;
        }
        return -1;
    }

    /**
     * Fixes an end whose face points away from the route: the start is on from's TOP while its
     * vertical neighbour lies below from, for example. Such an end moves to the opposite edge and
     * is re-pinned. Nothing is done when from overlaps to's bounds.
     */
    private void removeIntersectingEndpoints(List<Point> points, Shape from, Shape to, Map<Point, Point> changes) {
        if (changes == null) {
            // A throwaway map lets the change calls below run when the caller tracks nothing.
            changes = new HashMap<>();
        }
        //Do not remove/change endpoints when the shapes overlap
        if (from != null && to != null) {
            if (from.intersects(to.getBounds())) {
                return;
            }
        }

        if (points.size() > 1 && from != null) {
            Point p0 = points.get(0);
            Point p1 = points.get(1);

            Direction s0 = ShapeTools.side(from.getBounds(), p0);
            Direction s1 = ShapeTools.side(from.getBounds(), p1);
            Rectangle bounds = from.getBounds();
            if (s0 != s1) {
                Point newPoint = null;
                // From (0,0,100,50), a start on the TOP side at x 50 with its neighbour below y 50
                // moves to (50,50) on the bottom edge.
                if (s0 == Direction.TOP && p0.x == p1.x
                        && p1.y > bounds.y
                        + bounds.height) {
                    newPoint = new Point(p1.x, bounds.y + bounds.height);
                } else if (s0 == Direction.BOTTOM && p0.x == p1.x
                        && p1.y < bounds.y) {
                    newPoint = new Point(p1.x, bounds.y);
                } else if (s0 == Direction.LEFT && p0.y == p1.y
                        && p1.x > bounds.x + bounds.width) {
                    newPoint = new Point(bounds.x + bounds.width, p1.y);
                } else if (s0 == Direction.RIGHT && p0.y == p1.y
                        && p1.x < bounds.x) {
                    newPoint = new Point(bounds.x, p1.y);
                }
                if (newPoint != null) {
                    points.remove(0);
                    change(changes, p0, newPoint);
                    points.add(0, newPoint);
                    modifySnapPointToShape(points, 0, 1, from, newPoint, changes);
                }
            }
        }

        // Same test for the end against to, using the end's neighbour.
        if (points.size() > 1 && to != null) {
            Point p0 = points.get(points.size() - 1);
            Point p1 = points.get(points.size() - 2);
            Direction s0
                    = ShapeTools.side(to.getBounds(), points.get(points.size() - 1));
            Direction s1
                    = ShapeTools.side(to.getBounds(), points.get(points.size() - 2));
            Rectangle bounds = to.getBounds();
            if (s0 != s1) {
                Point newPoint = null;
                if (s0 == Direction.TOP && p0.x == p1.x
                        && p1.y > bounds.y + bounds.height) {
                    newPoint = new Point(p1.x, bounds.y + bounds.height);
                } else if (s0 == Direction.BOTTOM && p0.x == p1.x
                        && p1.y < bounds.y) {
                    newPoint = new Point(p1.x, bounds.y);
                } else if (s0 == Direction.LEFT && p0.y == p1.y
                        && p1.x > bounds.x + bounds.width) {
                    newPoint = new Point(bounds.x + bounds.width, p1.y);
                } else if (s0 == Direction.RIGHT && p0.y == p1.y
                        && p1.x < bounds.x) {
                    newPoint = new Point(bounds.x, p1.y);
                }
                if (newPoint != null) {
                    points.remove(points.size() - 1);
                    change(changes, p0, newPoint);
                    points.add(newPoint);
                    modifySnapPointToShape(points, points.size() - 1, points.size() - 2, to, newPoint, changes);
                }
            }
        }
    }

    /**
     * Removes inner points lying inside from (contained by the shape itself, counted from index 1)
     * or inside to (counted back from the second-to-last point). They and the end are replaced by
     * the shape's center, which is then pinned to the outline. After that an end segment crossing
     * the outline is cut at the crossing nearest its neighbour.
     */
    private void modifyTrimEndings(List<Point> points, Shape from, Shape to, Map<Point, Point> changes) {
        if (from != null) {
            //Remove endpoints relying on snapping to shape.
            int pointsToRemove = 0;
            for (int i = 1; i < points.size() - 1 && from.contains(points.get(i)); i++) {
                pointsToRemove++;

            }
            if (pointsToRemove > 0) {
                List<Point> removed = new ArrayList<>();
                // The end point and each counted inner point are all mapped to the new end.
                for (int i = 0; i < pointsToRemove + 1; i++) {
                    removed.add(points.remove(0));
                }
                Point newEndPoint = getCenter(from);
                for (Point p : removed) {
                    change(changes, p, newEndPoint);
                }
                points.add(0, newEndPoint);
                modifySnapPointToShape(points, 0, 1, from, newEndPoint, changes);
            }

            Line2D segment = new Line2D.Double(points.get(0), points.get(1));
            List<Point2D> intersections = ShapeTools.intersections(segment, from);

            // Only with two or more crossings is the start moved; the crossing nearest point 1 is
            // the outline face toward the route.
            if (intersections.size() > 1) {
                Point penultimate = points.get(1);
                double min = Double.MAX_VALUE;
                Point newFirst = null;
                for (Point2D i : intersections) {
                    double d = i.distance(penultimate);
                    if (d < min) {
                        min = d;
                        newFirst = ShapeTools.p(i);
                    }
                }
                change(changes, points.get(0), newFirst);
                points.set(0, newFirst);
            }
        }

        // At the to end a single crossing already moves the last point onto it.
        if (to != null) {
            //Remove endpoints relying on snapping to shape.
            int pointsToRemove = 0;
            for (int i = points.size() - 2; i >= 1 && to.contains(points.get(i)); i--) {
                pointsToRemove++;

            }
            if (pointsToRemove > 0) {
                List<Point> removed = new ArrayList<>();
                for (int i = 0; i < pointsToRemove + 1; i++) {
                    removed.add(points.remove(points.size() - 1));
                }
                Point newEndPoint = getCenter(to);
                for (Point p : removed) {
                    change(changes, p, newEndPoint);
                }
                points.add(newEndPoint);
                modifySnapPointToShape(points, points.size() - 1, points.size() - 2, to, newEndPoint, changes);
            }
            Line2D segment = new Line2D.Double(points.get(points.size() - 2), points.get(points.size() - 1));
            List<Point2D> intersections = ShapeTools.intersections(segment, to);
            if (intersections.size() > 0) {
                Point penultimate = points.get(points.size() - 2);
                double min = Double.MAX_VALUE;
                Point newLast = null;
                for (Point2D i : intersections) {
                    double d = i.distance(penultimate);
                    if (d < min) {
                        min = d;
                        newLast = ShapeTools.p(i);
                    }
                }
                change(changes, points.get(points.size() - 1), newLast);
                points.set(points.size() - 1, newLast);
            }
        }
    }

    /**
     * Maps oldPoint to the same relative position in the new bounds, truncated to int: at 25% of
     * an old 100-pixel width it lands at 25% of the new width. A zero old width or height gives a
     * NaN or infinite ratio, which Java's int cast turns into 0 or clamps.
     */
    private Point updateLastPointForNewShape(Shape oldShape, Point2D oldPoint, Shape newShape) {
        Rectangle2D oldBounds = ShapeTools.getBounds(oldShape, null, null);
        Rectangle2D newBounds = ShapeTools.getBounds(newShape, null, null);
        double xPercent = (oldPoint.getX() - oldBounds.getX()) / oldBounds.getWidth();
        double yPercent = (oldPoint.getY() - oldBounds.getY()) / oldBounds.getHeight();
        return new Point(((int) (newBounds.getX() + xPercent * newBounds.getWidth())), ((int) (newBounds.getY() + yPercent * newBounds.getHeight())));
    }

    /**
     * Center of the bounds rounded to whole pixels; Rectangle and Rectangle2D arguments work too
     * since they are Shapes.
     */
    private Point getCenter(Shape shape) {
        Rectangle2D bounds = ShapeTools.getBounds(shape, null, null);
        return new Point((int) Math.round(bounds.getCenterX()), (int) Math.round(bounds.getCenterY()));
    }

    /**
     * True when the two points share x or y, i.e. already form an axis-aligned segment.
     */
    private static boolean isStraigtLine(Point2D p1, Point2D p2) {
        return p1.getX() == p2.getX() || p1.getY() == p2.getY();
    }

    /**
     * After moveSegment simplified the route, finds where both dragged points went through changes
     * and throws if either is no longer in the list. If both now map to the same point, one of
     * them is remapped to a neighbour. At index 0 that is the second point, at the end the
     * second-to-last, otherwise the point before.
     */
    private void fixFoldedSegment(List<Point> points, Point[] segment, Map<Point, Point> changes) {
        Point[] newSegment = new Point[]{
            changes.get(segment[0]),
            changes.get(segment[1])
        };
        int i1 = -1, i2 = -1;
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            if (p.equals(newSegment[0])) {
                i1 = i;
            }
            if (p.equals(newSegment[1])) {
                i2 = i;
            }
        }
        if (i1 == -1) {
            throw new IllegalStateException("first point in segment is not in list");
        }
        if (i2 == -1) {
            throw new IllegalStateException("second point in segment is not in list");
        }

        if (newSegment[0].equals(newSegment[1]) && points.size() > 1) {
            int index = -1;
            for (int i = 0; i < points.size(); i++) {
                Point p = points.get(i);
                if (newSegment[0].equals(p)) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                if (index == 0) {
                    change(changes, segment[1], points.get(1));
                } else if (index == points.size() - 1) {
                    change(changes, segment[0], points.get(points.size() - 2));
                } else {
                    change(changes, segment[0], points.get(index - 1));
                }
            } else {
                throw new IllegalStateException("Did not find the segment points in the list of points");
            }
        }
    }

    /**
     * Clamps p onto an axis-aligned segment: vertical (10,0)-(10,50) and p (30,70) give (10,50). A
     * diagonal line returns p itself, not a copy.
     */
    public static Point closestPointOnLine(Line2D.Double line, Point p) {
        if (line.x1 == line.x2) {
            double top = Math.min(line.y1, line.y2);
            double bottom = Math.max(line.y1, line.y2);
            double y;
            if (p.y < top) {
                y = top;
            } else if (p.y > bottom) {
                y = bottom;
            } else {
                y = p.y;
            }
            return new Point((int) line.x1, (int) y);
        } else if (line.y1 == line.y2) {
            double left = Math.min(line.x1, line.x2);
            double right = Math.max(line.x1, line.x2);
            double x;
            if (p.x < left) {
                x = left;
            } else if (p.x > right) {
                x = right;
            } else {
                x = p.x;
            }
            return new Point((int) x, (int) line.y1);
        }
        return p;

    }

    /**
     * Only a vertical snap line leads to rotation: the nearest vertical edge segment by
     * rayDistance decides whether the label center lies above it (isAbove ≥ 0) for +π/2 or
     * otherwise −π/2. Any other case gives 0.
     */
    @Override
    public double rotateLabelToFollowShape(Rectangle labelBounds, List<Point> controlPoints) {
        if (controlPoints.isEmpty()) {
            return 0;
        }

        LabelSnapLines snapper = new LabelSnapLines(controlPoints, labelBounds.getSize());
        /* Identify a line that follows the edge the closest, and use the
         * parallell edge segment to see if the label is on the top or under
         * to rotate it accordingly
         */
        Line2D closestLine = snapper.closestLine(labelBounds);

        if (closestLine != null && closestLine.getP1().getX() == closestLine.getP2().getX()) { // ignore horizontal lines for now (lacks rotation support)

            // find the edge segment that is closest to the snap line          
            Iterator<Point> pointIt = controlPoints.iterator();
            Point first = pointIt.next();
            double minDist = Double.MAX_VALUE;
            Line2D actualEdgeLine = null;
            while (pointIt.hasNext()) {
                Point second = pointIt.next();

                // find the nearest point on the target line and calculate its distance
                double dist = ShapeTools.rayDistance(closestLine, new Line2D.Double(first, second));
                // Only vertical edge segments are considered, matching the vertical snap line.
                if ((dist < minDist) && (first.x == second.x)) { // ignore non-parallell edge segments for now (lacks rotation support)
                    minDist = dist;
                    actualEdgeLine = new Line2D.Double(first, second);
                }
                first = second;
            }

            // use this edge segment to check if the label is at the top of the edge segment or not
            // and also to determine the angle (very rough guess right now):
            if (actualEdgeLine == null) {
                return 0;
            } else if (ShapeTools.isAbove(
                    new Point2D.Double(labelBounds.getCenterX(), labelBounds.getCenterY()),
                    actualEdgeLine) >= 0) {
                return Math.PI / 2;
            } else {
                return -1 * (Math.PI / 2);
            }
        } else {
            return 0;
        }
    }

    /**
     * Places the label at the middle of the route by length, then snaps it onto the outline around
     * the route. For (0,0), (100,0), (100,50) the total is 150; the first segment already reaches
     * 75, so the label's center is at x 50 on y 0. An empty list throws from next().
     */
    @Override
    public Rectangle getDefaultLabelBounds(Dimension dim, List<Point> controlPoints) {

        // First, try to concentrate to the center of the edge:
        double distance = 0;
        Iterator<Point> pointIt = controlPoints.iterator();
        Point first = pointIt.next();
        while (pointIt.hasNext()) {
            Point second = pointIt.next();
            distance += first.distance(second);
            first = second;
        }
        double traveled = 0;
        // Walks segments until the running length reaches half the total; that segment holds the
        // midpoint.
        double toTravel = distance / 2;
        pointIt = controlPoints.iterator();
        first = pointIt.next();
        Point second = first;
        while (pointIt.hasNext()) {
            second = pointIt.next();
            traveled += first.distance(second);
            if (traveled >= toTravel) {
                break;
            }
            first = second;
        }
        Point middle = new Point();
        // A single-point route leaves first and second equal, which is handled as vertical.
        if (first.x == second.x) { // vertical segment
            middle.x = first.x;
            middle.y = first.y + (second.y - first.y) / 2;
            // adjust with label height:
            middle.y -= dim.height / 2;
        } else { // horizontal segment
            middle.y = first.y;
            middle.x = first.x + (second.x - first.x) / 2;
            // adjust with label width:
            middle.x -= dim.width / 2;
        }
        return getNewLabelBounds(new Rectangle(middle, dim), controlPoints);
    }

    /**
     * Outline of positions for a label's center that keep the label just touching the route. Each
     * segment is widened by half the label size in both directions, and the union's edges become
     * straight lines. The first and last segments are shortened by a full label size at the
     * route's ends so labels stay clear of the endpoints.
     */
    static class LabelSnapLines {

        private List<Line2D.Double> lines;

        public LabelSnapLines(List<Point> controlPoints, Dimension labelSize) {
            int w = labelSize.width / 2;
            int h = labelSize.height / 2;
            Area area = new Area();
            for (int i = 0; i < controlPoints.size() - 1; ++i) {
                Point a = controlPoints.get(i);
                Point b = controlPoints.get(i + 1);
                int minX = a.x < b.x ? a.x - w : b.x - w;
                int maxX = b.x > a.x ? b.x + w : a.x + w;
                int minY = a.y < b.y ? a.y - h : b.y - h;
                int maxY = b.y > a.y ? b.y + h : a.y + h;

                boolean horizontal = a.y == b.y;

                // First segment (0,0)-(100,0) with a 40x20 label: the band is x -20..120, y
                // -10..10, and minX grows by 40 to 20, so the label's left edge stays at x 0.
                if (i == 0) {
                    // adjust first edge segment to avoid colliding with endpoint
                    if (horizontal) {
                        if (a.x < b.x) {
                            minX += w * 2;
                        } else {
                            maxX -= w * 2;
                        }
                    } else {
                        if (a.y < b.y) {
                            minY += h * 2;
                        } else {
                            maxY -= h * 2;
                        }
                    }
                }

                // Same shortening at the route's last point, on the side where b lies.
                if (i == controlPoints.size() - 2) {
                    // adjust last edge segment to avoid colliding with endpoint
                    if (horizontal) {
                        if (b.x < a.x) {
                            minX += w * 2;
                        } else {
                            maxX -= w * 2;
                        }
                    } else {
                        if (b.y < a.y) {
                            minY += h * 2;
                        } else {
                            maxY -= h * 2;
                        }
                    }
                }
                area.add(new Area(new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY)));
            }
            lines = new ArrayList<>();
            PathIterator outline = area.getPathIterator(null);
            double[] coords = new double[6];
            Point start = null, prev = null;
            while (!outline.isDone()) {
                int type = outline.currentSegment(coords);
                Point p = new Point((int) coords[0], (int) coords[1]);
                // Only move, line and close segments are turned into lines; any other segment type
                // is skipped.
                if (type == PathIterator.SEG_MOVETO) {
                    prev = p;
                    start = p;
                } else if (type == PathIterator.SEG_LINETO) {
                    lines.add(new Line2D.Double(prev.x, prev.y, p.x, p.y));
                    prev = p;
                } else if (type == PathIterator.SEG_CLOSE) {
                    lines.add(new Line2D.Double(prev.x, prev.y, start.x, start.y));
                }
                outline.next();
            }
        }

        /**
         * Returns the internal list itself, not a copy.
         */
        public List<Line2D.Double> getLines() {
            return lines;
        }

        /**
         * Line of the outline whose clamped nearest point is closest to the bounds' center; ties
         * keep the first, and null comes back when there are no lines.
         */
        Line2D closestLine(Rectangle bounds) {
            Point center = new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
            double minDist = Double.MAX_VALUE;
            Point closest = null;
            Line2D outerLine = null;
            for (Line2D.Double line : lines) {
                Point closestOnLine = closestPointOnLine(line, center);
                double dist = center.distance(closestOnLine.x, closestOnLine.y);
                if (closest == null || dist < minDist) {
                    minDist = dist;
                    closest = closestOnLine;
                    outerLine = line;
                }
            }

            return outerLine;
        }

        /**
         * Like closestLine but returns the clamped point itself.
         */
        Point closestPoint(Rectangle bounds) {
            Point center = new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
            double minDist = Double.MAX_VALUE;
            Point closest = null;
            for (Line2D.Double line : lines) {
                Point closestOnLine = closestPointOnLine(line, center);
                double dist = center.distance(closestOnLine.x, closestOnLine.y);
                if (closest == null || dist < minDist) {
                    minDist = dist;
                    closest = closestOnLine;
                }
            }
            return closest;
        }

        /**
         * Recenters the rectangle on the nearest outline point, keeping its size; with no lines
         * the same rectangle is returned.
         */
        public Rectangle snap(Rectangle bounds) {
            Point closest = closestPoint(bounds);
            if (closest != null) {
                return new Rectangle(closest.x - bounds.width / 2, closest.y - bounds.height / 2, bounds.width, bounds.height);
            }
            return bounds;
        }
    }
}
