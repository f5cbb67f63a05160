/*
 * Wraps another EdgeRouter and checks every route list it returns. Each result goes through
 * validateAligned, which requires consecutive points to share an x or a y coordinate, so the path
 * is made only of horizontal and vertical legs. A failed check throws IllegalStateException
 * instead of returning the list. moveSegment also checks the segment's position before delegating,
 * and uses the change map to check where the segment ended up afterwards. The static validators
 * return the list they were given, so they can be nested directly around a delegate call.
 */
package se.pelrabex.mt.router.def;

import java.awt.Point;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.mt.router.EdgeRouterDelegate;

/**
 * EdgeRouter delegate which validates the result from other edge routers.
 */
public class ValidatingEdgeRouter extends EdgeRouterDelegate {
  public ValidatingEdgeRouter(EdgeRouter delegate) {
    super(delegate);
  }

  @Override
  public List<Point> updateEndpoints(List<Point> points, List<Point> modifiedPoints, Shape oldFrom, Shape newFrom, Shape oldTo, Shape newTo, Point relativeOffset) {
    // Each override forwards its arguments unchanged and only inspects the delegate's result,
    // returning that same list when it passes.
    return validateAligned(super.updateEndpoints(points, modifiedPoints, oldFrom, newFrom, oldTo, newTo, relativeOffset));
  }

  @Override
  public List<Point> appendControlPoint(List<Point> points, Point p, Shape from, Shape to, List<Point[]> otherSegments) {
    return validateAligned(super.appendControlPoint(points, p, from, to, otherSegments));
  }

  @Override
  public List<Point> removeControlPoint(List<Point> points, Point p, Shape from, Shape to) {
    return validateAligned(super.removeControlPoint(points, p, from, to));
  }

  @Override
  public List<Point> moveControlPoint(List<Point> points, Point controlPoint, Point offset, Shape from, Shape to, List<Point[]> otherSegments) {
    return validateAligned(super.moveControlPoint(points, controlPoint, offset, from, to, otherSegments));
  }

  @Override
  public List<Point> getDefaultControlPoints(Shape from, Shape to) {
    return validateAligned(super.getDefaultControlPoints(from, to));
  }

  @Override
  public List<Point> addControlPoint(List<Point> controlPoints, Point toAdd) {
    return validateAligned(super.addControlPoint(controlPoints, toAdd));
  }

  @Override
  public List<Point> moveSegment(List<Point> points, Point[] segment, Map<Point,Point> changes, Point offset, Shape from, Shape to, List<Point[]> otherPoints) {
    // The segment is checked against the input points before delegating, so a segment whose
    // endpoints are not adjacent fails before any routing work is done.
    validateSegment(points, segment);
    // Alignment is checked first. internalValidateChanges then returns the list untouched when
    // changes is null.
    List<Point> result = internalValidateChanges(validateAligned(super.moveSegment(points, segment, changes, offset, from, to, otherPoints)), segment, changes);

    if (changes != null) {
      // internalValidateChanges has already confirmed that both old endpoints are keys of changes,
      // so these lookups find their entries.
      Point[] newSegment = new Point[] { changes.get(segment[0]), changes.get(segment[1])};
      // This check is stricter than internalValidateChanges, which also accepts the two mapped
      // points at the same index.
      validateSegment(result, newSegment);
    }
    return result;
  }

  /**
   * Keeps only the last index at which each endpoint occurs and requires the two to differ by
   * exactly 1. For points (0,0),(0,5),(3,5), the segment {(0,5),(3,5)} gives indexes 1 and 2 and
   * passes. The segment {(0,0),(3,5)} gives 0 and 2 and throws. A segment whose two points are
   * equal also throws, because both indexes are the same.
   */
  public static List<Point> validateSegment(List<Point> points, Point[] segment) {
    int firstIndex = -2;
    int secondIndex = -2;
    boolean first = false;
    boolean second = false;

    for (int i = 0; i < points.size(); i++) {
      Point cp = points.get(i);
      if (cp.equals(segment[0])) {
        first = true;
        firstIndex = i;
      }
      if (cp.equals(segment[1])) {
        second = true;
        secondIndex = i;
      }
    }
    if (!first || !second) {
      throw new IllegalStateException("The segment is not valid, it contains points not on the edge");
    }
    if (Math.abs(secondIndex - firstIndex) != 1) {
      throw new IllegalStateException("The new segment we got from the changes map is not a valid segment, the points in the segment are not " +
              "next to each other (index " + firstIndex + " and " + secondIndex + ")");
    }
    return points;
  }

