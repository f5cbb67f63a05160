/*
 * Draws a BPMN gateway as a diamond filling the bounds plus two crossing bars: upright as a plus
 * for PARALLELL, and turned 45 degrees into an X for EXCLUDING. Shape 0 is the bordered diamond
 * and also serves as the outline; shapes 1 and 2 are the vertical and horizontal bars.
 * getShapeCount stores the bounds it receives, and getStroke reads them to choose the bar
 * thickness, so stroke choice depends on getShapeCount having run first with the current bounds.
 */
package se.pelrabex.bpmn.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;

public class GatewayDrawable implements Drawable {

	/**
	 * Last bounds passed to getShapeCount; while it is still null, getStroke uses the thick
	 * 3-pixel bar stroke.
	 */
	private Rectangle bounds;

	public enum Type {PARALLELL, EXCLUDING}

	private final Type type;

	public GatewayDrawable(final Type type) {
		this.type = type;
	}

	@Override
	public String getId() {
		return "bpmn-gateway-drawable";
	}

	@Override
	public boolean isPaintTransformable(PaintMode paintMode, int shapeIndex) {
		return false;
	}

	@Override
	public boolean hasShadow() {
		return false;
	}

	@Override
	public int getShapeCount(final Rectangle targetBounds) {
		this.bounds = targetBounds;
		return 3;
	}

	@Override
	public Shape getOutline(final Rectangle targetBounds) {
		return getShape(0, targetBounds);
	}

	@Override
	public Shape getShape(final int index, final Rectangle targetBounds) {
		if (index == 0) {
			GeneralPath result = new GeneralPath();
			// The vertices are the midpoints of the top, right, bottom and left edges; integer
			// division rounds odd sizes down.
			result.moveTo(targetBounds.x + (targetBounds.width / 2), targetBounds.y);
			result.lineTo(targetBounds.x + targetBounds.width, targetBounds.y + (targetBounds.height / 2));
			result.lineTo(targetBounds.x + (targetBounds.width / 2), targetBounds.y + targetBounds.height);
			result.lineTo(targetBounds.x, targetBounds.y + (targetBounds.height / 2));
			result.closePath();
			return result;
		} else {
			// A bar is at most 25 long and leaves at least 4 pixels on each side. The smaller
			// limit is used for both bars so they match. Example: 40 by 20 bounds give min(25, 32)
			// = 25 and min(25, 12) = 12, so both bars are 12 long.
			int lineWidth = Math.min(25, targetBounds.width - 8);
			int lineHeight = Math.min(25, targetBounds.height - 8);
			lineWidth = Math.min(lineWidth, lineHeight);
			lineHeight = Math.min(lineWidth, lineHeight);
			Shape shape;
			if (index == 1) {
				shape = new Line2D.Double(targetBounds.x + (targetBounds.width / 2),
						targetBounds.y + ((targetBounds.height - lineHeight) / 2),
						targetBounds.x + (targetBounds.width / 2),
						targetBounds.y + ((targetBounds.height + lineHeight) / 2));
			} else {
				shape = new Line2D.Double(targetBounds.x + ((targetBounds.width - lineWidth) / 2),
						targetBounds.y + (targetBounds.height / 2),
						targetBounds.x + ((targetBounds.width + lineWidth) / 2),
						targetBounds.y + (targetBounds.height / 2));
			}
			if (type == Type.EXCLUDING) {
				// Rotation is about the centre. The one-unit translation applies before the
				// rotation, so it moves the X by about 0.7 right and 0.7 down.
				AffineTransform rotate = AffineTransform.getRotateInstance(Math.PI / 4,
						targetBounds.x + (targetBounds.width / 2), targetBounds.y + (targetBounds.height / 2));
				rotate.translate(1, 0);
				shape = rotate.createTransformedShape(shape);
			}
			return shape;
		}
	}

	@Override
	public boolean isBorder(final int index) {
		return index == 0;
	}

	@Override
	public boolean isFillImage(final int index) {
		return false;
	}

	@Override
	public Paint getPaint(PaintMode paintMode, final int i, final Rectangle bounds) {
		// Only strokes get a colour; FILL returns null, so no fill paint comes from this drawable.
		switch (paintMode) {
		case STROKE:
			return Color.BLACK;
		default:
			return null;
		}
	}

	@Override
	public Stroke getStroke(final int index) {
		if (index == 0) {
			return new BasicStroke(1.0f);
		} else {
			// Bars turn thin when the smaller recorded side is under 30: 25 by 40 bounds give a
			// 1-pixel stroke, and 30 by 40 a 3-pixel one.
			if (bounds != null && Math.min(bounds.width, bounds.height) < 30) {
				return new BasicStroke(1.0f);
			} else {
				return new BasicStroke(3.0f);
			}
		}
	}

	@Override
	public BufferedImage getFillImage(final int index, MTLanguage lang) {
		return null;
	}

	@Override
	public boolean hasText(final int index) {
		return false;
	}

	@Override
	public String getText(final int index, MTLanguage lang) {
		return null;
	}

	@Override
	public Font getTextFont(final int index) {
		// Unlike AbstractDrawable this returns no font, matching hasText being false for every
		// index.
		return null;
	}

	@Override
	public TextDirection getTextDirection(final int index) {
		return TextDirection.HORIZONTAL;
	}

	@Override
	public TextHorizontalAlign getTextHorizontalAlign(final int index) {
		return TextHorizontalAlign.CENTER;
	}

	@Override
	public TextVerticalAlign getTextVerticalAlign(final int index) {
		return TextVerticalAlign.MIDDLE;
	}

}
