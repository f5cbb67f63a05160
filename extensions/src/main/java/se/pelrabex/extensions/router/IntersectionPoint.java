/*
 * Immutable value for one crossing on an edge path, the kind EdgeRouter.createShape receives in
 * its list of intersections. The point, the self-crossing flag, the drawing order and the
 * direction are fixed at construction and read through getters; equals, hashCode and toString all
 * cover the same four fields.
 */
package se.pelrabex.extensions.router;

import java.awt.Point;
import java.util.Objects;

/**
 * A point where another edge, or the edge itself, crosses an edge path.
 */
public class IntersectionPoint {

    private final Point intersection;
    private final boolean selfIntersecting;
    private final int zorder;
    private final int direction;

    /**
     * @param zorder    the drawing order of the crossing edge
     * @param direction 0 where the crossed segment is horizontal, 1 where it is vertical
     */
    public IntersectionPoint(Point intersection, boolean selfIntersecting, int zorder, int direction) {
        this.intersection = intersection;
        this.selfIntersecting = selfIntersecting;
        this.zorder = zorder;
        this.direction = direction;
    }

    public Point getIntersection() {
        return intersection;
    }

    public boolean isSelfIntersecting() {
        return selfIntersecting;
    }

    public int getZorder() {
        return zorder;
    }

    public int getDirection() {
        return direction;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test also answers false for null, so equals never throws on a null
        // argument.
        if (!(obj instanceof IntersectionPoint)) {
            return false;
        }
        IntersectionPoint other = (IntersectionPoint) obj;
        // Two crossings at the same point are still unequal if their flag, drawing order or
        // direction differ; hashCode hashes exactly these four fields, keeping it consistent with
        // equals for hash sets and maps.
        return selfIntersecting == other.selfIntersecting
                && zorder == other.zorder
                && direction == other.direction
                && Objects.equals(intersection, other.intersection);
    }

    @Override
    public int hashCode() {
        return Objects.hash(intersection, selfIntersecting, zorder, direction);
    }

    @Override
    public String toString() {
        return "IntersectionPoint{" + intersection + ", self=" + selfIntersecting + ", zorder=" + zorder
                + ", direction=" + direction + "}";
    }
}
