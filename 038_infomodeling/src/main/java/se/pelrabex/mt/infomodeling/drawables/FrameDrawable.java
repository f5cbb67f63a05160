/*
 * Draws a frame as one white rectangle with a dashed black border and no text. The vertex is
 * optional, is set after construction, and only makes the id specific.
 */
package se.pelrabex.mt.infomodeling.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;

import se.pelrabex.extensions.store.MTCompleteVertex;

public class FrameDrawable extends AbstractDrawable {

	/**
	 * Dash pattern of 5 pixels drawn, then 5 skipped, used for the single shape.
	 */
	private final BasicStroke stroke = new BasicStroke(1.0f,
			BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[] {
					5.0f, 5.0f }, 0.0f);

	private MTCompleteVertex vertex;

	public void setVertex(final MTCompleteVertex vertex) {
		this.vertex = vertex;
	}

	@Override
	public String getId() {
		String id = "frame-drawable";

		// Calling setVertex later changes the returned id from frame-drawable to
		// frame-drawable-<uuid>.
		if (this.vertex != null)
			id += "-" + this.vertex.getUUID();

		return id;
	}

	@Override
	public Shape getShape(final int shapeId, final Rectangle bounds) {
		return bounds;
	}

	@Override
	public int getShapeCount(final Rectangle bounds) {
		return 1;
	}

	@Override
	public java.awt.Stroke getStroke(final int shapeId) {
		return this.stroke;
	}

	@Override
	public boolean isPaintTransformable(final PaintMode paintMode,
			final int shapeId) {
		return paintMode == PaintMode.FILL;
	}

	@Override
	public java.awt.Paint getPaint(final PaintMode paintMode,
			final int shapeId, final Rectangle bounds) {
		if (paintMode == PaintMode.STROKE)
			return Color.BLACK;
		else if (paintMode == PaintMode.FILL)
			return Color.WHITE;

		return null;
	}
}
