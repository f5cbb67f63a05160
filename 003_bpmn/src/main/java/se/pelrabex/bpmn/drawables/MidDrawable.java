/*
 * Draws two concentric ellipses: one filling the bounds and one inset 3 px on every side. Both are
 * stroked black with no fill, text or image. The inner ring is dropped when the bounds are too
 * small for it. The optional vertex decides which paint modes may be transformed.
 */
package se.pelrabex.bpmn.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

public class MidDrawable implements Drawable
{
    private final MTCompleteVertex vertex;

    public MidDrawable(MTCompleteVertex vertex)
    {
        this.vertex = vertex;
    }

    @Override
    public String getId()
    {
        return "bpmn-mid-drawable";
    }

    @Override
    public int getShapeCount(Rectangle bounds)
    {
        // The inner ellipse is 6 px smaller in each direction, so bounds under 6 px in either
        // direction would give it a negative size. Example: width 5 gives a count of 1.
        return bounds.width < 6 || bounds.height < 6 ? 1 : 2;
    }

    @Override
    public Shape getShape(int index, Rectangle bounds)
    {
        if (index == 0)
            return new Ellipse2D.Double(
                    bounds.x, bounds.y, bounds.width, bounds.height);
        else
            return new Ellipse2D.Double(
                    bounds.x + 3, bounds.y + 3, bounds.width - 6,
                    bounds.height - 6);
    }

    @Override
    public Stroke getStroke(int index)
    {
        return new BasicStroke(1f);
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds)
    {
        // FILL and TEXT return null, so both rings stay hollow.
        switch (paintMode) {
        case STROKE:
            return Color.BLACK;

        default:
            return null;
        }
    }

    @Override
    public Shape getOutline(Rectangle bounds)
    {
        return getShape(0, bounds);
    }

    @Override
    public boolean isBorder(int index)
    {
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

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int index)
    {
        // Without a vertex, nothing is transformable.
        if (vertex == null)
            return false;

        // Each mode depends on its matching vertex setting: border stroke, manual label colour or
        // colour transformer.
        switch (paintMode) {
        case STROKE:
            return vertex.getBorderStroke() != null;

        case TEXT:
            return vertex.isManualLabelColor();

        case FILL:
            return vertex.getColorTransformer() != null;
        }

        return false;
    }
}
