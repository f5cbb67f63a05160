/*
 * Models one point in a grid search toward a goal, where each move runs straight along one axis
 * for some distance. The move method builds the next state, keeping the goal, start direction and
 * obstacle list, and records the Move that produced it so a path can be traced back through
 * getCreator. canMove checks a move against the obstacles before it is applied, and h estimates
 * the distance left to the goal.
 */
package se.pelrabex.mt.router.def.search;

import java.awt.Point;
import java.awt.geom.Line2D;
import java.util.Collections;
import java.util.List;

public class State {
    private final Point statePoint;
    private final Point goal;
    private final int startDir;
    private final boolean isStart;
    private final Move creator;
    private final List<Obstacle> obstacles;

    /**
     * The obstacle list is wrapped in a read-only view that every state later reached through move
     * shares.
     */
    public State(Point statePoint, Point goal, int startDir, List<Obstacle> obstacles) {
        this(statePoint, goal, startDir, true, null,
                Collections.unmodifiableList(obstacles));
    }

    /**
     * Start state with no start direction, stored as -1.
     */
    public State(Point statePoint, Point goal, List<Obstacle> obstacles) {
        this(statePoint, goal, -1, true, null,
                Collections.unmodifiableList(obstacles));
    }

    private State(Point statePoint, Point goal, int startDir, boolean isStart, Move creator, List<Obstacle> obstacles) {
        this.statePoint = statePoint;
        this.goal = goal;
        this.startDir = startDir;
        this.isStart = isStart;
        this.creator = creator;
        this.obstacles = obstacles;
    }

    private State(Point state, Point goal, int startDir, Move creator, List<Obstacle> obstacles) {
        this(state, goal, startDir, false, creator, obstacles);
    }

    // Directions: 0 = up, 1 = right, 2 = down, 3 = left.
    private boolean canMove(int direction, int steps) {
        // Builds the straight segment from the current point to the target point; a direction
        // outside 0 to 3 leaves the target equal to the current point.
        int sx = statePoint.x;
        int sy = statePoint.y;
        int x = sx;
        int y = sy;
        switch (direction) {
            case 3:
                x -= steps;
                break;
            case 1:
                x += steps;
                break;
            case 2:
                y += steps;
                break;
            case 0:
                y -= steps;
                break;
        }
        for (Obstacle obs : obstacles) {
            // Each edge is tested one unit inside the obstacle's bounds, so a segment that only
            // runs along or ends on the outer border is not blocked; for example, an obstacle from
            // (0,0) to (4,4) is tested on the square from (1,1) to (3,3).
            boolean leftEdge = Line2D.linesIntersect(obs.x1 + 1, obs.y1 +1, obs.x1 + 1, obs.y2-1, sx, sy, x, y);
            boolean topEdge = Line2D.linesIntersect(obs.x1 + 1, obs.y1 + 1, obs.x2 - 1, obs.y1 + 1, sx, sy, x, y);
            boolean bottomEdge = Line2D.linesIntersect(obs.x1 + 1, obs.y2 - 1, obs.x2 - 1, obs.y2 - 1, sx, sy, x, y);
            boolean rightEdge = Line2D.linesIntersect(obs.x2 - 1, obs.y1 + 1, obs.x2 - 1, obs.y2 - 1, sx, sy, x, y);
            if (leftEdge || topEdge || bottomEdge || rightEdge) {
                return false;
            }
        }
        return true;
    }

    boolean canMove(Move m) {
        return canMove(m.direction(), m.distance());
    }

    State move(Move m) {
        int x = statePoint.x;
        int y = statePoint.y;
        switch (m.direction()) {
            case 3:
                x -= m.distance();
                break;
            case 1:
                x += m.distance();
                break;
            case 2:
                y += m.distance();
                break;
            case 0:
                y -= m.distance();
                break;
        }
        // The new state is never a start state.
        return new State(new Point(x, y), goal, startDir, m, obstacles);
    }

    Point statePoint() {
        return statePoint;
    }

    Move getCreator() {
        return creator;
    }

    /**
     * Manhattan distance; for example, point (2,3) and goal (5,1) give 3 + 2 = 5.
     */
    double h() {
        return Math.abs(goal.x - statePoint.x)
                + Math.abs(goal.y - statePoint.y);
    }

    Point goal() {
        return goal;
    }

    int startDirection() {
        return startDir;
    }

    boolean isStart() {
        return isStart;
    }

    boolean isGoal() {
        return statePoint.equals(goal);
    }

}
