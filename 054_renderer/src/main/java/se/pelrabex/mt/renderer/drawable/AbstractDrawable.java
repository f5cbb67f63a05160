package se.pelrabex.mt.renderer.drawable;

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

/**
 * Abstract base for creation of different {@link Drawable}.
 *
 */
public abstract class AbstractDrawable implements Drawable {

    // drawable id
    private String id = Double.toHexString(Math.random() * Double.MAX_VALUE);

    // cached stroke
    private Stroke stroke = new BasicStroke(1);
    // cached font
    private Font font = new Font("Arial", Font.PLAIN, 12);

    /**
     * Default constructor
     */
    protected AbstractDrawable() {
    }

    /**
     * Creates a random hex string id
     *
     * @return string id
     */
    public static String getRandomId() {
        // Math.random() is in [0,1), so the product is never negative and stays below
        // Long.MAX_VALUE. For example, 0.5 gives 2^62, which is "4000000000000000" in hex.
        long id = (long)(Math.random() * Long.MAX_VALUE);
        // Radix 16 gives lowercase digits with no leading zeros, so ids vary in length, up to 16
        // characters.
        return Long.toString(id, 16);
    }

    /**
     * Returns the drawable id.
     *
     * @return string id
     */
    @Override
    public String getId() {
        // This returns the random Double.toHexString value set at construction. The subclasses
        // shown override this and build ids from a UUID instead.
        return id;
    }

    /**
     * default: unsupported (false)
     *
     * @return false
     */
    @Override
    public boolean hasShadow() {
        return false;
    }

    /**
     * By default there are zero shapes. The label drawables override this with 1.
     */
    @Override
    public int getShapeCount(Rectangle bounds) {
        return 0;
    }

    /**
     * The outline and every shape default to the bounds rectangle itself, the same instance that
     * was passed in.
     */
    @Override
    public Shape getOutline(Rectangle bounds) {
        return bounds;
    }

    @Override
    public Shape getShape(int shapeIndex, Rectangle bounds) {
        return bounds;
    }

    // default: no borders in a drawable!
    @Override
    public boolean isBorder(int shapeIndex) {
        return false;
    }

    // default: no images
    @Override
    public boolean isFillImage(int shapeIndex) {
        return false;
    }

    @Override
    public Paint getPaint(PaintMode mode, int shapeIndex, Rectangle bounds) {
        // default: no fill or stroke paint, black text
        switch( mode ) {
            // FILL and STROKE fall through together, so nothing is filled or stroked by default.
            case FILL:
            case STROKE:
                return null;
            case TEXT:
                return Color.BLACK;
        }
        // This is reached only for a PaintMode not listed above.
        return null;
    }

    /**
     * Returns a cached stroke object
     *
     * @param shapeIndex currently ignored
     * @return default stroke
     */
    @Override
    public Stroke getStroke(int shapeIndex) {
        // One BasicStroke of width 1 is shared by all shape indexes.
        return stroke;
    }

    @Override
    public BufferedImage getFillImage(int shapeIndex, MTLanguage lang) {
        return null;
    }

    // default: no text!
    @Override
    public boolean hasText(int shapeIndex) {
        return false;
    }

    @Override
    public String getText(int shapeIndex, MTLanguage lang) {
        return null;
    }

    @Override
    public Font getTextFont(int shapeIndex) {
        // One plain 12pt Arial font is shared by all shape indexes.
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
