/*
 * Produces a report picture by asking an extension image provider to write an image file for the
 * model, language and field settings. Rendering adds nothing beyond enter and exit, and the image
 * is made only when createPicture is called. That call writes a fresh temp file in the given
 * directory: SVG when that MIME type is requested, PNG otherwise. It then reads the image size
 * back from the file and caps each side at the given maximum. Any failure is logged and yields
 * null instead of an exception.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.publish.ReportImageProvider;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.publish.report.generator.template.view.IPictureBlockView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;
import se.pelrabex.mt.publish.report.generator.template.view.Picture;
import se.pelrabex.mt.publish.report.settings.fields.ExtensionImageField;

public class ExtensionImageView implements IPictureBlockView {
    private final MTCompleteModel model;
    private final MTLanguage language;
    private final ReportImageProvider provider;
    /**
     * Provider settings taken from the field and handed unchanged to every writeImage call.
     */
    private final Map<String, String> settings;

    public ExtensionImageView(ExtensionImageField field, MTCompleteModel model,
            MTLanguage language) {
        this.model = model;
        this.language = language;
        this.provider = field.getProvider();
        this.settings = field.getSettings();
    }

    @Override
    public void render(IViewRenderer renderer) throws Exception {
        renderer.enter(this);
        renderer.exit(this);
    }

    @Override
    public Picture createPicture(Path imgDir, String mimeType, Length maxWidth,
            Length maxHeight) throws IOException {
        return createPicture(imgDir, mimeType, maxWidth, maxHeight, null);
    }

    @Override
    public Picture createPicture(Path imgDir, String mimeType, Length maxWidth,
            Length maxHeight, String visibleLayers) throws IOException {
        // Errors from writing or sizing are caught here, including the runtime error for an SVG
        // without size attributes, so callers get a null picture rather than an exception.
        try {
            if ("image/svg+xml".equals(mimeType)) {
                return createMatrixSVG(imgDir, maxWidth, maxHeight);
            } else {
                return createMatrixPNG(imgDir, maxWidth, maxHeight);
            }
        } catch (Exception ex) {
            Logger.getLogger(ExtensionImageView.class.getName()).log(Level.SEVERE,
                    "Failed to render extension image", ex);
            return null;
        }
    }

    private Picture createMatrixSVG(Path imgDir, Length maxWidth,
                Length maxHeight) throws IOException {
        Path imageFile = Files.createTempFile(imgDir, "extension-image-", ".svg");
        provider.writeImage("image/svg+xml", imageFile, model, language, settings);

        ImageDimension dim = findSVGSize(imageFile);

        // Each side is capped on its own, so the aspect ratio is not kept. An 800x200 px image
        // with 600x600 px limits becomes 600x200.
        Length width = dim.width.get(Unit.PX) > maxWidth.get(Unit.PX)
                ? maxWidth : dim.width;
        Length height = dim.height.get(Unit.PX) > maxHeight.get(Unit.PX)
                ? maxHeight : dim.height;

        return new Picture(imageFile, "image/svg+xml", width, height);
    }

    private Picture createMatrixPNG(Path imgDir, Length maxWidth, Length maxHeight)
            throws IOException {
        Path imageFile = Files.createTempFile(imgDir, "extension-image-", ".png");
        provider.writeImage("image/png", imageFile, model, language, settings);

        ImageDimension dim = findPNGSize(imageFile);
        Length width = dim.width.get(Unit.PX) > maxWidth.get(Unit.PX)
                ? maxWidth : dim.width;
        Length height = dim.height.get(Unit.PX) > maxHeight.get(Unit.PX)
                ? maxHeight : dim.height;

        return new Picture(imageFile, "image/png", width, height);
    }

    /**
     * Each pattern captures the first quoted value of its attribute on a line. For example,
     * width="120mm" captures 120mm, which is then passed as text to Length.
     */
    private static final Pattern WIDTH_PATTERN
            = Pattern.compile("width=\\\"([^\\\"]*)\\\"");
    private static final Pattern HEIGHT_PATTERN
            = Pattern.compile("height=\\\"([^\\\"]*)\\\"");

    private static ImageDimension findSVGSize(Path file) throws IOException {
        String width = null;
        String height = null;

        // Reads line by line and stops once both values are found. While one value is still
        // missing, a later line can overwrite the other, already found value.
        try (BufferedReader reader = Files.newBufferedReader(file)) {
            String line;
            while ((line = reader.readLine()) != null
                    && (width == null || height == null)) {
                Matcher m = WIDTH_PATTERN.matcher(line);
                if (m.find()) {
                    width = m.group(1);
                }
                m = HEIGHT_PATTERN.matcher(line);
                if (m.find()) {
                    height = m.group(1);
                }
            }
        }

        if (width != null && height != null) {
            return new ImageDimension(
                    new Length(width),
                    new Length(height));
        }
        throw new RuntimeException("Failed to find svg image size");
    }

    private static ImageDimension findPNGSize(Path file) throws IOException {
        // The PNG size comes from decoding the written file and is given in pixels.
        BufferedImage img = ImageIO.read(file.toUri().toURL());

        return new ImageDimension(
                new Length(img.getWidth(), Unit.PX),
                new Length(img.getHeight(), Unit.PX));
    }

    /**
     * Width and height of a written image, as read back from the file.
     */
    private static class ImageDimension {
        public final Length width;
        public final Length height;

        public ImageDimension(Length width, Length height) {
            this.width = width;
            this.height = height;
        }
    }

}
