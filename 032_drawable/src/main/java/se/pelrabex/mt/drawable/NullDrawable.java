/*
 * Stands in wherever nothing should be drawn. One shared instance reports zero shapes, null
 * paints, fonts, text and fill images, and its own random id. Its three text-layout queries throw
 * UnsupportedOperationException instead of returning a value.
 */
package se.pelrabex.mt.drawable;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Drawable that draws nothing.
 */
public class NullDrawable implements Drawable {
    
    /**
     * Created when the class initialises; getInstance and DrawableSupportImpl hand out this same
     * object, so every caller sees one id.
     */
    private static NullDrawable instance = new NullDrawable();
    private String id = getRandomId();
    
    private NullDrawable() {
        
    }    
        
    public static String getRandomId() {
        return Long.toString((long) (Math.random() * Long.MAX_VALUE), 16);
    }
    
    /**
     * The unchecked cast is erased at runtime, so the caller chooses T. Assigning the result to a
     * type that NullDrawable does not implement fails with ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getInstance() {
        return (T) instance;
    }
    
    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int n) {
        return true;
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
        // Returns the caller's Rectangle object itself as the outline.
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
        return null;
    }

    @Override
    public Stroke getStroke(int n) {
        // Each call returns a new default BasicStroke of width 1.
        return new BasicStroke();
    }

    @Override
    public BufferedImage getFillImage(int n, MTLanguage lang) {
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
        return null;
    }

    @Override
    public TextDirection getTextDirection(int n) {
        // This query, like the two alignment queries below, throws instead of giving a default, so
        // callers must not ask this drawable for text layout.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TextHorizontalAlign getTextHorizontalAlign(int n) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TextVerticalAlign getTextVerticalAlign(int n) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
