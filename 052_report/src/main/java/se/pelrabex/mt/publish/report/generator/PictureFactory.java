/*
 * Writes icons into a directory chosen by the caller as temporary PNG or SVG files and returns
 * Picture descriptors for them. Symbol and model icons are cached by directory, ID, MIME type and
 * size, and URL icons by URL, so a repeated request within one factory reuses the file already
 * written. PNG symbol icons are painted by the drawable icon factory and then shifted down so
 * their visible bottom sits on the image's lower edge. SVG symbol icons are made by placing the
 * symbol in a fresh model of the general model type and rendering that model with the SVG
 * renderer.
 */
package se.pelrabex.mt.publish.report.generator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererFlavor;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.publish.report.generator.template.view.Picture;
import se.pelrabex.mt.tools.geom.Geometry;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class PictureFactory {

    private final DrawableIconFactory dif;
    /**
     * Shared by symbol and model icons; the bucket key decides whether a file is reused.
     */
    private final Map<PictureBucket, Picture> cache = new HashMap<>();
    /**
     * Keyed by URL alone, so once a URL is cached, later calls get the file written under the
     * first directory.
     */
    private final Map<URL, Picture> urlCache = new HashMap<>();
    private final List<DrawableFactory> drawables;
    private final RendererService rendererService;
    private final MTColorScheme colorScheme;
    private final MTStore store;
    /**
     * Resolved once in the constructor; every SVG symbol icon is drawn inside a new model of this
     * type.
     */
    private final ModelType generalModelType;

    public PictureFactory(DrawableIconFactory dif, List<DrawableFactory> drawables, RendererService rendererService, MTColorScheme colorScheme, MTStore store, Collection<ModelExtension> exts) {
        this.dif = dif;
        this.drawables = drawables;
        this.rendererService = rendererService;
        this.colorScheme = colorScheme;
        this.store = store;

        ModelType found = null;
        for (ModelExtension ex : exts) {
            // Only the extension with this fixed UUID is searched; its first model type whose ID
            // is not SWIMLANE_MODEL becomes the general type, and construction fails if there is
            // none.
            if ("f81e0670-082e-11e0-81e0-0800200c9a66".equals(ex.getUUID().toString())) {

                for (ModelType type : ex.getModelTypes()) {
                    if (!"SWIMLANE_MODEL".equals(type.getID())) {
                        found = type;
                        break;
                    }
                }
            }
        }
        if (found == null) {
            throw new RuntimeException("No general model type found");
        }
        generalModelType = found;
    }

    public Picture createSymbolIcon(Path dir, SymbolVariant variant, MTLanguage language, String mimeType, Length width, Length height) throws IOException {
        // The key uses the variant ID, so every symbol of one variant shares an icon for a given
        // directory, MIME type and size.
        PictureBucket bucket = new PictureBucket(dir, variant.getID(), mimeType, width, height);
        Picture picture = cache.get(bucket);
        if (picture == null) {

            // Pixel sizes are truncated, e.g. a width of 20.7 px becomes 20.
            int pxWidth = (int) width.get(Unit.PX);
            int pxHeight = (int) height.get(Unit.PX);

            final Path file;
            if ("image/png".equals(mimeType)) {
                BufferedImage img;
                // ARGB keeps the transparency that moveToBaseline scans afterwards.
                img = new BufferedImage(pxWidth, pxHeight, BufferedImage.TYPE_INT_ARGB);

                Graphics2D g2 = img.createGraphics();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Icon icon = dif.createDrawableIcon(variant, new Dimension(pxWidth, pxHeight));
                icon.paintIcon(null, g2, 0, 0);
                g2.dispose();

                img = moveToBaseline(img);

                file = Files.createTempFile(dir, "icon-", ".png");
                ImageIO.write(img, "png", file.toFile());
            } else if ("image/svg+xml".equals(mimeType)) {

                // Centres the symbol, scaled to its default proportions, inside the requested box.
                final Rectangle bounds = getBounds(variant, pxWidth, pxHeight);

                // A model and symbol with random UUIDs are created in the current workspace and
                // symbol store only to render this one vertex.
                final MTCompleteModel model = store.getCurrentWorkspace().createModel(generalModelType, UUID.randomUUID().toString());

                final MTSymbol symbol = store.getSymbolStore().createSymbol(variant, UUID.randomUUID().toString(), "");
                final MTCompleteVertex vertex = model.addSymbol(symbol, new Point(0, 0));
                vertex.setBounds(bounds);

                // The repository's current scheme is used here, not the scheme given to the
                // constructor; with no scheme, the vertex keeps its default border.
                MTColorScheme cs = store.getCurrentRepository().getCurrentColorScheme();
                if (cs != null) {
                    Stroke stroke = cs.getBorderStroke(variant);
                    Color color = cs.getBorderColor(variant);
                    if (stroke != null && color != null) {
                        // The border is drawn one pixel wide whatever stroke the scheme returns;
                        // the scheme's stroke and colour only decide whether a border is set.
                        vertex.setBorderStroke(new BasicStroke(1.0f));
                        vertex.setBorderColor(color);
                        //In order to get more space around the icon caused by the border stroke
                        //bounds must be adjusted.
                        bounds.x++;
                        // Together with the x shift, bounds of (0, 8, 32, 16) become (1, 9, 29,
                        // 14).
                        bounds.y++;
                        bounds.width -= 3;
                        bounds.height -= 2;
                    }
                }
                @SuppressWarnings("unchecked")
                RendererFlavor<XMLStreamWriter> flavor = (RendererFlavor<XMLStreamWriter>) rendererService.getFlavor("image/svg+xml", XMLStreamWriter.class);

                final ModelRenderer<XMLStreamWriter> renderer = rendererService.createModelRenderer(flavor);
                renderer.setModel(model);
                renderer.setColorScheme(cs);
                renderer.setLanguages(Arrays.asList(store.getCurrentLanguage()));
                // The SVG takes the requested lengths as written, not the truncated pixel sizes,
                // and is drawn without a shadow.
                renderer.setAttribute("width", width.toCanonicalString());
                renderer.setAttribute("height", height.toCanonicalString());
                renderer.setAttribute("useShadow", false);
                file = Files.createTempFile(dir, "icon-", ".svg");
                // The try-with-resources closes the file writer; closing the XMLStreamWriter does
                // not close the Writer beneath it.
                try (Writer w = Files.newBufferedWriter(file, Charset.forName("UTF-8"))) {

                    final XMLOutputFactory factory = XMLOutputFactory.newInstance();
                    final XMLStreamWriter sw = factory.createXMLStreamWriter(w);
                    renderer.render(sw);
                    sw.flush();
                    sw.close();

                } catch (IOException | XMLStreamException ex) {
                    // Both failure kinds are logged and rethrown as IOException, so callers handle
                    // one checked type; nothing is cached on failure.
                    Logger.getLogger(PictureFactory.class.getName()).log(Level.SEVERE, "Failed to render icon in svg", ex);
                    throw new IOException("Failed to render icon in svg", ex);
                }

            } else {
                // Only image/png and image/svg+xml are handled; any other type fails before
                // anything is cached.
                throw new RuntimeException("Unknown mime-type: " + mimeType);
            }
            // The Picture records the requested size, not the size actually drawn.
            picture = new Picture(file, mimeType, width, height);
            cache.put(bucket, picture);
        }
        return picture;
    }

    public Picture createModelIcon(Path dir, ModelType type, String mimeType, Length width, Length height) throws IOException {
        PictureBucket bucket = new PictureBucket(dir, type.getID(), mimeType, width, height);
        Picture picture = cache.get(bucket);
        if (picture == null) {

            int pxWidth = (int) width.get(Unit.PX);
            int pxHeight = (int) height.get(Unit.PX);
            // The drawable icon may come back at another size; the image and the Picture use the
            // icon's own size, while the cache key keeps the requested one.
            Icon icon = dif.createDrawableIcon(type, new Dimension(pxWidth, pxHeight));
            int actualWidth = icon.getIconWidth();
            int actualHeight = icon.getIconHeight();
            final BufferedImage img = new BufferedImage(actualWidth, actualHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = img.createGraphics();
            icon.paintIcon(null, g2, 0, 0);
            g2.dispose();
            Path file = Files.createTempFile(dir, "icon-", ".png");
            ImageIO.write(img, "png", file.toFile());

            picture = new Picture(file, mimeType, new Length(actualWidth, Unit.PX), new Length(actualHeight, Unit.PX));
            cache.put(bucket, picture);
        }
        return picture;
    }

    public Picture createIcon(Path dir, URL iconURL) throws IOException {
        Picture picture = urlCache.get(iconURL);
        if (picture == null) {
            // The PNG takes the loaded image's own width and height, with no scaling.
            Image source = new HiDpiIcon(iconURL).getImage();
            int width = source.getWidth(null);
            int height = source.getHeight(null);
            BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = target.createGraphics();
            g2.drawImage(source, 0, 0, null);
            g2.dispose();
            Path file = Files.createTempFile(dir, "icon-", ".png");
            ImageIO.write(target, "png", file.toFile());
            picture = new Picture(file, "image/png", new Length(width, Unit.PX), new Length(height, Unit.PX));
            urlCache.put(iconURL, picture);
        }
        return picture;
    }

    private Rectangle getBounds(SymbolVariant variant, int maxWidth, int maxHeight) {
        // For example, a default size of 100 by 50 scaled into 32 by 32 gives 32 by 16, so x = 0
        // and y = (32 - 16) / 2 = 8.
        Dimension2D dim = Geometry.uniformScale(variant.getDefaultSize(), new Dimension(maxWidth, maxHeight));
        Rectangle bounds = new Rectangle();
        bounds.x = (int) ((maxWidth - dim.getWidth()) / 2.0d);
        bounds.y = (int) ((maxHeight - dim.getHeight()) / 2.0d);
        bounds.width = (int) dim.getWidth();
        bounds.height = (int) dim.getHeight();
        return bounds;
    }

    private MTColorTransformer getColorTransformer(SymbolVariant variant) {
        if (colorScheme != null && variant != null) {
            return colorScheme.getTransformer(variant);
        }
        return null;
    }

    /**
     * Returns a copy with the content moved down by the transparent margin under the lowest
     * visible row, so the icon's bottom touches the lower edge and the freed space appears at the
     * top.
     */
    private static BufferedImage moveToBaseline(BufferedImage img) {
        BufferedImage cpy = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
        Graphics2D g2 = cpy.createGraphics();

        int height = getVisibleHeight(img);
        // For a 32-pixel-high image whose lowest visible row is y = 27, the visible height is 28,
        // so the image is drawn 4 pixels lower.
        g2.drawImage(img, 0, img.getHeight() - height, null);
        g2.dispose();
        return cpy;
    }

    private static int getVisibleHeight(BufferedImage img) {

        // Scans from the bottom row upward; the first row with any pixel whose alpha is above 15
        // sets the height, so faint fringes do not count. A fully transparent image reports its
        // full height, which means no shift.
        for (int y = img.getHeight() - 1; y >= 0; --y) {
            for (int x = 0; x < img.getWidth(); ++x) {
                int argb = img.getRGB(x, y);
                int alpha = (argb >> 24) & 0xFF;
                if (alpha > 15) {
                    return y + 1;
                }
            }
        }
        return img.getHeight();
    }

    /**
     * Cache key for symbol and model icons; equality of Path and Length values decides whether two
     * requests share a file.
     */
    private static class PictureBucket {

        private final Path dir;
        private final String type;
        private final String mimeType;
        private final Length width;
        private final Length height;

        public PictureBucket(Path dir, String type, String mimeType, Length width, Length height) {
            this.dir = dir;
            this.type = type;
            this.mimeType = mimeType;
            this.width = width;
            this.height = height;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 59 * hash + Objects.hashCode(this.dir);
            hash = 59 * hash + Objects.hashCode(this.type);
            hash = 59 * hash + Objects.hashCode(this.mimeType);
            hash = 59 * hash + Objects.hashCode(this.width);
            hash = 59 * hash + Objects.hashCode(this.height);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final PictureBucket other = (PictureBucket) obj;
            if (!Objects.equals(this.dir, other.dir)) {
                return false;
            }
            if (!Objects.equals(this.type, other.type)) {
                return false;
            }
            if (!Objects.equals(this.mimeType, other.mimeType)) {
                return false;
            }
            if (!Objects.equals(this.width, other.width)) {
                return false;
            }
            if (!Objects.equals(this.height, other.height)) {
                return false;
            }
            return true;
        }

    }

}
