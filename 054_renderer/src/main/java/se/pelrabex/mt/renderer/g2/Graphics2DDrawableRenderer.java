/*
 * Draws single drawables onto a Graphics2D: shapes are filled then stroked, images are stretched
 * to their bounds when sizes differ, text is laid out and painted horizontally or rotated a
 * quarter turn, and shadows are drawn on request. Settings come from a plain name/value map, and
 * hasAttribute counts a name as present only when getAttribute returns non-null, so a subclass
 * that overrides getAttribute also decides which features switch on. Text layout results are
 * cached per renderer instance, keyed by the box size, text, font, hyphenation tree and hyphenate
 * flag, so repeated draws of the same label skip layout.
 */
package se.pelrabex.mt.renderer.g2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.drawable.Drawable.TextDirection;
import se.pelrabex.extensions.drawable.Drawable.TextHorizontalAlign;
import se.pelrabex.extensions.drawable.Drawable.TextVerticalAlign;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.renderer.AbstractDrawableRenderer;
import se.pelrabex.mt.tools.hyphenation.HyphenationTree;
import se.pelrabex.mt.tools.text.HorizontalAlign;
import se.pelrabex.mt.tools.text.TextPainter;
import se.pelrabex.mt.tools.text.VerticalAlign;

public class Graphics2DDrawableRenderer extends AbstractDrawableRenderer<Graphics2D> {

    /**
     * Accepts any name and value without checks; storing null makes the name read as absent
     * through hasAttribute.
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * Returns a fresh renderer with an empty attribute map and an empty line cache; nothing from
     * this instance is carried over.
     */
    public DrawableRenderer<Graphics2D> clone() throws CloneNotSupportedException {
        return new Graphics2DDrawableRenderer();
    }

    @Override
    public void setAttribute(String name, Object value) throws IllegalArgumentException {
        attributes.put(name, value);
    }

    @Override
    public Object getAttribute(String name) throws IllegalArgumentException {
        return attributes.get(name);
    }

    @Override
    protected void drawShadow(Graphics2D g2, String id, MTLanguage language, Shape outline) {
        // Shadows stay off unless "use.shadows" holds Boolean true, so the shadow renderer is
        // consulted only when enabled.
        Boolean useShadows = false;
        if (hasAttribute("use.shadows")) {
            useShadows = (Boolean) getAttribute("use.shadows");
        }
        if (useShadows) {
            getShadowRenderer().drawVertexShadow(outline, g2);
        }
    }

    /**
     * The fill happens before the stroke so the border is painted over the fill's edge; paint and
     * stroke are set directly on g2 and stay set after return.
     */
    @Override
    protected void drawShape(Graphics2D g2, String id, MTLanguage language, Shape shape, Paint fillPaint, Paint strokePaint, Stroke stroke) {

        // fill inside
        if (fillPaint != null) {
            boolean fillIt = true;
            // Only a Color with alpha 0 is skipped; other Paint types such as gradients are always
            // applied, even when fully transparent.
            if (fillPaint instanceof Color) {
                Color c = (Color) fillPaint;
                if (c.getAlpha() == 0) {
                    fillIt = false;
                }
            }
            if (fillIt) {
                g2.setPaint(fillPaint);
                g2.fill(shape);
            }
        }

        // draw the border 
        if (strokePaint != null) {
            boolean drawIt = true;
            if (strokePaint instanceof Color) {
                Color c = (Color) strokePaint;
                if (c.getAlpha() == 0) {
                    drawIt = false;
                }
            }
            if (drawIt) {
                g2.setPaint(strokePaint);
                g2.setStroke(stroke);
                g2.draw(shape);
            }
        }
    }

    @Override
    protected void drawImage(Graphics2D g2, String id, MTLanguage language, Image img, Rectangle bounds) {
        // should we scale?
        if (img.getWidth(null) != bounds.width || img.getHeight(null) != bounds.height) {
            // yes, do it...
            g2.drawImage(img, bounds.x, bounds.y, bounds.width, bounds.height, null);
        } else {
            // no, just draw it
            g2.drawImage(img, bounds.x, bounds.y, null);
        }
    }

