/*
 * Draws an activity as one bordered rounded rectangle with a black outline and white fill, and
 * lets settings on the optional vertex decide which paints may be transformed.
 */
package se.pelrabex.bpmn.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteVertex;

public class ActivityDrawable extends AbstractDrawable {

	/**
	 * Null when the factory builds a prototype or an icon, which turns every paint
	 * non-transformable.
	 */
	private final MTCompleteVertex vertex;

	public ActivityDrawable(final MTCompleteVertex vertex) {
		this.vertex = vertex;
	}

	@Override
	public int getShapeCount(final Rectangle targetBounds) {
		return 1;
	}

	@Override
	public Shape getShape(final int index, final Rectangle targetBounds) {
		// Corner arcs stay 10 wide and high whatever the bounds size, so small bounds look
		// rounder.
		double borderRadius = 10;
		return new RoundRectangle2D.Double(targetBounds.x, targetBounds.y, targetBounds.width, targetBounds.height, borderRadius, borderRadius);
	}

	@Override
	public Stroke getStroke(int index) {
		return new BasicStroke(1.0f);
	}

	@Override
	public Paint getPaint(PaintMode paintMode, final int shapeIndex, final Rectangle targetBounds) {
		switch (paintMode) {
		case STROKE:
			return Color.BLACK;
		case FILL:
			return Color.WHITE;
		default:
			return super.getPaint(paintMode, shapeIndex, targetBounds);
		}
	}

	@Override
	public boolean isBorder(final int index) {
		return true;
	}

	@Override
	public boolean isPaintTransformable(PaintMode paintMode, int shapeIndex) {
		// Without a vertex nothing is transformable; otherwise stroke, fill and text each depend
		// on whether the vertex has a border stroke, a colour transformer or a manual label
		// colour.
		if (vertex == null) {
			return false;
		}
		switch (paintMode) {
			case STROKE:
				return vertex.getBorderStroke() != null;
			case FILL:
				return vertex.getColorTransformer() != null;
			case TEXT:
				return vertex.isManualLabelColor();
			default:
				return false;
		}
	}

}
