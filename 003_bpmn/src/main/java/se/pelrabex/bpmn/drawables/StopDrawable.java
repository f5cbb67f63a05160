/*
 * Draws the end event of a process as one ellipse filling the given bounds, outlined in 2-pixel
 * black with no fill and no text. It uses the same shape and paint layout as the start event, and
 * only the stroke width differs. A vertex given at construction is read only when deciding whether
 * each paint mode may be transformed.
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

/**
 * Drawable for end of process.
 */
public class StopDrawable implements Drawable {
    
    /**
     * Optional; the null case is handled in isPaintTransformable.
     */
    private final MTCompleteVertex vertex;
    
    /**
     * Creates a new instance using complete vertex.
     * The vertex is used only to determine if the paint is transformable.
     * If vertex is null, paint is never transformable.
     * 
     * @param vertex
     * the complete vertex or null
     */
    public StopDrawable(MTCompleteVertex vertex) {
        this.vertex = vertex;
    }
    
    @Override
    public String getId() {
        return "bpmn-stop-drawable";
    }

    @Override
    public int getShapeCount(Rectangle bounds) {
        // Single shape, so the index argument of the shape getters has no effect.
        return 1;
    }

    @Override
    public Shape getShape(int index, Rectangle bounds) {
        // Built from the bounds passed on each call rather than stored, so it always matches the
        // symbol's current size.
        return new Ellipse2D.Double(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    @Override
    public Stroke getStroke(int index) {
        // The 2-pixel width is the only visual difference from the start drawable; a fresh stroke
        // is returned each call.
        return new BasicStroke(2f);
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
        switch(paintMode) {
        case STROKE:
            // Black outline only; fill and text modes get null.
            return Color.BLACK;
        default: return null;
        }
    }

    @Override
    public Shape getOutline(Rectangle bounds) {
        return getShape(0, bounds);
    }

    @Override
    public boolean isBorder(int index) {
        return index == 0;
    }

    @Override
    public boolean isFillImage(int index) {
        return false;
    }

    @Override
    public boolean hasShadow() {
        return false;
    }

    @Override
    public BufferedImage getFillImage(int index, MTLanguage lang) {
        return null;
    }

    @Override
    public boolean hasText(int index) {
        return false;
    }

    @Override
    public String getText(int index, MTLanguage lang) {
        return null;
    }

    @Override
    public Font getTextFont(int index) {
        return null;
    }

    /**
     * Defaults that apply only if text were present; hasText is always false here.
     */
    @Override
    public TextDirection getTextDirection(int index) {
        return TextDirection.HORIZONTAL;
    }

    @Override
    public TextHorizontalAlign getTextHorizontalAlign(int index) {
        return TextHorizontalAlign.CENTER;
    }

    @Override
    public TextVerticalAlign getTextVerticalAlign(int index) {
        return TextVerticalAlign.MIDDLE;
    }
    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int index) {
        // A null vertex makes every paint mode non-transformable.
        if (vertex == null) {
            return false;
        }
        // STROKE is transformable when the vertex has a border stroke, TEXT when it has a manual
        // label colour, FILL when it has a colour transformer.
        switch(paintMode) {
            case STROKE:
                return vertex.getBorderStroke() != null;
            case TEXT:
                return vertex.isManualLabelColor();
            case FILL:
                return vertex.getColorTransformer() != null;
            default:
                return false;
        }
    }
}
