package se.pelrabex.mt.backend.ejb.beans;

import java.awt.Rectangle;

import se.pelrabex.mt.backend.dto.configurationtemplate.types.ObjectType;

/**
 * The bounds of a centered vertex label, by the rule the modelling client uses: the label fills
 * the vertex, inset by 14% of the width on each side for process and capability shapes, and then
 * by 2 px on every side.
 */
public final class VertexLabelBounds {

    private static final double SHAPE_INSET = 0.14d;
    private static final int PADDING = 2;
    /**
     * The rounding of the inset may differ by a pixel between clients.
     */
    private static final int TOLERANCE = 1;

    private VertexLabelBounds() {
    }

    /**
     * @param objectType the object type of the vertex's symbol, or null when unknown
     * @param currentLabel the label before centering; a centered label takes its place and size
     *        from the vertex alone, so it is not read
     * @return the centered label bounds
     */
    public static Rectangle centeredLabel(ObjectType objectType, int vertexX, int vertexY, int vertexWidth,
                                          int vertexHeight, Rectangle currentLabel) {
        Rectangle label = new Rectangle(vertexX, vertexY, vertexWidth, vertexHeight);
        if (objectType == ObjectType.PROCESS || objectType == ObjectType.CAPABILITY) {
            int inset = (int) (SHAPE_INSET * vertexWidth);
            label.x += inset;
            label.width -= 2 * inset;
        }
        label.x += PADDING;
        label.y += PADDING;
        label.width -= 2 * PADDING;
        label.height -= 2 * PADDING;
        return label;
    }

    /**
     * A label is centered when it has the size of the expected label and its centre is that of
     * the vertex, both within a pixel.
     */
    public static boolean isCentered(Rectangle expected, Rectangle actual, int vertexX, int vertexY,
                                     int vertexWidth, int vertexHeight) {
        double vertexCenterX = vertexX + vertexWidth / 2.0d;
        double vertexCenterY = vertexY + vertexHeight / 2.0d;
        return Math.abs(actual.width - expected.width) <= TOLERANCE
                && Math.abs(actual.height - expected.height) <= TOLERANCE
                && Math.abs(actual.getCenterX() - vertexCenterX) <= TOLERANCE
                && Math.abs(actual.getCenterY() - vertexCenterY) <= TOLERANCE;
    }

    public static String validationMessage(Rectangle actual, int vertexX, int vertexY, int vertexWidth,
                                           int vertexHeight) {
        return ("Label bounds (x=%d, y=%d, width=%d, height=%d) are not centered in the vertex"
                + " (x=%d, y=%d, width=%d, height=%d) while centerLabel is true.")
                .formatted(actual.x, actual.y, actual.width, actual.height,
                        vertexX, vertexY, vertexWidth, vertexHeight);
    }
}
