/*
 * Renders whole models onto a Graphics2D, adding per-layer opacity, translucency for borrowed
 * symbols, a tiled watermark and optional hiding of web components on top of the base rendering.
 * Settings live in a type-checked attribute map; the drawable renderer it creates reads that map
 * first, so the text hint and shadow flag set here reach drawText and drawShadow. Each render hook
 * saves the Graphics2D Composite, sets an AlphaComposite, delegates to the superclass, then
 * restores the old Composite. The web-component flag is held in its own field rather than the map.
 */
package se.pelrabex.mt.renderer.g2;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.mt.renderer.AbstractModelRenderer;
import se.pelrabex.mt.renderer.DrawableFactoryLookup;
import se.pelrabex.mt.renderer.LookAndFeelLookup;

public class Graphics2DModelRenderer extends AbstractModelRenderer<Graphics2D> {

    /**
     * Map for drawing properties specific to this type of renderer.
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();
    /**
     * Loaded on the first watermarked overlay and reused for every later one.
     */
    private Paint watermarkPaint;
    /**
     * Kept outside the attribute map, so drawable renderers never see it and clone resets it to
     * true.
     */
    private boolean drawWebComponent = true;
    /**
     * Can be set to a <code>RenderingHints</code> object. It allows the user to
     * control the text rendering and thus get a sharper result.
     */
    public final String KEY_TEXT_RENDERING_HINT = "text.rendering.hint";
    /**
     * Can be set to <code>Boolean.TRUE</code> if dependencies between diferent
     * layers (edges) should be rendered with a opacity value reflecting the
     * opacity of the layers at the ends of the edge.
     */
    public final String KEY_USE_LAYER_OPACITY = "use.layer.opacity";
    /**
     * Can be set to <code>Boolean.TRUE</code> if shadows should be rendered.
     */
    public final String KEY_USE_SHADOWS = "use.shadows";
    /**
     * Can be set to <code>Boolean.TRUE</code> if borrowed objects should be
     * rendered semi-transparent.
     */
    public final String KEY_USE_OWNING_SYMBOL_RENDERING = "use.owning.symbol.rendering";
    /**
     * Should the renderer render a watermark on top of image.
     */
    public final String KEY_WATERMARK = "watermark";
    /**
     * When set to false, web-component vertices with a non-empty url property are not drawn.
     */
    public final String KEY_DRAW_WEB_COMPONENT = "draw.web.component";

    public Graphics2DModelRenderer(DrawableSupport support, DrawableFactoryLookup lookup, LookAndFeelLookup laf) {
        super(support, lookup, laf);
    }

    /**
     * Used only by clone to install the copied attribute map after the public constructor runs.
     */
    private Graphics2DModelRenderer(DrawableSupport support, DrawableFactoryLookup lookup, LookAndFeelLookup laf, Map<String, Object> attributes) {
        this(support, lookup, laf);
        this.attributes = attributes;
    }

    @Override
    public ModelRenderer<Graphics2D> clone() throws CloneNotSupportedException {
        // The attribute map is copied, but drawWebComponent returns to true and the watermark
        // image is reloaded on first use.
        return new Graphics2DModelRenderer(getSupport(), getFactoryLookup(), getLafLookup(), new HashMap(attributes));
    }

    @Override
    protected boolean isVertexVisible(Graphics2D target, MTCompleteVertex vertex, Rectangle bounds) {
        // A web component is hidden only when the flag is off and its url property is non-empty;
        // everything else falls through to the base visibility test.
        if (!drawWebComponent && isWebComponentType(vertex)) {
            String prop = vertex.getSymbol().getProperty("3e47e390-7b90-11df-8c4a-0800200c9a66", "WebComponent.url");
            if (prop != null && !prop.isEmpty()) { // only hide web components that have a relevant url attached
                return false;
            }
        }
        return super.isVertexVisible(target, vertex, bounds);
    }

