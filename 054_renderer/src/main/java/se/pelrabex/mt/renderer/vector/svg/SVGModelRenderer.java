/*
 * Renders a model as a standalone SVG document in two passes. First, the superclass's layered
 * render is written into an in-memory fragment. Then the final document is written: the root svg
 * element with size attributes and a viewBox taken from the model bounds, the defs collected
 * during rendering, and the copied fragment. The vertex, label, decoration and edge overrides wrap
 * each piece in a g element with an id built from model IDs. They also set flags on a per-render
 * SVGRendererContext, which is shared with the SVGDrawableRenderer this class creates. Focus order
 * is recomputed at the start of each render and becomes each vertex's tab index.
 */
package se.pelrabex.mt.renderer.vector.svg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.fop.SVGTranscoder;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.graph.ModelOrderGenerator;
import se.pelrabex.mt.renderer.DrawableFactoryLookup;
import se.pelrabex.mt.renderer.LookAndFeelLookup;
import se.pelrabex.mt.renderer.drawable.TextSymbolLabelDrawable;
import se.pelrabex.mt.renderer.vector.AbstractVectorModelRenderer;

/**
 * An implementation of ModelRenderer which renders a modeling tool model
 * as an SVG document.
 */
public class SVGModelRenderer extends AbstractVectorModelRenderer<XMLStreamWriter> {

    /**
     * Logger
     */
    private static final Logger LOG = Logger.getLogger(SVGModelRenderer.class.getName());

    /**
     * Attribute name matched case-insensitively. Its value is kept in a field here rather than in
     * the superclass, and is passed on to every drawable renderer this class creates.
     */
    static final String ATTRIBUTE_LINK_RESOLVER = "linkResolver";
    /**
     * Attribute whose value is copied into each new context at the start of render.
     */
    private static final String ATTRIBUTE_TEXT_OBJECTS_THAT_FOLLOW_LINKS = "textObjectsThatFollowLinks";

    private static final String SVGNS = "http://www.w3.org/2000/svg";


    /**
     * Pattern for a length in mm
     */
    private static final Pattern lengthPattern = Pattern.compile("(\\d+(\\.\\d+)?)mm");

    /**
     * Used only for labels of vertices whose symbol type is TEXT.
     */
    private final SVGTranscoder svgTranscoder;

    /**
     * Generates the correct model order.
     */
    private final ModelOrderGenerator modelOrderGenerator;

    /**
     * List used to keep the calculated focus order for the document.
     */
    private final List<Long> vertexIDFocusOrder = new ArrayList<>();

    /**
     * SVGRendererContext for this instance of a renderer.
     */
    private SVGRendererContext ctx = new SVGRendererContext();

    private BiFunction<MTLanguage, String, String> linkResolver;
    private String textObjectsThatFollowLinks;

    public SVGModelRenderer(DrawableSupport drawableSupport,
                            DrawableFactoryLookup factoryLookup,
                            LookAndFeelLookup lafLookup,
                            SVGTranscoder svgTranscoder,
                            ModelOrderGenerator modelOrderGenerator) {
        super(drawableSupport, factoryLookup, lafLookup);
        this.svgTranscoder = svgTranscoder;
        this.modelOrderGenerator = modelOrderGenerator;
    }

    @Override
    protected DrawableRenderer<XMLStreamWriter> createVectorDrawableRenderer() {
        // The renderer is bound to whichever context ctx holds at call time. render replaces ctx
        // before rendering, so a renderer created earlier would keep the previous, disposed
        // context.
        DrawableRenderer<XMLStreamWriter> drawableRenderer = new SVGDrawableRenderer(ctx);
        // The link resolver is read through getAttribute, which returns the field below rather
        // than a superclass value.
        drawableRenderer.setAttribute("useShadow", getAttribute("useShadow"));
        drawableRenderer.setAttribute(ATTRIBUTE_LINK_RESOLVER, getAttribute(ATTRIBUTE_LINK_RESOLVER));

        return drawableRenderer;
    }

