/*
 * Renders drawables for vector output by handing text lines to a subclass, or by rasterizing text
 * into PNG label files, and by writing fill images and shadows as PNG files that the output refers
 * to by path. Subclasses supply writeLine and writeImage, while this class decides which files to
 * write and where each image sits in drawing coordinates. Settings arrive through the string-keyed
 * attribute methods, which set the three output directories, the shadow flag, a relative URL and a
 * font reduction value. Label and fill files go under a subdirectory per language UUID, and shadow
 * files are shared between similar outlines through a per-instance cache.
 */
package se.pelrabex.mt.renderer.vector;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.renderer.AbstractDrawableRenderer;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.tools.hyphenation.HyphenationTree;
import se.pelrabex.mt.tools.text.HorizontalAlign;
import se.pelrabex.mt.tools.text.TextPainter;
import se.pelrabex.mt.tools.text.VerticalAlign;

public abstract class AbstractVectorDrawableRenderer<G> extends AbstractDrawableRenderer<G> {

    /**
     * Image type passed to writeImage for shadow images.
     */
    public static final String ANNOTATION_SHADOW = "shadow";

    /**
     * Image type passed to writeImage for fill images.
     */
    public static final String ANNOTATION_FILL = "fill";

    /**
     * Image type passed to writeImage for label images.
     */
    public static final String ANNOTATION_LABEL = "label";
    /**
     * Image type passed to writeImage for decoration images.
     */
    public static final String ANNOTATION_DECORATOR = "decorator";
    /**
     * Defaults to true; setAttribute accepts either a Boolean or a string for it.
     */
    private boolean useShadow = true;
    /**
     * When null, drawShadow returns at once and writes nothing.
     */
    private File shadowDirectory;
    private File fillImageDirectory;
    /**
     * Its presence, not its value, selects image text over vector text in drawText.
     */
    private File labelImageDirectory;
    private String targetRelURL;
    /**
     * Defaults to 0.5 and can only be replaced by a Float value.
     */
    private float reduceFontSizeBy = 0.5f;
    /**
     * Shared across all drawTextAsVector calls, so each call sets the font and must put the
     * transform back before returning.
     */
    private final Graphics2D layoutGraphics;

    public AbstractVectorDrawableRenderer() {
        // The small scratch image only serves to obtain a Graphics2D that has font metrics and
        // rendering hints for text layout.
        BufferedImage scratch = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);

        this.layoutGraphics = scratch.createGraphics();
        layoutGraphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        layoutGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    @Override
    public void setAttribute(String name, Object value) throws IllegalArgumentException {
        if (name.equals("shadowDirectory")) {
            if (value instanceof File) {
                shadowDirectory = (File) value;
            } else if (value instanceof String) {
                shadowDirectory = new File((String) value);
            } else {
                throw new IllegalArgumentException("Attribute ATTRIBUTE_SHADOW_DIRECTORY takes a string or a file, not " + value.getClass().getName());
            }
        } else if (name.equals("fillImgDirectory")) {
            if (value instanceof File) {
                fillImageDirectory = (File) value;
            } else if (value instanceof String) {
                fillImageDirectory = new File((String) value);
            } else {
                throw new IllegalArgumentException("Attribute ATTRIBUTE_FILL_IMG_DIRECTORY takes a string or a file, not " + value.getClass().getName());
            }
        } else if (name.equals("labelImgDirectory")) {
            if (value instanceof File) {
                labelImageDirectory = (File) value;
            } else if (value instanceof String) {
                labelImageDirectory = new File((String) value);
            } else {
                throw new IllegalArgumentException("Attribute ATTRIBUTE_LABEL_IMG_DIRECTORY takes a string or a file, not " + value.getClass().getName());
            }
        } else if ("useShadow".equals(name)) {
            // A Boolean is used as given; any other value is cast to String and parsed by
            // Boolean.valueOf, so "TRUE" gives true and any other text gives false.
            useShadow = (value instanceof Boolean) ? (Boolean) value : Boolean.valueOf((String) value);
        } else if ("target-rel-url".equals(name)) {
            targetRelURL = (String) value;
        } else if ("reduceFontSizeBy".equals(name)) {
            // The cast requires a Float; a Double or a String throws ClassCastException here.
            reduceFontSizeBy = (Float) value;
        } else {
            throw new IllegalArgumentException("Unknown attribute: " + name);
        }
    }

