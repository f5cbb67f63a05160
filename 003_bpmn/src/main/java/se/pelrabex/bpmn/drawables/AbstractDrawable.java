/*
 * Supplies default answers for every Drawable query so subclasses override only what differs. By
 * default a drawable has no shapes, uses the target bounds as outline and shape, and has no
 * borders, fill images or text. It paints text black and returns null paint for other modes, keeps
 * one 1-pixel stroke and one 12-point plain font per instance, centres text horizontally and
 * vertically, and reports every paint as transformable.
 */
package se.pelrabex.bpmn.drawables;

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

public abstract class AbstractDrawable implements Drawable {

	/**
	 * A random double scaled up to the double range and printed in hex, so uniqueness between
	 * instances rests on chance; subclasses such as CoreSymbolDrawable override getId with a fixed
	 * string instead.
	 */
	private final String id = Double.toHexString(Math.random() * Double.MAX_VALUE);
	private final Stroke stroke = new BasicStroke(1.0f);
	private final Font font = new Font("Arial", Font.PLAIN, 12);

	protected AbstractDrawable() {
		// NOOP
	}

	/**
	 * Unrelated to getId: truncates a random fraction of Long.MAX_VALUE to a non-negative long and
	 * prints it in base 16, so the result has no fixed length.
	 */
	static public String getRandomId() {
		long id = (long) (Math.random() * Long.MAX_VALUE);
		return Long.toString(id, 16);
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
	public int getShapeCount(final Rectangle targetBounds) {
		return 0;
	}

	@Override
	public Shape getOutline(final Rectangle targetBounds) {
		return targetBounds;
	}

	@Override
	public Shape getShape(final int index, final Rectangle targetBounds) {
		return targetBounds;
	}

	@Override
	public boolean isBorder(final int index) {
		return false;
	}

	@Override
	public boolean isFillImage(final int index) {
		return false;
	}

	@Override
	public Paint getPaint(PaintMode paintMode, final int i, final Rectangle bounds) {
		// Only TEXT gets a colour here; FILL, STROKE and any other mode return null unless a
		// subclass overrides this.
		switch (paintMode) {
		case TEXT:
			return Color.BLACK;
		default:
			return null;
		}
	}

	@Override
	public Stroke getStroke(final int index) {
		return this.stroke;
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
		return this.font;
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

	@Override
	public boolean isPaintTransformable(PaintMode paintMode, int shapeIndex) {
		return true;
	}

}
