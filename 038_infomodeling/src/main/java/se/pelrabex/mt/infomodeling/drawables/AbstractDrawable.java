/*
 * Base for drawables, with a default for every Drawable method: no shapes, no text, no shadow or
 * fill image, the bounds as outline and shape, a one-pixel stroke, and black only for text paint.
 * Subclasses override the methods that give them shapes and text, and reuse the stroke and font
 * objects made once per instance.
 */
package se.pelrabex.mt.infomodeling.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * With sensible defaults for some of the Drawable methods.
 * 
 */
public abstract class AbstractDrawable implements Drawable {

	private final String id;
	private final Stroke stroke;
	private final Font font;

	protected AbstractDrawable() {
		// Each instance gets an id from a random double scaled by Double.MAX_VALUE and written as
		// a hex float string. The subclasses shown here override getId with their own scheme.
		this.id = Double.toHexString(Math.random() * Double.MAX_VALUE);
		this.stroke = new BasicStroke(1);
		this.font = new Font("Arial", Font.PLAIN, 12);
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public boolean hasShadow() {
		return false;
	}

	@Override
	public int getShapeCount(final Rectangle bounds) {
		return 0;
	}

	@Override
	public java.awt.Shape getOutline(final Rectangle bounds) {
		return bounds;
	}

	@Override
	public java.awt.Shape getShape(final int shapeId, final Rectangle bounds) {
		return bounds;
	}

	@Override
	public boolean isBorder(final int shapeId) {
		return false;
	}

	@Override
	public boolean isFillImage(final int shapeId) {
		return false;
	}

	@Override
	public boolean isPaintTransformable(final PaintMode paintMode,
			final int shapeId) {
		return true;
	}

	@Override
	public java.awt.Paint getPaint(final PaintMode paintMode,
			final int shapeId, final Rectangle bounds) {
		// Only TEXT gets a paint here; FILL and STROKE return null, so a subclass that draws
		// shapes must supply its own colors.
		if (paintMode == PaintMode.TEXT)
			return Color.BLACK;

		return null;
	}

	@Override
	public java.awt.Stroke getStroke(final int shapeId) {
		return this.stroke;
	}

	@Override
	public BufferedImage getFillImage(final int shapeId, final MTLanguage lang) {
		return null;
	}

	@Override
	public boolean hasText(final int textId) {
		return false;
	}

	@Override
	public String getText(final int textId, final MTLanguage lang) {
		return null;
	}

	@Override
	public Font getTextFont(final int textId) {
		return this.font;
	}

	@Override
	public TextDirection getTextDirection(final int textId) {
		return TextDirection.HORIZONTAL;
	}

	@Override
	public TextHorizontalAlign getTextHorizontalAlign(final int textId) {
		return TextHorizontalAlign.CENTER;
	}

	@Override
	public TextVerticalAlign getTextVerticalAlign(final int textId) {
		return TextVerticalAlign.MIDDLE;
	}
}