    @Override
    public Object getAttribute(String name) throws IllegalArgumentException {
        if (name.equals("shadowDirectory")) {
            return shadowDirectory != null ? shadowDirectory.getAbsolutePath() : null;
        } else if (name.equals("fillImgDirectory")) {
            return fillImageDirectory != null ? fillImageDirectory.getAbsolutePath() : null;
        } else if (name.equals("labelImgDirectory")) {
            return labelImageDirectory != null ? labelImageDirectory.getAbsolutePath() : null;
        } else if ("useShadow".equals(name)) {
            return useShadow;
        } else if ("target-rel-url".equals(name)) {
            return targetRelURL;
        } else if ("reduceFontSizeBy".equals(name)) {
            return reduceFontSizeBy;
        }
        throw new IllegalArgumentException("Unknown attribute: " + name);
    }

    @Override
    public boolean hasAttribute(String name) {
        if (name.equals("fillImgDirectory")) {
            return fillImageDirectory != null;
        } else if (name.equals("shadowDirectory")) {
            return shadowDirectory != null;
        } else if (name.equals("labelImgDirectory")) {
            return labelImageDirectory != null;
        } else if ("useShadow".equals(name)) {
            return true;
        } else if ("target-rel-url".equals(name)) {
            return targetRelURL != null;
        } else if ("reduceFontSizeBy".equals(name)) {
            return true;
        }
        return false;
    }

    /**
     * Called once per laid-out line, with x and y computed by TextPainter against layoutGraphics
     * under the caller's transform.
     */
    protected abstract void writeLine(G g, String line, Font font, Paint paint, int x, int y, Rectangle bounds, LineMetrics lm, Rectangle2D rect);

    /**
     * image is a relative path made of the output directory's name, optional language UUID and
     * file name; type is one of the ANNOTATION constants.
     */
    protected abstract void writeImage(G g, Rectangle bounds, String image, String type);

    @Override
    protected void drawText(G g, AffineTransform at,
            String id, MTLanguage language, Rectangle bounds, String text, Font font, Paint paint, HyphenationTree hyph, Drawable.TextDirection direction, Drawable.TextHorizontalAlign horizontalAlign, Drawable.TextVerticalAlign verticalAlign, boolean hyphenate) {

        // Choosing by the label directory lets one renderer switch output mode through
        // configuration alone.
        if (hasAttribute("labelImgDirectory")) {
            drawTextAsImage(g, at, id, language, bounds, text, font, paint, hyph, direction, horizontalAlign, verticalAlign, hyphenate);
        } else {
            drawTextAsVector(g, at, id, language, bounds, text, font, paint, hyph, direction, horizontalAlign, verticalAlign, hyphenate);
        }
    }

    protected void drawTextAsImage(G g, AffineTransform at,
            String id, MTLanguage language, Rectangle bounds, String text, Font font, Paint paint, HyphenationTree hyph, Drawable.TextDirection direction, Drawable.TextHorizontalAlign horizontalAlign, Drawable.TextVerticalAlign verticalAlign, boolean hyphenate) {

        BufferedImage img = renderText(bounds, at, text, font, paint, hyph, direction, horizontalAlign, verticalAlign, hyphenate);

        if (img == null) {
            return;
        }

        // A label with the same language and id overwrites the previous file; a failed write is
        // logged and the label is skipped entirely.
        File dir = new File(labelImageDirectory, language.getUUID());
        dir.mkdirs();
        File imageFile = new File(dir, id + ".png");
        try {
            ImageIO.write(img, "PNG", imageFile);
        } catch (IOException | NullPointerException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to create label image: " + imageFile, ex);
            return;
        }
        // Centers the finished image on the original bounds; bounds (10,20,100,40) have center
        // (60,40), so a 120x40 image gets x=0, y=20.
        int centerX = bounds.x + bounds.width / 2;
        int centerY = bounds.y + bounds.height / 2;
        Rectangle newBounds = new Rectangle(img.getWidth(), img.getHeight());
        newBounds.x = centerX - img.getWidth() / 2;
        newBounds.y = centerY - img.getHeight() / 2;
        // The path starts with the directory's last name component, not its absolute path.
        writeImage(g, newBounds, labelImageDirectory.getName() + "/" + language.getUUID() + "/" + id + ".png", ANNOTATION_LABEL);
    }

