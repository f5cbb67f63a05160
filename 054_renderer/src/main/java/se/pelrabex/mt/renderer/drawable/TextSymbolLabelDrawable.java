package se.pelrabex.mt.renderer.drawable;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.fop.SVGGraphics2DAdapter;
import se.pelrabex.extensions.fop.SVGTranscoder;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.renderer.vector.svg.SVGCapableDrawable;
import se.pelrabex.mt.tools.graphics.MTRenderingHints;
import se.pelrabex.mt.tools.graphics.MultiResolutionBufferedImage;
import se.pelrabex.mt.tools.text.HTMLPainter;

/**
 * Creates a drawable for a vertex label
 */
public class TextSymbolLabelDrawable extends AbstractDrawable implements SVGCapableDrawable {

    private static final Logger LOG = Logger.getLogger(TextSymbolLabelDrawable.class.getName());
    /**
     * All SVG elements created below use this namespace.
     */
    private static final String SVGNS = "http://www.w3.org/2000/svg";

    private final HTMLPainter htmlPainter;

    private MTCompleteVertex vertex;

    /**
     * The only non-zero inset is 5 pixels on the left. It is applied only to centred labels.
     */
    private Insets vertexLabelInsets = new Insets(0,5,0,0);

    private SVGTranscoder svgTranscoder;
    /**
     * This stays null unless a transcoder is given. The bitmap path never uses it.
     */
    private DocumentBuilder db;

    /**
     * Creates a vertex drawable
     *
     * @param ctx vertex context
     * @param svgTranscoder a transcoder or null (if SVG support not needed)
     * @param htmlPainter HTML painter
     */
    public TextSymbolLabelDrawable(MTCompleteVertex ctx, SVGTranscoder svgTranscoder, HTMLPainter htmlPainter) {
        this.svgTranscoder = svgTranscoder;
        this.htmlPainter = htmlPainter;

        this.vertex = ctx;

        if( this.svgTranscoder != null ) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware( true );
                db = dbf.newDocumentBuilder();
            } catch (ParserConfigurationException ex) {
                // A configuration failure is rethrown unchecked, so construction fails instead of
                // leaving db null while a transcoder is set.
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Creates a bitmap only vertex drawable
     *
     * @param ctx vertex context
     * @param htmlPainter HTML painter
     */
    public TextSymbolLabelDrawable(MTCompleteVertex ctx, HTMLPainter htmlPainter) {
        this(ctx,null,htmlPainter);
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int shapeIndex) {
        return false; // no transformable painting
    }

    @Override
    public String getId() {
        return "vertex-"+vertex.getUUID();
    }

    /**
     * Returns the data of the first non-empty rich-text attribute, in the order configured for
     * this symbol's type. Returns "" when there is no such attribute.
     */
    private String getImageText( MTLanguage lang ) {
        // get rich text label property
        List<MTAttribute> richTextAttributes = vertex.getSymbol()
                .getAttributes(a->!a.isEmpty())
                .stream()
                .filter(a->a.getType().getDataType().equals("se.pelrabex.rich.text"))
                .collect(Collectors.toList());

        // sort text attributes (to get the specified order)

        // a failed order lookup is logged and compared as "less than"
        String text = richTextAttributes.stream()
                .sorted((a,b) -> {
                    // The order value comes from each attribute type's map of connected symbol
                    // types, keyed by this vertex's symbol type, and lower values sort first. A
                    // missing entry sorts after all present entries.
                    try {
                        // search order for both attribute types
                        int as = ((MTAttributeType)a.getType()).
                                getConnectedSymbolTypes().getOrDefault(vertex.getSymbol().getType(), Integer.MAX_VALUE);

                        int bs = ((MTAttributeType)b.getType()).
                                getConnectedSymbolTypes().getOrDefault(vertex.getSymbol().getType(), Integer.MAX_VALUE);

                        // use orders
                        return Integer.compare(as, bs);
                    } catch (Exception ex) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                    }
                    return -1; // no sort order
                })
                .findFirst() // take the first
                .map(as -> as.getData(lang)) // get the data
                .orElse(""); // map to empty text with no data found
        return text;
    }

    private Rectangle getImageBounds( MTLanguage lang ) {
        // The returned rectangle itself is adjusted below when the label is centred.
        Rectangle bounds = vertex.getLabelBounds(lang);

        // adjust to insets only if the label is really centered.
        if( vertex.isCenterLabel() ) {
            bounds.x = bounds.x + vertexLabelInsets.left;
            bounds.y = bounds.y + vertexLabelInsets.top;
            // For example, with insets (0,5,0,0), bounds (10,20,100,30) become (15,20,95,30).
            bounds.width = bounds.width - vertexLabelInsets.left - vertexLabelInsets.right;
            bounds.height = bounds.height - vertexLabelInsets.top - vertexLabelInsets.bottom;
        }

        // return the bounds
        return bounds;
    }

