/*
 * Writes drawables as SVG markup onto a StAX XMLStreamWriter, overriding the SVG-specific hooks of
 * the abstract vector renderer: shapes, shadows, text, text lines and images. render wraps each
 * drawable in a group and, unless the context reports an edge or label in progress, in a focusable
 * link. A drawable that supplies its own SVG element gets its clip-path ids made unique, its defs
 * handed to the shared context, and its links rewritten through the optional resolver; its
 * remaining children are then copied to the output. Other drawables go through the inherited
 * rendering. State shared across drawables (label and edge flags, tab index, defs, fonts, images,
 * styles) lives in the SVGRendererContext given to the constructor.
 */
package se.pelrabex.mt.renderer.vector.svg;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.renderer.VectorHelper;
import se.pelrabex.mt.renderer.vector.AbstractVectorDrawableRenderer;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.tools.hyphenation.HyphenationTree;

public class SVGDrawableRenderer extends AbstractVectorDrawableRenderer<XMLStreamWriter> {

    private final static Logger LOG = Logger.getLogger(SVGDrawableRenderer.class.getName());
    private final static String SVGNS = "http://www.w3.org/2000/svg";
    private final SVGRendererContext ctx;
    /**
     * Stays null until set through setAttribute("linkResolver", ...); while null, links inside
     * SVG-capable drawables are written unchanged.
     */
    private BiFunction<MTLanguage, String, String> linkResolver;

