package se.pelrabex.mt.renderer.drawable;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Uses a buffered image that was previously calculated to draw a vertex
 */
public class VertexImageDrawable implements Drawable {

    /**
     * The image reference is read once at construction. A different image set on the vertex later
     * is not picked up.
     */
    private BufferedImage replacementImg;
    private String id;

    /**
     * Constructor
     *
     * @param vertex vertex context to get the image from
     */
    public VertexImageDrawable(MTCompleteVertex vertex) {
        // The UUID is also read once, at construction.
        this.id = vertex.getUUID();
        this.replacementImg = vertex.getCachedImage();
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int shapeIndex) {
        return false; // no transformable painting
    }

    @Override
    public String getId() {
        // The "vertex_" prefix differs from the "vertex-" prefix used by TextSymbolLabelDrawable
        // for the same UUID.
        return "vertex_"+this.id; // apply the vertex id
    }

    @Override
    public boolean hasShadow() {
        return false;
    }

    @Override
    public int getShapeCount(Rectangle bounds) {
        return 1;
    }

    @Override
    public Shape getOutline(Rectangle bounds) {
        return bounds; // the outline
    }

    @Override
    public Shape getShape(int shapeIndex, Rectangle bounds) {
        return bounds; // return the bounds
    }

    @Override
    public Stroke getStroke(int shapeIndex) {
        // Only the fill image carries content. The stroke, paint, font and text alignment getters
        // all return null.
        return null; // not needed
    }

    @Override
    public boolean isBorder(int shapeIndex) {
        return false; // not needed
    }

    @Override
    public boolean isFillImage(int shapeIndex) {
        return true; // fill with an image
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int shapeIndex, Rectangle bounds) {
        return null; // not needed
    }

    @Override
    public BufferedImage getFillImage(int shapeIndex, MTLanguage lang) {
        return replacementImg; // return the image
    }

    @Override
    public boolean hasText(int shapeIndex) {
        return false; // no text
    }

    @Override
    public String getText(int shapeIndex, MTLanguage lang) {
        return null; // no text
    }

    @Override
    public Font getTextFont(int shapeIndex) {
        return null; // no font
    }

    @Override
    public TextDirection getTextDirection(int shapeIndex) {
        return null; // no directions
    }

    @Override
    public TextHorizontalAlign getTextHorizontalAlign(int shapeIndex) {
        return null; // no alignment
    }

    @Override
    public TextVerticalAlign getTextVerticalAlign(int shapeIndex) {
        return null; // no alignment
    }
}
