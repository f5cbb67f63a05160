/*
 * Collects drawing state (transform, fill and stroke paints, stroke, opacities) set through the
 * setters, and on each createShape call snapshots the current transform, paints and stroke into a
 * new DrawablePart appended to the parts list. State must therefore be set before the shape that
 * should use it is created.
 */
package se.pelrabex.mt.drawable.svg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

public class DrawContext {

	private AffineTransform transf = new AffineTransform();

	private float fillOpacity = 1.0f;

	private float strokeOpacity = 1.0f;

	private Paint fillPaint = Color.BLACK;

	private Paint strokePaint = Color.BLACK;

	private BasicStroke stroke = new BasicStroke(1.0f);

	/**
	 * Live list handed out by getParts, in createShape call order.
	 */
	private List<DrawablePart> parts = new ArrayList<DrawablePart>();

	public AffineTransform getTransform() {
		return transf;
	}

	public void setTransform(AffineTransform transf) {
		this.transf = transf;
	}

	public float getFillOpacity() {
		return fillOpacity;
	}

	public void setFillOpacity(float opacity) {
		fillOpacity = opacity;
	}

	public float getStrokeOpacity() {
		return strokeOpacity;
	}

	public void setStrokeOpacity(float opacity) {
		strokeOpacity = opacity;
	}

	public void setStroke(BasicStroke stroke) {
		this.stroke = stroke;
	}

	public BasicStroke getStroke() {
		return stroke;
	}

	public void setFillPaint(Paint p) {
		fillPaint = p;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public void setStrokePaint(Paint p) {
		strokePaint = p;
	}

	public Paint getStrokePaint() {
		return strokePaint;
	}

	/**
	 * The transform and paints are applied inside the DrawablePart constructor, so changing them
	 * afterwards leaves this part unaffected.
	 */
	public void createShape(final Shape shape, final boolean isOutline,
			final boolean isBorder, final boolean isColorTransformable) {
		parts.add(new DrawablePart(shape, fillPaint, strokePaint, stroke,
				isOutline, isBorder, isColorTransformable, transf));
	}

	public List<DrawablePart> getParts() {
		return parts;
	}
}
