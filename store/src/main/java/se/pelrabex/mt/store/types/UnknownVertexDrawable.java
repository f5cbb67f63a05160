package se.pelrabex.mt.store.types;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

import se.pelrabex.extensions.drawable.AbstractDrawable;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Drawn for a vertex whose symbol variant no drawable factory supports: a white box with a dashed
 * grey border and a question mark.
 */
public class UnknownVertexDrawable extends AbstractDrawable {

    private static final Stroke BORDER = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
            10f, new float[] {4f, 4f}, 0f);
    private static final Font FONT = new Font("Dialog", Font.BOLD, 14);

    private final String vertexUUID;

    public UnknownVertexDrawable(String vertexUUID) {
        this.vertexUUID = vertexUUID;
    }

    @Override
    public String getId() {
        return "unknown-vertex:" + vertexUUID;
    }

    @Override
    public int getShapeCount(Rectangle bounds) {
        return 1;
    }

    @Override
    public Shape getOutline(Rectangle bounds) {
        return new Rectangle(bounds);
    }

    @Override
    public Shape getShape(int index, Rectangle bounds) {
        return new Rectangle(bounds.x, bounds.y, Math.max(0, bounds.width - 1), Math.max(0, bounds.height - 1));
    }

    @Override
    public boolean isBorder(int index) {
        return true;
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
        return paintMode == PaintMode.FILL ? Color.WHITE : Color.GRAY;
    }

    @Override
    public Stroke getStroke(int index) {
        return BORDER;
    }

    @Override
    public boolean hasText(int index) {
        return true;
    }

    @Override
    public String getText(int index, MTLanguage lang) {
        return "?";
    }

    @Override
    public Font getTextFont(int index) {
        return FONT;
    }
}