  /**
   * Maps both old segment endpoints through changes and throws if either is not a key. It then
   * applies the same last-index adjacency rule as validateSegment to the mapped points.
   */
  public static List<Point> externalValidateChanges(List<Point> points, Point[] segmentBefore, Map<Point, Point> changes) {
    Point[] newSegment = new Point[2];
    if (!changes.containsKey(segmentBefore[0])) {
      throw new IllegalStateException("segment[0] is not in the change map");
    }
    if (!changes.containsKey(segmentBefore[1])) {
      throw new IllegalStateException("segment[1] is not in the change map");
    }
    newSegment[0] = changes.get(segmentBefore[0]);
    newSegment[1] = changes.get(segmentBefore[1]);
    int i1 = -1;
    int i2 = -1;
    boolean first = false;
    boolean second = false;
    for (int i = 0; i < points.size(); i++) {
      Point cp = points.get(i);
      if (cp.equals(newSegment[0])) {
        first = true;
        i1 = i;
      }
      if (cp.equals(newSegment[1])) {
        second = true;
        i2 = i;
      }
    }
    if (first && second) {
      int d = Math.abs(i2 - i1);
      if (d != 1) {
        throw new IllegalStateException("The new segment we got from the changes map is not a valid segment, the points in the segment are not next to each other (indexs " + i1 + " and " + i2  + ")");
      }
    } else {
      throw new IllegalStateException("The map with changes to the segment was not updated properly");
    }
    return points;
  }

  /**
   * Unlike externalValidateChanges, this returns immediately when changes or segmentBefore is
   * null. It also records every index of each mapped point, not just the last, and passes if any
   * pair of indexes differs by 0 or 1. For example, positions [2] and [1, 4] pass because |1-2| =
   * 1. A difference of 0 means both endpoints mapped to the same point, so a collapsed segment is
   * accepted.
   */
  public static List<Point> internalValidateChanges(List<Point> points, Point[] segmentBefore, Map<Point,Point> changes) {
    if (changes == null || segmentBefore == null) {
      return points;
    }
    Point[] newSegment = new Point[2];
    if (!changes.containsKey(segmentBefore[0])) {
       throw new IllegalStateException("segment[0] is not in the change map");
    }
    if (!changes.containsKey(segmentBefore[1])) {
      throw new IllegalStateException("segment[1] is not in the change map");
    }
    newSegment[0] = changes.get(segmentBefore[0]);
    newSegment[1] = changes.get(segmentBefore[1]);

    List<Integer> firstSegmentPositions = new ArrayList<Integer>();
    List<Integer> secondSegmentPositions = new ArrayList<Integer>();
    boolean first = false;
    boolean second = false;
    for (int i = 0; i < points.size(); i++) {
      Point cp = points.get(i);
      if (cp.equals(newSegment[0])) {
        first = true;
        firstSegmentPositions.add(i);
      }
      if (cp.equals(newSegment[1])) {
        second = true;
        secondSegmentPositions.add(i);
      }
    }
    if (first && second) {
      boolean ok = false;
      for (int firstIndex : firstSegmentPositions) {
        for (int secondIndex : secondSegmentPositions) {
          int d = Math.abs(secondIndex - firstIndex);
          if (d == 0 || d == 1) {
            ok = true;
          }
        }
      }
      if (!ok) {
        throw new IllegalStateException("The new segment we got from the changes map is not a valid segment, the points in the segment are not next to each other (indexs " + firstSegmentPositions + " and " + secondSegmentPositions  + " with " + points.size() + " points)");
      }
    } else {
      throw new IllegalStateException("The map with changes to the segment was not updated properly");
    }
    return points;
  }

  /**
   * Empty and single-point lists pass. (0,0)→(0,0) passes, but (0,0)→(3,4) throws because both
   * coordinates change.
   */
  public static List<Point> validateAligned(List<Point> points) {
    if (!points.isEmpty()) {
      Iterator<Point> it = points.iterator();
      Point prev = it.next();
      while (it.hasNext()) {
        Point cur = it.next();
        if (prev.x != cur.x && prev.y != cur.y) {
          throw new IllegalStateException("Invalid segment");
        }
        prev = cur;
      }
    }
    return points;
  }
}
