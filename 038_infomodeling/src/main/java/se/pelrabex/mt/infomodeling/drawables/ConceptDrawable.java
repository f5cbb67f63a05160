/*
 * Draws a concept symbol as a white rectangle with a gray border, a 16-pixel type icon near its
 * top-left corner, and the symbol's title centered. When the definition is shown, the title
 * shrinks to a strip over the top 30 percent, and the entity's definition text fills an inset area
 * below it. The vertex's plugin data, cast to InfoEntity, supplies that definition. The icon image
 * is painted once at construction.
 */
package se.pelrabex.mt.infomodeling.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.infomodeling.storage.InfoEntity;

/**
 * Shapes are BOUNDS, TITLE, ICON and, when the definition is shown, DEFINITION, as a title strip
 * over a definition area. The variant-only constructor leaves vertex and entity null, so
 * getTextFont and the TITLE text paint fall back to defaults without a vertex.
 */
public class ConceptDrawable implements Drawable {

	private static final int BOUNDS = 0;
	private static final int TITLE = 1;
	private static final int ICON = 2;
	private static final int DEFINITION = 3;
	private static final int ICON_SIZE = 16;
	private static final int ICON_INSET = 5;

	private MTCompleteVertex vertex;
	private BufferedImage iconImage;
	private InfoEntity entity;
	private boolean drawDefinition;
	private boolean drawObjectTypes;

	/**
	 * Needs a non-null vertex whose symbol's plugin data for dataProvider is an InfoEntity.
	 * drawObjectTypes is assigned before createIcon because createIcon reads it.
	 */
	public ConceptDrawable(final MTCompleteVertex vertex,
			final MTDataProvider dataProvider,
			final DrawableIconFactory iconFactory, final boolean drawObjectTypes) {
		this.vertex = vertex;
		this.drawObjectTypes = drawObjectTypes;
		this.entity = (InfoEntity) vertex.getSymbol().getPluginData(
				dataProvider);

		this.createIcon(vertex.getSymbol().getVariant(), iconFactory);
	}

	public ConceptDrawable(final SymbolVariant variant,
			final DrawableIconFactory iconFactory, final boolean drawObjectTypes) {
		this.drawObjectTypes = drawObjectTypes;
		this.createIcon(variant, iconFactory);
	}

	public void setDrawDefinition(final boolean drawDefinition) {
		// The definition can only be switched on when an entity exists, so with the variant-only
		// constructor it stays off whatever is passed.
		this.drawDefinition = drawDefinition && this.entity != null;
	}

	@Override
	public String getId() {
		String id = "concept-drawable";

		if (this.vertex != null)
			id += "-" + this.vertex.getUUID();

		return id;
	}

	@Override
	public boolean isPaintTransformable(final PaintMode paintMode,
			final int shapeId) {
		// Only the title's fill and text paints may be transformed; the border stroke and the
		// definition text keep their colors.
		return (paintMode == PaintMode.FILL || paintMode == PaintMode.TEXT)
				&& shapeId == TITLE;
	}

	@Override
	public boolean hasShadow() {
		return true;
	}

	@Override
	public int getShapeCount(final Rectangle bounds) {
		// Bounds, title and icon are always counted; the definition shape is added only when a
		// vertex exists and the definition is switched on.
		int count = 3;
		if (this.vertex != null && this.drawDefinition)
			++count;

		return count;
	}

	@Override
	public java.awt.Shape getOutline(final Rectangle bounds) {
		return bounds;
	}

