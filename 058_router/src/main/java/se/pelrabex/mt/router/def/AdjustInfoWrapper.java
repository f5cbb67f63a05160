/*
 * Wraps an EdgeRouter.AdjustInfo and keeps its own copy of the route's current points, so later
 * edits to the new points leave that starting state intact. setNewPoints stores the list locally
 * and passes the same list on to the wrapped object, so both report the latest result. The
 * constructor seeds the new points with the copied current list, so until the first setNewPoints
 * call both getters return one and the same list.
 */
package se.pelrabex.mt.router.def;

import java.awt.Point;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.router.EdgeRouter;

public class AdjustInfoWrapper implements EdgeRouter.AdjustInfo {
    private EdgeRouter.AdjustInfo wrapped;
    private List<Point> current = new ArrayList<Point>();
    private List<Point> newPoints;

    public AdjustInfoWrapper( EdgeRouter.AdjustInfo wrapped ) {
        this.wrapped = wrapped;
        // Each point is copied, so moving points of the wrapped list afterwards does not alter
        // this snapshot.
        for ( Point p : wrapped.getCurrentPoints() ) {
            current.add( new Point( p ) );
        }
        setNewPoints( current );
    }

	public Shape getFrom() {
		return wrapped.getFrom();
	}

    public Shape getTo() {
        return wrapped.getTo();
    }

    /**
     * The constructor calls this method, and being final it cannot be overridden, so a subclass
     * cannot run code on a half-built object here.
     */
    public final void setNewPoints( List<Point> points ) {
        this.wrapped.setNewPoints( this.newPoints = points );
    }

    public List<Point> getCurrentPoints() {
        return this.current;
    }

    public List<Point> getNewPoints() {
        return this.newPoints;
    }
    
    public String toString() {
        return wrapped.toString();
    }
}
