/*
 * Draws a centered puzzle-piece icon, optionally under a dashed black border around the bounds.
 * isImage maps indices: with a border, index 0 is the border and index 1 the icon; without one,
 * index 0 is the icon. getShape on the icon index picks a 16, 24 or 32 pixel square and stores the
 * matching image in fillImage, which getFillImage and isFillImage then report. getShape must
 * therefore run before getFillImage for the same bounds. Icons load once into a static map shared
 * by all instances.
 */
package se.pelrabex.core.alt.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class WebComponentDrawable extends AbstractDrawable {


    /**
     * Created lazily in getImage under the class lock and keyed by icon edge length: 16, 24 or 32.
     */
    private static Map<Integer, BufferedImage> imageMap;
    
    /**
     * Stroke 1 pixel wide with 5-pixel dashes and 5-pixel gaps, starting at phase 0.
     */
    private static BasicStroke THIN_DASHED_LINE = new BasicStroke(
            1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 
            1.0f, new float[]{5.0f, 5.0f}, 0.0f);
    
    
    
    private boolean drawBorder;
    /**
     * Set as a side effect of getShape for the icon index, and returned by getFillImage.
     */
    private BufferedImage fillImage;
    
    public WebComponentDrawable(boolean drawBorder) {
        this.drawBorder = drawBorder;
    } 
    
    public boolean isPaintTransformable(PaintMode paintMode, int index) {
		return false;
    }

    @Override
    public BufferedImage getFillImage(int index, MTLanguage lang) {
        return isImage(index) ? fillImage : null;
    }

    
    public String getId() {
        return "web-component-drawable";
    }

    public Shape getOutline(Rectangle bounds) {
        return bounds;
    }
    
    /**
     * The border index returns the bounds unchanged, so it is stroked along the full outline.
     */
    public Shape getShape(int index, Rectangle bounds) {
        if (isImage(index)) {
            // draw icon with proper size and centered
            bounds = getImageBounds(bounds);
            fillImage = getImage(bounds.getSize());
            return bounds;
        } else {
            return bounds;
        }
    }

    public int getShapeCount(Rectangle bounds) {
        return drawBorder ? 2 : 1;
    }

    public Stroke getStroke(int index) {
        return  isImage(index) ? null : THIN_DASHED_LINE;
    }

    /**
     * For modes other than STROKE, the paint comes from the superclass.
     */
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
        if (paintMode == PaintMode.STROKE) {
            return  isImage(index) ? null : Color.BLACK;
        } else {
            return super.getPaint(paintMode, index, bounds);
        }
    }

    public boolean hasShadow() {
        return false;
    }

    @Override
    public boolean isFillImage(int index) {
        return isImage(index);
    }    
    
    /**
     * The icon is always the last shape: index 1 when the border is drawn, index 0 otherwise.
     */
    private boolean isImage(int index) {
        return drawBorder ? index == 1 : index == 0;
    }
    
    /**
     * If either side is under 30 the icon is 16 pixels, under 40 it is 24, otherwise 32. The icon
     * is centered with integer division. For example, bounds 100x35 gives 24, an x offset of
     * (100-24)/2=38 and a y offset of (35-24)/2=5.
     */
    private Rectangle getImageBounds(Rectangle outerBounds) {
        Dimension size = null;
        
        if (outerBounds.width < 30 || outerBounds.height < 30) {
            size = new Dimension(16, 16);
        } else if (outerBounds.width < 40 || outerBounds.height < 40) {
            size = new Dimension(24, 24);
        } else {
            size = new Dimension(32, 32);
        }
        return new Rectangle(
                outerBounds.x + (outerBounds.width - size.width) / 2, 
                outerBounds.y + (outerBounds.height - size.height) / 2,
                size.width, size.height);
    }
    

    private synchronized BufferedImage getImage(Dimension size) {
        // The class lock guards the static map, so instances share a single load of the three
        // icons.
        synchronized (WebComponentDrawable.class) {
        if (imageMap == null) {
            imageMap = new HashMap<Integer, BufferedImage>();
            try {
                imageMap.put(16, createImage("icon:t16/piece.png")); //NOI18N
                imageMap.put(24, createImage("icon:t24/piece.png")); //NOI18N
                imageMap.put(32, createImage("icon:t32/piece.png")); //NOI18N
                
            } catch (Exception ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Looked up by width only, which matches the square sizes from getImageBounds. createImage
        // catches its own exceptions, so a failed load leaves null under that size and is returned
        // here.
        return imageMap.get(size.width);
        }
    }
    
    /**
     * The image takes the icon's reported width and height, and the icon is painted at the origin
     * with no component.
     */
    private synchronized BufferedImage createImage(String resource) {
        try {
            Icon icon = new HiDpiIcon(new URL(resource));
            BufferedImage img = new BufferedImage(icon.getIconWidth(),
                    icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            icon.paintIcon(null, g, 0, 0);
            // The Graphics2D is disposed before returning, since the image only needs its pixels.
            g.dispose();                
            return img;
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
