package se.pelrabex.mt.renderer.drawable;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Drawable for the vertex label
 */
public class VertexLabelDrawable extends AbstractLabelDrawable {

    /**
     * The vertex is read on every call, so its title, font and colour follow its current state.
     */
    private MTCompleteVertex vertex;

    /**
     * Constructor
     *
     * @param vertex vertex context to create a vertex label drawable for
     */
    public VertexLabelDrawable( MTCompleteVertex vertex ) {
        this.vertex = vertex;
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int shapeIndex) {
        // only the text painting may be transformed
        return paintMode == PaintMode.TEXT;
    }

    @Override
    public String getId() {
        // The "vertex-label_" prefix keeps this id apart from the "vertex-" and "vertex_" ids
        // built from the same UUID.
        return "vertex-label_"+vertex.getUUID();
    }

    @Override
    public String getText(int shapeIndex, MTLanguage lang) {
        // The title comes from the vertex's symbol, not from the vertex itself.
        return vertex.getSymbol().getRawTitle(lang); // return the label
    }

    @Override
    public Font getTextFont(int shapeIndex) {
        return vertex.getLabelFont(); // return the vertex label font
    }

    @Override
    public Paint getPaint(PaintMode mode, int shapeIndex, Rectangle bounds) {
        if( mode == PaintMode.TEXT ) {
            Color labelColor = vertex.getLabelColor(); // get the label color
            // A missing label colour falls back to black, matching the base default for text.
            return labelColor == null ? Color.BLACK : labelColor;
        } else {
            return super.getPaint(mode, shapeIndex, bounds);
        }
    }
}
