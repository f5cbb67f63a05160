package se.pelrabex.auth.ui;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * Helpers for images drawn by the sign-in views.
 */
public final class GraphicsUtil {

    private GraphicsUtil() {
    }

    /**
     * Creates a translucent image in the format of the screen, or a plain ARGB image when there is
     * no screen configuration (the component is not shown yet).
     */
    public static BufferedImage createCompatibleImage(GraphicsConfiguration configuration, int width, int height) {
        if (configuration == null) {
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        return configuration.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
    }

    /**
     * Creates an image with the transparency of the given one, in the format of the screen, or of
     * the given image when there is no screen configuration.
     */
    public static BufferedImage createCompatibleImage(GraphicsConfiguration configuration, BufferedImage image,
            int width, int height) {
        if (configuration == null) {
            int type = image.getType() != BufferedImage.TYPE_CUSTOM ? image.getType() : BufferedImage.TYPE_INT_ARGB;
            return new BufferedImage(width, height, type);
        }
        return configuration.createCompatibleImage(width, height, image.getTransparency());
    }

    /**
     * Turns on anti-aliasing and quality rendering, for smooth shapes, text and scaled images.
     */
    public static void applyRenderingHints(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    }
}