    private BufferedImage createBitmapImage( MTLanguage lang ) {
        String text = getImageText(lang); // get the text
        if( text.isEmpty() ) { // no text - no image
            // A 1x1 transparent image is returned instead of null, so getFillImage never returns
            // null.
            return new MultiResolutionBufferedImage(1, 1, MultiResolutionBufferedImage.TYPE_INT_ARGB);
        } else {
            // get the image bounds
            Rectangle bounds = getImageBounds(lang);

            // create the image
            MultiResolutionBufferedImage img = new MultiResolutionBufferedImage(
                    bounds.width,
                    bounds.height,
                    MultiResolutionBufferedImage.TYPE_INT_ARGB);

            // get the graphics object
            Graphics2D g2 = img.createGraphics();

            // set some rendering hints
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // These are added after the antialiasing hint, so any antialiasing entry in them
            // replaces it.
            g2.addRenderingHints(MTRenderingHints.getDesktopRenderingHints());

            // paint the HTML
            htmlPainter.drawHTML(g2, new Rectangle(0,0, bounds.width, bounds.height), text);

            // clean up
            g2.dispose();

            // create the up scaled (double size) image
            BufferedImage img2 = new MultiResolutionBufferedImage(
                    bounds.width*2,
                    bounds.height*2,
                    MultiResolutionBufferedImage.TYPE_INT_ARGB);

            // get the graphics object
            g2 = img2.createGraphics();

            // set the scale
            g2.setTransform(AffineTransform.getScaleInstance(2.0, 2.0));

            // set some rendering hints
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.addRenderingHints(MTRenderingHints.getDesktopRenderingHints());

            // paint the HTML
            htmlPainter.drawHTML(g2, new Rectangle(0,0, bounds.width, bounds.height), text);

            // clean up
            g2.dispose();

            // add larger variant
            img.addLargerVariant(img2);

            // The returned image holds the 2x rendering as its larger variant. Both renderings
            // used the same logical rectangle, so the text wraps the same way in each.
            return img; // return image
        }
    }

    private Element createSVGImage( MTLanguage lang ) {
        // Unlike the bitmap path, empty text is not special-cased here and still goes through the
        // painter.
        String text = getImageText(lang); // get the text

        // get the image bounds
        Rectangle bounds = getImageBounds(lang);

        // create the document
        Document doc = db.newDocument();
        // This requires a non-null transcoder and db, which only the three-argument constructor
        // with a transcoder provides.
        SVGGraphics2DAdapter svg = svgTranscoder.createSVGGraphics(doc); // create a SVG renderer
        // The text is painted at the origin with only the label's size. The bounds' x and y are
        // not applied.
        htmlPainter.drawHTML(svg, new Rectangle(0,0, bounds.width, bounds.height), text); // render the text

        // get the link positions
        Map<Rectangle, String> anchors = htmlPainter.getAnchorPositions(text, new Rectangle(0,0, bounds.width, bounds.height));

        // get the top-level group
        Element topLevelGroup = svg.getTopLevelGroup();

        svg.dispose(); // clean up

        // update link elements
        return updateLinks(topLevelGroup,anchors);
    }

    // updates SVG link element in SVG output
    private Element updateLinks( Element topLevelGroup, Map<Rectangle,String> anchors ) {
        // Without links, the painted group is returned unchanged.
        if( anchors.isEmpty() ) { // nothing to do?
            return topLevelGroup;
        } else { // add anchor points
            // create a group
            Element group = topLevelGroup.getOwnerDocument().createElementNS(SVGNS, "g");
            // "all" lets the transparent link rectangles receive clicks even though they show no
            // fill.
            group.setAttributeNS(null, "pointer-events", "all");
            // The group is appended last, so the link layer sits above the painted text.
            topLevelGroup.appendChild( group );

            // add every anchor object
            for( Map.Entry<Rectangle, String> anchorEntry : anchors.entrySet() ) {
                addLink( group, anchorEntry.getKey(), anchorEntry.getValue() );
            }

            return topLevelGroup;
        }
    }

    // add a link to a group
    private void addLink( Element group, Rectangle bounds, String content ) {
        // add anchor object
        Element a = group.getOwnerDocument().createElementNS(SVGNS, "a");
        a.setAttributeNS(null, "style", "cursor: pointer");
        // The link target is stored in data-object. No href is set.
        a.setAttributeNS(null, "data-object", content);
        group.appendChild( a );

        // add a clickable rect
        Element rect = group.getOwnerDocument().createElementNS(SVGNS, "rect");
        // These coordinates are relative to the same origin the text was painted at, so they line
        // up with it.
        rect.setAttributeNS( null, "x", Integer.toString(bounds.x) );
        rect.setAttributeNS( null, "y", Integer.toString(bounds.y) );
        rect.setAttributeNS( null, "width", Integer.toString(bounds.width) );
        rect.setAttributeNS( null, "height", Integer.toString(bounds.height) );
        rect.setAttributeNS( null, "stroke", "none" );
        // The rectangle is invisible but still clickable because of the group's pointer-events
        // setting.
        rect.setAttributeNS( null, "fill", "transparent" );
        a.appendChild(rect);
    }

    @Override
    public boolean hasShadow() {
        return false;
    }

    @Override
    public BufferedImage getFillImage(int shapeIndex, MTLanguage lang) {
        // A new image is rendered on every call. Nothing is cached here.
        return createBitmapImage(lang); // create the image
    }

    @Override
    public Element getSVGFillImage(int shapeIndex, MTLanguage lang) {
        return createSVGImage(lang); // create the SVG image
    }

    @Override
    public int getShapeCount(java.awt.Rectangle bounds) {
        return 1;
    }

    @Override
    public boolean isFillImage(int shapeIndex) {
        // Every shape index reports an image fill.
        return true; // it is an image
    }
}
