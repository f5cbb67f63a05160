/*
 * Presents a list of parts as an indexed drawable. Each per-index method that delegates looks up
 * parts.get(index), and geometry and paints come back scaled from the unit square into the
 * caller's bounds. Parts supply no text or images, so those methods return false or null. An index
 * outside the list makes the delegating methods throw IndexOutOfBoundsException, except getPaint.
 */
package se.pelrabex.mt.drawable.svg;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.drawable.AbstractDrawable;

public class SVGDrawable extends AbstractDrawable {

	private static final Logger LOG = Logger.getLogger(SVGDrawable.class
			.getName());

	/**
	 * Held by reference, not copied; shape indices are positions in this list.
	 */
	private List<DrawablePart> parts;

	private DrawablePart outline;

	public SVGDrawable(final List<DrawablePart> parts,
			final DrawablePart outline, final double originalScale) {
		this.parts = parts;
		this.outline = outline;
	}

	public boolean isPaintTransformable(final Drawable.PaintMode paintMode,
			final int index) {
		// paintMode is ignored: fill and stroke share one flag per part.
		return parts.get(index).isColorTransformable();
	}

	@Override
	public Paint getPaint(final Drawable.PaintMode paintMode, final int index,
			final Rectangle bounds) {
		// Any failure, including an unknown paint type, a bad index or a null paintMode, is logged
		// at SEVERE and yields null instead of propagating.
		try {
			switch (paintMode) {
			case FILL:
				return parts.get(index).getFillPaint(bounds);
			case STROKE:
				return parts.get(index).getStrokePaint(bounds);
			case TEXT:
				// No text for SVG
				return null;
			default:
				return null;
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "Failed to create paint in SVG", ex);
			return null;
		}
	}

	@Override
	public boolean hasShadow() {
		return true;
	}

	@Override
	public int getShapeCount(final Rectangle bounds) {
		// Bounds do not affect the count, which is the number of parts left after the factory
		// removed outline parts.
		return parts.size();
	}

	@Override
	public Shape getOutline(final Rectangle bounds) {
		// The factory leaves the outline unset when given an empty part list; the bounds stand in.
		if (outline == null) {
			return bounds;
		}
		// Scaled into bounds like any other part shape.
		return outline.getShape(bounds);
	}

	@Override
	public Shape getShape(final int index, final Rectangle bounds) {
		return parts.get(index).getShape(bounds);
	}

	@Override
	public boolean isBorder(final int index) {
		return parts.get(index).isBorder();
	}

	@Override
	public boolean isFillImage(final int index) {
		return false;
	}

	@Override
	public Stroke getStroke(final int index) {
		return parts.get(index).getStroke();
	}

	@Override
	public BufferedImage getFillImage(final int index, final MTLanguage lang) {
		return null;
	}

	@Override
	public boolean hasText(final int index) {
		return false;
	}

	@Override
	public String getText(final int index, final MTLanguage lang) {
		return null;
	}

	@Override
	public Font getTextFont(final int index) {
		return null;
	}

	@Override
	public Drawable.TextDirection getTextDirection(final int index) {
		return null;
	}

	@Override
	public Drawable.TextHorizontalAlign getTextHorizontalAlign(final int index) {
		return null;
	}

	@Override
	public Drawable.TextVerticalAlign getTextVerticalAlign(final int index) {
		return null;
	}
}
