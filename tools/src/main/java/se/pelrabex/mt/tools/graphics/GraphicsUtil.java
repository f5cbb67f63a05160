package se.pelrabex.mt.tools.graphics;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Image helpers.
 */
public final class GraphicsUtil {

    private GraphicsUtil() {
    }

    /**
     * Scales the image down, keeping its aspect ratio, so it fits in maxWidth by maxHeight. An
     * image that already fits is returned as it is.
     */
    public static BufferedImage fit(BufferedImage image, int maxWidth, int maxHeight) {
        if (image == null || (image.getWidth() <= maxWidth && image.getHeight() <= maxHeight)) {
            return image;
        }
        double scale = Math.min((double) maxWidth / image.getWidth(), (double) maxHeight / image.getHeight());
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        // Halving in steps keeps large reductions smooth with bilinear filtering.
        BufferedImage current = image;
        int w = image.getWidth();
        int h = image.getHeight();
        do {
            w = Math.max(width, w / 2);
            h = Math.max(height, h / 2);
            BufferedImage next = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = next.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.drawImage(current, 0, 0, w, h, null);
            g2.dispose();
            current = next;
        } while (w != width || h != height);
        return current;
    }

    /**
     * Reads the image completely.
     *
     * @return the image, or null when the URL is null or does not hold a readable image
     */
    public static Image getLoadedImage(URL url) {
        if (url == null) {
            return null;
        }
        try {
            return ImageIO.read(url);
        } catch (IOException ex) {
            Logger.getLogger(GraphicsUtil.class.getName()).log(Level.WARNING, "Failed to read image " + url, ex);
            return null;
        }
    }
}