    public SVGDrawableRenderer(SVGRendererContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public Object getAttribute(String key) throws IllegalArgumentException {
        // The key is matched ignoring case, so "LinkResolver" also returns the resolver; every
        // other key is answered by the superclass.
        if ("linkResolver".equalsIgnoreCase(key)) {
            return linkResolver;
        }

        return super.getAttribute(key);
    }

    @Override
    public void setAttribute(String key, Object value) throws IllegalArgumentException {
        if ("linkResolver".equalsIgnoreCase(key)) {
            // The cast only checks for BiFunction; a value of another type throws
            // ClassCastException, and null switches link resolution off again.
            this.linkResolver = (BiFunction<MTLanguage, String, String>) value;
        } else {
            super.setAttribute(key, value);
        }
    }

    @Override
    public void render(XMLStreamWriter target, AffineTransform at, Drawable drawable, Rectangle bounds, MTLanguage language, MTColorTransformer transf, Paint overrideBorderPaint, Stroke overrideBorderStroke, Paint overrideTextPaint) {
        // Replaced by the identity so the transform handed on to super.render is never null.
        if (at == null) {
            at = new AffineTransform();
        }

        try {
            target.writeStartElement(SVGNS, "g");

            // The link start tag written here is closed by the same test after the group, so the
            // context's edge and label flags must not change while this drawable renders. The
            // tabindex is the context index plus one, e.g. index 0 gives tabindex="1".
            if (!ctx.isCurrentlyRenderingEdge() && !ctx.isCurrentlyRenderingLabel()) {
                target.writeStartElement(SVGNS, "a");
                target.writeAttribute("xlink:href", ctx.getAreaTagHref());
                target.writeAttribute("class", "enable-outline");
                target.writeAttribute("tabindex", Integer.toString(1 + ctx.getCurrentTabIndex()));
                target.writeAttribute("aria-labelledby", ctx.getAreaTagLabelledBy());
            }

            if (drawable instanceof SVGCapableDrawable) {
                target.writeStartElement(SVGNS, "g");
                // Places the drawable's own content at the bounds origin, e.g. bounds at (40,12)
                // give translate(40,12).
                target.writeAttribute("transform", String.format("translate(%d,%d)", bounds.x, bounds.y));
                SVGCapableDrawable svgDrawable = (SVGCapableDrawable) drawable;
                Element rootGroup = svgDrawable.getSVGFillImage(0, language);
                // Renaming happens before the defs reach the context, which collects defs from
                // every drawable, so equal clip path ids from two drawables cannot collide.
                rootGroup = randomizeIDs(rootGroup);
                Element defs = (Element) rootGroup.getFirstChild();
                if (!defs.getNodeName().equals("defs")) {

                    throw new RuntimeException("expected def");
                }

                // Only element children are registered; text and comment nodes inside defs are
                // skipped.
                for (Node n = defs.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n.getNodeType() == Element.ELEMENT_NODE) {
                        ctx.addDef((Element) n);
                    }
                }

                // Links are collected first and removed afterwards because getElementsByTagName
                // returns a live list, and removing during the loop would shift the indices and
                // skip entries. removeChild drops the whole link subtree, its content included.
                if (linkResolver != null) {
                    NodeList nl = rootGroup.getElementsByTagName("a");
                    List<Element> remove = new ArrayList<>();
                    for (int i=0; i<nl.getLength(); i++) {
                        Element link = (Element) nl.item(i);
                        String resolved = linkResolver.apply(language, link.getAttribute("data-object"));
                        if (resolved != null) {
                            link.setAttribute("data-object", resolved);
                        } else {
                            LOG.warning("Could not resolve link, removing: " + link.getAttribute("data-object"));
                            remove.add(link);
                        }
                    }
                    remove.forEach(element -> element.getParentNode().removeChild(element));
                }

                // Everything after defs is copied; each sibling must be an element, because a text
                // node here fails the cast.
                for (Node n = defs.getNextSibling(); n != null; n = n.getNextSibling()) {
                    XMLReaderToWriter.write((Element) n, target);
                }
                target.writeEndElement();

            } else {
                // For labels, a nested svg viewport sized to the bounds is opened, so the "50%" x
                // written by writeLine centres text within the label width. For example, a width
                // of 120 centres it at 60 past bounds.x. Only x is translated here, and overflow
                // stays visible.
                if (ctx.isRenderingLabel()) {
                    target.writeStartElement(SVGNS, "g");
                    target.writeAttribute("transform", String.format("translate(%d,0)", bounds.x));

                    target.writeStartElement(SVGNS, "svg");
                    target.writeAttribute("width", String.format("%dpx", bounds.width));
                    target.writeAttribute("height", String.format("%dpx", bounds.height));
                    target.writeAttribute("overflow", "visible");
                }
                super.render(target, at, drawable, bounds, language, transf, overrideBorderPaint, overrideBorderStroke, overrideTextPaint);
                if (ctx.isRenderingLabel()) {
                    target.writeEndElement(); // svg
                    target.writeEndElement(); // g
                }
            }

            target.writeEndElement(); // g

            if (!ctx.isCurrentlyRenderingEdge() && !ctx.isCurrentlyRenderingLabel()) {
                target.writeEndElement(); // a
            }
        } catch (XMLStreamException ex) {
            // Stream errors are rethrown unchecked because the overridden signatures declare no
            // XMLStreamException; the same wrapping recurs in every writer method below.
            throw new RuntimeException(ex);
        }

    }

    @Override
    protected void drawShadow(XMLStreamWriter target, String _id, MTLanguage language, Shape outline) {
        try {
            // The shadow is the outline shifted 2 right and 3 down, filled black at 25% opacity;
            // the output must define an element with id drop-shadow for the filter reference to
            // take effect.
            AffineTransform transf = new AffineTransform();
            transf.translate(2, 3);
            outline = transf.createTransformedShape(outline);
            target.writeEmptyElement(SVGNS, "path");
            target.writeAttribute("d", ShapeTools.serialize(outline));
            target.writeAttribute("fill", "#000000");
            target.writeAttribute("fill-opacity", "0.25");
            target.writeAttribute("filter", "url(#drop-shadow)");
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }

    }

