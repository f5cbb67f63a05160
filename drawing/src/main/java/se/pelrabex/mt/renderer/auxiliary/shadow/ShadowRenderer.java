package se.pelrabex.mt.renderer.auxiliary.shadow;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * Makes the drop shadow of a vertex outline.
 */
public interface ShadowRenderer {

    /**
     * The shadow as an image to be centred on the centre of the outline's bounds.
     */
    BufferedImage createShadow(Shape outline);

    /**
     * Paints the shadow of the outline onto g2, under the vertex drawn next.
     */
    void drawVertexShadow(Shape outline, Graphics2D g2);
}
