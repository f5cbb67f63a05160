/*
 * Wraps another EdgeRouter so that failures in its routing calls are caught, logged with a
 * replayable dump of the arguments and replaced by a fallback result. It extends
 * EdgeRouterDelegate, so any method it does not override passes straight through to the wrapped
 * router. On a failure, each override builds a DebugInfoException from the cause and the call's
 * arguments. The point-returning methods log it at WARNING and return a fallback.
 * getDefaultControlPoints and both adjust overloads wrap the failure and rethrow it.
 */
package se.pelrabex.mt.router;

import java.awt.Point;
import java.awt.Shape;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.router.EdgeRouter;

/**
 * A small debug Wrapper for any <code>EdgeRouters</code>.
 * Here it is possible to catch exceptions and get debug information
 * in the logs.
 * <br><br>Format:
 * <ul><li>Class name,</li>
 * <li>Doing (what it recently did),</li>
 * <li>All parameters needed (serialized)</li>
 * </ul>
 */
public class DebugEdgeRouter extends EdgeRouterDelegate
{
    /**
     * Switch for the whole class: when false, each override just forwards and exceptions propagate
     * unchanged; when true, the try/catch paths below run.
     */
    private static final boolean HANDLE_EXCEPTIONS = true;
        
    /**
     * Creates a new debug router.
     * @param delegate the base router for {@see #delegate}
     */
    public DebugEdgeRouter(EdgeRouter delegate) {
        super(delegate);
    }

    /**
     * Wrapper for {@see #updateEndpoints(List,List,Shape,Shape,Shape,Shape,Point)}.
     */
    @Override
    public List<Point> updateEndpoints(List<Point> points, List<Point> modifiedPoints,
        Shape oldFrom, Shape newFrom, Shape oldTo, Shape newTo, Point relativeOffset) 
    {
        if (HANDLE_EXCEPTIONS) {
            try {
                return super.updateEndpoints(points, modifiedPoints, oldFrom, newFrom, oldTo, newTo, relativeOffset);
            }
            catch(Throwable cause) {
                // Catching Throwable means Errors from the delegate are also logged and replaced.
                // With non-null arguments the dump names them by kind: points becomes list0, the
                // four shapes shape0 to shape3 and relativeOffset point0.
                DebugInfoException ex = new DebugInfoException(cause, "updateEndpoint", points, oldFrom, newFrom, oldTo, newTo, relativeOffset);
                logException(ex);
                // The fallback routes a default edge between the new shapes through this class's
                // own getDefaultControlPoints, which rethrows rather than logs, so a failing
                // fallback escapes from inside this catch.
                return getDefaultControlPoints(newFrom, newTo);
            }
        }
        else {
            return super.updateEndpoints(points, modifiedPoints, oldFrom, newFrom, oldTo, newTo, relativeOffset);
        }
    }

    /**
     * Wrapper for {@see #moveControlPoint(List,Point,Point,Shape,Shape,List)}.
     */
    @Override
    public List<Point> moveControlPoint(List<Point> points, Point controlPoint,
            Point offset, Shape from, Shape to, List<Point[]> otherSegments)
    {
        if (HANDLE_EXCEPTIONS) {
            try {
                return super.moveControlPoint(points, controlPoint, offset, from, to, otherSegments);
            }
            catch(Throwable cause) {
                DebugInfoException ex = new DebugInfoException(cause, "moveControlPoint", points, controlPoint, offset, from, to);
                logException(ex);
                return getDefaultControlPoints(from, to);
            }
        }
        else {
            return super.moveControlPoint(points, controlPoint, offset, from, to, otherSegments);
        }
    }

    /**
     * Wrapper for {@see #appendControlPoint(List,Point,Shape,Shape,List)}.
     */
    @Override
    public List<Point> appendControlPoint(List<Point> points, Point p, Shape from, Shape to, List<Point[]> otherSegments) {
        if (HANDLE_EXCEPTIONS) {
            try {
                return super.appendControlPoint(points, p, from, to, otherSegments);
            }
            catch(Throwable cause) {
                DebugInfoException ex = new DebugInfoException(cause, "appendControlPoint", points, p, from, to);
                logException(ex);
                // A default route is attempted only when both shapes are present; otherwise the
                // unchanged input list is returned.
                if (from != null && to != null) {
                    return getDefaultControlPoints(from, to);
                }
                else {
                    return points;
                }
            }
        }
        else {
            return super.appendControlPoint(points, p, from, to, otherSegments);
        }
    }

    @Override
    public List<Point> moveSegment(List<Point> points, Point[] segment, Map<Point, Point> changes, Point offset, Shape from, Shape to, List<Point[]> otherPoints) {
        if (HANDLE_EXCEPTIONS) {
            try {
                return super.moveSegment(points, segment, changes, offset, from, to, otherPoints);
            }
            catch(Throwable cause) {
                // The segment is recorded as arr0 and changes as map0, whose dump replays each
                // entry as a put statement.
                DebugInfoException ex = new DebugInfoException(cause, "moveSegment", points, segment, changes, offset, from, to);
                logException(ex);
                return getDefaultControlPoints(from, to);
            }
        }
        else {
            return super.moveSegment(points, segment, changes, offset, from, to, otherPoints);
        }
    }
    
    /**
     * Returns default <code>Points</code> if anything failed on the
     * currently set <code>EdgeRouter</code>.
     */
    @Override
    public List<Point> getDefaultControlPoints(Shape from, Shape to) {
        if (HANDLE_EXCEPTIONS) {
            try {
                return super.getDefaultControlPoints(from, to);
            }
            catch(Throwable cause) {
                // As the fallback for the other methods it has none of its own: the failure is
                // wrapped with both shapes and rethrown, so callers get the dump in the exception
                // message.
                throw new DebugInfoException(cause, "getDefaultControlPoints", from, to);
            }
        }
        else {
            return super.getDefaultControlPoints(from, to);
        }
    }
    
    @Override
    public List<Point> addControlPoint(List<Point> controlPoints, Point toAdd) {
        if (HANDLE_EXCEPTIONS) {
            try {
                return super.addControlPoint(controlPoints, toAdd);
            }
            catch(Throwable cause) {
                DebugInfoException ex = new DebugInfoException(cause, "addControlPoint", controlPoints, toAdd);
                logException(ex);
                // On failure the list passed in is returned as is, leaving the caller's control
                // points as they were before the add.
                return controlPoints;
            }
        }
        else {
            return super.addControlPoint(controlPoints, toAdd);
        }
    }
    
    @Override
    public void adjust(Collection<AdjustInfo> info) {
        if (HANDLE_EXCEPTIONS) {
            try {
                // adjust returns nothing, so there is no value to substitute and the failure is
                // wrapped and rethrown. Calling the delegate field directly matches the inherited
                // forwarding method.
                delegate.adjust(info);
                
            }
            catch(Throwable cause) {
                throw new DebugInfoException(cause, "adjust", info);
            }
        }
        else {
            delegate.adjust(info);
        }
    }
    
    @Override
    public void adjust(Collection<AdjustInfo> info, Set<Shape> avoid) {
        if (HANDLE_EXCEPTIONS) {
            try {
                delegate.adjust(info, avoid);
                
            }
            catch(Throwable cause) {
                throw new DebugInfoException(cause, "adjust", info, avoid);
            }
        }
        else {
            delegate.adjust(info, avoid);
        }
    }
    
    /**
     * Log an exception.
     */
    private void logException(DebugInfoException ex) {
        // The record carries no message text of its own. The details come from the exception,
        // whose getMessage appends the serialized arguments and a replay call.
        Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
    }
}