    @Override
    protected void drawTextAsVector(XMLStreamWriter target, AffineTransform at, String id, MTLanguage language, Rectangle bounds, String text, Font font, Paint paint, HyphenationTree hyph, Drawable.TextDirection direction, Drawable.TextHorizontalAlign horizontalAlign, Drawable.TextVerticalAlign verticalAlign, boolean hyphenate) {
        try {
            if (direction == Drawable.TextDirection.HORIZONTAL) {
                // A non-identity transform becomes an SVG matrix(a,b,c,d,e,f), where a=scaleX,
                // b=shearY, c=shearX, d=scaleY, e and f are the translation. Locale.ENGLISH keeps
                // the decimal point a dot, and %e yields forms like 1.000000e+00, which SVG
                // accepts.
                if (!at.isIdentity()) {
                    target.writeStartElement(SVGNS, "g");
                    target.writeAttribute("transform", String.format(Locale.ENGLISH, "matrix(%e, %e, %e, %e, %e, %e)",
                            (float) at.getScaleX(),
                            (float) at.getShearY(),
                            (float) at.getShearX(),
                            (float) at.getScaleY(),
                            (float) at.getTranslateX(),
                            (float) at.getTranslateY()));
                }
                super.drawTextAsVector(target, at, id, language, bounds, text, font, paint, hyph, direction, horizontalAlign, verticalAlign, hyphenate);

                if (!at.isIdentity()) {
                    target.writeEndElement();
                }
            } else if (direction == Drawable.TextDirection.VERTICAL_UP) {
                // The text is laid out in a box with width and height swapped at the origin, then
                // rotated upward from the bottom-left corner. Bounds (10,20,30,100) give
                // translate(10,120) rotate(-90) and a 100 by 30 box that runs from y=120 up to
                // y=20.
                target.writeStartElement(SVGNS, "g");
                target.writeAttribute("transform", String.format("translate(%d,%d) rotate(%d)", bounds.x, bounds.y + bounds.height, -90));
                super.drawTextAsVector(target, at, id, language, new Rectangle(0, 0, bounds.height, bounds.width), text, font, paint, hyph, direction, horizontalAlign, verticalAlign, hyphenate);
                target.writeEndElement();
            } else if (direction == Drawable.TextDirection.VERTICAL_DOWN) {

                // Mirror of the upward case, pivoting on the top-right corner: bounds
                // (10,20,30,100) give translate(40,20) rotate(90), so the 100-long box runs
                // downward.
                target.writeStartElement(SVGNS, "g");
                target.writeAttribute("transform", String.format("translate(%d,%d) rotate(%d)", bounds.x + bounds.width, bounds.y, 90));
                super.drawTextAsVector(target, at, id, language, new Rectangle(0, 0, bounds.height, bounds.width), text, font, paint, hyph, direction, horizontalAlign, verticalAlign, hyphenate);
                target.writeEndElement();
            } else {
                // Reached for any other value, including null, which appears as "null" in the
                // message.
                throw new IllegalStateException("Unknown text direction: " + direction);
            }
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void writeLine(XMLStreamWriter target, String line, Font font, Paint paint, int x, int baseline, Rectangle lineBounds, LineMetrics lm, Rectangle2D paragraphBounds) {
        try {
            target.writeStartElement(SVGNS, "text");
            // Label lines are centred by x="50%" together with text-anchor middle inside the
            // viewport opened in render; other lines start at the given x.
            target.writeAttribute("x", ctx.isRenderingLabel() ? "50%" : Integer.toString(x));
            target.writeAttribute("y", Integer.toString(baseline));
            if (ctx.isRenderingLabel()) {
                target.writeAttribute("text-anchor", "middle");
            }
            // The context's chosen family comes first, followed by fixed fallbacks.
            target.writeAttribute("font-family", String.format("%s,Arial,Arial2,sans-serif", ctx.getFontFamily(font, line)));

            // Black is left out because it is the SVG default fill; a paint that is not a Color
            // gets no fill attribute and so also renders black.
            if ((paint instanceof Color c) && !c.equals(Color.BLACK)) {
                target.writeAttribute("fill", VectorHelper.createSVGColor((Color) paint));
            }

            // The reduceFontSizeBy attribute must hold a Float, since a null value fails on
            // unboxing. Size 12 reduced by 1.5 is written as "10.500000px"; Locale.US keeps the
            // dot.
            float fontSize = font.getSize2D() - (Float) getAttribute("reduceFontSizeBy");
            target.writeAttribute("font-size", String.format(Locale.US, "%fpx", fontSize));

            if (font.isBold()) {
                target.writeAttribute("font-weight", "bold");
            }
            if (font.isItalic()) {
                target.writeAttribute("font-style", "italic");
            }
            target.writeCharacters(line);
            target.writeEndElement();
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void writeImage(XMLStreamWriter target, Rectangle bounds, String path, String annotation) {
        try {
            String enc = null;
            enc = ctx.getEncodedImage(path);

            // The image is embedded inline as a PNG data URI built from the context's base64
            // encoding of the path, with the href in the xlink namespace.
            String src = "data:image/png;base64," + enc;
            target.writeEmptyElement(SVGNS, "image");
            target.writeAttribute("http://www.w3.org/1999/xlink", "href", src);
            target.writeAttribute("x", Integer.toString(bounds.x));
            target.writeAttribute("y", Integer.toString(bounds.y));
            target.writeAttribute("width", Integer.toString(bounds.width));
            target.writeAttribute("height", Integer.toString(bounds.height));
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void drawShape(XMLStreamWriter target, String id, MTLanguage language, Shape shape, Paint fillPaint, Paint strokePaint, Stroke stroke) {
        // While a label is rendering, no shapes are written at all, so labels carry only text and
        // images.
        if (!ctx.isRenderingLabel()) {
            try {
                target.writeEmptyElement(SVGNS, "path");
                target.writeAttribute("d", ShapeTools.serialize(shape));

                // Style attributes come from the context and are written in the order the returned
                // map iterates.
                for (Map.Entry<String, String> entry : ctx.createStyle(shape, fillPaint, strokePaint, stroke).entrySet()) {
                    target.writeAttribute(entry.getKey(), entry.getValue());
                }
            } catch (XMLStreamException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Gives every clip path in the defs a unique id and updates the
     * clip-path references of the contained elements accordingly.
     */
    private Element randomizeIDs(Element rootGroup) {
        Map<String, String> idMapping = new HashMap<>();
        Element defs = (Element) rootGroup.getFirstChild();
        if (!defs.getNodeName().equals("defs")) {
            throw new RuntimeException("expected def");
        }

        // Only clipPath elements inside defs are renamed. If two share an id, the mapping keeps
        // the later one, so all references point to that one.
        NodeList clipPaths = defs.getElementsByTagName("clipPath");
        for (int i = 0; i < clipPaths.getLength(); i++) {
            Element clipPath = (Element) clipPaths.item(i);
            String before = clipPath.getAttribute("id");
            // The random factor is below one, so the long is non-negative and prints as up to 16
            // hex digits without a sign, e.g. "clip1-" followed by those digits. Uniqueness is
            // probable, not guaranteed.
            String after = String.format("%s-%s", before, Long.toHexString((long) (Math.random() * Long.MAX_VALUE)));
            clipPath.setAttribute("id", after);
            idMapping.put(before, after);
        }

        // Only text, line, circle, rect, image, path and g elements get their clip-path reference
        // rewritten. Any other element keeps the id it had before.
        fixClipPath(rootGroup.getElementsByTagName("text"), idMapping);
        fixClipPath(rootGroup.getElementsByTagName("line"), idMapping);
        fixClipPath(rootGroup.getElementsByTagName("circle"), idMapping);
        fixClipPath(rootGroup.getElementsByTagName("rect"), idMapping);
        fixClipPath(rootGroup.getElementsByTagName("image"), idMapping);
        fixClipPath(rootGroup.getElementsByTagName("path"), idMapping);
        // getElementsByTagName returns only descendants, so a clip-path on rootGroup itself keeps
        // its old reference.
        fixClipPath(rootGroup.getElementsByTagName("g"), idMapping);

        return rootGroup;
    }

    /**
     * Each clip-path value is expected in the exact url(#id) form, e.g. "url(#c1)" yields "c1"; a
     * value shorter than six characters throws StringIndexOutOfBoundsException.
     */
    private void fixClipPath(NodeList list, Map<String, String> idMapping) {
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            if (element.hasAttribute("clip-path")) {
                String before = element.getAttribute("clip-path");
                // strip the surrounding "url(#" and ")"
                String id = before.substring(5, before.length() - 1);
                String after = idMapping.get(id);
                element.setAttribute("clip-path", String.format("url(#%s)", after));
            }
        }
    }
}
