/*
 * Holds one shape with its fill and stroke paints, stroke and three flags, and maps it through
 * three coordinate spaces. The constructor bakes a drawing transform into the shape, and converts
 * kitfox gradient paints to java.awt gradients with their own transforms folded into the points.
 * adjustOrigin then moves geometry and gradients into a normalized space, and the getters that
 * take bounds scale from the unit square to the given rectangle. Every gradient built here carries
 * an identity transform, so its geometry lives only in its points.
 */
package se.pelrabex.mt.drawable.svg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.mt.tools.geom.ShapeTools;

public class DrawablePart {

	private final BasicStroke stroke;

	private final boolean isOutline;

	private final boolean isBorder;

	private final boolean isColorTransformable;

	private Shape shape;

	private Paint fillPaint;

	private Paint strokePaint;

	public DrawablePart(final Shape shape, Paint fillPaint, Paint strokePaint,
			final BasicStroke stroke, final boolean isOutline,
			final boolean isBorder, final boolean isColorTransformable,
			AffineTransform transf) {

		// A null transform is treated as identity, leaving the geometry unchanged.
		if (transf == null) {
			transf = new AffineTransform();
		}

		this.shape = transf.createTransformedShape(shape);

		// Only kitfox gradients are transformed here; a Color, a java.awt gradient or null passes
		// through convert as is.
		this.fillPaint = convert(fillPaint, transf);

		this.strokePaint = convert(strokePaint, transf);

		this.stroke = stroke;

		this.isBorder = isBorder;

		this.isOutline = isOutline;

		this.isColorTransformable = isColorTransformable;
	}

	public boolean isOutline() {
		return isOutline;
	}

	public boolean isBorder() {
		return isBorder;
	}

	public boolean isColorTransformable() {
		return isColorTransformable;
	}

	/**
	 * Maps the normalized shape into bounds: a point (u,v) becomes (x + u*w, y + v*h), so with
	 * bounds (10,20,100,50) the point (0.5,0.5) lands at (60,45).
	 */
	public Shape getShape(final Rectangle bounds) {
		return transform(bounds, shape);
	}

	/**
	 * Parts never carry images; this and getFillImage return false and null.
	 */
	public boolean isFillImage() {
		return false;
	}

	public Paint getFillPaint(final Rectangle bounds) {
		return transform(bounds, fillPaint);
	}

	/**
	 * Returns the paint in the part's current coordinates, without scaling to any bounds.
	 */
	public Paint getFillPaint() {
		return fillPaint;
	}

	public Paint getStrokePaint(final Rectangle bounds) {
		return transform(bounds, strokePaint);
	}

	public Paint getStrokePaint() {
		return strokePaint;
	}

	public Stroke getStroke() {
		return stroke;
	}

	BufferedImage getFillImage() {
		return null;
	}

	/**
	 * Text is likewise absent from every part, so the text getters return false or null.
	 */
	public boolean hasText() {
		return false;
	}

	public String getText() {
		return null;
	}

	public Font getTextFont() {
		return null;
	}

	public Paint getTextForeground() {
		return null;
	}

	public Drawable.TextDirection getTextDirection() {
		return null;
	}

	public Drawable.TextHorizontalAlign getTextHorizontalAlign() {
		return null;
	}

	public Drawable.TextVerticalAlign getTextVerticalAlign(final int index) {
		return null;
	}

	/**
	 * SVGDrawableFactory unions these bounds over all parts to find the overall extent before
	 * normalizing.
	 */
	Rectangle2D getBounds() {
		return ShapeTools.getBounds(shape, null, null);
	}

	public Shape getShape() {
		return shape;
	}

	/**
	 * Replaces the shape and paints with transformed copies, so each call composes with earlier
	 * ones; a paint other than null, a Color or a java.awt linear or radial gradient makes it
	 * throw RuntimeException.
	 */
	void adjustOrigin(AffineTransform transf) {
		shape = transf.createTransformedShape(shape);

		fillPaint = transform(transf, fillPaint);

		strokePaint = transform(transf, strokePaint);
	}