    @Override
    public void setAttribute(String name, Object value) throws IllegalArgumentException {
        // Known names whose value has the wrong type, including null, are ignored without error,
        // so for example setAttribute("use.shadows", "yes") keeps the previous value; only unknown
        // names throw.
        if (KEY_TEXT_RENDERING_HINT.equals(name)) {
            if (value instanceof RenderingHints) {
                attributes.put(name, value);
            }
        } else if (KEY_USE_LAYER_OPACITY.equals(name)) {
            if (value instanceof Boolean) {
                attributes.put(name, value);
            }
        } else if (KEY_USE_SHADOWS.equals(name)) {
            if (value instanceof Boolean) {
                attributes.put(name, value);
            }
        } else if (KEY_USE_OWNING_SYMBOL_RENDERING.equals(name)) {
            if (value instanceof Boolean) {
                attributes.put(name, value);
            }
        } else if (KEY_DRAW_WEB_COMPONENT.equals(name)) {
            // Any value other than Boolean.TRUE, null included, turns web-component drawing off.
            this.drawWebComponent = Boolean.TRUE.equals(value);
        } else if (KEY_WATERMARK.equals(name)) {
            if (value instanceof Boolean) {
                attributes.put(name, value);
            }
        } else if ("performance.indicator".equals(name)) {
            if (value instanceof Number) {
                attributes.put(name, value);
            }
        } else {
            throw new IllegalArgumentException("Unkonwn attribute.");
        }
    }

    @Override
    public Object getAttribute(String name) throws IllegalArgumentException {
        if (KEY_TEXT_RENDERING_HINT.equals(name)) {
            return attributes.get(name);
        } else if (KEY_USE_LAYER_OPACITY.equals(name)) {
            return attributes.get(name);
        } else if (KEY_USE_SHADOWS.equals(name)) {
            return attributes.get(name);
        } else if (KEY_USE_OWNING_SYMBOL_RENDERING.equals(name)) {
            return attributes.get(name);
        } else if (KEY_DRAW_WEB_COMPONENT.equals(name)) {
            return this.drawWebComponent;
        } else if (KEY_WATERMARK.equals(name)) {
            return attributes.get(name);
        } else if ("performance.indicator".equals(name)) {
            Object val = attributes.get(name);
            // Always yields an int, 0 when nothing valid is stored.
            return val instanceof Number ? ((Number) val).intValue() : 0;
        } else {
            // Unlike setAttribute, an unknown name returns null instead of throwing.
            return null;
        }
    }

    /**
     * Creates a drawable renderer that reads its attributes from this model
     * renderer first.
     */
    @Override
    protected DrawableRenderer<Graphics2D> createDrawableRenderer() {
        // The subclass consults this renderer's map first, so "use.shadows" and
        // "text.rendering.hint" set here count as present inside the drawable renderer's
        // hasAttribute checks.
        return new Graphics2DDrawableRenderer() {
            @Override
            public Object getAttribute(String name) throws IllegalArgumentException {
                if (Graphics2DModelRenderer.this.attributes.containsKey(name)) {
                    return Graphics2DModelRenderer.this.attributes.get(name);
                } else if ("performance.indicator".equals(name)) {
                    // Falls back to the model's getter so an unset indicator still reads as 0
                    // rather than null.
                    return Graphics2DModelRenderer.this.getAttribute(name);
                } else {
                    return super.getAttribute(name);
                }
            }
        };
    }

    @Override
    protected void renderBackground(Graphics2D target, Color backgroundColor) {
        // Clears the full render area, not just a clip, using the model dimension from the base
        // class.
        Dimension dim = this.getDimension();
        target.setBackground(backgroundColor);
        target.clearRect(0, 0, dim.width, dim.height);
    }

    @Override
    protected void renderEdge(Graphics2D target, MTCompleteEdge edge, boolean isHeadless) {
        // An edge takes the lower of its two end layers' opacities; for example layers at 0.8 and
        // 0.5 draw the edge at 0.5.
        if ((Boolean) useLayerOpacity()) {
            MTLayerHeader from = edge.getFrom().getLayer();
            MTLayerHeader to = edge.getTo().getLayer();
            float fromOpacity = from.getOpacity();
            float toOpacity = to.getOpacity();
            float minOpacity = Math.min(fromOpacity, toOpacity);
            Composite old = target.getComposite();
            target.setComposite(AlphaComposite.SrcOver.derive(minOpacity));
            super.renderEdge(target, edge, isHeadless);
            // Restoring the Composite keeps the reduced alpha from affecting later drawing.
            target.setComposite(old);
        } else {
            super.renderEdge(target, edge, isHeadless);
        }
    }

