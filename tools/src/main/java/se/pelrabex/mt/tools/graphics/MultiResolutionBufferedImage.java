package se.pelrabex.mt.tools.graphics;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.MultiResolutionImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A buffered image that carries larger renderings of itself (for example at 2x for HiDPI
 * screens). Drawing it picks the variant that best matches the target resolution; the image
 * itself is the base variant.
 */
public class MultiResolutionBufferedImage extends BufferedImage implements MultiResolutionImage {

    private final List<Image> variants = new ArrayList<>();

    public MultiResolutionBufferedImage(int width, int height, int imageType) {
        super(width, height, imageType);
        variants.add(this);
    }

    /**
     * Adds a rendering of the same content at a larger size.
     */
    public void addLargerVariant(BufferedImage image) {
        synchronized (variants) {
            variants.add(image);
            variants.sort((a, b) -> Integer.compare(a.getWidth(null), b.getWidth(null)));
        }
    }

    /**
     * @return the smallest variant at least as large as the destination, or the largest variant
     */
    @Override
    public Image getResolutionVariant(double destWidth, double destHeight) {
        synchronized (variants) {
            for (Image variant : variants) {
                if (variant.getWidth(null) >= destWidth && variant.getHeight(null) >= destHeight) {
                    return variant;
                }
            }
            return variants.get(variants.size() - 1);
        }
    }

    @Override
    public List<Image> getResolutionVariants() {
        synchronized (variants) {
            return Collections.unmodifiableList(new ArrayList<>(variants));
        }
    }
}
