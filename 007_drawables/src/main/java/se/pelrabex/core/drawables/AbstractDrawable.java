/*
 * Supplies default answers for every Drawable callback, so a subclass overrides only what differs.
 * By default there are no shapes, no shadow, no fill images and no text, and the bounds rectangle
 * serves as both outline and shape. Text paint is black, and every index shares one stroke and one
 * font. Each instance gets a random id once, at construction.
 */
package se.pelrabex.core.drawables;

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
 * Abstract implementation of a drawable.
 * 
 */
abstract public class AbstractDrawable implements Drawable
{
    private String id;
    private Stroke stroke;
    private Font font;

    /**
     * Initializes an abstract drawable with default state.
     *  
     */
    protected AbstractDrawable()
    {
        // The id is a random double scaled up to the largest double and written in hex
        // floating-point form, so its format differs from getRandomId's plain base-16 long.
        id = Double.toHexString(Math.random() * Double.MAX_VALUE);
        stroke = new BasicStroke(1);
        font = new Font("Arial", Font.PLAIN, 12);
    }

    /**
     * A static helper separate from the instance id. Because Math.random() is below 1, the product
     * stays under 2^63 and the cast never goes negative; for example, 0.5 gives 2^62, which prints
     * as "4000000000000000".
     */
    public static String getRandomId()
    {
        return Long.toString((long) (Math.random() * Long.MAX_VALUE), 16);
    }

    /**
     * Gets the shapes id.
     * 
     * @return The shapes id.
     */
    public String getId()
    {
        return id;
    }

    public boolean hasShadow()
    {
        return false;
    }

    /**
     * Reporting zero shapes means a caller looping over the count draws nothing, even though
     * getShape would still return the bounds.
     */
    public int getShapeCount(Rectangle bounds)
    {
        return 0;
    }

    public Shape getOutline(Rectangle bounds)
    {
        return bounds;
    }

    public Shape getShape(int index, Rectangle bounds)
    {
        return bounds;
    }

    public boolean isBorder(int index)
    {
        return false;
    }

    public boolean isFillImage(int index)
    {
        return false;
    }

    /**
     * Fill and stroke return null and only text gets a paint, so a subclass must override this to
     * colour its shapes.
     */
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds)
    {
        switch (paintMode) {
            case FILL:
                return null;
            case STROKE:
                return null;
            case TEXT:
                return Color.BLACK;
            default:
                return null;
        }
    }

    /**
     * The same 1-unit stroke instance is returned for every index.
     */
    public Stroke getStroke(int index)
    {
        return stroke;
    }
    
    public BufferedImage getFillImage(int index, MTLanguage lang)
    {
        return null;
    }

    public boolean hasText(int index)
    {
        return false;
    }


    public String getText(int index, MTLanguage lang)
    {
        return null;
    }


    /**
     * Every index shares one plain 12-point Arial font created in the constructor.
     */
    public Font getTextFont(int index)
    {
        return font;
    }

    public TextDirection getTextDirection(int index)
    {
        return TextDirection.HORIZONTAL;
    }

    
    public TextHorizontalAlign getTextHorizontalAlign(int index)
    {
        return TextHorizontalAlign.CENTER;
    }

    
    public TextVerticalAlign getTextVerticalAlign(int index)
    {
        return TextVerticalAlign.MIDDLE;
    }
}
