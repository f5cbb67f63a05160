/*
 * Lines up nearby parallel segments of several routes onto shared coordinates. adjust cuts every
 * wrapper into segments and groups them greedily. For each group it computes one position and
 * shifts each member perpendicular to itself by the difference, leaving the point editing to
 * DefaultEdgeRouter.moveSegment. After each move the router's result is stored in the wrapper, and
 * that route's other segments are patched from the changes map, so later moves in the same pass
 * see the updated points.
 */
package se.pelrabex.mt.router.def;

import java.awt.Point;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import se.pelrabex.extensions.router.EdgeRouter;

class DefaultEdgeAdjust {
    
    void adjust(Collection<AdjustInfoWrapper> adjustInfos, Collection<Shape> toAvoid, DefaultEdgeRouter router) {
        List<AdjustSegment> segments = segmentize( adjustInfos );
        List<AdjustSegmentGroup> groups = group(segments, toAvoid);
        
        for ( AdjustSegmentGroup group : groups ) { 
        	// Computed once, before any member moves, so all members aim at the same coordinate.
        	int groupPosition = group.getGroupPosition();
            for ( AdjustSegment s : group ) {
            	Point undo, offset;
            	
            	undo = new Point(0,0);
            	offset = new Point(0,0);
            	
            	// A horizontal segment moves only in y: position 120 with first y=100 gives an
            	// offset of (0,20); vertical segments move only in x.
            	if ( s.isHorizontal()) {
            		offset.y = groupPosition - s.getFirst().y;
                	undo.y = -offset.y;
            	}
            	else {
            		offset.x = groupPosition - s.getFirst().x;
            		undo.x = -offset.x;
            	}
            	// Segments that no longer match their route's new points after earlier moves are
            	// skipped.
            	if (s.isProperSegment())
        			moveSegment(s,segments, offset, router);
            }
        }
    }
    
    private void moveSegment( final AdjustSegment toMove, 
                                final List<AdjustSegment> allSegments,
                                final Point offset, final DefaultEdgeRouter router ) {
        List<Point> controlPoints = toMove.getAdjustInfo().getNewPoints();
        // Falls back to the current snapshot when no new points are set.
        if (controlPoints == null)
            controlPoints = toMove.getAdjustInfo().getCurrentPoints();
        // The router receives copies, so the segment's own endpoints change only through
        // updateSegments.
        Point[] segmentArray = new Point[] {
        		new Point(toMove.getFirst()),
        		new Point(toMove.getLast())
        };
        
        // Filled during the router call; updateSegments reads it as old point to new point.
        Map<Point, Point> changes = new HashMap<Point, Point>();
        Shape from = toMove.getAdjustInfo().getFrom();
        Shape to = toMove.getAdjustInfo().getTo();
        

        // Used only for the error messages; the move proceeds even when an endpoint is missing.
        String pointList = "";
        for (Point p : controlPoints)
            pointList += "\n\t" + p;
        if (!controlPoints.contains(segmentArray[0]))
            System.err.println("ERROR The first point is not a control point : " + toMove + (pointList));
        if (!controlPoints.contains(segmentArray[1]))
            System.err.println("ERROR The second point is not a control point : " + toMove + (pointList));
        
        List<Point> result = router.moveSegment(controlPoints, segmentArray, changes,
        		offset, from, to, Collections.EMPTY_LIST);
        
        // Stored through the wrapper, so the wrapped AdjustInfo receives the same list.
        toMove.getAdjustInfo().setNewPoints(result);
        
        updateSegments(allSegments, changes, toMove.getAdjustInfo());
        return;
    }

    private void updateSegments( final List<AdjustSegment> segments, 
                                   final Map<Point, Point> changes, 
                                   final EdgeRouter.AdjustInfo adjustInfo ) {
        // Only segments of the moved route are touched; endpoints that have an entry are
        // overwritten in place.
        for ( AdjustSegment s : segments ) {
            if ( s.getAdjustInfo().equals(adjustInfo) ) {
                Point newFirst = changes.get( s.getFirst() );
                Point newLast = changes.get( s.getLast() );
                if ( newFirst != null ) {
                    s.getFirst().x = newFirst.x;
                    s.getFirst().y = newFirst.y;
                }
                if ( newLast != null )  {
                    s.getLast().x = newLast.x;
                    s.getLast().y = newLast.y;
                }
            }
        }
    }

    private List<AdjustSegment> segmentize( 
                    final Collection<AdjustInfoWrapper> infos ) {
        List<AdjustSegment> segments = new ArrayList<AdjustSegment>();
        for ( AdjustInfoWrapper info : infos )
            segments.addAll( AdjustSegment.segmentize(info) );
        return segments;
    }
        
    private List<AdjustSegmentGroup> group( final List<AdjustSegment> segments, final Collection<Shape> toAvoid ) {
        // Greedy grouping: each new group sweeps the remaining segments again and again until a
        // full pass accepts none, because acceptance depends on the members already in. An empty
        // group accepts any segment, so each round removes at least one, the loop ends, and every
        // segment lands in exactly one group.
        List<AdjustSegmentGroup> groups = new ArrayList<AdjustSegmentGroup>();
        List<AdjustSegment> unAccepted = new ArrayList<AdjustSegment>(segments);
        while (!unAccepted.isEmpty()) {
            boolean accepted = true;
            // Each group places its segments clear of the shapes to avoid.
            AdjustSegmentGroup group = new AdjustSameSideSegmentGroup(new ArrayList<Shape>(toAvoid));
            while (accepted) {
                accepted = false;
                ListIterator<AdjustSegment> it = unAccepted.listIterator();
                while (it.hasNext()) {
                    final AdjustSegment toCheck = it.next();
                    if (group.accept(toCheck)) {
                        it.remove();
                        accepted = true;
                    }
                }
            }
            groups.add(group);
        }
        
        return groups;
    }
}
