package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Paints a gray version of another icon, for example for a disabled cell.
 */
public class UIGrayscaleIcon implements Icon {

    private final Icon icon;
    private Icon gray;

    public UIGrayscaleIcon(Icon icon) {
        this.icon = icon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (gray == null) {
            // Created on first paint, when the wrapped icon has its final size.
            BufferedImage img = new BufferedImage(Math.max(1, icon.getIconWidth()),
                    Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
            Graphics ig = img.createGraphics();
            icon.paintIcon(c, ig, 0, 0);
            ig.dispose();
            gray = new ImageIcon(GrayFilter.createDisabledImage(img));
        }
        gray.paintIcon(c, g, x, y);
    }

    @Override
    public int getIconWidth() {
        return icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return icon.getIconHeight();
    }
}
