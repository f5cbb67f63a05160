/*
 * A mutable x/y holder that setters can fill and that converts to and from java.awt.Point.
 */
package se.pelrabex.mt.backend.utils;

import java.awt.Point;

/**
 * A point with integer coordinates, as exchanged in JSON.
 */
public class IntPoint {

    private int x;
    private int y;

    public IntPoint() {
    }

    /**
     * Copies the coordinates, so later changes to point do not reach this object.
     */
    public IntPoint(Point point) {
        this.x = point.x;
        this.y = point.y;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * Returns a new Point on each call.
     */
    public Point toAwtPoint() {
        return new Point(x, y);
    }
}
