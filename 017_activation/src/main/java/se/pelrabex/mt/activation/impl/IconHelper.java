/*
 * Sets a window's icon list from eight PNG resources named /icons/logo_0.png through logo_7.png.
 * The window receives the icons only after all eight load; if any one fails, the error is logged
 * and the window keeps its current icons.
 */
package se.pelrabex.mt.activation.impl;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import se.pelrabex.mt.activation.impl.gui.ActivationWizardFrame;

public class IconHelper {
    public static void setIcons(Window window) {
        try {
            List<BufferedImage> icons = new ArrayList<BufferedImage>();
            for (int i = 0; i < 8; i++) {
                String file = String.format("/icons/logo_%d.png", i);
                // A missing resource makes getResource return null, which ImageIO.read rejects, so
                // the loop is abandoned before setIconImages is reached.
                icons.add(ImageIO.read(IconHelper.class.getResource(file)));
            }

            window.setIconImages(icons);
        } catch (Exception ex) {
            Logger.getLogger(ActivationWizardFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
