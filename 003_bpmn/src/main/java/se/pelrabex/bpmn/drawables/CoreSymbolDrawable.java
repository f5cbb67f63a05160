/*
 * Draws a generic symbol as two shapes: a white rounded rectangle with a black stroke, and a
 * 16-pixel icon near the top-left corner filled from an image. The image is rendered once in the
 * constructor from the icon factory's icon for the symbol variant, and getFillImage returns it for
 * the icon shape on every paint.
 */
package se.pelrabex.bpmn.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.SymbolVariant;

public class CoreSymbolDrawable extends AbstractDrawable {

	/**
	 * Shape indexes that getShape, getPaint, getStroke, getFillImage and isFillImage all switch
	 * on: 0 is the background, 1 the icon.
	 */
	private static final int SHAPE_COUNT = 2;
	private static final int SHAPE_BACKGROUND = 0;
	private static final int SHAPE_ICON = 1;

	/**
	 * The icon is drawn 16 by 16, offset 4 right and 1 down from the top-left of the bounds.
	 */
	private static final int ICON_SIZE = 16;
	private static final int ICON_LEFT = 4;
	private static final int ICON_TOP = 1;

	private MTCompleteVertex vertex;
	private BufferedImage iconImage;

	public CoreSymbolDrawable(final SymbolVariant variant, final DrawableIconFactory diF) {
		createIcon(variant, diF);
	}

	@Override
	public BufferedImage getFillImage(final int index, MTLanguage lang) {
		switch (index) {
			case SHAPE_ICON:
				return this.iconImage;
			case SHAPE_BACKGROUND:
			default:
				return null;
		}
	}

	@Override
	public Paint getPaint(PaintMode paintMode, final int i, final Rectangle bounds) {
		switch (paintMode) {
		case FILL:
			switch (i) {
			case SHAPE_BACKGROUND:
				return Color.WHITE;
			default:
				return null;
			}
		case STROKE:
			switch (i) {
			case SHAPE_BACKGROUND:
				return Color.BLACK;
			default:
				return null;
			}
		case TEXT:
			if (vertex != null && vertex.getLabelColor() != null) {
				return vertex.getLabelColor();
			}
			return Color.BLACK;
		default:
			return null;
		}
	}

	@Override
	public boolean isPaintTransformable(PaintMode paintMode, int shapeIndex) {
		return false;
	}

	@Override
	public String getId() {
		return "bpmn-core-symbol-drawable";
	}

	@Override
	public Shape getOutline(final Rectangle targetBounds) {
		return targetBounds;
	}

	@Override
	public Shape getShape(final int index, final Rectangle targetBounds) {
		switch (index) {
		case SHAPE_BACKGROUND:
			double borderRadius = 10;
			return new RoundRectangle2D.Double(targetBounds.x, targetBounds.y, targetBounds.width, targetBounds.height,
					borderRadius, borderRadius);
		case SHAPE_ICON:
			// Example: bounds at (100, 50) give an icon rectangle at (104, 51), 16 by 16, whatever
			// the size of the bounds.
			return new Rectangle(targetBounds.x + ICON_LEFT, targetBounds.y + ICON_TOP, ICON_SIZE, ICON_SIZE);
		default:
			return null;
		}
	}

	@Override
	public int getShapeCount(final Rectangle targetBounds) {
		return SHAPE_COUNT;
	}

	@Override
	public Stroke getStroke(final int index) {
		// Only the background has a stroke; the icon shape gets null.
		switch (index) {
		case SHAPE_BACKGROUND:
			return new BasicStroke(1.0f);
		default:
			return null;
		}
	}

	@Override
	public boolean isBorder(final int index) {
		return false;
	}

	@Override
	public boolean isFillImage(final int index) {
		return index == SHAPE_ICON;
	}

	private void createIcon(final SymbolVariant variant, final DrawableIconFactory diF) {
		// ARGB keeps pixels the icon leaves unpainted transparent. diF is dereferenced without a
		// check, and the graphics context is released after the single paint.
		iconImage = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
		Icon icon = diF.createDrawableIcon(variant, new Dimension(ICON_SIZE, ICON_SIZE));
		Graphics2D g2 = iconImage.createGraphics();
		icon.paintIcon(null, g2, 0, 0);
		g2.dispose();
	}

}
