/*
 * Draws a symbol as three fixed shapes over the same bounds: a white, black-outlined background, a
 * 16-pixel icon image near the top-left corner, and a title area that carries the symbol's
 * upper-cased title. One constructor takes a vertex and reads its label colour, font and
 * parent-entity flag from the plugin data. The other takes only a symbol variant, which leaves the
 * vertex null, so the text is empty and defaults apply. A parent entity moves the title into a
 * strip beside the icon, aligned left and bottom; otherwise it fills the bounds and is centred.
 */
package se.pelrabex.mt.infomodeling.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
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
 * Draws a rectangle with text and optionally an icon.
 */
public class InfoSimpleDrawable implements Drawable {

    /**
     * Shape indices are fixed, and getShapeCount always reports all three shapes.
     */
    private static final int SHAPE_COUNT = 3;
    private static final int SHAPE_BACKGROUND = 0;
    private static final int SHAPE_ICON = 1;
    private static final int SHAPE_TITLE = 2;

    /**
     * The icon is a 16x16 square placed 2 units right of and 1 unit below the bounds' top-left
     * corner.
     */
    private static final int ICON_SIZE = 16;
    private static final int ICON_LEFT = 2;
    private static final int ICON_TOP = 1;

    /**
     * Only the vertex constructor sets vertex, and only the variant constructor sets
     * symbolVariant.
     */
    private MTCompleteVertex vertex;
    private SymbolVariant symbolVariant;
    private BufferedImage iconImage;
    /**
     * This stays false unless the InfoEntity plugin data reports a parent entity.
     */
    private boolean parentEntity;
    private boolean drawObjectTypes;


    public InfoSimpleDrawable(MTCompleteVertex vertex, MTDataProvider dataProvider, DrawableIconFactory iconFactory, boolean drawObjectTypes) {
        this.vertex = vertex;
        // This must be assigned before createIcon runs, because createIcon reads it to decide
        // whether to paint the icon.
        this.drawObjectTypes = drawObjectTypes;
        createIcon(vertex.getSymbol().getVariant(), iconFactory);
        // Without a provider or plugin data, parentEntity stays false and the centred title layout
        // is used.
        if (dataProvider != null) {
            InfoEntity entity = (InfoEntity) vertex.getSymbol().getPluginData(dataProvider);
            if (entity != null) {
                parentEntity = entity.isParentEntity();
            }
        }
    }

    public InfoSimpleDrawable(SymbolVariant variant, DrawableIconFactory iconFactory, boolean drawObjectTypes) {
        this.symbolVariant = variant;
        this.drawObjectTypes = drawObjectTypes;
        createIcon(variant, iconFactory);
    }

    @Override
    public BufferedImage getFillImage(int index, MTLanguage lang) {
        // Case 1 is SHAPE_ICON. After construction the image is never null, though it may be fully
        // transparent.
        switch (index) {
            case 1:
                return iconImage;
            default:
                return null;
        }
    }

    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
        switch (paintMode) {
            // Only the background is filled, in white; the icon and title have no fill paint.
            case FILL:
                if (index == SHAPE_BACKGROUND) {
                    return Color.WHITE;
                }
                return null;
            case STROKE:
                // Every branch of this inner switch returns, so control never falls through into
                // the TEXT case.
                switch (index) {

                    case SHAPE_BACKGROUND:
                        return Color.BLACK;
                    default:
                        return null;
                }
        case TEXT:
            // The vertex's label colour is used when set; without a vertex or colour the text is
            // black.
            if (vertex != null && vertex.getLabelColor() != null) {
                return vertex.getLabelColor();
            } else {
                return Color.BLACK;
            }
        default:
                return null;
        }
    }

    public boolean isPaintTransformable(PaintMode paintMode, int index) {
        // Only the background fill paint may be transformed with the shape.
        return paintMode == PaintMode.FILL && index == SHAPE_BACKGROUND;
    }

    public String getId() {
        String id = "simple-info-drawable";
        if (vertex != null) {
            id += "-" + vertex.getUUID();
        }
        return id;
    }

    @Override
    public Shape getOutline(Rectangle bounds) {
        return bounds;
    }

    public Shape getShape(int index, Rectangle bounds) {
        switch (index) {

            case SHAPE_BACKGROUND:
                return bounds;


            case SHAPE_ICON:
                return new Rectangle(bounds.x + ICON_LEFT, bounds.y + ICON_TOP, ICON_SIZE, ICON_SIZE);

            case SHAPE_TITLE:
                if (parentEntity) {
                    // The strip starts 20 units right of the bounds and reaches the right edge.
                    // Example: bounds (100,50,120,40) give the rectangle (120,51,100,16).
                    int x = bounds.x + 4 + ICON_SIZE;
                    int y = bounds.y + ICON_TOP;
                    int width = bounds.x + bounds.width - x;
                    int height = ICON_SIZE;
                    return new Rectangle(x, y, width, height);
                }
                // Without a parent entity the title occupies the whole bounds.
                return bounds;

            default:
                return null;
        }
    }

    public int getShapeCount(Rectangle bounds) {
        return SHAPE_COUNT;
    }

    public Stroke getStroke(int index) {
        switch (index) {
            case SHAPE_BACKGROUND:
                return new BasicStroke(1f);
            default:
                return null;
        }
    }

    public String getText(int index, MTLanguage lang) {
        // The same text is returned for every index, though hasText limits it to the title shape.
        return vertex == null ? "" : vertex.getSymbol().getTitle(lang).toUpperCase();
    }

    public TextDirection getTextDirection(int index) {
        return Drawable.TextDirection.HORIZONTAL;
    }

    public Font getTextFont(int index) {
        // Arial 11 is used only when no vertex is set; otherwise the vertex's label font applies.
        return vertex == null
                ? new Font("Arial", Font.PLAIN, 11)
                : vertex.getLabelFont();
    }

    public TextHorizontalAlign getTextHorizontalAlign(int index) {
        return parentEntity
                ? Drawable.TextHorizontalAlign.LEFT
                : TextHorizontalAlign.CENTER;
    }

    public TextVerticalAlign getTextVerticalAlign(int index) {
        return parentEntity
                ? Drawable.TextVerticalAlign.BOTTOM
                : Drawable.TextVerticalAlign.MIDDLE;
    }

    public boolean hasShadow() {
        return true;
    }

    public boolean hasText(int index) {
        return index == SHAPE_TITLE;
    }

    public boolean isBorder(int index) {
        // No border exists
        return false;
    }

    public boolean isFillImage(int index) {
        return index == SHAPE_ICON;
    }

    private void createIcon(SymbolVariant variant, DrawableIconFactory iconFactory) {
        // A transparent 16x16 image is always allocated. The factory's icon is painted into it
        // only when object types are drawn, the factory returned an icon and the variant's type ID
        // is not "INFO_ENTITY"; otherwise the icon shape shows nothing.
        iconImage = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
        Icon icon = iconFactory.createDrawableIcon(variant, new Dimension(ICON_SIZE, ICON_SIZE));
        if (drawObjectTypes && icon != null && !"INFO_ENTITY".equals(variant.getType().getID())) {
            Graphics2D g2 = iconImage.createGraphics();
            icon.paintIcon(null, g2, 0, 0);
            g2.dispose();
        }
    }
}
