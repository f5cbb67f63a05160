/*
 * Describes a swimlane prototype as two shapes drawn over the same bounds. Shape 0 is the whole
 * rectangle, stroked with a gray dashed line and never filled. Shape 1 is a header strip, filled
 * light and stroked with a solid border. The strip runs down the left edge when the bounds are
 * wider than tall, and across the top otherwise. getShape, getStroke and getPaint all pick their
 * result by the same shape index, and no shape carries text, an image or a shadow.
 */
package se.pelrabex.swimlane.drawable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Drawable for swimlane prototypes: a dashed border and a header.
 *
 */
public class SwimlanePrototypeDrawable implements Drawable {

	@Override
	public boolean isPaintTransformable(PaintMode paintMode, int shape) {
		return false;
	}

	@Override
	public BufferedImage getFillImage(int shape, MTLanguage language) {
		return null;
	}

	private static final int SHAPE_COUNT = 2;

	/**
	 * Shape indices; getShape and getStroke test the literals 0 and 1, so these values must stay
	 * in step with those tests.
	 */
	private static final int SHAPE_DASHED_BORDER = 0;
	private static final int SHAPE_HEADER = 1;

	/**
	 * Width 1 and dash array {2}, so the line runs 2 px drawn then 2 px gap, starting at phase 0.
	 */
	private static final Stroke DASHED_STROKE = new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1f, new float[] { 2f }, 0f);
	private static final Stroke SIMPLE_STROKE = new BasicStroke(1f);

	private static final Color DASHED_BORDER_COLOR = Color.GRAY;
	private static final Color HEADER_FILL_COLOR = new Color(0xF5F4F2);
	private static final Color BORDER_COLOR = new Color(0x9A9A98);

	/**
	 * Header thickness in pixels: the strip's width when the bounds are horizontal, and its height
	 * otherwise.
	 */
	private static final int HEADER_SIZE = 30;

	@Override
	public Paint getPaint(PaintMode paintMode, int shape, Rectangle bounds) {
		// Only the header gets a fill, so the dashed border shape stays transparent; any mode or
		// index not matched falls through to null.
		switch (paintMode) {
		case FILL:
			if (shape == SHAPE_HEADER) {
				return HEADER_FILL_COLOR;
			}
			break;
		case STROKE:
			if (shape == SHAPE_DASHED_BORDER) {
				return DASHED_BORDER_COLOR;
			}

			if (shape == SHAPE_HEADER) {
				return BORDER_COLOR;
			}
			break;
		}
		return null;
	}

	@Override
	public String getId() {
		return "vertex_swimlane_prototype";
	}

	@Override
	public Shape getOutline(Rectangle bounds) {
		return bounds;
	}

	@Override
	public Shape getShape(int shape, Rectangle bounds) {
		if (shape == 0) {
			return bounds;
		}
		if (shape == 1) {
			return getHeaderBounds(bounds);
		}

		return null;
	}

	@Override
	public int getShapeCount(Rectangle bounds) {
		return SHAPE_COUNT;
	}

	@Override
	public Stroke getStroke(int shape) {
		if (shape == 0) {
			return DASHED_STROKE;
		}
		if (shape == 1) {
			return SIMPLE_STROKE;
		}
		// Any index other than 0 gets the solid stroke, while getShape returns null for the same
		// index.
		return SIMPLE_STROKE;
	}

	@Override
	public String getText(int shape, MTLanguage language) {
		return null;
	}

	@Override
	public Font getTextFont(int shape) {
		return null;
	}

	@Override
	public TextDirection getTextDirection(int shape) {
		return null;
	}

	@Override
	public TextHorizontalAlign getTextHorizontalAlign(int shape) {
		return TextHorizontalAlign.LEFT;
	}

	@Override
	public TextVerticalAlign getTextVerticalAlign(int shape) {
		return TextVerticalAlign.MIDDLE;
	}

	@Override
	public boolean hasShadow() {
		return false;
	}

	@Override
	public boolean hasText(int shape) {
		return false;
	}

	@Override
	public boolean isBorder(int shape) {
		return false;
	}

	@Override
	public boolean isFillImage(int shape) {
		return false;
	}

	private boolean isHorizontal(Rectangle bounds) {
		// Square bounds count as vertical, because equal width and height give false.
		return bounds.width > bounds.height;
	}

	/**
	 * Example: bounds (10,20,550,180) are horizontal and give a left strip (10,20,30,180); bounds
	 * (0,0,180,550) give a top strip (0,0,180,30).
	 */
	private Rectangle getHeaderBounds(Rectangle bounds) {
		if (isHorizontal(bounds)) {
			return new Rectangle(bounds.x, bounds.y, HEADER_SIZE, bounds.height);
		}
		return new Rectangle(bounds.x, bounds.y, bounds.width, HEADER_SIZE);
	}
}
