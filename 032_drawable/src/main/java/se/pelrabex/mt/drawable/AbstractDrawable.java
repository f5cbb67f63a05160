/*
 * Supplies baseline answers for every Drawable query so subclasses override only what they draw:
 * no shapes, the given bounds as outline and shape, no fill images or text, black text paint, one
 * shared 1-pixel stroke and a 12-point Arial font. Each instance fixes a random hexadecimal id
 * once, at construction.
 */
package se.pelrabex.mt.drawable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Abstract skeleton for drawable objects.
 *
 */
public abstract class AbstractDrawable implements Drawable {

    /**
     * Set once per instance and never reassigned, so getId returns the same value for the object's
     * lifetime; EdgeDrawable overrides getId and ignores it.
     */
    private String id = Double.toHexString(Math.random() * Double.MAX_VALUE);
    private Stroke stroke = new BasicStroke(1.0f);
    private Font font = new Font("Arial", Font.PLAIN, 12);

    /**
     * Creates a new drawable with a random provided identity
     */
    protected AbstractDrawable() {

    }

    /**
     * Math.random lies in [0, 1), so the cast gives a non-negative long, rendered in base 16;
     * nothing here checks uniqueness.
     */
    public static String getRandomId() {
        return Long.toString((long) (Math.random() * Long.MAX_VALUE), 16);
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

    @Override
    public Shape getOutline(Rectangle bounds) {
        // Returns the caller's own Rectangle object, not a copy.
        return bounds;
    }

    @Override
    public Shape getShape(int n, Rectangle bounds) {
        return bounds;
    }

    @Override
    public boolean isBorder(int n) {
        return false;
    }

    @Override
    public boolean isFillImage(int n) {
        return false;
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int n, Rectangle bounds) {
        // Only TEXT yields a colour, black; FILL and STROKE yield null, and any other mode falls
        // through to the null after the switch.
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

    @Override
    public Stroke getStroke(int n) {
        return stroke;
    }

    @Override
    public Image getFillImage(int n, MTLanguage lang) {
        return null;
    }

    @Override
    public boolean hasText(int n) {
        return false;
    }

    @Override
    public String getText(int n, MTLanguage lang) {
        return null;
    }

    @Override
    public Font getTextFont(int n) {
        return font;
    }

    @Override
    public Drawable.TextDirection getTextDirection(int n) {
        return TextDirection.HORIZONTAL;
    }

    @Override
    public Drawable.TextHorizontalAlign getTextHorizontalAlign(int n) {
        return TextHorizontalAlign.CENTER;
    }

    @Override
    public Drawable.TextVerticalAlign getTextVerticalAlign(int n) {
        return TextVerticalAlign.MIDDLE;
    }
}
