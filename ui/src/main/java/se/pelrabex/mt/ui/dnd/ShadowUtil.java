package se.pelrabex.mt.ui.dnd;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;

/**
 * Makes soft drop shadows from the silhouette of an image.
 */
public class ShadowUtil {

    private ShadowUtil() {
    }

    /**
     * @param image the image whose opaque pixels cast the shadow
     * @param size the blur radius; the shadow is larger than the image by this on every side
     * @return a black, blurred silhouette of the image, centred in an image 2 * size larger
     */
    public static BufferedImage createDropShadow(BufferedImage image, int size) {
        int width = image.getWidth() + 2 * size;
        int height = image.getHeight() + 2 * size;
        BufferedImage shadow = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = shadow.createGraphics();
        g2.drawImage(image, size, size, null);
        // Keeps the alpha of the image and paints every pixel black.
        g2.setComposite(AlphaComposite.SrcIn);
        g2.setColor(Color.BLACK);
        g2.fillRect(0, 0, width, height);
        g2.dispose();
        if (size <= 0) {
            return shadow;
        }
        // Two passes of a separable box blur, horizontal then vertical.
        int taps = 2 * (size / 2) + 1;
        float[] weights = new float[taps];
        Arrays.fill(weights, 1f / taps);
        ConvolveOp horizontal = new ConvolveOp(new Kernel(taps, 1, weights), ConvolveOp.EDGE_ZERO_FILL, null);
        ConvolveOp verticalOp = new ConvolveOp(new Kernel(1, taps, weights), ConvolveOp.EDGE_ZERO_FILL, null);
        BufferedImage result = shadow;
        for (int pass = 0; pass < 2; pass++) {
            result = verticalOp.filter(horizontal.filter(result, null), null);
        }
        return result;
    }
}
