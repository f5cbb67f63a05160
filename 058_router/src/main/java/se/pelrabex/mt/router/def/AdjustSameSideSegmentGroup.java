/*
 * A segment group that admits two start segments only when they leave shapes with equal bounds on
 * the same side, and treats two end segments the same way. When asked for a position, it keeps the
 * group's line clear of the shapes to avoid. getVetoPosition collects candidate coordinates: the
 * center of each start or end segment's shape, plus spots MIN_DISTANCE beyond any shape edge that
 * a middle segment runs too close to. With no close edge the mean-or-center value stands;
 * otherwise the first candidate at which no moved member crosses a shape wins, falling back to the
 * mean. Because veto returns true, getGroupPosition always goes through getVetoPosition.
 */
package se.pelrabex.mt.router.def;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.mt.tools.geom.ShapeTools;

class AdjustSameSideSegmentGroup extends AdjustSegmentGroup {
    /**
     * Smallest gap allowed between a middle segment and a shape edge, and also how far beyond that
     * edge a candidate position is placed.
     */
    private final static double MIN_DISTANCE = 12;
    
    /**
     * A private copy of the caller's list, or empty on null; each getVetoPosition call appends the
     * from and to shapes of the group's routes, and they stay for later calls.
     */
    private List<Shape> shapesToAvoid;

    public AdjustSameSideSegmentGroup( List<Shape> shapesToAvoid ) {
        if ( null == shapesToAvoid )
            this.shapesToAvoid = new ArrayList<Shape>();
        else
            this.shapesToAvoid = new ArrayList<Shape>( shapesToAvoid );
    }
    
    @Override
    protected boolean constriction( AdjustSegment in, AdjustSegment wantsIn ) {
        // Answers whether wantsIn may join a group holding in. Two segments of one route never
        // share a group, and any pair that is not two pure starts or two pure ends, such as middle
        // segments or one start with one end, is allowed.
        if (in.equals(wantsIn))
            return true;
        // Compares by identity: distinct segments of the same wrapped route are refused.
        if ( in.getAdjustInfo() == wantsIn.getAdjustInfo() )
            return false;
        // start segments may only share a group when they leave the same
        // source shape on the same side.
        if ( in.isStartSegment() && wantsIn.isStartSegment()
                && !in.isEndSegment() && !wantsIn.isEndSegment() ) {
            // if same source shape
            if ( getBounds( in.getAttachedShape() ).equals(
                      getBounds( wantsIn.getAttachedShape() )) ) {

                // Equal bounds stand in for "same shape"; the segments must then also leave it
                // through the same side.
                return in.getAttachmentSide() == wantsIn.getAttachmentSide();

            }
            return false;
        }
        // same target shape
        else if ( in.isEndSegment() && wantsIn.isEndSegment()
                && !in.isStartSegment() && !wantsIn.isStartSegment() ) { 
            if ( getBounds( in.getAttachedShape() ).equals(
                    getBounds( wantsIn.getAttachedShape() )) ) {

                return in.getAttachmentSide() == wantsIn.getAttachmentSide();

            }
            return false;
        }
        return true;
    }

