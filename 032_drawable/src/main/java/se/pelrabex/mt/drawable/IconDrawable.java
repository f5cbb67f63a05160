package se.pelrabex.mt.drawable;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Simple drawable obtained from an icon. An icon can change representation
 * based on the size of the bounds it is drawn in.
 *
 */
public class IconDrawable extends AbstractDrawable {

    /**
     * Keyed by the larger of width and height; icons of equal size replace earlier ones.
     */
    private Map<Integer, Image> iconMap = new HashMap<>();
    private Image currentImage = null;

    /**
     * Create an icon holder from a basic icon and additional variations
     *
     * @param icon The default icon
     * @param icons Optional icons
     */
    public IconDrawable(Icon icon, Icon... icons) {

        // A null extra icon also throws, after earlier icons have already been converted.
        if (icon == null) {
            throw new IllegalArgumentException("Icons cannot be null");
        }

        // Register the default icon
        createImage(icon);

        // Register each additional icon
        for (Icon ic : icons) {
            if (ic == null) {
                throw new IllegalArgumentException(
                        "Icons cannot be null");
            }

            createImage(ic);
        }
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int n) {
        return false;
    }

    @Override
    public int getShapeCount(Rectangle bounds) {
        return 1;
    }

    @Override
    public boolean isFillImage(int n) {
        return true;
    }

    @Override
    public Shape getShape(int n, Rectangle bounds) {
        // getShape picks the image that getFillImage later returns, so getShape must be called
        // first for the current bounds.
        selectImage(bounds.getSize());
        return getImageBounds(bounds);
    }

    @Override
    public Image getFillImage(int n, MTLanguage lang) {
        return currentImage;
    }

    /**
     * Chooses the largest image whose size fits both width and height. E.g. sizes 16 and 32 in
     * bounds 40x24 give 16.
     */
    private void selectImage(Dimension size) {

        currentImage = null;
        int largest = Integer.MIN_VALUE;

        for (Map.Entry<Integer, Image> entry : iconMap.entrySet()) {

            int iconSize = entry.getKey();

            if (iconSize <= size.width && iconSize <= size.height && iconSize > largest) {
                largest = iconSize;
                currentImage = entry.getValue();
            }
        }

        if (currentImage == null) {
            // If nothing fits, the smallest entry is used; if every icon failed to convert, the
            // map is empty and this throws.
            currentImage = iconMap.get(Collections.min(iconMap.keySet()));
        }
    }

    /**
     * Return the bounds where an image can fit. If possible, the image will
     * always be centered in the given bounds.
     *
     * If the image doesn't fit, the bounds are clipped to the outer bounds.
     *
     * @param outerBounds Allowed bounds
     * @return Image bounds
     */
    private Rectangle getImageBounds(Rectangle outerBounds) {

        int imgW = currentImage.getWidth(null);
        int imgH = currentImage.getHeight(null);

        // Centered when it fits, e.g. a 16x16 image in (0,0,40,40) gives (12,12,16,16); otherwise
        // it is pinned to the outer edge and clipped.
        int x = imgW > outerBounds.getWidth() ? outerBounds.x : outerBounds.x + (outerBounds.width - imgW) / 2;
        int y = imgH > outerBounds.getHeight() ? outerBounds.y : outerBounds.y + (outerBounds.height - imgH) / 2;
        int w = (int) Math.min(outerBounds.getWidth(), imgW);
        int h = (int) Math.min(outerBounds.getHeight(), imgH);

        return new Rectangle(x, y, w, h);
    }

    private void createImage(Icon icon) {

        try {
            Image img = null;

            if (icon instanceof ImageIcon) {
                img = ((ImageIcon) icon).getImage();
            } else if (icon instanceof HiDpiIcon) {
                img = ((HiDpiIcon) icon).getImage();
            } else {
                // Other icons are painted once into an ARGB buffer at their reported size.
                img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = ((BufferedImage) img).createGraphics();
                icon.paintIcon(null, g2, 0, 0);
                g2.dispose();
            }

            int maxSize = Math.max(img.getWidth(null), img.getHeight(null));
            iconMap.put(maxSize, img);

        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "", ex);

        }
    }
}
