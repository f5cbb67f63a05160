/*
 * Draws an area symbol as a white, black-bordered rectangle with a bordered label box in its
 * top-left corner that holds the uppercased title. Shape 0 is the full bounds. Shapes 1 and 2 are
 * the same label box: 1 carries the black stroke and 2 the text. The box is sized with font
 * metrics from an offscreen graphics context made once in the constructor. Without a vertex the
 * title is the localized AreaDrawable.title string.
 */
package se.pelrabex.mt.infomodeling.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.infomodeling.Babel;

public class AreaDrawable extends AbstractDrawable {

	private final MTCompleteVertex vertex;
	private final Graphics2D g2;

	public AreaDrawable(final MTCompleteVertex vertex) {
		super();
		this.vertex = vertex;
		{
			final BufferedImage img = new BufferedImage(1, 1,
					BufferedImage.TYPE_INT_ARGB);
			this.g2 = img.createGraphics();
		}
	}

	public AreaDrawable() {
		this(null);
	}

	@Override
	public java.awt.Paint getPaint(final PaintMode paintMode, final int shapeId, final Rectangle bounds) {
		switch (paintMode) {
		case FILL:
			if (shapeId == 0)
				return Color.WHITE;
			else
				return null;
		case STROKE:
			if (shapeId == 0 || shapeId == 1)
				return Color.BLACK;
			else
				return null;
		case TEXT:
			if (this.vertex != null)
				return this.vertex.getLabelColor();
			else
				return Color.BLACK;
		default:
			return null;
		}
	}

	@Override
	public boolean isPaintTransformable(final PaintMode paintMode,
			final int shapeId) {
		// Only the white fill of the outer rectangle may be transformed; strokes and text keep
		// their paint as given.
		return paintMode == PaintMode.FILL && shapeId == 0;
	}

	@Override
	public String getId() {
		String id = "area-drawable";

		if (this.vertex != null)
			id += "-" + this.vertex.getUUID();

		return id;
	}

	@Override
	public java.awt.Shape getShape(final int shapeId, final Rectangle bounds) {
		if (shapeId == 0)
			return bounds;
		else
			return this.getTextBounds(bounds);
	}

	@Override
	public int getShapeCount(final Rectangle bounds) {
		return 3;
	}

	@Override
	public java.awt.Stroke getStroke(final int shapeId) {
		if (shapeId == 0 || shapeId == 1)
			return new BasicStroke(1);
		else
			return null;
	}

	@Override
	public String getText(final int textId, final MTLanguage lang) {
		return this.getTitle(lang);
	}

	@Override
	public TextDirection getTextDirection(final int textId) {
		return TextDirection.HORIZONTAL;
	}

	@Override
	public Font getTextFont(final int textId) {
		return (this.vertex == null) ? new Font("Arial", Font.PLAIN, 12): this.vertex.getLabelFont();
	}
	
	@Override
	public TextHorizontalAlign getTextHorizontalAlign(final int textId) {
		return TextHorizontalAlign.CENTER;
	}

	@Override
	public TextVerticalAlign getTextVerticalAlign(final int textId) {
		return TextVerticalAlign.MIDDLE;
	}

	@Override
	public boolean hasText(final int textId) {
		return textId == 2;
	}

	private String getTitle() {
		return (this.vertex == null) ? Babel.getInstance().getString(
				"AreaDrawable.title").toUpperCase() : this.vertex.getSymbol()
				.getTitle().toUpperCase();
	}

	private String getTitle(final MTLanguage language) {
		return (this.vertex == null) ? Babel.getInstance().getString(
				"AreaDrawable.title").toUpperCase() : this.vertex.getSymbol()
				.getTitle(language).toUpperCase();
	}

	/**
	 * Width and height are the text size plus 5, capped at the bounds. A title 60 wide with a
	 * 15-pixel line height, in 200 by 100 bounds, gives a 65 by 20 box at the top-left corner. The
	 * title is measured without a language argument, in the font used for text id 2.
	 */
	private Rectangle getTextBounds(final Rectangle bounds) {
		final String s = this.getTitle();
		
		final FontMetrics fm = this.g2.getFontMetrics(this.getTextFont(2));
		final int PADDING = 5;
		final int width = Math.min(bounds.width,
				fm.stringWidth(s) + PADDING);
		final int height = Math.min(bounds.height, fm.getHeight() + PADDING);
		return new Rectangle(bounds.x, bounds.y, width, height);
	}
}