    /**
     * Lays out the text in a rectangle with width and height swapped for vertical text, renders it
     * into an image at least that big, rotates it upright, then applies the transform.
     */
    private BufferedImage renderText(Rectangle originalBounds, AffineTransform at, String text, Font font, Paint paint, HyphenationTree hyph, Drawable.TextDirection direction, Drawable.TextHorizontalAlign horizontalAlign, Drawable.TextVerticalAlign verticalAlign, boolean hyphenate) {

        HorizontalAlign textRendererHorizontalAlign = HorizontalAlign.valueOf(horizontalAlign.name());
        VerticalAlign textRendererVerticalAlign = VerticalAlign.valueOf(verticalAlign.name());

        // Cloned so the swap below leaves the caller's bounds intact; they are still used for
        // centering, here and in drawTextAsImage.
        Rectangle bounds = (Rectangle) originalBounds.clone();
        // Vertical text is laid out as if horizontal in the turned box: 30 wide by 100 tall
        // becomes 100 wide by 30 tall.
        if (direction != Drawable.TextDirection.HORIZONTAL) {
            int width = bounds.width;
            bounds.width = bounds.height;
            bounds.height = width;
        }
        Dimension renderedTextDimension = TextPainter.calculateDimension(text, bounds, font, hyph, hyphenate);
        // Overflowing text enlarges the image instead of being clipped: bounds 100x30 with text
        // measuring 140x20 give a 140x30 image.
        Dimension imageDimension = new Dimension(Math.max(bounds.width, renderedTextDimension.width), Math.max(bounds.height, renderedTextDimension.height));
        BufferedImage img = new BufferedImage(imageDimension.width, imageDimension.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        g2.setPaint(paint);
        g2.setFont(font);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle boundsInImage = new Rectangle(bounds.width, bounds.height);
        // Centers the layout box in the image; for the 140x30 case, x = 70 - 50 = 20 and y = 15 -
        // 15 = 0.
        boundsInImage.x = imageDimension.width / 2 - bounds.width / 2;
        boundsInImage.y = imageDimension.height / 2 - bounds.height / 2;
        TextPainter.drawText(g2, boundsInImage, text, hyph, textRendererHorizontalAlign, textRendererVerticalAlign, hyphenate);
        g2.dispose();

        if (direction != Drawable.TextDirection.HORIZONTAL) {
            // Width and height are swapped so the quarter-turned image fits exactly.
            BufferedImage img2 = new BufferedImage(img.getHeight(), img.getWidth(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g22 = img2.createGraphics();
            // VERTICAL_UP turns a quarter counterclockwise, and any other non-horizontal direction
            // a quarter clockwise. For a 140x30 source the target is 30x140: translate to (15,70),
            // rotate, translate by (-70,-15), so the source's center lands on the target's center.
            if (direction == Drawable.TextDirection.VERTICAL_UP) {
                AffineTransform transf = new AffineTransform();
                transf.translate(img2.getWidth() / 2, img2.getHeight() / 2);
                transf.rotate(-Math.PI / 2.0d);
                transf.translate(-img2.getHeight() / 2, -img2.getWidth() / 2);
                g22.setTransform(transf);
            } else {
                AffineTransform transf = new AffineTransform();
                transf.translate(img2.getWidth() / 2, img2.getHeight() / 2);
                transf.rotate(Math.PI / 2.0d);
                transf.translate(-img2.getHeight() / 2, -img2.getWidth() / 2);
                g22.setTransform(transf);
            }
            g22.drawImage(img, 0, 0, null);
            g22.dispose();
            img = img2;
        }

        // The image is placed centered on the original bounds, that rectangle is transformed, and
        // its integer bounding box sizes the new image. Translating by minus the box origin draws
        // the transformed pixels starting at (0,0); drawTextAsImage then centers the result on the
        // bounds again.
        if (!at.isIdentity()) {
            int centerX = originalBounds.x + originalBounds.width / 2;
            int centerY = originalBounds.y + originalBounds.height / 2;
            Rectangle newBounds = new Rectangle(img.getWidth(), img.getHeight());
            newBounds.x = centerX - img.getWidth() / 2;
            newBounds.y = centerY - img.getHeight() / 2;
            Rectangle transformedBounds = at.createTransformedShape(newBounds).getBounds();
            int w = transformedBounds.width;
            int h = transformedBounds.height;
            BufferedImage img2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = img2.createGraphics();
            graphics.translate(-transformedBounds.x, -transformedBounds.y);
            graphics.transform(at);
            graphics.drawImage(img, newBounds.x, newBounds.y, null);
            graphics.dispose();

            img = img2;
        }
        return img;
    }

    protected void drawTextAsVector(final G g, AffineTransform at,
            String id, MTLanguage language, Rectangle bounds, String text, final Font font, final Paint paint, HyphenationTree hyph, Drawable.TextDirection direction, Drawable.TextHorizontalAlign horizontalAlign, Drawable.TextVerticalAlign verticalAlign, boolean hyphenate) {

        // The font must be on the layout graphics because TextPainter measures lines with it.
        layoutGraphics.setFont(font);

        // Saved before the caller's transform is applied, so the next call starts from the same
        // state.
        AffineTransform restore = layoutGraphics.getTransform();
        if (!at.isIdentity()) {
            layoutGraphics.transform(at);
        }
        HorizontalAlign textRendererHorizontalAlign = HorizontalAlign.valueOf(horizontalAlign.name());
        VerticalAlign textRendererVerticalAlign = VerticalAlign.valueOf(verticalAlign.name());

        // Layout runs on layoutGraphics, while output goes through this painter, which forwards
        // each line to writeLine with the caller's g, font and paint.
        TextPainter.DeferredPainter dp = new TextPainter.DeferredPainter() {
            public void drawString(String line, int x, int y, Rectangle bounds, LineMetrics lm, Rectangle2D rect) {
                writeLine(g, line, font, paint, x, y, bounds, lm, rect);
            }
        };

        TextPainter.drawText(layoutGraphics, dp, bounds, text, hyph, textRendererHorizontalAlign, textRendererVerticalAlign, hyphenate);
        layoutGraphics.setTransform(restore);
    }

    @Override
    protected void drawImage(G g, String id, MTLanguage language, Image img, Rectangle bounds) {
        // Without a fill directory, images are dropped without any output.
        if (fillImageDirectory == null) {
            return;
        }
        File dir = new File(fillImageDirectory, language.getUUID());
        dir.mkdirs();
        File imageFile = new File(dir, id + ".png");
        // Resizing first makes the PNG match the bounds passed to writeImage pixel for pixel.
        img = resizeImage(img, bounds);
        try {
            ImageIO.write(getRenderedImage(img), "PNG", imageFile);
        } catch (IOException | NullPointerException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to create fillImage: " + imageFile, ex);
            return;
        }
        writeImage(g, bounds, fillImageDirectory.getName() + "/" + language.getUUID() + "/" + id + ".png", ANNOTATION_FILL);
    }

    /**
     * Copies any Image into an ARGB BufferedImage, which ImageIO.write can encode, drawing it at
     * its own width and height.
     */
    private BufferedImage getRenderedImage(Image in) {
        BufferedImage out = new BufferedImage(in.getWidth(null), in.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = out.createGraphics();
        g2.drawImage(in, 0, 0, null);
        g2.dispose();
        return out;
    }
    /**
     * Lives as long as the renderer and only grows, so outlines seen earlier keep reusing their
     * file for its whole life.
     */
    private ShadowCache cache = new ShadowCache();

    @Override
    protected void drawShadow(G g, String _id, MTLanguage language, Shape outline) {
        if (shadowDirectory == null) {
            return;
        }

        // Matches by shape similarity rather than identity, so repeated or moved outlines of the
        // same form share one PNG and its size.
        ShadowCacheEntry entry = cache.get(outline);
        if (entry == null) {
            File shadowFile = null;
            BufferedImage img = getShadowRenderer().createShadow(outline);
            try {
                // createTempFile gives a unique name with prefix "shadow" and suffix ".png" inside
                // the shadow directory, so shadows never overwrite each other.
                shadowFile = File.createTempFile("shadow", ".png", shadowDirectory);
                ImageIO.write(img, "png", shadowFile);
            } catch (IOException | NullPointerException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to create shadow: " + shadowFile, ex);
                return;
            }
            // Only the relative path and image size are cached; the image itself is not kept after
            // writing.
            entry = cache.put(shadowDirectory.getName() + "/" + shadowFile.getName(), outline, new Dimension(img.getWidth(), img.getHeight()));
        }

        // Calculate center of bounds of drawn shadow
        Rectangle bounds = ShapeTools.getBounds(outline, null, null).getBounds();
        // The shadow is centered on the outline's bounding box; bounds (0,0,50,30) have center
        // (25,15), so a 70x50 shadow gets bounds (-10,-10,70,50).
        Point center = new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);

        Rectangle shadowBounds = new Rectangle(center.x - entry.getDimension().width / 2, center.y - entry.getDimension().height / 2, entry.getDimension().width, entry.getDimension().height);
        writeImage(g, shadowBounds, entry.getFile(), "shadow");
    }

    /**
     * Returns the same object when the size already matches; otherwise it stretches to the bounds
     * with bilinear interpolation, without keeping the aspect ratio.
     */
    private Image resizeImage(Image img, Rectangle bounds) {
        if (img.getWidth(null) == bounds.width && img.getHeight(null) == bounds.height) {
            return img;
        }
        BufferedImage result = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = result.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(img, 0, 0, bounds.width, bounds.height, null);
        g2.dispose();
        return result;

    }

    /**
     * A linear list scanned in insertion order, so the first similar entry wins when several
     * match.
     */
    private static class ShadowCache {

        private List<ShadowCacheEntry> entries = new ArrayList<>();

        public ShadowCacheEntry get(Shape shape) {
            // Each lookup converts the shape once with ShapeTools.relative and compares that point
            // array against every entry.
            Point2D[] lines = ShapeTools.relative(shape);

            for (ShadowCacheEntry entry : entries) {
                if (entry.isSimilar(lines)) {
                    return entry;
                }
            }

            return null;
        }

        public ShadowCacheEntry put(String file, Shape shape, Dimension dim) {
            // Entries hold the converted points, so later comparisons do not need the original
            // shape.
            ShadowCacheEntry entry = new ShadowCacheEntry(file, ShapeTools.relative(shape), dim);
            entries.add(entry);
            return entry;
        }
    }

    /**
     * Pairs a written shadow file with the point array of the outline it was made from and the
     * image size.
     */
    private static class ShadowCacheEntry {

        /**
         * Largest Euclidean distance allowed between corresponding points for two outlines to
         * count as similar.
         */
        private static final double TOLERANCE = 1.0d;
        private String file;
        private Point2D[] lines;
        private Dimension dim;

        public ShadowCacheEntry(String file, Point2D[] lines, Dimension dim) {
            this.file = file;
            this.lines = lines;
            this.dim = dim;
        }

        /**
         * Needs equal point counts and every pair of points within TOLERANCE: (0,0) against
         * (0.6,0.8) is distance 1.0 and passes, while (1,1) is about 1.41 and fails.
         */
        public boolean isSimilar(Point2D[] other) {
            if (lines.length != other.length) {
                return false;
            }
            for (int i = 0; i < lines.length; i++) {
                double dx = other[i].getX() - lines[i].getX();
                double dy = other[i].getY() - lines[i].getY();
                double delta = Math.sqrt(dx * dx + dy * dy);
                if (delta > TOLERANCE) {
                    return false;
                }
            }

            return true;
        }

        public Dimension getDimension() {
            return dim;
        }

        public String getFile() {
            return file;
        }
    }
}
