/*
 * Supplies neutral Drawable defaults for subclasses to override: no shapes, shadow, border, fill
 * image or text, with the outline and shapes equal to the given bounds, and black, centred,
 * horizontal text in one per-instance font and 1-pixel stroke.
 */
package se.pelrabex.core.alt.drawables;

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
	 * Fixed per instance: a random double in [0, Double.MAX_VALUE) written as a hexadecimal
	 * floating-point string.
	 */
	private String id = Double.toHexString(Math.random() * Double.MAX_VALUE);

	private Stroke stroke = new BasicStroke(1);

	private Font font = new Font("Arial", Font.PLAIN, 12);

	protected AbstractDrawable() {
	}

	/**
	 * Scales Math.random() in [0, 1) up to Long.MAX_VALUE and prints it in base 16, so no sign
	 * appears; 0.5 gives 2^62, printed as 4000000000000000.
	 */
	public static String getRandomId() {
		long id = (long) (Math.random() * 9223372036854775807L);
		return Long.toString(id, 16);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean hasShadow() {
		return false;
	}

	@Override
	public int getShapeCount(Rectangle bounds) {
		return 0;
	}

	/**
	 * Returns the bounds rectangle itself, not a copy.
	 */
	@Override
	public Shape getOutline(Rectangle bounds) {
		return bounds;
	}

	@Override
	public Shape getShape(int shapeIndex, Rectangle bounds) {
		return bounds;
	}

	@Override
	public boolean isBorder(int shapeIndex) {
		return false;
	}

	@Override
	public boolean isFillImage(int shapeIndex) {
		return false;
	}

    @Override
    public Paint getPaint(PaintMode paintMode, int shapeIndex, Rectangle bounds) {
        // Only TEXT gets a paint; FILL, STROKE and any mode reaching the last return give null.
        switch (paintMode) {
        	case FILL:
        		return null;
            case STROKE:
                return null;
            case TEXT:
                return Color.BLACK;
        }
        return null;
    }
	
	/**
	 * The same Stroke object is returned for every index.
	 */
	@Override
	public Stroke getStroke(int shapeIndex) {
		return stroke;
	}

	@Override
	public BufferedImage getFillImage(int shapeIndex, MTLanguage language) {
		return null;
	}

	@Override
	public boolean hasText(int shapeIndex) {
		return false;
	}

	@Override
	public String getText(int shapeIndex, MTLanguage language) {
		return null;
	}

	@Override
	public Font getTextFont(int shapeIndex) {
		return font;
	}

	@Override
	public TextDirection getTextDirection(int shapeIndex) {
		return TextDirection.HORIZONTAL;
	}

	@Override
	public TextHorizontalAlign getTextHorizontalAlign(int shapeIndex) {
		return TextHorizontalAlign.CENTER;
	}

	@Override
	public TextVerticalAlign getTextVerticalAlign(int shapeIndex) {
		return TextVerticalAlign.MIDDLE;
	}
}
