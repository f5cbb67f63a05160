/*
 * Walks a Shape's PathIterator and hands each segment to one of five abstract callbacks, so a
 * subclass can rebuild or transform the shape segment by segment. deconstruct can flatten curves
 * and can first make a pass that only counts segments, then makes the real pass. While a callback
 * runs, the protected helpers report the state of the walk. position() is the start of the current
 * segment, index() its zero-based number, and isCont(), first(), last() and virgin() are derived
 * from the stored types and counters, which change only after the callback returns.
 */
package se.pelrabex.mt.renderer.auxiliary.tools;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

/**
 * Splits a shape into segments and makes it possible to reconstruct it later
 * using the same or diffrent segment implementations.
 */
public abstract class ShapeDeconstructor {

    /**
     * Name for each of the five PathIterator segment type constants, filled in by the constructor.
     */
    private Map<Integer, String> typeMap = new HashMap<Integer, String>();
    
    /**
     * Type of the segment handled just before the current one, -1 before the first segment of a
     * walk; isCont() compares it with current.
     */
    private int previous;
    private int current;
    /**
     * End point of the last move, line, quad or curve handled. It starts at the origin, a close
     * segment leaves it unchanged, and deconstruct does not reset it between calls.
     */
    private Point2D position = new Point2D.Double(0, 0);
    
    /**
     * Segment count from the counting pass. It stays 0 when countSize is false, so last() then
     * returns false for every segment.
     */
    private int size;
    
    private int index;

    /**
     * Creates a new instance of ShapeDeconstructor
     */
    public ShapeDeconstructor() {
        typeMap.put(PathIterator.SEG_CLOSE, "SEG_CLOSE");
        typeMap.put(PathIterator.SEG_CUBICTO, "SEG_CUBICTO");
        typeMap.put(PathIterator.SEG_LINETO, "SEG_LINETO");
        typeMap.put(PathIterator.SEG_MOVETO, "SEG_MOVETO");
        typeMap.put(PathIterator.SEG_QUADTO, "SEG_QUADTO");
    }
    
    /**
     * Notification that the shape is closed
     */
    public abstract void segmentClose();
    /**
     * Each callback receives the coordinates the iterator stored for that segment; the point the
     * segment starts from is available through position().
     */
    public abstract void segmentCurveTo(double x1, double y1, double x2, double y2, double x3, double y3);
    public abstract void segmentQuadTo(double x1, double y1, double x2, double y2);
    public abstract void segmentLineTo(double x1, double y1);
    public abstract void segmentMoveTo(double x1, double y1);
    
    /**
     * Parses the passed in shape
     * 
     * @param shape the shape to parse
     */
    public void deconstruct(Shape shape) {
        // Passes -1, the value that keeps curves instead of flattening them.
        deconstruct(shape, -1);
    }
    
    public void deconstruct(Shape shape, double flatness) {
        deconstruct(shape, flatness, false);
    }
    
    /**
     * Parses the passed in shape. Requires two passes through the shape
     * when the size is counted.
     * 
     * @param shape the shape to parse
     * @param flatness flattening tolerance, or -1 to keep curves
     * @param countSize whether to count the segments first
     */
    public void deconstruct(Shape shape, double flatness, boolean countSize) {
        // Six slots hold the largest segment, a cubic with three coordinate pairs.
        double[] segment = new double[6];
        
        virgin = true;
        
        index = 0;
        size = 0;
        
        // The counting pass uses its own iterator with the same flatness, so size matches the
        // number of segments the second pass delivers.
        if (countSize) {
            PathIterator it;
            // -1 is compared exactly; any other value is passed as the flattening tolerance, and a
            // flattening iterator yields only move, line and close segments.
            if (flatness == -1) {
                it = shape.getPathIterator(null);
            }
            else {
                it = shape.getPathIterator(null, flatness);
            }
            while (!it.isDone()) {
                size++;
                it.next();
            }
        }
        
        PathIterator it;
        if (flatness == -1) {
            it = shape.getPathIterator(null);
        }
        else {
            it = shape.getPathIterator(null, flatness);
        }
        
        previous = -1;
        while (!it.isDone()) {
            current = it.currentSegment(segment);
            double x1 = -1;
            double y1 = -1;
            double x2 = -1;
            double y2 = -1;
            double x3 = -1;
            double y3 = -1;
            switch (current) {
                case PathIterator.SEG_CLOSE:
                    segmentClose();
                    break;
                case PathIterator.SEG_CUBICTO:
                    x1 = segment[0];
                    y1 = segment[1];
                    x2 = segment[2];
                    y2 = segment[3];
                    x3 = segment[4];
                    y3 = segment[5];
                    segmentCurveTo(x1, y1, x2, y2, x3, y3);
                    // position is updated after the callback, so inside segmentCurveTo it still
                    // holds the segment's start point.
                    position = new Point2D.Double(x3, y3);
                    // virgin turns false after the first curve, line or quad; moves and closes
                    // leave it as it was.
                    virgin = false;
                    break;
                case PathIterator.SEG_LINETO:
                    x1 = segment[0];
                    y1 = segment[1];
                    segmentLineTo(x1, y1);
                    position = new Point2D.Double(x1, y1);
                    virgin = false;
                    break;
                case PathIterator.SEG_MOVETO:
                    x1 = segment[0];
                    y1 = segment[1];
                    segmentMoveTo(x1, y1);
                    position = new Point2D.Double(x1, y1);
                    break;
                case PathIterator.SEG_QUADTO:
                    x1 = segment[0];
                    y1 = segment[1];
                    x2 = segment[2];
                    y2 = segment[3];
                    segmentQuadTo(x1, y1, x2, y2);
                    position = new Point2D.Double(x2, y2);
                    virgin = false;
                    break;
                default:
                    // Any type outside the five PathIterator constants stops the walk with an
                    // exception.
                    throw new IllegalStateException("Unknown type: " + current);
            }
            // index and previous advance after the callback. Example: MOVETO, LINETO, LINETO,
            // CLOSE gives index 0 to 3, isCont() true only on the second LINETO, and with
            // countSize last() true on CLOSE.
            it.next();
            index++;
            previous = current;
        }
    }

    protected boolean isCont() {
        return previous == current;
    }

    protected Point2D position() {
        return position;
    }
    
    protected int index() {
        return index;
    }
    
    protected int size() {
        return size;
    }
    
    protected boolean last() {
        return (index == size - 1);
    }
    
    protected boolean first() {
        return (index == 0);
    }
    
    boolean virgin;
    
    /**
     * Inside a callback, true means no line, quad or curve has been handled yet in this walk.
     */
    protected boolean virgin() {
        return virgin;
    }
    
}