    @Override
    protected void renderEdgeLabel(Graphics2D target, MTCompleteEdge edge, Drawable drawable, Rectangle bounds, MTLanguage language, MTColorTransformer transf, Paint override) {
        // Labels use the same minimum-opacity rule as their edge so both fade together.
        if ((Boolean) useLayerOpacity()) {
            MTLayerHeader from = edge.getFrom().getLayer();
            MTLayerHeader to = edge.getTo().getLayer();
            float fromOpacity = from.getOpacity();
            float toOpacity = to.getOpacity();
            float minOpacity = Math.min(fromOpacity, toOpacity);
            Composite old = target.getComposite();
            target.setComposite(AlphaComposite.SrcOver.derive(minOpacity));
            super.renderEdgeLabel(target, edge, drawable, bounds, language, transf, override);
            target.setComposite(old);
        } else {
            super.renderEdgeLabel(target, edge, drawable, bounds, language, transf, override);
        }
    }

    @Override
    protected void renderVertexLabel(Graphics2D target, MTCompleteVertex vertex, Drawable drawable, Rectangle bounds, MTLanguage language, MTColorTransformer transf, Paint override) {
        if ((Boolean) useLayerOpacity()) {
            Composite old = target.getComposite();
            MTLayerHeader layer = vertex.getLayer();
            // A vertex label uses the opacity of its own vertex's layer.
            target.setComposite(AlphaComposite.SrcOver.derive(layer.getOpacity()));
            super.renderVertexLabel(target, vertex, drawable, bounds, language, transf, override);
            target.setComposite(old);
        } else {
            super.renderVertexLabel(target, vertex, drawable, bounds, language, transf, override);
        }
    }

    @Override
    protected void renderVertex(Graphics2D target, MTCompleteVertex vertex) {
        Composite old = target.getComposite();
        // The fixed 0.4 alpha for borrowed vertices takes precedence over layer opacity; a
        // borrowed vertex on a 0.2 layer is still drawn at 0.4.
        if (isBorrowed(vertex) && this.useBorrowedObjectBorder()) {
            target.setComposite(AlphaComposite.SrcOver.derive(0.4f));
        } else if ((Boolean) this.useLayerOpacity()) {
            MTLayerHeader layer = vertex.getLayer();
            target.setComposite(AlphaComposite.SrcOver.derive(layer.getOpacity()));
        }

        Paint borderPaint = null;
        Stroke borderStroke = null;

        super.renderVertex(target, vertex, borderPaint, borderStroke);
        target.setComposite(old);
    }

    @Override
    protected void renderOverlay(Graphics2D target) {
        if ((Boolean) useWatermark()) {
            Graphics2D g2 = (Graphics2D) target.create();
            Dimension dim = getDimension();

            // The 0.07 alpha makes the watermark a faint tint over everything already drawn; the
            // copy keeps this Composite away from the caller.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.07f));

            if (watermarkPaint == null) {
                try {
                    BufferedImage img = ImageIO.read(getClass().getResource("/watermark.png"));
                    // Anchoring the texture at the origin with the image's own size tiles it
                    // across the area every image width and height.
                    Rectangle2D rect = new Rectangle(0, 0, img.getWidth(), img.getHeight());
                    watermarkPaint = new TexturePaint(img, rect);
                } catch (IOException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to load image for watermark", ex);
                    // On a read failure the fallback is an opaque black Color, so the overlay
                    // becomes a uniform 7% dark tint.
                    watermarkPaint = new Color(0, 0, 0, 0xff);
                }
            }
            g2.setPaint(watermarkPaint);
            g2.fillRect(0, 0, dim.width, dim.height);
            g2.dispose();
        }
    }

    private boolean isBorrowed(MTCompleteVertex vertex) {
        MTSymbol symbol = vertex.getSymbol();

        // A vertex counts as borrowed when no vertex in its model owns the same symbol; this scans
        // every vertex on each call, so checking all vertices grows with the square of their
        // count.
        return vertex.getModel().getVertices().stream().noneMatch((v) -> (v.isOwningSymbol() && symbol.equals(v.getSymbol())));
    }
    
    private boolean useBorrowedObjectBorder() {
        Boolean value = (Boolean) attributes.get(KEY_USE_OWNING_SYMBOL_RENDERING);
        // A missing value means the feature is off; the same default applies to the two helpers
        // below.
        return value == null ? false : value;
    }

    private boolean useLayerOpacity() {
        Boolean value = (Boolean) attributes.get(KEY_USE_LAYER_OPACITY);
        return value == null ? false : value;
    }
    
    private boolean useWatermark() {
        Boolean value = (Boolean) attributes.get(KEY_WATERMARK);
        return value == null ? false : value;
    }

}
