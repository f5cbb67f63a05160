package se.pelrabex.mt.renderer.drawable;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Creates a drawable for an edge label
 */
public class EdgeLabelDrawable extends AbstractLabelDrawable {

    /**
     * The edge is read on every call, so changes to its title, font and colour show up on the next
     * render.
     */
    private MTCompleteEdge edge;

    /**
     * Constructor
     *
     * @param edge edge to create a drawable for
     */
    public EdgeLabelDrawable( MTCompleteEdge edge ) {
        this.edge = edge;
    }

    /**
     * Fill and stroke paints are never transformed. Only the text paint follows the transform.
     */
    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int shapeIndex) {
        // only the text painting may be transformed
        return paintMode == PaintMode.TEXT;
    }

    @Override
    public String getId() {
        // The prefix keeps edge label ids apart from vertex and vertex label ids built from the
        // same kind of UUID.
        return "edge-label_"+edge.getUUID();
    }

    @Override
    public String getText(int shapeIndex, MTLanguage lang) {
        return edge.getRawTitle(lang); // return the label text
    }

    @Override
    public Font getTextFont(int shapeIndex) {
        return edge.getLabelFont(); // return the label font
    }

    /**
     * Creates the paint object to render the label
     *
     * @param mode paint mode
     * @param shapeIndex shape index
     * @param bounds bounds to paint on
     * @return the paint object
     */
    @Override
    public Paint getPaint(PaintMode mode, int shapeIndex, Rectangle bounds) {
        if( mode == PaintMode.TEXT ) {
            // return the label color
            Color labelColor = edge.getLabelColor();
            // A missing label colour falls back to black, matching the base default for text.
            return labelColor == null ? Color.BLACK : labelColor;
        } else {
            // FILL and STROKE defer to the base class, which returns null for both.
            return super.getPaint(mode, shapeIndex, bounds);
        }
    }
}
