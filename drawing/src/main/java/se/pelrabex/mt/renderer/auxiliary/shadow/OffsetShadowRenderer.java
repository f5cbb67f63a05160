package se.pelrabex.mt.renderer.auxiliary.shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * Shadow made of the outline shifted 2 right and 3 down, filled black at 25% opacity and softened
 * by a small Gaussian blur, the same shadow the SVG output describes with its drop-shadow filter.
 */
public class OffsetShadowRenderer implements ShadowRenderer {

    private static final int OFFSET_X = 2;
    private static final int OFFSET_Y = 3;
    private static final int BLUR_RADIUS = 2;
    private static final Color SHADOW_COLOR = new Color(0, 0, 0, 64);

    private final ConvolveOp blur = new ConvolveOp(createGaussianKernel(BLUR_RADIUS, 1f),
            ConvolveOp.EDGE_NO_OP, null);

    /**
     * The image keeps a margin of the blur radius plus twice the offset on each side, so that its
     * centre is the centre of the outline while the shadow inside it lies offset.
     */
    @Override
    public BufferedImage createShadow(Shape outline) {
        Rectangle bounds = outline.getBounds();
        int marginX = BLUR_RADIUS + 2 * OFFSET_X;
        int marginY = BLUR_RADIUS + 2 * OFFSET_Y;
        int width = Math.max(1, bounds.width + 2 * marginX);
        int height = Math.max(1, bounds.height + 2 * marginY);

        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.translate(marginX + OFFSET_X - bounds.x, marginY + OFFSET_Y - bounds.y);
        g2.setColor(SHADOW_COLOR);
        g2.fill(outline);
        g2.dispose();

        return blur.filter(img, null);
    }

    @Override
    public void drawVertexShadow(Shape outline, Graphics2D g2) {
        Rectangle bounds = outline.getBounds();
        BufferedImage img = createShadow(outline);
        int x = bounds.x + bounds.width / 2 - img.getWidth() / 2;
        int y = bounds.y + bounds.height / 2 - img.getHeight() / 2;
        g2.drawImage(img, new AffineTransform(1, 0, 0, 1, x, y), null);
    }

    private static Kernel createGaussianKernel(int radius, float sigma) {
        int size = 2 * radius + 1;
        float[] data = new float[size * size];
        float sum = 0;
        for (int y = -radius; y <= radius; y++) {
            for (int x = -radius; x <= radius; x++) {
                float value = (float) Math.exp(-(x * x + y * y) / (2 * sigma * sigma));
                data[(y + radius) * size + x + radius] = value;
                sum += value;
            }
        }
        for (int i = 0; i < data.length; i++) {
            data[i] /= sum;
        }
        return new Kernel(size, size, data);
    }
}
