/*
 * Builds arrowhead shapes whose tip sits on a given point and which point along a given angle,
 * where 0 means the +x direction. The edge drawables fill and outline these shapes, using
 * ARROW_STROKE.
 */
package se.pelrabex.mt.drawable;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Helper class to create arrow shapes
 *
 */
public class EdgeArrow {

    public static final Stroke ARROW_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 2f);

    private static final double DEFAULT_ARROW_WIDTH = 9;
    private static final double DEFAULT_ARROW_HEIGHT = 7;

    public Shape createArrow(Point2D pointTo, double angle) {
        return createArrow(pointTo, angle, DEFAULT_ARROW_WIDTH, DEFAULT_ARROW_HEIGHT);
    }

    public Shape createArrow(Point2D pointTo, double angle, double arrowWidth, double arrowHeight) {
        Shape arrow = createArrowShape(pointTo, arrowWidth, arrowHeight);
        // The arrow is first built pointing right and then rotated about its own tip, so the tip
        // stays on pointTo for any angle.
        return AffineTransform.getRotateInstance(angle, pointTo.getX(), pointTo.getY()).createTransformedShape(arrow);
    }

    private Shape createArrowShape(Point2D pointTo, double arrowWidth, double arrowHeight) {

        GeneralPath arrow = new GeneralPath();

        arrow.moveTo(pointTo.getX(), pointTo.getY());

        arrow.lineTo(pointTo.getX() - arrowWidth, pointTo.getY() + arrowHeight / 2);
        // The curve's control point lies two thirds of the width back on the axis, which makes the
        // back edge concave. For tip (10,10), width 9 and height 7, the corners are (1,13.5) and
        // (1,6.5) and the control point is (4,10).
        arrow.quadTo(pointTo.getX() - arrowWidth * 2 / 3, pointTo.getY(), pointTo.getX() - arrowWidth, pointTo.getY() - arrowHeight / 2);
        arrow.lineTo(pointTo.getX(), pointTo.getY());

        arrow.closePath();
        return arrow;
    }
}