    @Override
    protected void renderBackground(XMLStreamWriter consumer, Color backgroundColor) {
        // Do nothing, no background is written to the SVG document.
    }

    @Override
    public Object getAttribute(String attributeName) throws IllegalArgumentException {
        // Only the link resolver is answered here; textObjectsThatFollowLinks is write-only
        // through this interface and falls through to the superclass on reads.
        if (ATTRIBUTE_LINK_RESOLVER.equalsIgnoreCase(attributeName)) {
            return linkResolver;
        }
        return super.getAttribute(attributeName);
    }

    @Override
    public void setAttribute(String attributeName, Object attributeValue) throws IllegalArgumentException {
        if (ATTRIBUTE_LINK_RESOLVER.equalsIgnoreCase(attributeName)) {
            this.linkResolver = (BiFunction<MTLanguage, String, String>) attributeValue;
        } else if (ATTRIBUTE_TEXT_OBJECTS_THAT_FOLLOW_LINKS.equalsIgnoreCase(attributeName)) {
            this.textObjectsThatFollowLinks = (String) attributeValue;
        } else {
            // Any other name, including fillImgDirectory set during render, is stored by the
            // superclass.
            super.setAttribute(attributeName, attributeValue);
        }
    }

    @Override
    public void render(XMLStreamWriter writer) {
        // Replace context with a new unused
        ctx = new SVGRendererContext();

        // Must follow the context replacement above, or the value would go to the discarded
        // context.
        ctx.setTextObjectsThatFollowLinks(textObjectsThatFollowLinks);

        // Recalculate the focus order for the model about to be rendered.
        updateFocusOrders();

        // Tell the drawable factories which directory to use for fill images.
        setAttribute("fillImgDirectory", ctx.getImageDirectory());

        // Rendering to memory first fills the context with defs. Those defs must be written right
        // after the root element and before the content, so the content cannot be streamed
        // straight to the output.
        byte[] rendered = renderToMemory();
        // Bounds cover only the layer types in this render's layers.
        Rectangle bounds = getModel().getBounds(getLayers().stream().map(MTCompleteLayer::getLayerType).collect(Collectors.toList()));
        // Extent is measured from the origin so the viewBox starting at 0 0 also covers offset
        // content. For example, bounds at x=20, y=10 with width 300 and height 200 give 320 x 210.
        Dimension dim = new Dimension(bounds.x + bounds.width, bounds.y + bounds.height);

        try {
            writer.writeStartDocument("UTF-8", "1.0");
            // Prefixes are bound right after the root start tag so later elements in SVGNS are
            // written with the svg prefix.
            writer.writeStartElement("svg", "svg", SVGNS);
            writer.setPrefix("svg", SVGNS);
            writer.setPrefix("xlink", "http://www.w3.org/1999/xlink");
            writer.writeNamespace("svg", SVGNS);
            writer.writeNamespace("xlink", "http://www.w3.org/1999/xlink");
            writer.writeAttribute("version", "1.1");
            // width and height are optional, but viewBox is always written, so the drawing scales
            // to whatever size the viewer gives it.
            if (getWidth() != null) {
                writer.writeAttribute("width", getWidth());
            }
            if (getHeight() != null) {
                writer.writeAttribute("height", getHeight());
            }
            writer.writeAttribute("viewBox", getViewBox(dim));
            writer.writeAttribute("preserveAspectRatio", "xMinYMin");

            writer.writeAttribute("id", getModel().getUUID());
            writer.writeAttribute("style", "font-size:12px;");


            // Write the defs that were created during rendering
            ctx.writeDefs(writer);

            // The fragment is parsed back so its events can be copied into the real writer after
            // the defs.
            XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new ByteArrayInputStream(rendered));

            XMLReaderToWriter.write(reader, writer);

            // End svg
            writer.writeEndElement();

            writer.writeEndDocument();
        } catch (Exception ex) {
            // Checked StAX and parser exceptions are rethrown unchecked because render declares
            // none.
            throw new RuntimeException(ex);
        } finally {
            // The context is disposed whether or not writing succeeded; the next render creates a
            // fresh one.
            ctx.dispose();
        }
    }

    @Override
    protected void renderVertex(XMLStreamWriter target, MTCompleteVertex vertex) {
        try {
            target.writeStartElement(SVGNS, "g");
            // For example, vertex 42 on layer type 3 gets "vertex-42-3". Including the layer type
            // keeps one vertex drawn on several layers from repeating the same id.
            String id = String.format("vertex-%s-%s", vertex.getID(), vertex.getLayer().getLayerType().getID());
            target.writeAttribute("id", id);
            target.writeAttribute("opacity", Float.toString(vertex.getLayer().getOpacity()));

            // The href points at this group. The labelled-by value matches the id that
            // renderVertexLabel writes for the same vertex.
            ctx.setAreaTagHref("#" + id);
            ctx.setAreaTagLabelledBy(String.format("label-vertex-%s", vertex.getID()));
            // indexOf gives -1 for a vertex missing from the focus order, and for every vertex
            // when the order could not be computed.
            ctx.setCurrentTabIndex(vertexIDFocusOrder.indexOf(vertex.getID()));
            ctx.setCurrentlyRenderingTextObject(vertex.getSymbol().getTypeID().equals("TEXT"));
            ctx.setCurrentlyRenderingObjectId(vertex.getSymbol().getID());

            super.renderVertex(target, vertex);

            // Flags are cleared after the vertex so they do not carry over to later edges or
            // vertices rendered with the same context.
            ctx.setCurrentlyRenderingTextObject(false);
            ctx.setCurrentlyRenderingObjectId(null);
            target.writeEndElement();
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void renderVertexLabel(XMLStreamWriter target, MTCompleteVertex vertex, Drawable drawable, Rectangle bounds, MTLanguage language, MTColorTransformer transf, Paint override) {
        try {
            target.writeStartElement(SVGNS, "g");
            String id = String.format("label-vertex-%s", vertex.getID());
            target.writeAttribute("id", id);

            // The flag is raised only for the superclass label drawing, so the context can tell
            // label output apart from the symbol itself.
            ctx.setCurrentlyRenderingLabel(true);
            super.renderVertexLabel(target, vertex, drawable, bounds, language, transf, override);
            ctx.setCurrentlyRenderingLabel(false);

            target.writeEndElement();
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void renderVertexDecoration(XMLStreamWriter target, Drawable drawable, MTCompleteVertex vertex, Rectangle bounds, MTLanguage language) {
        try {
            target.writeStartElement(SVGNS, "g");
            // The id comes from the vertex's layer, not from the vertex.
            String id = String.format("layer-%s", vertex.getLayer().getID());
            target.writeAttribute("id", id);

            super.renderVertexDecoration(target, drawable, vertex, bounds, language);

            target.writeEndElement();
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void renderEdge(XMLStreamWriter consumer, MTCompleteEdge edge, boolean isHeadless) {
        try {
            consumer.writeStartElement(SVGNS, "g");
            // For example, edge 7 from vertex 3 to vertex 5 gets "edge-7-3-5".
            String id = String.format("edge-%s-%s-%s", edge.getID(), edge.getFrom().getID(), edge.getTo().getID());
            consumer.writeAttribute("id", id);

            ctx.setCurrentlyRenderingEdge(true);
            super.renderEdge(consumer, edge, isHeadless);
            ctx.setCurrentlyRenderingEdge(false);

            consumer.writeEndElement();
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void renderEdgeLabel(XMLStreamWriter consumer, MTCompleteEdge edge, Drawable drawable, Rectangle bounds, MTLanguage language, MTColorTransformer transf, Paint override) {
        try {
            consumer.writeStartElement(SVGNS, "g");
            String id = String.format("label-edge-%s", edge.getID());
            consumer.writeAttribute("id", id);

            // Edge labels raise the same edge flag as the edge itself, not the label flag used for
            // vertex labels.
            ctx.setCurrentlyRenderingEdge(true);
            super.renderEdgeLabel(consumer, edge, drawable, bounds, language, transf, override);
            ctx.setCurrentlyRenderingEdge(false);

            consumer.writeEndElement();
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Rebuilds the vertex ID list whose positions become tab indices. On any failure the error is
     * logged and the list stays empty, because addAll runs only after the whole ID list has been
     * collected.
     */
    private void updateFocusOrders() {
        vertexIDFocusOrder.clear();

        try {
            // The predicate accepts every vertex, so the read order covers the whole model.
            List<MTCompleteVertex> vertices = modelOrderGenerator.generateReadOrder(getModel(), v -> true);
            vertexIDFocusOrder.addAll(vertices.stream().map(MTHistoryEnabled::getID).collect(Collectors.toList()));
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to calculate focus order for model", ex);
        }
    }

    /**
     * Widens the model extent to the page size only when both width and height contain a length in
     * mm and the model is smaller in both directions. For example, 210mm by 297mm gives 793 by
     * 1122 px, so a 500 x 400 model yields "0 0 793 1122", while a 900 x 400 model keeps "0 0 900
     * 400".
     */
    private String getViewBox(Dimension dim) {
        long width = dim.width;
        long height = dim.height;

        if (getWidth() != null && getHeight() != null) {
            Matcher m = lengthPattern.matcher(getWidth());
            if (m.find()) {
                double pageWidthInMM = Double.parseDouble(m.group(1));
                m = lengthPattern.matcher(getHeight());
                if (m.find()) {
                    double pageHeightInMM = Double.parseDouble(m.group(1));
                    // Pixels per mm at 96 DPI
                    double pixelsPerMM = 3.779527559055118;

                    // The cast truncates, so 210mm at about 3.78 px per mm, roughly 793.7, becomes
                    // 793.
                    long pageWidthInPX = (long) (pageWidthInMM * pixelsPerMM);
                    long pageHeightInPX = (long) (pageHeightInMM * pixelsPerMM);

                    if (width < pageWidthInPX && height < pageHeightInPX) {
                        width = pageWidthInPX;
                        height = pageHeightInPX;
                    }
                }
            }
        }

        return String.format("0 0 %d %d", width, height);
    }


    /**
     * Runs the superclass layered render into a UTF-8 byte array. The wrapping render-fragment
     * root declares the same svg and xlink namespaces so the fragment parses on its own in render.
     */
    private byte[] renderToMemory() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XMLOutputFactory xof = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = xof.createXMLStreamWriter(new OutputStreamWriter(out, "UTF-8"));

            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement("svg", "render-fragment", SVGNS);
            writer.setPrefix("svg", SVGNS);
            writer.setPrefix("xlink", "http://www.w3.org/1999/xlink");
            writer.writeNamespace("svg", SVGNS);
            writer.writeNamespace("xlink", "http://www.w3.org/1999/xlink");

            // Perform the standard layered render
            super.render(writer);

            writer.writeEndElement();
            writer.writeEndDocument();
            // flush pushes buffered characters through the OutputStreamWriter into the byte
            // stream. Without it, toByteArray could return a truncated document.
            writer.flush();
            writer.close();

            return out.toByteArray();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected Drawable createVertexLabelDrawable(MTCompleteVertex vertex) {
        Drawable label;
        // TEXT symbols get their label drawn by TextSymbolLabelDrawable with the transcoder and
        // the HTML painter; every other symbol uses the superclass label.
        if (vertex.getSymbol().getTypeID().equals("TEXT")) {
            label = new TextSymbolLabelDrawable(vertex, svgTranscoder, getHtmlPainter());
        } else {
            label = super.createVertexLabelDrawable(vertex);
        }
        return label;
    }
}
