/*
 * Draws a page with a folded top-right corner. The outline and the fold lines are built as two
 * subpaths of one GeneralPath, with a black stroke and a white fill. The optional vertex decides
 * which paint modes may be transformed, and a null vertex turns them all off.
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
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

public class InformationDrawable implements Drawable
{
    /**
     * May be null, and isPaintTransformable checks for that before using it.
     */
    private final MTCompleteVertex vertex;

    public InformationDrawable(MTCompleteVertex vertex)
    {
        this.vertex = vertex;
    }

    @Override
    public String getId()
    {
        return "bpmn-info-drawable";
    }

    @Override
    public int getShapeCount(Rectangle bounds)
    {
        return 1;
    }

    @Override
    public Shape getShape(int index, Rectangle bounds)
    {
        // The fold starts 60% of the way across the top edge and ends 32.5% of the way down the
        // right edge. Example: bounds (0,0,100,80) put the fold between (60,0) and (100,26).
        double markX = 0.6;
        double markY = 0.325;

        GeneralPath result = new GeneralPath();
        // The first subpath runs along the top edge to the fold start, then diagonally down to the
        // right edge. This forms the fold's crease.
        result.moveTo(bounds.x, bounds.y);
        result.lineTo(bounds.x + bounds.width * markX, bounds.y);
        result.lineTo(
                bounds.x + bounds.width, bounds.y + bounds.height * markY);
        // The second subpath starts again at the fold, drops straight down and runs right to form
        // the folded flap. It then continues down the right edge, across the bottom and up the
        // left edge. When filled, Java2D closes each open subpath implicitly.
        result.moveTo(bounds.x + bounds.width * markX, bounds.y);
        result.lineTo(
                bounds.x + bounds.width * markX,
                bounds.y + bounds.height * markY);
        result.lineTo(
                bounds.x + bounds.width, bounds.y + bounds.height * markY);
        result.lineTo(bounds.x + bounds.width, bounds.y + bounds.height);
        result.lineTo(bounds.x, bounds.y + bounds.height);
        result.lineTo(bounds.x, bounds.y);
        return result;
    }

    @Override
    public Stroke getStroke(int index)
    {
        return new BasicStroke(1f);
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds)
    {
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
    public boolean isPaintTransformable(PaintMode paintMode, int index)
    {
        // Without a vertex, no paint mode is transformable.
        if (vertex == null)
            return false;

        // Each mode is transformable only when the vertex has the matching setting: a border
        // stroke for STROKE, a colour transformer for FILL, and a manual label colour for TEXT.
        switch (paintMode) {
        case STROKE:
            return vertex.getBorderStroke() != null;
        case FILL:
            return vertex.getColorTransformer() != null;

        case TEXT:
            return vertex.isManualLabelColor();
        }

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
}
