/*
 * Supplies the shape for a group box: one rectangle with 4 px rounded corners, drawn with a
 * dash-dot stroke in black and filled white. It has no text, image or shadow, and every paint mode
 * may be transformed. getOutline reuses shape 0, so the hit outline always matches what is drawn.
 */
package se.pelrabex.bpmn.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;

public class GroupDrawable implements Drawable
{
    @Override
    public String getId()
    {
        return "bpmn-group-drawable";
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int index)
    {
        return true;
    }

    @Override
    public boolean isBorder(int index)
    {
        // getShapeCount returns 1, so index 0 is the only shape and it is the border.
        return index == 0;
    }

    @Override
    public boolean isFillImage(int index)
    {
        return false;
    }

    @Override
    public boolean hasShadow()
    {
        return false;
    }

    @Override
    public int getShapeCount(Rectangle bounds)
    {
        return 1;
    }

    @Override
    public Shape getShape(int index, Rectangle bounds)
    {
        GeneralPath result = new GeneralPath();
        // Each corner takes 4 px from both ends of an edge. Boxes under 10 px in either direction
        // get the plain bounds rectangle instead, and the path built above is dropped.
        if (bounds.width < 10 || bounds.height < 10)
            return bounds;
        // The path runs clockwise from 4 px right of the top-left corner. Each quadTo uses the
        // true corner as its control point. Example: bounds (0,0,20,10) gives a top edge from
        // (4,0) to (16,0), then a curve to (20,4).
        result.moveTo(bounds.x + 4, bounds.y);
        result.lineTo(bounds.x + bounds.width - 4, bounds.y);
        result.quadTo(bounds.x + bounds.width,
                bounds.y, bounds.x + bounds.width, bounds.y + 4);
        result.lineTo(bounds.x + bounds.width, bounds.y + bounds.height - 4);
        result.quadTo(bounds.x + bounds.width, bounds.y + bounds.height,
                bounds.x + bounds.width - 4, bounds.y + bounds.height);
        result.lineTo(bounds.x + 4, bounds.y + bounds.height);
        result.quadTo(bounds.x, bounds.y + bounds.height, bounds.x,
                bounds.y + bounds.height - 4);
        result.lineTo(bounds.x, bounds.y + 4);
        result.quadTo(bounds.x, bounds.y, bounds.x + 4, bounds.y);
        return result;
    }

    @Override
    public Stroke getStroke(int index)
    {
        // The dash array repeats a 1 px dash, 3 px gap, 4 px dash and 3 px gap from phase 0, which
        // gives a dash-dot line with square caps.
        return new BasicStroke(1, BasicStroke.CAP_SQUARE,
                BasicStroke.JOIN_MITER, 10f,
                new float[] { 1, 3, 4, 3 }, 0);
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds)
    {
        // TEXT and any other mode fall through to the null return below.
        switch (paintMode) {
        case STROKE:
            return Color.BLACK;

        case FILL:
            return Color.WHITE;
        }
        return null;
    }

    @Override
    public Shape getOutline(Rectangle bounds)
    {
        return getShape(0, bounds);
    }

    @Override
    public BufferedImage getFillImage(int index, MTLanguage lang)
    {
        return null;
    }

    @Override
    public boolean hasText(int index)
    {
        return false;
    }

    @Override
    public String getText(int index, MTLanguage lang)
    {
        return null;
    }

    @Override
    public Font getTextFont(int index)
    {
        return null;
    }

    @Override
    public TextDirection getTextDirection(int index)
    {
        // These alignment values are still returned even though hasText reports no text for any
        // index.
        return TextDirection.HORIZONTAL;
    }

    @Override
    public TextHorizontalAlign getTextHorizontalAlign(int index)
    {
        return TextHorizontalAlign.CENTER;
    }

    @Override
    public TextVerticalAlign getTextVerticalAlign(int index)
    {
        return TextVerticalAlign.MIDDLE;
    }
}
