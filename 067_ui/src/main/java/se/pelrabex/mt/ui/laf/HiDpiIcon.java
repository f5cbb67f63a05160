package se.pelrabex.mt.ui.laf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.MultiResolutionImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Wrapper for ImageIcon that supports Retina/HiDPI displays. The image used
 * may have 2 variations, the normal resolution (100%) and the 2x
 * resolution (200%). e.g. if setting icon to "folder.png" then a
 * "folder@2x.png" next to it is loaded as the 2x variant. If the 2x variant
 * cannot be loaded, only the normal image is used.
 */
public class HiDpiIcon implements Icon {

    private final ImageIcon icon;

    /**
     * Create a new HiDpiIcon using urlstring. The 2x variant is looked up by
     * inserting "@2x" before the extension of the urlstring.
     * e.g. folder.png -> folder@2x.png
     *
     * @param url url of the normal resolution image
     */
    public HiDpiIcon(String url) {
        this(url(url));
    }

    /**
     * Create a new HiDpiIcon using url. The 2x variant is looked up by
     * inserting "@2x" before the extension of the url.
     * e.g. myres/ang.png -> myres/ang@2x.png
     *
     * @param url url of the normal resolution image
     */
    public HiDpiIcon(URL url) {
        // A URL that already names the 2x variant is used on its own, with no further lookup.
        if (url.toString().contains("@2x")) {
            icon = new ImageIcon(url);
        } else {
            URL doubleSize = doubleSize(url);
            if (doubleSize != null) {
                ImageIcon smallIcon = new ImageIcon(url);
                ImageIcon largeIcon = new ImageIcon(doubleSize);

                Image small = smallIcon.getImage();
                Image large = largeIcon.getImage();

                if (isValid(small) && isValid(large)) {
                    icon = new ImageIcon(new BaseMultiResolutionImage(
                            small, large));
                } else {
                    icon = new ImageIcon(url);
                }
            } else {
                icon = new ImageIcon(url);
            }
        }
    }

    /**
     * Create a new HiDpiIcon using given images
     *
     * @param images images
     */
    public HiDpiIcon(Image... images) {
        // The first image becomes the base image, so pass the normal size first. An empty array
        // throws IllegalArgumentException.
        BaseMultiResolutionImage img = new BaseMultiResolutionImage(images);
        icon = new ImageIcon(img);
    }

    public HiDpiIcon(ImageIcon... images) {
        // Images keep their argument order, so the first icon becomes the base image.
        this(Stream.of(images).map(ImageIcon::getImage).collect(Collectors.toList()).toArray(new Image[0]));
    }

    public Image getImage() {
        return icon.getImage();
    }

    public ImageIcon getImageIcon() {
        return icon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (getImage() instanceof MultiResolutionImage) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        }
        icon.paintIcon(c, g, x, y);
    }

    /**
     * Width and height come from the base image, so the layout is the same on HiDPI screens.
     */
    @Override
    public int getIconWidth() {
        return icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return icon.getIconHeight();
    }

    /**
     * getWidth and getHeight return -1 when the size is unknown or loading failed.
     */
    private boolean isValid(Image img) {
        return img != null && img.getWidth(null) > 0 && img.getHeight(null) > 0;
    }

    private URL doubleSize(URL url) {
        String s = url.toString();
        int idx = s.lastIndexOf(".");
        if (idx == -1) {
            return url(s + "@2x");
        }
        return url(s.substring(0, idx) + "@2x" + s.substring(idx));
    }

    /**
     * A malformed string throws an unchecked exception wrapping MalformedURLException; this method
     * never returns null.
     */
    private static URL url(String s) {
        try {
            return new URL(s);
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }
}