	private static Shape transform(final Rectangle2D bounds, final Shape shape) {
		AffineTransform transf = new AffineTransform();

		// AffineTransform concatenates, so the scale acts on points before the translation, which
		// keeps the unit square's origin at the corner of the bounds.
		transf.translate(bounds.getX(), bounds.getY());

		transf.scale(bounds.getWidth(), bounds.getHeight());

		return transf.createTransformedShape(shape);
	}

	private static Paint transform(final Rectangle2D bounds, final Paint paint) {
		AffineTransform transf = new AffineTransform();

		transf.translate(bounds.getX(), bounds.getY());

		transf.scale(bounds.getWidth(), bounds.getHeight());

		return transform(transf, paint);
	}

	/**
	 * Transform the given paint into local coordinates using the given
	 * transformation.
	 *
	 * @param transf
	 *            The transformation from local coordinate system to SVG
	 *            coordinates or from 0,0-1,1 to local coordinate system.
	 * @param paint
	 *            The paint to transform.
	 * @return The translated paint.
	 */
	private static Paint transform(final AffineTransform transf,
			final Paint paint) {
		// A null paint, as on the outline part the factory builds, stays null.
		if (paint == null) {
			return null;
		}

		if (paint instanceof LinearGradientPaint) {
			return transform(transf, (LinearGradientPaint) paint);
		} else if (paint instanceof RadialGradientPaint) {
			return transform(transf, (RadialGradientPaint) paint);
		} else if (paint instanceof Color) {
			// Colors carry no geometry and need no transform.
			return paint;
		} else {
			// Any other paint type, such as a texture, is rejected rather than drawn
			// untransformed.
			throw new RuntimeException("Unknown paint: "
					+ paint.getClass().getName());
		}
	}

	private static LinearGradientPaint transform(
			final AffineTransform transf, final LinearGradientPaint g) {
		// TODO: What about transpose and shear factors?
		Point2D p1 = transf.transform(g.getStartPoint(), null);
		// Only the two end points are mapped; fractions, colors, cycle method and color space are
		// carried over.
		Point2D p2 = transf.transform(g.getEndPoint(), null);

		return new LinearGradientPaint(p1, p2, g.getFractions(), g.getColors(),
				g.getCycleMethod(), g.getColorSpace(), new AffineTransform());
	}

	private static RadialGradientPaint transform(
			final AffineTransform transf, final RadialGradientPaint g) {
		// TODO: What about transpose and shear factors?
		// XXX: What about elliptical gradient?
		Point2D cp = transf.transform(g.getCenterPoint(), null);
		Point2D fp = transf.transform(g.getFocusPoint(), null);
		// The radius is found by mapping the point one radius to the right of the center and
		// measuring its distance from the mapped center. With translate and scale only it follows
		// the x scale: radius 0.5 at (0.5,0.5) under bounds (10,20,100,50) maps the center to
		// (60,45) and the edge point to (110,45), giving radius 50.
		Point2D rp = new Point2D.Double(g.getCenterPoint().getX()
				+ g.getRadius(), g.getCenterPoint().getY());
		rp = transf.transform(rp, rp);

		float radius = (float) cp.distance(rp);

		return new RadialGradientPaint(cp, radius, fp, g.getFractions(),
				g.getColors(), g.getCycleMethod(), g.getColorSpace(),
				new AffineTransform());
	}

	/**
	 * Kitfox gradients are first rebuilt as java.awt gradients in their own user space, then moved
	 * by the drawing transform.
	 */
	private static Paint convert(final Paint p, AffineTransform transf) {
		if (p instanceof com.kitfox.svg.batik.LinearGradientPaint) {
			return transform(transf,
					convert((com.kitfox.svg.batik.LinearGradientPaint) p));
		} else if (p instanceof com.kitfox.svg.batik.RadialGradientPaint) {
			return transform(transf,
					convert((com.kitfox.svg.batik.RadialGradientPaint) p));
		} else {
			return p;
		}
	}

