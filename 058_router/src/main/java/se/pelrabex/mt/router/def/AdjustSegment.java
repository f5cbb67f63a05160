/*
 * One straight piece of a route between two consecutive control points, flagged as the route's
 * first piece, last piece, or both, and tied to the route's wrapper. segmentize cuts a wrapper's
 * current points into these pieces. The grouping code uses sameGroupAs, getAttachmentSide and the
 * vertex-center helpers to decide which pieces may be lined up on one coordinate. The endpoints
 * are copies held by the segment but still mutable: getFirst and getLast hand them out,
 * DefaultEdgeAdjust rewrites them in place after a move, and that changes the results of equals,
 * hashCode and getPosition.
 */
package se.pelrabex.mt.router.def;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.mt.tools.geom.ShapeTools;

class AdjustSegment {
    /**
     * Largest perpendicular gap at which two parallel segments of related routes may join one
     * group.
     */
    private static final int GROUP_DISTANCE = 20;
    private static final int NON_OVERLAPPING_DISTANCE = 20;

    public enum Direction {
        LEFT, RIGHT, UP, DOWN
    }

    enum Side {
        LEFT, RIGHT, TOP, BOTTOM
    }

    private final Point first;
    private final Point last;
    private final Shape connectedToShape;
    private final boolean isEnd;
    private final boolean isStart;
    private final AdjustInfoWrapper info;

    private Point offset;

    /**
     * n points yield n-1 segments: index 0 is the start, index n-2 is the end, and a two-point
     * route gives one segment that is both. Zero or one point yields none, and two equal
     * consecutive points make the constructor throw.
     */
    public static List<AdjustSegment> segmentize( final AdjustInfoWrapper info ) {
        List<AdjustSegment> segments = new ArrayList<AdjustSegment>();
        List<Point> controlPointList = new ArrayList<Point>(info.getCurrentPoints());
        for ( int i = 0; i < controlPointList.size() - 1; i++ ) {
            AdjustSegment newSeg = new AdjustSegment(info, controlPointList.get( i ),
                    controlPointList.get( i + 1 ), ( i == controlPointList
                            .size() - 2 ), ( i == 0 ));
             segments.add( newSeg );
        }
        return segments;
    }
    
    /**
     * Copies both points; connectedToShape prefers the target when the segment is both start and
     * end.
     */
    private AdjustSegment( final AdjustInfoWrapper info, final Point p1, final Point p2, 
            boolean isEnd, boolean isStart ) {
        if ( p1.equals( p2 ) )
            throw new IllegalArgumentException("A segment must concist of two different (non-equal) control points.");
        this.first = new Point(p1);
        this.last = new Point(p2);
        this.info = info;
        this.isEnd = isEnd;
        this.isStart = isStart;
        
        if (this.isEnd)
            this.connectedToShape = info.getTo();
        else if (this.isStart)
            this.connectedToShape = info.getFrom();
        else
            this.connectedToShape = null;

    }

    public AdjustInfoWrapper getAdjustInfo() {
        return this.info;
    }
    
    public Point getOffsetToMove() {
    	return this.offset;
    }
    
    public void setOffset( final Point offset ) {
    	this.offset = offset;
    }

    /**
     * Checks the segment still matches its route's new points: both endpoints present, first found
     * before last (indexOf finds the first equal point), and the segment axis-aligned.
     */
    public boolean isProperSegment() {
        if ( this.first.equals( this.last ) )
            return false;

        int posOfFirst = getAdjustInfo().getNewPoints().indexOf( this.first );
        int posOfLast = getAdjustInfo().getNewPoints().indexOf( this.last );

        if (posOfFirst == -1 || posOfLast == -1)
            return false;
        if (posOfFirst >= posOfLast)
            return false;

        if (this.first.x == this.last.x)
            return true;
        if (this.first.y == this.last.y )
            return true;

        return false;
    }

    /**
     * A segment that is both start and end reports its target shape.
     */
    public Shape getAttachedShape() {
        if ( isEndSegment() )
            return this.info.getTo();
        else if ( isStartSegment() )
            return this.info.getFrom();
        return null;
    }

    public boolean isStartSegment() {
        return this.isStart;
    }

    public boolean isEndSegment() {
        return this.isEnd;
    }
    
