/*
 * Generates candidate moves for the route search. From the state's point, internalMove always
 * proposes the two corner points that reach the goal with one horizontal leg and one vertical leg.
 * When obstacles lie between the start and the goal on the start's row or column, it also proposes
 * a stop at the nearest obstacle's edge and two detour points beside it. Moves toward a corner
 * whose straight leg crosses an obstacle get speed 0.2 instead of 1, which makes them five times
 * as costly. moves then limits the start state to its start direction and drops reversals of the
 * previous move.
 */
package se.pelrabex.mt.router.def.search;

import java.awt.Point;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Map implements MoveFunction {

  private final List<Obstacle> obstacles;

  public Map(List<Obstacle> obstacles) {
    this.obstacles = obstacles;
  }
  @Override
  public Set<Move> moves(State state) {
    // internalMove fills this set as a second output, naming the corner points whose leg passes
    // through an obstacle.
    Set<Point> penaltyPoints = new HashSet<Point>();
    Set<Point> points = internalMove(state.statePoint(), state.goal(), penaltyPoints);
    Set<Move> moves = new LinkedHashSet<Move>();
    for (Point p : points) {
      if (penaltyPoints.contains(p)) {
        moves.add(toMove(state.statePoint(), p, 0.2));
      } else {
        moves.add(toMove(state.statePoint(), p, 1));
      }
    }
    // If this is the start state, we only produce moves in the specified direction allowed.
    if (state.isStart() && state.startDirection() != -1) {
      Iterator<Move> mIt = moves.iterator();
      while (mIt.hasNext()) {
        Move m = mIt.next();
        if (m.direction() != state.startDirection()) {
          mIt.remove();
        }
      }
      // If no candidate points the required way, a fixed move of 10 in that direction is added, so
      // a directed start state always has a successor.
      if (moves.isEmpty()) {
        moves.add(new Move(state.startDirection(), 10, 1));
      }
    }
    // Remove moves backwards (pointless)
    if (!state.isStart()) {
      Iterator<Move> mIt = moves.iterator();
      while (mIt.hasNext()) {
        Move m = mIt.next();
        Move creator = state.getCreator();
        // Direction pairs 0/2 and 1/3 are opposites. The two conditions cannot both be true for
        // one move, so remove runs at most once per element. Non-start states must have a creator
        // move.
        if (m.direction() == 0 && creator.direction() == 2 || m.direction() == 2 && creator.direction() == 0) {
          mIt.remove();
        }
        if (m.direction() == 1 && creator.direction() == 3 || m.direction() == 3 && creator.direction() == 1) {
          mIt.remove();
        }
      }
    }
    return moves;
  }

  public Set<Point> move(Point start, Point goal) {
    return internalMove(start, goal, new HashSet<Point>());
  }

  /**
   * Obstacles are tested by strict containment of the start row or column between their bounds.
   * Only the nearest obstacle in each axis sets the detour points, but every crossed obstacle can
   * set a penalty flag.
   */
  private Set<Point> internalMove(Point start, Point goal, Set<Point> returnValInDisguise) {
    int sx = start.x;
    int sy = start.y;
    int gx = goal.x;
    int gy = goal.y;

    boolean sxgyCrossPenalty = false;
    boolean gxsyCrossPenalty = false;
    int bestHorisontalDistance = Integer.MAX_VALUE;
    int bestVerticalDistance = Integer.MAX_VALUE;
    Point hcp1 = new Point(0, 0);
    Point hcp2 = new Point(0, 0);
    Point hcp3 = new Point(0, 0);
    Point vcp1 = new Point(0, 0);
    Point vcp2 = new Point(0, 0);
    Point vcp3 = new Point(0, 0);
    for (Obstacle ob : obstacles) {
      // Example: start (0,5), goal (20,5), obstacle x 10..15, y 0..10. This gives hcp1 (10,5) as
      // the edge stop, and hcp2 (0,0) and hcp3 (0,10) as the start column's points level with the
      // obstacle's top and bottom. bestHorisontalDistance becomes 10.
      if (sy > ob.y1 && sy < ob.y2) { // Horisontal
        if (sx <= ob.x1 && gx >= ob.x1) {
          if (Math.abs(ob.x1 - sx) < bestHorisontalDistance) {
            hcp1.x = ob.x1;
            hcp1.y = sy;
            hcp2.x = sx;
            hcp2.y = ob.y1;
            hcp3.x = sx;
            hcp3.y = ob.y2;
            bestHorisontalDistance = Math.abs(ob.x1 - sx);
          }
          // Because the goal lies beyond the edge rather than on it, the corner (gx, sy) is
          // reached only by crossing this obstacle.
          if (gx != ob.x1) {
            gxsyCrossPenalty = true;
          }
        }
        if (sx >= ob.x2 && gx <= ob.x2) {
          if (Math.abs(ob.x2 - sx) < bestHorisontalDistance) {
            hcp1.x = ob.x2;
            hcp1.y = sy;
            hcp2.x = sx;
            hcp2.y = ob.y1;
            hcp3.x = sx;
            hcp3.y = ob.y2;
            bestHorisontalDistance = Math.abs(ob.x2 - sx);
          }
          if (gx != ob.x2) {
            gxsyCrossPenalty = true;
          }
        }
      }
      // This is the mirror case for an obstacle spanning the start column. vcp2 and vcp3 are the
      // points on the start row at the obstacle's right and left bounds.
      if (sx > ob.x1 && sx < ob.x2) { // Vertical
        if (sy <= ob.y1 && gy >= ob.y1) {
          if (Math.abs(ob.y1 - sy) < bestVerticalDistance) {
            vcp1.y = ob.y1;
            vcp1.x = sx;
            vcp2.y = sy;
            vcp2.x = ob.x2;
            vcp3.y = sy;
            vcp3.x = ob.x1;
            bestVerticalDistance = Math.abs(ob.y1 - sy);
          }
          if (gy != ob.y1) {
            sxgyCrossPenalty = true;
          }
        }
        if (sy >= ob.y2 && gy <= ob.y2) {
          if (Math.abs(ob.y2 - sy) < bestVerticalDistance) {
            vcp1.y = ob.y2;
            vcp1.x = sx;
            vcp2.y = sy;
            vcp2.x = ob.x2;
            vcp3.y = sy;
            vcp3.x = ob.x1;
            bestVerticalDistance = Math.abs(ob.y2 - sy);
          }
          if (gy != ob.y2) {
            sxgyCrossPenalty = true;
          }
        }
      }
    }
    Set<Point> result = new LinkedHashSet<Point>();
    if (bestHorisontalDistance != Integer.MAX_VALUE) {
      result.add(hcp1);
      result.add(hcp2);
      result.add(hcp3);
    }
    if (bestVerticalDistance != Integer.MAX_VALUE) {
      result.add(vcp1);
      result.add(vcp2);
      result.add(vcp3);
    }
    // The corner points are always added. Removing the start point drops a corner that coincides
    // with it, for instance (sx, gy) when the goal is on the start row. Removing it here also
    // avoids a zero-length move. The set de-duplicates equal points.
    Point sxgy = new Point(sx, gy);
    Point gxsy = new Point(gx, sy);
    result.add(sxgy);
    result.add(gxsy);
    result.remove(new Point(sx, sy));
    if (gxsyCrossPenalty) {
      returnValInDisguise.add(gxsy);
    }
    if (sxgyCrossPenalty) {
      returnValInDisguise.add(sxgy);
    }
    return result;
  }

  /**
   * Assumes p shares x or y with start. Any other point falls to the last branch as direction 1.
   * Example: start (0,5) and p (0,0) give direction 0 with distance 5.
   */
  private Move toMove(Point start, Point p, double moveSpeed) {
    if (start.x == p.x && start.y > p.y) {
      return new Move(0, start.y - p.y, moveSpeed);
    } else if (start.x == p.x && start.y < p.y) {
      return new Move(2, p.y - start.y, moveSpeed);
    } else if (start.y == p.y && start.x > p.x) {
      return new Move(3, start.x - p.x, moveSpeed);
    } else {
      return new Move(1, p.x - start.x, moveSpeed);
    }
  }
}
