package se.pelrabex.bpmn.drawables;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Class for creating line arrows.
 *
 */
public class EdgeArrow {

	public static final Stroke ARROW_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 2.0f);

	private static final double DEFAULT_ARROW_WIDTH = 9;
	private static final double DEFAULT_ARROW_HEIGHT = 7;

	/**
	 * Calculate an arrow with default dimensions
	 *
	 * @param pointTo The point to which the front of the arrow points to.
	 * @param angle   The rotation of the arrow in radians.
	 * @return The arrow shape
	 */
	public Shape createArrow(final Point2D pointTo, final double angle) {
		return createArrow(pointTo, angle, DEFAULT_ARROW_WIDTH, DEFAULT_ARROW_HEIGHT);
	}

	/**
	 * Calculate an arrow with specific size.
	 *
	 * @param pointTo     The point to which the front of the arrow points to.
	 * @param angle       The rotation of the arrow in radians.
	 * @param arrowWidth  The length of the arrow back to the front point.
	 * @param arrowHeight The height of the arrow heads.
	 * @return The arrow shape
	 */
	public Shape createArrow(final Point2D pointTo, final double angle, final double arrowWidth, final double arrowHeight) {
		Shape arrow = createArrowShape(pointTo, arrowWidth, arrowHeight);
		// The rotation is about the tip, so the tip stays at pointTo. An angle of 0 leaves the
		// arrow pointing along +x.
		return AffineTransform.getRotateInstance(angle, pointTo.getX(), pointTo.getY()).createTransformedShape(arrow);
	}

	/**
	 * A triangle with its tip at pointTo and its base arrowWidth behind it along x. With the
	 * defaults and a tip at (50, 20), the base corners are (41, 23.5) and (41, 16.5).
	 */
	private Shape createArrowShape(final Point2D pointTo, final double arrowWidth, final double arrowHeight) {
		GeneralPath arrow = new GeneralPath();
		arrow.moveTo(pointTo.getX(), pointTo.getY());
		arrow.lineTo(pointTo.getX() - arrowWidth, pointTo.getY() + (arrowHeight / 2));
		arrow.lineTo(pointTo.getX() - arrowWidth, pointTo.getY() - (arrowHeight / 2));
		// Returns to the tip explicitly before closePath, so the closing segment has zero length.
		arrow.lineTo(pointTo.getX(), pointTo.getY());
		arrow.closePath();
		return arrow;
	}

}
