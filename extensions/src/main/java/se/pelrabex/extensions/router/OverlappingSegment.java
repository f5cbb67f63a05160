package se.pelrabex.extensions.router;

import java.awt.Point;
import java.awt.geom.Line2D;
import java.util.Objects;

/**
 * A stretch of an edge path that another edge already draws, so the path leaves it out.
 */
public class OverlappingSegment {

    private Point start;
    private Point end;
    private boolean hideQuad;
    private final int zorder;
    private final int direction;

    /**
     * @param hideQuad  whether the rounded corner into the segment is left out as well
     * @param zorder    the drawing order of the other edge
     * @param direction 0 for a horizontal segment, 1 for a vertical one
     */
    public OverlappingSegment(Point start, Point end, boolean hideQuad, int zorder, int direction) {
        this.start = start;
        this.end = end;
        this.hideQuad = hideQuad;
        this.zorder = zorder;
        this.direction = direction;
    }

    public Point getStart() {
        return start;
    }

    public void setStart(Point start) {
        this.start = start;
    }

    public Point getEnd() {
        return end;
    }

    public void setEnd(Point end) {
        this.end = end;
    }

    public boolean isHideQuad() {
        return hideQuad;
    }

    public void setHideQuad(boolean hideQuad) {
        this.hideQuad = hideQuad;
    }

    public int getZorder() {
        return zorder;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * @return whether the point lies on the segment, ends included
     */
    public boolean contains(Point p) {
        return contains(p, 0);
    }

    /**
     * @return whether the point lies no farther than the tolerance from the segment
     */
    public boolean contains(Point p, int tolerance) {
        if (p == null) {
            return false;
        }
        return Line2D.ptSegDist(start.x, start.y, end.x, end.y, p.x, p.y) <= tolerance;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OverlappingSegment)) {
            return false;
        }
        OverlappingSegment other = (OverlappingSegment) obj;
        return hideQuad == other.hideQuad
                && zorder == other.zorder
                && direction == other.direction
                && Objects.equals(start, other.start)
                && Objects.equals(end, other.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end, hideQuad, zorder, direction);
    }

    @Override
    public String toString() {
        return "OverlappingSegment{" + start + " - " + end + ", hideQuad=" + hideQuad + ", zorder=" + zorder
                + ", direction=" + direction + "}";
    }
}