    public boolean sameGroupAs(final AdjustSegment s) {
        // Routes must share a shape, judged by equal bounds and in any from/to pairing; otherwise
        // the segments never group.
        if (!getBounds(this.info.getFrom()).equals( getBounds(s.info.getFrom())) &&
                !getBounds(this.info.getTo()).equals( getBounds(s.info.getTo())) &&
                !getBounds(this.info.getFrom()).equals(getBounds( s.info.getTo())) &&
                !getBounds(this.info.getTo()).equals( getBounds(s.info.getFrom())))
            return false;
        
        if ( s.isHorizontal() && isHorizontal() ) {
            // With overlapping x ranges, horizontal segments join when their y values differ by at
            // most GROUP_DISTANCE: y=100 joins y=120 but not y=121.
            if (isOverlapping(s, true)) {
                if ( this.first.getY() < s.first.getY() ) {
                    if ( this.first.getY() + GROUP_DISTANCE >= s.first.getY() ) {
                        return true;
                    } else {
                        return false;
                    }
                } else if ( this.first.getY() > s.first.getY() ) {
                    if ( this.first.getY() - GROUP_DISTANCE <= s.first.getY() ) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            }
            // Without overlap they join only when ShapeTools.rayDistance between them is below
            // GROUP_DISTANCE.
            if ( rayDistanceTo(s) < GROUP_DISTANCE )
                return true;
            return false;
        }
        if ( s.isVertical() && isVertical() ) {
            if (isOverlapping(s, false)) {
                if ( this.first.getX() < s.first.getX() ) {
                    if ( this.first.getX() + GROUP_DISTANCE >= s.first.getX() ) {
                        return true;
                    } else {
                        return false;
                    }
                } else if ( this.first.getX() > s.first.getX() ) {
                    if ( this.first.getX() - GROUP_DISTANCE <= s.first.getX() ) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            }
            if ( rayDistanceTo(s) < GROUP_DISTANCE )
                return true;
            return false;
        }

        // Perpendicular segments never group.
        return false;
    }

    public int getLength() {
        // A segment that is not horizontal is measured by its y difference.
        if (isHorizontal())
            return Math.abs( this.first.x - this.last.x );
        else
            return Math.abs( this.first.y - this.last.y );
    }
    
    public boolean isHorizontal() {
        return this.first.getY() == this.last.getY();
    }

    public boolean isVertical() {
        return this.first.getX() == this.last.getX();
    }

    public Direction getDirection() {
        if ( isHorizontal() ) {
            // Smaller y counts as UP; a segment that is not horizontal is treated as vertical.
            return ( this.first.getX() > this.last.getX() ) ? Direction.LEFT : Direction.RIGHT;
        } else {
            return ( this.first.getY() > this.last.getY() ) ? Direction.UP : Direction.DOWN;
        }
    }

    public int getPosition() {
        // Looks up the first point in the current-point snapshot; after an in-place move it can
        // return -1.
        return getAdjustInfo().getCurrentPoints().indexOf(this.first);
    }

    /**
     * Gives the side of the attached shape: an end segment heading UP enters through the BOTTOM,
     * while a start segment heading UP leaves through the TOP. Middle segments give null.
     */
    Side getAttachmentSide() {
        if ( this.isEndSegment() && !this.isStartSegment() ) {
            if ( this.getDirection() == Direction.UP )
                return Side.BOTTOM;
            else if ( this.getDirection() == Direction.DOWN )
                return Side.TOP;
            else if ( this.getDirection() == Direction.LEFT )
                return Side.RIGHT;
            else if ( this.getDirection() == Direction.RIGHT )
                return Side.LEFT;
        } else if ( this.isStartSegment() && !this.isEndSegment() ) {
            if ( this.getDirection() == Direction.UP )
                return Side.TOP;
            else if ( this.getDirection() == Direction.DOWN )
                return Side.BOTTOM;
            else if ( this.getDirection() == Direction.LEFT )
                return Side.LEFT;
            else if ( this.getDirection() == Direction.RIGHT )
                return Side.RIGHT;
        } else if ( this.isStartSegment() && this.isEndSegment() ) {
            // a single segment is both start and end: pick a fixed side
            // based on its orientation
            if ( isHorizontal() ) {
                return Side.LEFT;
            } else {
                return Side.TOP;
            }
        }
        
        return null;
    }


    @Override
    public boolean equals( Object obj ) {
        // Compares both endpoints and the wrapper; hashCode uses only the endpoints, which keeps
        // the two consistent.
        if ( obj instanceof AdjustSegment ) {
            AdjustSegment other = (AdjustSegment) obj;
            return other.first.equals(this.first) && other.last.equals(this.last) &&
                this.info.equals(other.info);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 3 * this.first.hashCode() + 7 * this.last.hashCode();
    }

    private boolean isOverlapping(final AdjustSegment other, boolean xWise) {
        // Sorts both segments into ranges [a,b] and [c,d] on the chosen axis; the four cases below
        // cover every way they can overlap, and touching counts, so [0,10] and [10,20] overlap.
        int a, b, c, d;
        if (xWise) {
            d = Math.max( other.first.x, other.last.x );
            c = Math.min( other.first.x, other.last.x );
            a = Math.min( this.first.x, this.last.x );
            b = Math.max( this.first.x, this.last.x );
        } else {
            d = Math.max( other.first.y, other.last.y );
            c = Math.min( other.first.y, other.last.y );
            a = Math.min( this.first.y, this.last.y );
            b = Math.max( this.first.y, this.last.y );
        }

        if ( a <= c && c <= b && b <= d )
            return true;

        if ( a <= c && c <= d && d <= b )
            return true;
            
        if ( c <= a && a <= b && b <= d )
            return true;
        
        if ( c <= a && a <= d && d <= b )
            return true;
        
        return false;
    }
    
    public boolean isCloseToVertexCenter(final int treshold) {
    	// Middle segments are never close, and a segment that is both start and end always counts
    	// as close.
    	if (!this.isEnd && !this.isStart)
    		return false;

    	if (this.isEnd && this.isStart)
    		return true;
    	
    	Shape shape = this.isEnd ? this.info.getTo() : this.info.getFrom();
		// Builds a line through the shape's center parallel to the segment; the segment's last
		// point must lie within treshold of it. With a horizontal segment, center y=200, last
		// y=208 and threshold 10, the test passes.
		Point2D center = new Point2D.Double(shape.getBounds2D().getCenterX(),shape.getBounds2D().getCenterY());
		Point2D helpToMakeLineThroughCenter;
		
		if (this.isHorizontal())
			helpToMakeLineThroughCenter = new Point2D.Double(center.getX()+10,center.getY());
		else
			helpToMakeLineThroughCenter = new Point2D.Double(center.getX(),center.getY()+10);
		
		Line2D parallel = new Line2D.Double(center,helpToMakeLineThroughCenter);
		return parallel.ptLineDist(this.last) <= treshold;
    	
    }
    
    public int getVertexCenterPosition() {
    	// Returns -1 for middle segments; a segment that is both start and end uses its target
    	// shape.
    	if (!this.isEnd && !this.isStart)
    		return -1;

    	Rectangle2D vertexBounds;
    	Shape shape;
    	if (this.isEnd && this.isStart)
    		shape = this.info.getTo();
    	else
    		shape = this.isEnd ? this.info.getTo() : this.info.getFrom();
    	
        vertexBounds = getBounds(shape);
        
    	// Horizontal segments take the shape's center Y and vertical ones its center X, truncated:
    	// y=100 with height 45 gives 122.
    	if (this.isHorizontal())
        	return (int) (vertexBounds.getY() + vertexBounds.getHeight()/2);
        else
        	return (int) (vertexBounds.getX() + vertexBounds.getWidth()/2);
    }

    public Point getFirst() {
        return first;
    }

    public Point getLast() {
        return last;
    }

    public String toString() {
        return "[" + this.info.toString() + ":" + getPosition() + "](" + pointString(first) + ","
                + pointString(last) + ")";
    }

    private String pointString( final Point p ) {
        return "[" + p.x + "," + p.y + "]";
    }
    
    private Rectangle2D getBounds( final Shape s ) {
        return ShapeTools.getBounds( s, null, null );
    }
    
    private double rayDistanceTo(final AdjustSegment s) {
        // Distance as ShapeTools.rayDistance measures it between the two segments' lines.
        Line2D ours = new Line2D.Double( first, last );
        Line2D theirs = new Line2D.Double( s.first, s.last );
        return ShapeTools.rayDistance( ours, theirs );
    }
}
