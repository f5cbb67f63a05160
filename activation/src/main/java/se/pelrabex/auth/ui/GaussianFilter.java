package se.pelrabex.auth.ui;

import java.awt.image.BufferedImage;

/**
 * Gaussian blur of an image with alpha, done as a horizontal and a vertical pass. Pixels beyond the
 * edge count as the edge pixel.
 */
public class GaussianFilter {

    private final int radius;
    private final float[] kernel;

    /**
     * @param radius how many pixels on each side a pixel is blurred with; the kernel spans three
     *        standard deviations, so 10 gives a deviation of about 3.3
     */
    public GaussianFilter(int radius) {
        this.radius = Math.max(0, radius);
        this.kernel = createKernel(this.radius);
    }

    /**
     * Blurs the source into the destination.
     *
     * @param dst the image to write, of the size of the source; null to create an ARGB image
     * @return the destination
     */
    public BufferedImage filter(BufferedImage src, BufferedImage dst) {
        int width = src.getWidth();
        int height = src.getHeight();
        if (dst == null) {
            dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        int[] in = src.getRGB(0, 0, width, height, null, 0, width);
        int[] tmp = new int[in.length];
        int[] out = new int[in.length];
        // The horizontal pass writes transposed, so the same pass then blurs the columns and
        // transposes back.
        blur(in, tmp, width, height);
        blur(tmp, out, height, width);
        dst.setRGB(0, 0, width, height, out, 0, width);
        return dst;
    }

    /**
     * Blurs each row of the width by height source and writes it as a column of the destination.
     * Colours are weighted by their alpha, so transparent pixels do not darken the edges.
     */
    private void blur(int[] src, int[] dst, int width, int height) {
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                float a = 0, r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    int pixel = src[row + Math.min(width - 1, Math.max(0, x + k))];
                    float weight = kernel[k + radius];
                    float alpha = ((pixel >>> 24) & 0xff) * weight;
                    a += alpha;
                    r += ((pixel >> 16) & 0xff) * alpha;
                    g += ((pixel >> 8) & 0xff) * alpha;
                    b += (pixel & 0xff) * alpha;
                }
                int argb = 0;
                if (a > 0) {
                    argb = (clamp(a) << 24) | (clamp(r / a) << 16) | (clamp(g / a) << 8) | clamp(b / a);
                }
                dst[x * height + y] = argb;
            }
        }
    }

    private static int clamp(float value) {
        return Math.min(255, Math.max(0, Math.round(value)));
    }

    /**
     * Weights of a normalized Gaussian over -radius..radius.
     */
    private static float[] createKernel(int radius) {
        float[] weights = new float[radius * 2 + 1];
        if (radius == 0) {
            weights[0] = 1f;
            return weights;
        }
        float sigma = radius / 3f;
        float twoSigmaSquare = 2 * sigma * sigma;
        float total = 0;
        for (int i = -radius; i <= radius; i++) {
            float weight = (float) Math.exp(-(i * i) / twoSigmaSquare);
            weights[i + radius] = weight;
            total += weight;
        }
        for (int i = 0; i < weights.length; i++) {
            weights[i] /= total;
        }
        return weights;
    }
}
