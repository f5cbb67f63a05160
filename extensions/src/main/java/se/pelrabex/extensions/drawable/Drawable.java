package se.pelrabex.extensions.drawable;

import java.awt.Font;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * The appearance of a model, symbol or edge as a list of shapes, each with its paints, stroke,
 * optional fill image and optional text. A renderer asks for the shapes within the bounds it
 * draws the drawable in.
 */
public interface Drawable {

    /**
     * What a paint is asked for.
     */
    public enum PaintMode {
        FILL,
        STROKE,
        TEXT
    }

    public enum TextDirection {
        HORIZONTAL,
        VERTICAL_UP,
        VERTICAL_DOWN
    }

    public enum TextHorizontalAlign {
        LEFT,
        CENTER,
        RIGHT
    }

    public enum TextVerticalAlign {
        TOP,
        MIDDLE,
        BOTTOM
    }

    String getId();

    /**
     * @return whether a colour transformer (or the border and text paints given to the renderer)
     *         may replace the paint of the shape
     */
    boolean isPaintTransformable(PaintMode paintMode, int index);

    boolean hasShadow();

    int getShapeCount(Rectangle bounds);

    /**
     * @return the outline of the whole drawable, used for its shadow and for hit testing
     */
    Shape getOutline(Rectangle bounds);

    Shape getShape(int index, Rectangle bounds);

    /**
     * @return whether the shape is the border of the drawable
     */
    boolean isBorder(int index);

    boolean isFillImage(int index);

    Paint getPaint(PaintMode paintMode, int index, Rectangle bounds);

    Stroke getStroke(int index);

    Image getFillImage(int index, MTLanguage lang);

    boolean hasText(int index);

    String getText(int index, MTLanguage lang);

    Font getTextFont(int index);

    TextDirection getTextDirection(int index);

    TextHorizontalAlign getTextHorizontalAlign(int index);

    TextVerticalAlign getTextVerticalAlign(int index);

    /**
     * @return whether the text of the shape may be hyphenated when the language has a
     *         hyphenation dictionary
     */
    default boolean useHyphenation(int index) {
        return true;
    }

    /**
     * @return the colour transformer the drawable brings itself, or null
     */
    default MTColorTransformer getColorTransformer() {
        return null;
    }
}
