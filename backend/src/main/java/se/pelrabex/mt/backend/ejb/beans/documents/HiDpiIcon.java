package se.pelrabex.mt.backend.ejb.beans.documents;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.MultiResolutionImage;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icon of a document source, filter or metadata type that supports HiDPI displays. Next to the
 * normal image (for example folder.png) a 2x variant (folder@2x.png) is loaded when it exists; if
 * it cannot be loaded only the normal image is used.
 */
public class HiDpiIcon implements Icon {

    private final ImageIcon icon;

    /**
     * @param url url of the normal resolution image
     */
    public HiDpiIcon(String url) {
        this(url(url));
    }

    /**
     * @param url url of the normal resolution image
     */
    public HiDpiIcon(URL url) {
        // A URL that already names the 2x variant is used on its own.
        if (url.toString().contains("@2x")) {
            icon = new ImageIcon(url);
            return;
        }
        ImageIcon smallIcon = new ImageIcon(url);
        ImageIcon largeIcon = new ImageIcon(doubleSize(url));
        Image small = smallIcon.getImage();
        Image large = largeIcon.getImage();
        if (isValid(small) && isValid(large)) {
            icon = new ImageIcon(new BaseMultiResolutionImage(small, large));
        } else {
            icon = smallIcon;
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icon.getImage() instanceof MultiResolutionImage) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        }
        icon.paintIcon(c, g, x, y);
    }

    /**
     * Width and height come from the normal image, so the layout is the same on HiDPI screens.
     */
    @Override
    public int getIconWidth() {
        return icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return icon.getIconHeight();
    }

    private static boolean isValid(Image img) {
        return img != null && img.getWidth(null) > 0 && img.getHeight(null) > 0;
    }

    /**
     * "@2x" goes before the extension, or at the end when there is none. The handler of the
     * original URL is kept, so the variant of an "icon:" URL is found the same way.
     */
    private static URL doubleSize(URL url) {
        String s = url.toString();
        int idx = s.lastIndexOf('.');
        String doubled = idx == -1 ? s + "@2x" : s.substring(0, idx) + "@2x" + s.substring(idx);
        try {
            return new URL(url, doubled);
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static URL url(String s) {
        try {
            return new URI(s).toURL();
        } catch (URISyntaxException | MalformedURLException | IllegalArgumentException ex) {
            throw new RuntimeException(ex);
        }
    }
}