    @Override
    protected void drawText(Graphics2D target, AffineTransform at, String id, MTLanguage language, Rectangle bounds, 
            String text, Font font, Paint paint, HyphenationTree hyph, 
            TextDirection direction, TextHorizontalAlign horizontalAlign, TextVerticalAlign verticalAlign, boolean hyphenate) {
        // Works on a copy so the paint, font, hints and transform set below never leak into the
        // caller's Graphics2D; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) target.create();

        /*
         * first grab align settings
         */
        HorizontalAlign hor = HorizontalAlign.valueOf(horizontalAlign.name());
        VerticalAlign ver = VerticalAlign.valueOf(verticalAlign.name());

        g2.setPaint(paint);
        g2.setFont(font);

        if (hasAttribute("text.rendering.hint")) {
            Object textRenderingHint = getAttribute("text.rendering.hint");
            // The model renderer stores a RenderingHints here, which is a Map, so the cast holds
            // for values set through it; setRenderingHints replaces all hints on the copy.
            Map<RenderingHints.Key, Object> h = (Map<RenderingHints.Key, Object>) textRenderingHint;
            g2.setRenderingHints(h);
        }

        // Captured before the extra transform so the copy can be reset after the
        // direction-specific translate and rotate.
        AffineTransform restore = g2.getTransform();
        if (!at.isIdentity()) {
            g2.transform(at);
        }

        // Layout runs after the transform is applied so font measurements use the same transformed
        // Graphics2D the text is painted with.
        List<String> lines = findOrCreateTextLines(g2, bounds, text, font, hyph, direction, hyphenate);

        if (direction == TextDirection.HORIZONTAL) {
            TextPainter.drawText(g2, bounds, lines, hor, ver);
        } else if (direction == TextDirection.VERTICAL_UP) {
            // Moves the origin to the bottom-left corner and turns -90 degrees so text reads
            // bottom to top; for bounds (10,20,30,100) the origin becomes (10,120) and text fills
            // a 100x30 box.
            g2.translate(bounds.x, bounds.y + bounds.height);
            g2.rotate(-Math.PI / 2);
            TextPainter.drawText(g2, new Rectangle(0, 0, bounds.height, bounds.width), lines, hor, ver);
        } else if (direction == TextDirection.VERTICAL_DOWN) {
            // Moves the origin to the top-right corner and turns +90 degrees so text reads top to
            // bottom; for bounds (10,20,30,100) the origin becomes (40,20).
            g2.translate(bounds.x + bounds.width, bounds.y);
            g2.rotate(Math.PI / 2);
            TextPainter.drawText(g2, new Rectangle(0, 0, bounds.height, bounds.width), lines, hor, ver);
        } else {
            throw new IllegalStateException("Unknown text direction: " + direction);
        }
        g2.setTransform(restore);
        g2.dispose();
    }
    
    public boolean hasAttribute(String name) {
        return getAttribute(name) != null;
    }

    /**
     * Entries are never removed, so the map grows by one per distinct key for the life of this
     * renderer.
     */
    private Map<TextLineCacheKey, List<String>> linesCache = new HashMap();

    private List<String> findOrCreateTextLines(Graphics2D g2, Rectangle bounds, String text, Font font, HyphenationTree hyph, TextDirection direction, boolean hyphenate) {
        // The key stores the size of the box the text actually flows in, with width and height
        // swapped for vertical text; position is not part of the key, so equal-sized boxes
        // anywhere share lines.
        Dimension dim = direction == TextDirection.HORIZONTAL ? new Dimension(bounds.width, bounds.height) : new Dimension(bounds.height, bounds.width);
        TextLineCacheKey key = new TextLineCacheKey(dim, text, font, hyph);
        // The constructor leaves hyphenate unset, so it has to be assigned before the lookup or
        // hyphenated and unhyphenated layouts would collide.
        key.hyphenate = hyphenate;

        List<String> lines = linesCache.get(key);
        if (lines == null) {
            if (direction == TextDirection.HORIZONTAL) {
                lines = TextPainter.layoutText(g2, bounds, text, hyph, hyphenate);
            } else if (direction == TextDirection.VERTICAL_UP) {
                // Vertical layouts use an origin-based box with swapped size, matching the
                // rectangle passed to TextPainter.drawText after rotation.
                lines = TextPainter.layoutText(g2, new Rectangle(0, 0, bounds.height, bounds.width), text, hyph, hyphenate);
            } else if (direction == TextDirection.VERTICAL_DOWN) {
                lines = TextPainter.layoutText(g2, new Rectangle(0, 0, bounds.height, bounds.width), text, hyph, hyphenate);
            } else {
                // A null or unknown direction fails here, before drawText reaches its own
                // direction check, because nothing is ever cached for such a direction.
                throw new IllegalStateException("Unknown text direction: " + direction);
            }
            // The same list instance is cached and returned, so every caller with an equal key
            // shares it.
            linesCache.put(key, lines);
        }

        return lines;
    }

    /**
     * Value key for the line cache. equals and hashCode cover the same five fields and both
     * tolerate nulls.
     */
    private static class TextLineCacheKey {

        /**
         * Dimension is mutable; changing it after the key is stored would break lookup, and
         * findOrCreateTextLines always builds a fresh one.
         */
        private Dimension dimension;
        private String text;
        private Font font;
        private HyphenationTree hyph;
        private boolean hyphenate;

        public TextLineCacheKey(Dimension dim, String text, Font font, HyphenationTree hyph) {
            this.dimension = dim;
            this.text = text;
            this.font = font;
            this.hyph = hyph;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final TextLineCacheKey other = (TextLineCacheKey) obj;
            if (this.dimension != other.dimension && (this.dimension == null || !this.dimension.equals(other.dimension))) {
                return false;
            }
            if ((this.text == null) ? (other.text != null) : !this.text.equals(other.text)) {
                return false;
            }
            if (this.font != other.font && (this.font == null || !this.font.equals(other.font))) {
                return false;
            }
            if (this.hyph != other.hyph && (this.hyph == null || !this.hyph.equals(other.hyph))) {
                return false;
            }
            if (this.hyphenate != other.hyphenate) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Fields are combined in a different order than equals checks them, which is harmless
            // because both cover the same five fields.
            int hash = 7;
            hash = 71 * hash + (this.dimension != null ? this.dimension.hashCode() : 0);
            hash = 71 * hash + (this.text != null ? this.text.hashCode() : 0);
            hash = 71 * hash + (this.hyph != null ? this.hyph.hashCode() : 0);
            hash = 71 * hash + (this.font != null ? this.font.hashCode() : 0);
            hash = 71 * hash + (this.hyphenate ? 1 : 0);
            return hash;
        }
    }
}