	private static LinearGradientPaint convert(
			final com.kitfox.svg.batik.LinearGradientPaint g) {
		// Map cycle method to java.awt values
		MultipleGradientPaint.CycleMethod targetCycleMethod = null;
		// A cycle method other than these three leaves the target null, which the java.awt
		// constructor rejects with NullPointerException.
		com.kitfox.svg.batik.MultipleGradientPaint.CycleMethodEnum sourceCycleMethod = g
				.getCycleMethod();
		if (sourceCycleMethod == com.kitfox.svg.batik.MultipleGradientPaint.NO_CYCLE) {
			targetCycleMethod = MultipleGradientPaint.CycleMethod.NO_CYCLE;
		} else if (sourceCycleMethod == com.kitfox.svg.batik.MultipleGradientPaint.REFLECT) {
			targetCycleMethod = MultipleGradientPaint.CycleMethod.REFLECT;
		} else if (sourceCycleMethod == com.kitfox.svg.batik.MultipleGradientPaint.REPEAT) {
			targetCycleMethod = MultipleGradientPaint.CycleMethod.REPEAT;
		}

		// Map color space to java.awt values
		MultipleGradientPaint.ColorSpaceType targetColorSpace = null;
		com.kitfox.svg.batik.MultipleGradientPaint.ColorSpaceEnum sourceColorSpace = g
				.getColorSpace();
		// Anything but linear RGB, including null, maps to sRGB.
		if (sourceColorSpace == com.kitfox.svg.batik.MultipleGradientPaint.LINEAR_RGB) {
			targetColorSpace = MultipleGradientPaint.ColorSpaceType.LINEAR_RGB;
		} else {
			targetColorSpace = MultipleGradientPaint.ColorSpaceType.SRGB;
		}

		// Transform the end points
		Point2D start = g.getTransform().transform(g.getStartPoint(), null);
		Point2D end = g.getTransform().transform(g.getEndPoint(), null);

		return new LinearGradientPaint(start, end, g.getFractions(),
				g.getColors(), targetCycleMethod, targetColorSpace,
				new AffineTransform());
	}

	private static RadialGradientPaint convert(
			final com.kitfox.svg.batik.RadialGradientPaint g) {
		// Map cycle method to java.awt values
		MultipleGradientPaint.CycleMethod targetCycleMethod = null;
		com.kitfox.svg.batik.MultipleGradientPaint.CycleMethodEnum sourceCycleMethod = g
				.getCycleMethod();
		if (sourceCycleMethod == com.kitfox.svg.batik.MultipleGradientPaint.NO_CYCLE) {
			targetCycleMethod = MultipleGradientPaint.CycleMethod.NO_CYCLE;
		} else if (sourceCycleMethod == com.kitfox.svg.batik.MultipleGradientPaint.REFLECT) {
			targetCycleMethod = MultipleGradientPaint.CycleMethod.REFLECT;
		} else if (sourceCycleMethod == com.kitfox.svg.batik.MultipleGradientPaint.REPEAT) {
			targetCycleMethod = MultipleGradientPaint.CycleMethod.REPEAT;
		}

		// Map color space to java.awt values
		MultipleGradientPaint.ColorSpaceType targetColorSpace = null;
		com.kitfox.svg.batik.MultipleGradientPaint.ColorSpaceEnum sourceColorSpace = g
				.getColorSpace();
		if (sourceColorSpace == com.kitfox.svg.batik.MultipleGradientPaint.LINEAR_RGB) {
			targetColorSpace = MultipleGradientPaint.ColorSpaceType.LINEAR_RGB;
		} else {
			targetColorSpace = MultipleGradientPaint.ColorSpaceType.SRGB;
		}

		// Transform points
		Point2D center = g.getTransform().transform(g.getCenterPoint(), null);
		Point2D focus = g.getTransform().transform(g.getFocusPoint(), null);
		// Same radius recovery as in the radial transform above, here applied with the gradient's
		// own transform.
		Point2D rp = new Point2D.Double(g.getCenterPoint().getX()
				+ g.getRadius(), g.getCenterPoint().getY());
		rp = g.getTransform().transform(rp, rp);

		// Calculate radius
		// TODO: Calculate elliptical radius
		float radius = (float) center.distance(rp);

		return new RadialGradientPaint(center, radius, focus, g.getFractions(),
				g.getColors(), targetCycleMethod, targetColorSpace,
				new AffineTransform());
	}
}