    @Override
    protected int getVetoPosition( final AdjustSegmentGroup group ) {
        // Taken first, because it is both the result when no middle segment is near a shape and
        // the last fallback.
        int mean = meanOrCenter();
        
        Line2D line = new Line2D.Double();
        Line2D segLine = new Line2D.Double();
        List<Integer> tryPositions = new ArrayList<Integer>();
        boolean meanWorksFine = true;
        
        // set up legal try positions by adding shapes if this is the start/end
        // segment
        for ( AdjustSegment segment : group ) {
            // The route's own end shapes are added to the avoid list; intersectsAny later ignores
            // them only for the segment attached to them.
            Shape from = segment.getAdjustInfo().getFrom();
            Shape to = segment.getAdjustInfo().getTo();
            this.shapesToAvoid.add( from );
            this.shapesToAvoid.add( to );

            // A horizontal start segment proposes its source shape's center Y: bounds at y=100
            // with height 40 give 120.
            if (segment.isStartSegment()) {
                if ( segment.isHorizontal() )
                    tryPositions.add( (int) getBounds( from ).getCenterY() );
                else
                    tryPositions.add( (int) getBounds( from ).getCenterX() );
            }
            else if (segment.isEndSegment()) {
                if ( segment.isHorizontal() )
                    tryPositions.add( (int) getBounds( to ).getCenterY() );
                else
                    tryPositions.add( (int) getBounds( to ).getCenterX() );
            }
        }

        // Second pass: the mean is rejected only when some middle segment lies within MIN_DISTANCE
        // of a shape edge.
        for ( AdjustSegment segment : group ) {
            segLine.setLine( segment.getFirst(), segment.getLast() );
            
            for ( Shape shape : shapesToAvoid ) {
                // Bounds are truncated to whole numbers before the edge lines are built.
                Rectangle rect = convert( getBounds( shape ), null );
                
                if ( segment.isHorizontal() ) {
                    // start and end segments are attached to their shapes,
                    // only middle segments are checked against shape edges.
                    if ( segment.isStartSegment() || segment.isEndSegment() )
                        continue;
                    
                    // top segment of the shape
                    line.setLine( rect.x, rect.y, rect.x + rect.width, rect.y );
                    
                    // Too close to the top edge: the mean is dropped and a spot MIN_DISTANCE above
                    // it is offered, so a top edge at y=50 gives 38.
                    if ( ShapeTools.rayDistance( line, segLine ) < MIN_DISTANCE ) {
                        meanWorksFine = false;
                        tryPositions.add( (int) ( line.getY1() - MIN_DISTANCE ) );
                    }
                    
                    // bottom segment of the shape
                    line.setLine( rect.x, rect.y + rect.height, rect.x + rect.width, rect.y + rect.height );
                    
                    // Too close to the bottom edge: a bottom edge at y=90 gives a candidate of
                    // 102.
                    if ( ShapeTools.rayDistance( line, segLine ) < MIN_DISTANCE ) {
                        meanWorksFine = false;
                        tryPositions.add( (int) (line.getY1() + MIN_DISTANCE) );
                    }
                } else {
                    // start and end segments are attached to their shapes,
                    // only middle segments are checked against shape edges.
                    if ( segment.isStartSegment() || segment.isEndSegment() )
                        continue;
                    
                    // left side of the shape
                    line.setLine( rect.x, rect.y, rect.x, rect.y + rect.height );
                    
                    // For vertical segments the same test uses the left edge: x=40 gives a
                    // candidate of 28.
                    if ( ShapeTools.rayDistance( line, segLine ) < MIN_DISTANCE ) {
                        meanWorksFine = false;
                        tryPositions.add( (int) (line.getX1() - MIN_DISTANCE) );
                    }
                    
                    // right side of the shape
                    line.setLine( rect.x + rect.width, rect.y, rect.x + rect.width, rect.y + rect.height );
                    
                    // The right edge gives a candidate to its right: x=140 gives 152.
                    if ( ShapeTools.rayDistance( line, segLine ) < MIN_DISTANCE ) {
                        meanWorksFine = false;
                        tryPositions.add( (int) (line.getX1() + MIN_DISTANCE) );
                    }
                }
            }
        }
        
        // Start and end centers alone never replace the mean; they are tried only after some edge
        // check failed.
        if (meanWorksFine)
            return mean;

        // Candidates are tried in the order they were added: shape centers first, then edge
        // offsets in shape order.
        for (Integer position : tryPositions) {
            boolean positionWorksFine = true;
            for ( AdjustSegment s : group ) {
                // Each member is moved to the candidate coordinate while keeping its extent along
                // the other axis.
                if ( s.isHorizontal() )
                    segLine.setLine( s.getFirst().x, position, s.getLast().x, position );
                else
                    segLine.setLine( position, s.getFirst().y, position, s.getLast().y );
                // A single member crossing a shape rules out this candidate for the whole group.
                if ( intersectsAny(s, segLine) ) {
                    positionWorksFine = false;
                    break;
                }
            }
            if (positionWorksFine)
                return position.intValue();
        }

        // return mean if all else fails.
        return mean;
    }

    @Override
    protected boolean veto( final AdjustSegmentGroup group ) {
        // Always vetoing means the position is chosen by getVetoPosition, never directly by
        // meanOrCenter.
        return true;
    }

///////////////// HELPER METHODS ///////////////////
    
    private boolean intersectsAny( final AdjustSegment segment, final Line2D line ) {
        // Reports whether the line crosses the bounds of any shape to avoid, ignoring the source
        // shape of a start segment and the target shape of an end segment, since those segments
        // touch them.
        Rectangle bounds = new Rectangle();
        for ( Shape s : shapesToAvoid ) {
            convert( getBounds( s ), bounds );
            if ( line.intersects( bounds ) ) {
                if ( segment.isStartSegment() ) {
                    // Shapes are matched by truncated bounds, the same way the loop above converts
                    // them.
                    if ( bounds.equals( convert( getBounds( segment.getAdjustInfo().getFrom() ), null ) ) )
                        continue;
                }
                if ( segment.isEndSegment() ) {
                    if ( bounds.equals( convert( getBounds( segment.getAdjustInfo().getTo() ), null ) ) )
                        continue;
                }
                return true;
            }
        }
        return false;
    }

    private Rectangle2D getBounds( final Shape s ) {
        // Delegates to ShapeTools with both extra arguments null.
        return ShapeTools.getBounds( s, null, null );
    }
    
   private Rectangle convert( final Rectangle2D toConv, Rectangle r ) {
        // Fills r if given, otherwise a new Rectangle; each value is truncated toward zero, so
        // 10.7 becomes 10 and -3.5 becomes -3.
        if ( null == r )
            r = new Rectangle();
        r.x = (int) toConv.getX();
        r.y = (int) toConv.getY();
        r.width = (int) toConv.getWidth();
        r.height = (int) toConv.getHeight();
        
        return r;
    }
}
