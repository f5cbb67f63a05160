/*
 * Produces PNG files inside a private temporary directory for use in reports. There are two kinds:
 * rendered model pictures, and icons moved down so their visible bottom sits on the image's lower
 * edge. Model images are cached through their file name, which is the model id, so an image file
 * that still exists is reused. Icons are cached in memory by URL. dispose deletes the files and
 * the directory, waiting and retrying when a delete fails. Returned paths are therefore usable
 * only until dispose.
 */
package se.pelrabex.mt.report.output;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ReportImageWriter {

    private final MTStore store;
    private final String locale;
    private final ModelImageExporter imageExporter;
    private final Path tmpDir;

    /**
     * Holds icons only and is read and written solely inside the synchronized createIcon.
     */
    private final Map<URL, Path> urlCache = new HashMap<>();

    public ReportImageWriter(
            final MTStore store, final String locale,
            final ModelImageExporter imageExporter) throws IOException {
    	
        this.store = store;
        this.locale = locale;
        this.imageExporter = imageExporter;
        this.tmpDir = Files.createTempDirectory("report-images");
    }

    /**
     * Returns null when there is no exporter, when rendering fails, or when the image file does
     * not exist afterwards.
     */
    public Path writeModelToImage(
            final RestModel model, final Properties exporterProperties
    ) {
        if (imageExporter != null) {
            // The cache check is only whether the file exists, so a model rendered earlier is
            // reused without rendering again, even when exporterProperties differ.
            final Path imagePath = findCachedImage(model.getId()).orElseGet(
                    () -> {
                        final Path path = 
                                tmpDir.resolve(model.getId() + ".png");
                        try (FileOutputStream out = 
                                new FileOutputStream(path.toFile())) {
                            model.render(imageExporter, 
                                    out, RestLocale.valueOf(locale),
                                    (Map) exporterProperties);
                            return path;
                        }
                        catch (IOException ex) {
                            // The partly written file is removed so that findCachedImage does not
                            // later take it for a finished image.
                            path.toFile().delete();
                            Logger.getLogger(
                                    this.getClass().getName()).log(
                                            Level.SEVERE, 
                                            "Failed to write model image: " + 
                                            model.getId(), 
                                            ex);
                        }
                        return null;
                    });
            // A null path here means rendering failed inside the lambda; the existence check also
            // covers a file that has vanished.
            if (imagePath == null || !Files.exists(imagePath)) {
                Logger.getLogger(
                        this.getClass().getName()).log(
                                Level.WARNING,
                                "Failed to load image: {0}", 
                                model.getId());
                return null;
            }
            return imagePath;
        }
        return null;
    }

    /**
     * Synchronized so that concurrent callers share urlCache consistently. A failed icon is not
     * cached, so a later call with the same URL tries again.
     */
    public synchronized Path createIcon(final URL iconURL) {
        try {
            final Path picture = urlCache.get(iconURL);
            if (picture != null) {
                return picture;
            }

            final Image source = new HiDpiIcon(iconURL).getImage();

            final int width = source.getWidth(null);
            final int height = source.getHeight(null);
            // The canvas is 5 pixels wider than the icon, and ARGB keeps those extra pixels
            // transparent; for example, a 16x16 icon becomes 21x16, with empty space on the right.
            BufferedImage target = 
                    new BufferedImage(
                            width + 5, height,
                            BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = target.createGraphics();
            g2.drawImage(source, 0, 0, null);
            g2.dispose();
            target = moveToBaseline(target);

            // createTempFile gives each icon a unique name, so icons cannot overwrite each other
            // or the model images named by id.
            final Path file = Files.createTempFile(
                    tmpDir, "icon-", ".png");
            ImageIO.write(target, "png", file.toFile());

            urlCache.put(iconURL, file);
            return file;
        }
        catch (IOException ex) {
            Logger.getLogger(this.getClass().getName()).log(
                    Level.WARNING, 
                    "Failed to write icon: " + iconURL, ex);
            return null;
        }
    }

    /**
     * The waits are 1, 5 and 10 seconds. The list is copied into an ArrayList because
     * deleteTempFiles removes entries from it, and the fixed-size list from Arrays.asList would
     * reject that.
     */
    public void dispose() throws IOException {
        if (Files.exists(tmpDir)) {
            deleteTempFiles(new ArrayList<>(
                    Arrays.asList(1, 5, 10)));
        }
    }

    /**
     * Each attempt lists the directory again, deletes every file and then the directory itself. On
     * failure it sleeps for the first remaining delay and recurses with the shorter list. After
     * three retries a failure is only logged, but an error while listing the directory is thrown
     * to the caller.
     */
    private void deleteTempFiles(
            final List<Integer> retries) throws IOException {

        final List<Path> images;
        try (Stream<Path> s = Files.list(tmpDir)) {
            images = s.collect(Collectors.toList());
        }
        try {
            for (final Path image : images) {
                Files.delete(image);
            }
            Files.delete(tmpDir);
        }
        catch (IOException ex) {
            Logger.getLogger(this.getClass().getName()).log(
                    Level.WARNING,
                    "Failed to remove report images.");
            if (!retries.isEmpty()) {
                Logger.getLogger(this.getClass().getName()).log(
                        Level.WARNING, "Retrying...");
                try {
                    // remove(0) removes by index and returns the delay, so the retries sleep 1000,
                    // 5000 and then 10000 ms.
                    Thread.sleep(retries.remove(0)*1000);
                }
                catch (Exception x) {
                    // retry regardless of an interrupted wait
                }
                deleteTempFiles(retries);
            }
        }
    }

    /**
     * Uses the same id-plus-".png" naming as writeModelToImage, which makes that file name the
     * whole cache key.
     */
    private Optional<Path> findCachedImage(final long modelID) {
        final Path path = tmpDir.resolve(modelID + ".png");
        return Files.exists(path) ?
                Optional.of(path) : Optional.empty();
    }

    /**
     * Shifts the image down so its lowest visible row lands on the bottom edge. For example, a
     * 21x16 icon whose visible height is 14 is drawn at offset 2, so the two empty rows move to
     * the top. The copy keeps the source size and pixel type.
     */
    private static BufferedImage moveToBaseline(
            final BufferedImage img
    ) {
        final BufferedImage cpy = new BufferedImage(
                img.getWidth(), img.getHeight(),
                img.getType());
        final Graphics2D g2 = cpy.createGraphics();
        final int height = getVisibleHeight(img);
        g2.drawImage(img, 0, img.getHeight() - height, null);
        g2.dispose();
        return cpy;
    }

    /**
     * Scans rows from the bottom up, with alpha taken from the top 8 bits. It returns y + 1 for
     * the first row holding any pixel with alpha above 15. A fully transparent image returns its
     * full height, which means no shift.
     */
    private static int getVisibleHeight(final BufferedImage img) {
        for (int y = img.getHeight() - 1; y >= 0; y--) {
            for (int x = 0; x < img.getWidth(); x++) {
                final int argb = img.getRGB(x, y);
                final int alpha = (argb >> 24) & 0xff;
                if (alpha > 15) {
                    return y + 1;
                }
            }
        }
        return img.getHeight();
    }
}
