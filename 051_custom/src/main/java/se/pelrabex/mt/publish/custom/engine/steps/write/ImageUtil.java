package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Utility class used by the various steps to provide a uniform way to extract
 * icons and images when needed. 
 */
public class ImageUtil {
    private MTStore store;
    private Set<String> mtImages = new HashSet<>();
    /**
     * URL to file name. Filled by generateIconName and read by writeIcons. Like mtImages, it only
     * grows for the lifetime of this instance.
     */
    private Map<URL, String> iconURLs = new HashMap<>();
    
    public ImageUtil(MTStore store) {
        this.store = store;
    }

    /**
     * Generate a relative name for the URL, if it haven't been
     * found before. The result will be used by the XSLT transformation
     * to link to the correct image.
     * 
     * @param iconURL the url pointing to the generated icon
     * @return the generated name of the icon during export
     */
    public String generateIconName(URL iconURL) {
        String name = iconURLs.get(iconURL);
        if(name == null) {
            // A name-based (MD5) UUID of the URL text, so the same URL always maps to the same
            // file name, across runs as well. The bytes use the platform default charset.
            name = UUID.nameUUIDFromBytes(
                    iconURL.toExternalForm().getBytes()).toString() + ".png";
            iconURLs.put(iconURL, name);
        }
        return name;
    }
    
    /**
     * Write found skinable icons to file, so the XSLT stylesheet will be able
     * to reference these instead of all pages each using their own copy of
     * each icon needed.
     * 
     * @param outputDirectory the target directory
     */
    public void writeIcons(File outputDirectory) {
        if(store == null) {
            return;
        }
        // Every known icon is rewritten on each call; there is no exists check here.
        outputDirectory = new File(outputDirectory, "pages/images/icons");
        if(!outputDirectory.exists()) {
            outputDirectory.mkdirs();
        }
        for (Map.Entry<URL, String> e : iconURLs.entrySet()) {
            File imgFile = new File(outputDirectory, e.getValue());
            try {
                Image img = new HiDpiIcon(e.getKey()).getImage();
                // Make sure the URL points to a valid icon
                if (img.getWidth(null) > 0) {
                    BufferedImage bImg = new BufferedImage(img.getWidth(null), 
                            img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = bImg.createGraphics();
                    g.drawImage(img, 0, 0, null);
                    g.dispose();
                    ImageIO.write(bImg, "png", imgFile);
                }
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).
                        log(Level.WARNING, null, ex);
            }
        }
    }

    /**
     * Writes each database image collected by convertHTML as <uuid>.png. Files that already exist
     * are skipped, so each image is fetched from the repository once per output directory.
     */
    public void writeImages(File outputDirectory) {
        if(store == null) {
            return;
        }
        // Must match the path that convertHTML writes into the HTML.
        outputDirectory = new File(outputDirectory, "pages/images/db-image");
        for(String imageUUID : mtImages) {
            if(!outputDirectory.exists()) {
                outputDirectory.mkdirs();
            }
            File imgFile = new File(outputDirectory, imageUUID + ".png");
            if(!imgFile.exists()) {
                try {
                    MTImage img = store.getCurrentRepository().
                            findImage(imageUUID);
                    if(img != null) {
                        ImageIO.write(img.getImageData(), "png", imgFile);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).
                            log(Level.WARNING, null, ex);
                }
            }
        }
    }

    /**
     * Rewrites src="mt:image/<uuid>" references to relative PNG paths and records each UUID for
     * writeImages. Example: targetRelativeURL "pages/lists/a.xml" gives
     * src="pages/images/db-image/<uuid>.png". With no slash, the whole string is used as the
     * prefix.
     */
    public String convertHTML(String targetRelativeURL, String html) {
        int idx = targetRelativeURL.indexOf("/");
        String pages = idx != -1 ? 
                targetRelativeURL.substring(0, idx) : targetRelativeURL;
        String mtImage = "src=\"mt:image/";
        int start;
        while ((start = html.indexOf(mtImage)) != -1) {
            int startUUID = start + mtImage.length();
            int endUUID = html.indexOf("\"", startUUID);
            // This stops on a missing closing quote or an empty UUID. Any later references are
            // then left untouched.
            if (startUUID < html.length() && endUUID > startUUID) {
                String uuid = html.substring(startUUID, endUUID);
                mtImages.add(uuid); // Remember
                String toReplace = html.substring(start, endUUID);
                // replace rewrites every occurrence of this reference at once and keeps the
                // closing quote. Each pass removes the match it found, so the loop ends.
                html = html.replace(toReplace, String.format(
                        "src=\"%s/images/db-image/%s.png", pages, uuid));
            } else {
                // Malformed image reference, nothing more can be replaced
                break;
            }
        }
        return html;
    }    
}
