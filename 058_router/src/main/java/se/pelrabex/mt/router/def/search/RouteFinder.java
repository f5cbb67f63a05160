package se.pelrabex.mt.router.def.search;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public class RouteFinder {

  /**
   * Finds a route from the start point to the goal point taking the obstacles into account
   * @param dir - direction to start the route towards
   * @param sx - start x
   * @param sy - start y
   * @param ex - end x
   * @param ey - end y
   * @param obstacles - obstacles to route around, may be null */
  public List<Point> find(int dir, int sx, int sy, int ex, int ey, List<Obstacle> obstacles) {
    // A null obstacles argument becomes an empty list, so Map and State always receive a list.
    if (obstacles == null) {
      obstacles = new ArrayList<Obstacle>();
    }
    AStarSearch search = new AStarSearch(new HeuristicFunction() {
      @Override
      public double h(State s) {
        return s.h();
      }
    });
    Point start = new Point(sx, sy);
    State initialState = new State(start, new Point(ex, ey), dir, obstacles);

    List<Move> moveResult = search.search(initialState, new Map(obstacles), new MoveApplyer());

    // Runs of same-direction moves merge into one, so every point after the start is a turn or the
    // goal. shorten empties the list it is given.
    List<Move> shortened = shorten(moveResult);

    // The start point is always first; on failure, or when start is the goal, it is the only
    // point.
    List<Point> result = new ArrayList<Point>();

    Point previous = start;
    result.add(previous);
    for (Move m : shortened) {
      previous = asPoint(previous, m);
      result.add(previous);
    }

    return result;
  }

  private List<Move> shorten(List<Move> moves) {
    List<Move> result = new ArrayList<Move>();
    if (moves.isEmpty()) {
      return result;
    }
    if (moves.size() == 1) {
      if (moves.get(0).isNoOp()) {
        return result;
      } else {
        result.add(moves.get(0));
        return result;
      }
    }
    Move current = moves.remove(0);

    while (!moves.isEmpty()) {
      if (moves.get(0).sameDirection(current)) {
        current = add(current, moves.remove(0));
      } else {
        result.add(current);
        current = moves.remove(0);
      }
    }
    result.add(current);
    return result;
  }

  private Move add(Move m1, Move m2) {
    // Merged speed is the distance-weighted average: 4 at speed 1 plus 6 at speed 0.2 gives distance
    // 10, speed 0.52.
    return new Move(m1.direction(), m1.distance()+m2.distance(), (m1.distance()*m1.speed() + m2.distance()*m2.speed()) / (m1.distance()+m2.distance()));
  }

  private Point asPoint(Point previous, Move m) {
    int x = previous.x;
    int y = previous.y;
    if (m.direction() == 0) {
      y -= m.distance();
    } else if (m.direction() == 1) {
      x += m.distance();
    } else if (m.direction() == 2) {
      y += m.distance();
    } else {
      x -= m.distance();
    }
    return new Point(x, y);
  }
}
