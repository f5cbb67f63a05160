package se.pelrabex.mt.renderer.auxiliary.tools;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * This class changes all beziere segments in a Shape to two new beziere segments
 * by splitting each segment at its midpoint.
 */
public class SubdivideBeziere extends ShapeDeconstructor {

    /**
     * A new path is created on every shorten call.
     */
    private GeneralPath path;
    
    /**
     * Builds a copy of the shape where every beziere segment is split in two.
     * 
     * @param shape the shape to subdivide
     * @param before unused
     * @param after unused
     * @return the subdivided path
     */
    public Shape shorten(Shape shape, int before, int after) {
        path = new GeneralPath();
        // -1 keeps the curves so they can be split. Counting also fills size().
        deconstruct(shape, -1, true);
        return path;
    }
    
    /**
     * When a shape is closed the representing path is also closed.
     */
    @Override
    public void segmentClose() {
        path.closePath();
    }

    /**
     * Subdivides into two new cubic segments.
     */
    @Override
    public void segmentCurveTo(double x2, double y2, double x3, double y3, double x4, double y4) {
        // A cubic callback carries no start point. It is the end of the previous segment, still
        // held by position().
        double x1 = position().getX();
        double y1 = position().getY();

        // Calculate the "base" points
        double x12 = (x1 + x2) / 2;
        double y12 = (y1 + y2) / 2;
        
        double x23 = (x2 + x3) / 2;
        double y23 = (y2 + y3) / 2;
        
        double x34 = (x3 + x4) / 2;
        double y34 = (y3 + y4) / 2;
        
        double x123 = (x12 + x23) / 2;
        double y123 = (y12 + y23) / 2;
        
        double x234 = (x23 + x34) / 2;
        double y234 = (y23 + y34) / 2;
        
        // Splits at t = 0.5. For x1..x4 = 0, 0, 4, 4 this gives x12=0, x23=2, x34=4, x123=1,
        // x234=3, and the midpoint x1234=2.
        double x1234 = (x123 + x234) / 2;
        double y1234 = (y123 + y234) / 2;
        
        // The first half ends at the midpoint, and the second half continues from there to the
        // original end point.
        path.curveTo(x12, y12, x123, y123, x1234, y1234);
        path.curveTo(x234, y234, x34, y34, x4, y4);
    }

    /**
     * Converts the quadratic segment to a cubic one and subdivides it.
     */
    @Override
    public void segmentQuadTo(double x2, double y2, double x3, double y3) {
        Point2D p = position();
        double x1 = p.getX();
        double y1 = p.getY();

        // Raises the quadratic to a cubic with the same curve: each control point is 2/3 of the
        // way from an end point to the quad control point. For x1=0, x2=3, x3=6, c1x=2 and c2x=4.
        double c1x = 2d / 3d * x2 + 1d / 3d * x1;
        double c1y = 2d / 3d * y2 + 1d / 3d * y1;

        double c2x = 2d / 3d * x2 + 1d / 3d * x3;
        double c2y = 2d / 3d * y2 + 1d / 3d * y3;

        // position() is still the quad's start point here, because it is updated only after this
        // callback returns.
        segmentCurveTo(c1x, c1y, c2x, c2y, x3, y3);
    }

    /**
     * Copied unchanged.
     */
    @Override
    public void segmentLineTo(double x1, double y1) {
        path.lineTo(x1, y1);
    }

    /**
     * Copied unchanged.
     */
    @Override
    public void segmentMoveTo(double x1, double y1) {
        path.moveTo(x1, y1);
    }
    
}
