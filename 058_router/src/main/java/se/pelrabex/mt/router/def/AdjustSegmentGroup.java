/*
 * Base for a set of parallel segments that will share one coordinate. accept admits a segment when
 * the group is empty, or when it is sameGroupAs some member and passes the subclass's constriction
 * against every member. getGroupPosition then lets the subclass decide through veto and
 * getVetoPosition, or uses meanOrCenter. Members live in a HashSet keyed on mutable endpoints, so
 * changing a member's points while it is held can make contains miss it.
 */
package se.pelrabex.mt.router.def;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

abstract class AdjustSegmentGroup implements Iterable<AdjustSegment> {
    /**
     * Distance in coordinate units within which a start or end segment snaps to its shape's
     * center.
     */
    private final static int SNAP_TO_CENTER_TRESHOLD = 10;
    
    private Set<AdjustSegment> group = new HashSet<AdjustSegment>();
    /**
     * The last accepted segment; meanOrCenter takes the whole group's orientation from it.
     */
    private AdjustSegment any = null;

    public AdjustSegmentGroup() {
        
    }

    protected abstract boolean constriction( final AdjustSegment in, 
                                                 final AdjustSegment wantsIn );
    protected abstract int getVetoPosition( final AdjustSegmentGroup group );
    protected abstract boolean veto( final AdjustSegmentGroup group );
    
    /**
     * Only tests; the group is unchanged. One matching neighbor is enough for sameGroupAs, but
     * constriction must hold for all members.
     */
    public final boolean tryAccept( final AdjustSegment segment ) {
        if ( this.group.isEmpty() )
            return true;
        
        boolean segmentOk = false;
        
        for ( AdjustSegment s : group ) {
            if ( s.sameGroupAs( segment ) ) {
                segmentOk = true;
                break;
            }
        }

        if (!segmentOk)
            return false;
        
        // segmentOk is equal to true
        for ( AdjustSegment s : group ) {
            if ( !constriction( s, segment ) )
                return false; 
        }
        return true;
    }
    
    public final boolean accept( final AdjustSegment segment ) {
        boolean accepted = tryAccept(segment);
        if (accepted) {
            this.group.add( segment );
            this.any = segment;
        }
        return accepted;
    }
    
    public final boolean contains( final AdjustSegment segment ) {
        return this.group.contains( segment );
    }
    
    public final Iterator<AdjustSegment> iterator() {
        return this.group.iterator();
    }

    @Override
    public int hashCode() {
        return this.group.hashCode();
    }

    @Override
    public boolean equals( final Object o ) {
        if ( o instanceof AdjustSegmentGroup ) {
            if ( ((AdjustSegmentGroup) o).group.equals( this.group ) )
                return true;
            else
                return false;
        }
        return false;
    }
    
    public final int getGroupPosition() {
        // The subclass's veto decides whether its own position replaces the snap-or-mean default.
        return veto(this) ? getVetoPosition(this) : meanOrCenter();
    }
    
    public int getLength() {
    	// Length of the longest member; 0 for an empty group.
    	int max = 0;
    	for (AdjustSegment s : this.group)
    		if (max < s.getLength())
    			max = s.getLength();
    	return max;
    }
    
    public AdjustSegment getLongest() {
    	// null when the group is empty; on ties the first member met in set order wins.
    	AdjustSegment longest = null;
    	int max = 0;
    	for (AdjustSegment s : this.group)
    		if (max < s.getLength()) {
    			max = s.getLength();
    			longest = s;
    		}
    	return longest;
    }
    
    protected final int meanOrCenter() {
    	// Snapping comes first; when several members qualify, set iteration order picks the
    	// winner.
    	for (AdjustSegment s : this.group)
    		if (s.isCloseToVertexCenter(SNAP_TO_CENTER_TRESHOLD))
    			return s.getVertexCenterPosition();
    	
        int mean = -1;
        double sum = 0;

        if ( !this.group.isEmpty() ) {
            if ( this.any.isHorizontal() )  {
                for ( AdjustSegment s : this.group )
                    sum += s.getFirst().getY();
            } else {
                for ( AdjustSegment s : this.group )
                    sum += s.getFirst().getX();
            }
            // Mean of the members' first-point coordinates, rounded: y values 100, 105 and 112
            // give 317/3, which is 105.67, so 106. An empty group gives -1.
            mean = (int) Math.round( sum / this.group.size() );
        }
        return mean;
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("<");
        Iterator<AdjustSegment> it = this.group.iterator();
        // Writes every member but the last with a separator, then the last; on an empty group the
        // final next() throws NoSuchElementException.
        for (int i=0; i<this.group.size()-1; i++) {
            AdjustSegment seg = it.next();
            b.append( seg );
            b.append(", ");
        }
        b.append(it.next());
        b.append(">");
        return b.toString();
    }
}
