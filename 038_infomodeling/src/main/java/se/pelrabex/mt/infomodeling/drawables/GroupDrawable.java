/*
 * Draws a group symbol as a white, black-bordered rectangle with its uppercased title in an
 * unbordered label box at the top-left corner. Shape 0 is the full bounds, and shape 1 is the
 * label box, which is also the only text shape. The box is sized with font metrics from an
 * offscreen graphics context made in the constructor. Without a vertex the title is the localized
 * GroupDrawable.title string.
 */
package se.pelrabex.mt.infomodeling.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.infomodeling.Babel;

public class GroupDrawable extends AbstractDrawable {

	private final MTCompleteVertex vertex;
	private final Graphics2D g2;

	public GroupDrawable(final MTCompleteVertex vertex) {
		super();
		this.vertex = vertex;
		{
			final BufferedImage img = new BufferedImage(1, 1,
					BufferedImage.TYPE_INT_ARGB);
			this.g2 = img.createGraphics();
		}
	}

	public GroupDrawable() {
		this(null);
	}

	@Override
	public Paint getPaint(final PaintMode paintMode, final int shapeId, final Rectangle bounds) {
		switch (paintMode) {
		case FILL:
			if (shapeId == 0)
				return Color.WHITE;
			else
				return null;
		case STROKE:
			return (shapeId == 0) ? Color.BLACK : null;
		case TEXT:
			// Without a vertex the text paint is null, unlike the black used by the base class.
			return (this.vertex == null) ? null : this.vertex.getLabelColor();
		default:
			return null;
		}
	}

	@Override
	public boolean isPaintTransformable(final PaintMode paintMode,
			final int shapeId) {
		return paintMode == PaintMode.FILL && shapeId == 0;
	}

	@Override
	public String getId() {
		String id = "group-drawable";

		if (this.vertex != null)
			id += "-" + this.vertex.getUUID();

		return id;
	}

	@Override
	public Shape getShape(final int shapeId, final Rectangle bounds) {
		return (shapeId == 0) ? bounds : this.getTextBounds(bounds);
	}

	@Override
	public int getShapeCount(final Rectangle bounds) {
		return 2;
	}

	@Override
	public Stroke getStroke(final int shapeId) {
		// Only the outer rectangle is stroked, so the label box has no border of its own.
		return (shapeId == 0) ? new BasicStroke(1) : null;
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
		return textId == 1;
	}

	private String getTitle(final MTLanguage language) {
		return (this.vertex == null) ? Babel.getInstance().getString(
				"GroupDrawable.title").toUpperCase() : this.vertex.getSymbol()
				.getTitle(language).toUpperCase();
	}

	private String getTitle() {
		return (this.vertex == null) ? Babel.getInstance().getString(
				"GroupDrawable.title").toUpperCase() : this.vertex.getSymbol()
				.getTitle().toUpperCase();
	}
	
	/**
	 * The box is the text size plus 10, capped at the bounds. A title 60 wide with a 15-pixel line
	 * height, in 200 by 100 bounds, gives 70 by 25, while bounds only 50 wide clip the width to
	 * 50. The title is measured without a language argument, in the label font, since getTextFont
	 * ignores its id.
	 */
	private Rectangle getTextBounds(final Rectangle bounds) {
		final String s = this.getTitle();
		
		final FontMetrics fm = this.g2.getFontMetrics(this.getTextFont(2));
		final int PADDING = 10;
		final int width = Math.min(bounds.width,
				fm.stringWidth(s) + PADDING);
		final int height = Math.min(bounds.height, fm.getHeight() + PADDING);
		return new Rectangle(bounds.x, bounds.y, width, height);
	}
}