	@Override
	public java.awt.Shape getShape(final int shapeId, final Rectangle bounds) {
		if (shapeId == BOUNDS)
			return bounds;
		else {
			// Example with bounds y=10 and height 100: middle is 40, so the title strip is 30
			// high. The icon sits at y=17, centered in that strip. The definition area starts at
			// y=40, is inset 3 on each side, and is 68 high after the 2-pixel bottom inset.
			final float TITLE_RATIO = 0.3f;
			final int middle = (int) (bounds.y + TITLE_RATIO * bounds.height);
			// Without the definition, the title covers the whole bounds and the icon sits 5 pixels
			// in from the top-left corner.
			if (shapeId == TITLE)
				return (this.drawDefinition) ? new Rectangle(bounds.x,
						bounds.y, bounds.width, middle - bounds.y) : bounds;
			else if (shapeId == ICON)
				return (this.drawDefinition) ? new Rectangle(bounds.x
						+ ConceptDrawable.ICON_INSET, bounds.y + (middle
						- bounds.y - ConceptDrawable.ICON_SIZE) / 2,
						ConceptDrawable.ICON_SIZE, ConceptDrawable.ICON_SIZE)
						: new Rectangle(bounds.x + ConceptDrawable.ICON_INSET,
								bounds.y + ConceptDrawable.ICON_INSET,
								ConceptDrawable.ICON_SIZE,
								ConceptDrawable.ICON_SIZE);
			else {
				final Insets insets = new Insets(2, 3, 2, 3);
				return new Rectangle(bounds.x + insets.left, middle, bounds.width
						- insets.left - insets.right, bounds.y + bounds.height - middle
						- insets.bottom);
			}
		}
	}

	@Override
	public boolean isBorder(final int shapeId) {
		return false;
	}

	@Override
	public boolean isFillImage(final int shapeId) {
		return shapeId == ICON;
	}

	@Override
	public java.awt.Paint getPaint(final PaintMode paintMode,
			final int shapeId, final Rectangle bounds) {
		switch (paintMode) {
		case FILL:
			if (shapeId == BOUNDS || shapeId == TITLE)
				return Color.WHITE;
			else
				return null;
		case STROKE:
			if (shapeId == BOUNDS || shapeId == TITLE)
				return new Color(180, 180, 180);
			else
				return null;
		case TEXT:
			// The title takes the vertex label color (black without a vertex) and the definition is black.
			if (shapeId == TITLE)
				return (this.vertex == null) ? Color.BLACK : this.vertex.getLabelColor();
			else
				return Color.BLACK;
		default:
			return null;
		}
	}

	@Override
	public java.awt.Stroke getStroke(final int shapeId) {
		if (shapeId == ConceptDrawable.BOUNDS || shapeId == ConceptDrawable.TITLE)
			return new BasicStroke(1);
		else
			return null;
	}

	@Override
	public BufferedImage getFillImage(final int shapeId, final MTLanguage lang) {
		// Returns the same image object on every call, built once in createIcon.
		if (shapeId == ConceptDrawable.ICON)
			return this.iconImage;
		else
			return null;
	}

	@Override
	public boolean hasText(final int textId) {
		return textId == ConceptDrawable.TITLE || textId == ConceptDrawable.DEFINITION;
	}

	@Override
	public String getText(final int textId, final MTLanguage lang) {
		// A missing vertex gives an empty title rather than null.
		if (textId == TITLE)
			return (this.vertex == null) ? "" : this.vertex.getSymbol()
					.getTitle(lang);
		else if (textId == DEFINITION)
			return this.entity.getDefinition(lang);
		else
			return null;
	}

	@Override
	public Font getTextFont(final int textId) {
		// Font.decode with null gives a plain 12-point Dialog font when no vertex supplies a label
		// font.
		return (this.vertex == null) ? Font.decode(null) : this.vertex.getLabelFont();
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

	private void createIcon(final SymbolVariant variant,
			final DrawableIconFactory iconFactory) {

		// The 16 by 16 ARGB image starts fully transparent. It stays blank unless object types are
		// drawn, the factory returns an icon, and the variant's type id is not INFO_ENTITY, so
		// info entities never show a type icon.
		this.iconImage = new BufferedImage(ConceptDrawable.ICON_SIZE, ConceptDrawable.ICON_SIZE,
				BufferedImage.TYPE_INT_ARGB);
		final Icon icon = iconFactory.createDrawableIcon(variant, new Dimension(
				ConceptDrawable.ICON_SIZE, ConceptDrawable.ICON_SIZE));
		if (this.drawObjectTypes && icon != null && !"INFO_ENTITY".equals(variant.getType().getID())) {
			final Graphics2D g2 = this.iconImage.createGraphics();
			icon.paintIcon(null, g2, 0, 0);
			g2.dispose();
		}
	}
}
