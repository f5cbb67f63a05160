/*
 * Holds per-render state for SVG output and converts Java2D fill and stroke paints into maps of
 * SVG style attributes. Gradient paints met while building styles are stored under generated ids
 * and referenced as url(#id). writeDefs later emits them, together with added DOM defs and a fixed
 * drop-shadow filter, inside one defs element, so it must run after every createStyle call whose
 * gradients should appear. The constructor creates a temporary image directory that
 * getEncodedImage reads from and dispose deletes. Caller-set flags about the current object are
 * stored here, and setFill reads the text-object ones.
 */
package se.pelrabex.mt.renderer.vector.svg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

import se.pelrabex.mt.license.Base64;
import se.pelrabex.mt.renderer.VectorHelper;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.text.LogicFontTranslator;

public class SVGRendererContext {

    private static final String SVGNS = "http://www.w3.org/2000/svg";
    /**
     * Ids are "lg" or "gp" plus the map size at insertion, so they stay unique only while entries
     * are never removed. Each gradient paint passed to createStyle gets a new entry, even if an
     * equal paint was stored before.
     */
    private Map<String, LinearGradientPaint> linearGradients = new HashMap<String, LinearGradientPaint>();
    private Map<String, GradientPaint> gradientPaints = new HashMap<String, GradientPaint>();
    private File imageDirectory;
    /**
     * Arbitrary DOM elements, copied into defs in the order added, after all gradients.
     */
    private List<Element> defs = new ArrayList<Element>();

    private String areaTagHref;
    private String areaTagLabelledBy;
    private int currentTabIndex = 0;
    private boolean renderingLabel = false;
    private boolean currentlyRenderingEdge = false;
    private boolean currentlyRenderingLabel = false;
    private boolean currentlyRenderingTextObject = false;

    /** ID of the object that we are currently rendering */
    private Long currentlyRenderingObjectId = null;

    /** IDs of the text objects which follow links */
    private final List<Long> textObjectsThatFollowLinks = new ArrayList<>();

    private LogicFontTranslator logicFontTranslator;

    public SVGRendererContext() {
        try {
            // createTempFile reserves a unique name, and deleting the file then calling mkdir
            // reuses that name for a directory.
            imageDirectory = File.createTempFile("image",".tmp");
            imageDirectory.delete();
            imageDirectory.mkdir();

            try {
                // If loading fails, the translator stays null and getFontFamily returns the font's
                // own family unchanged.
                logicFontTranslator = new LogicFontTranslator();
            } catch (Exception ex) {
                Logger.getLogger(SVGRendererContext.class.getName()).log(
                        Level.SEVERE,
                        "Failed to load font config, will not be able to handle logical fonts such as 'dialog'");
            }
        } catch (IOException ex) {
            // A failure to create the temporary directory is rethrown unchecked, so construction
            // fails.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Deletes the image directory and its contents; errors are printed rather than thrown, so
     * cleanup never interrupts the caller.
     */
    public void dispose() {
        try {
            FileUtil.deltree(imageDirectory);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public File getImageDirectory() {
        return imageDirectory;
    }

    public String getEncodedImage(String path) {
        // Drops everything up to and including the first slash: "images/a.png" becomes "a.png",
        // and "x/y/z.png" becomes "y/z.png", resolved inside imageDirectory.
        int index = path.indexOf("/");
        if (index != -1) {
            path = path.substring(1 + index);
        }
        File image = new File(imageDirectory, path);
        String res = Base64.encodeFromFile(image.getAbsolutePath());
        // Spaces and newlines are removed so the Base64 text is one unbroken run; a null result
        // from the encoder is passed through as null.
        return res != null ? res.replaceAll(" ", "").replaceAll("\n", "") : null;
    }

    public String getFontFamily(Font font, String txt) {
        String family = font.getFamily();
        family.toLowerCase();

        // Logical fonts such as 'dialog' are mapped to a real family that can draw the given text;
        // if the translator finds none, the original family is kept.
        if (logicFontTranslator != null && logicFontTranslator.isLogicFont(font)) {
            String oldFamily = family;
            family = logicFontTranslator.getActualFamily(font, txt);
            if (family == null) {
                family = oldFamily;
            }
        }

        return family;
    }

    /**
     * str is only dereferenced when the stroke paint is visible, so it may be null for a null or
     * fully transparent stroke paint; otherwise it must be a BasicStroke or the cast throws.
     */
    public Map<String, String> createStyle(Shape clip, Paint fill, Paint stroke, Stroke str) {
        Map<String, String> attrs = new HashMap<String, String>();

        setFill(fill, attrs);
        setStroke(stroke, (BasicStroke) str, attrs);

        return attrs;
    }

    public void addDef(Element def) {
        defs.add(def);
    }

    public String getAreaTagHref() {
        return areaTagHref;
    }

    public void setAreaTagHref(String areaTagHref) {
        this.areaTagHref = areaTagHref;
    }

    public String getAreaTagLabelledBy() {
        return areaTagLabelledBy;
    }

    public void setAreaTagLabelledBy(String areaTagLabelledBy) {
        this.areaTagLabelledBy = areaTagLabelledBy;
    }

    public boolean isRenderingLabel() {
        return renderingLabel;
    }

    public void setRenderingLabel(boolean renderingLabel) {
        this.renderingLabel = renderingLabel;
    }

    /**
     * Output order is LinearGradientPaint entries, GradientPaint entries, added defs, then the
     * drop-shadow filter. Gradients come out in HashMap order, not in the order they were
     * registered.
     */
    public void writeDefs(XMLStreamWriter wr)
            throws XMLStreamException {
        wr.writeStartElement(SVGNS, "defs");

        for (String id : linearGradients.keySet()) {
            LinearGradientPaint lgp = linearGradients.get(id);
            
            wr.writeStartElement(SVGNS, "linearGradient");
            wr.writeAttribute("id", id);
            wr.writeAttribute("gradientUnits", "userSpaceOnUse");

            wr.writeAttribute("x1", Double.toString(lgp.getStartPoint().getX()));
            wr.writeAttribute("y1", Double.toString(lgp.getStartPoint().getY()));
            wr.writeAttribute("x2", Double.toString(lgp.getEndPoint().getX()));
            wr.writeAttribute("y2", Double.toString(lgp.getEndPoint().getY()));

            float[] fractions = lgp.getFractions();
            Color[] colors = lgp.getColors();

            for (int i = 0; i < fractions.length; i++) {
                wr.writeEmptyElement(SVGNS, "stop");

                // Fractions are truncated to whole percents, so 0.333 gives "33%" and 0.999 gives
                // "99%".
                wr.writeAttribute("offset", String.format("%d%%", (int) (100 * fractions[i])));
                wr.writeAttribute("stop-color", VectorHelper.createSVGColor(colors[i]));
                wr.writeAttribute("stop-opacity", colorOpacity(colors[i]));
            }

            wr.writeEndElement();
        }

        // A GradientPaint has two colors, so it becomes exactly two stops, at 0% and 100%.
        for (String id : gradientPaints.keySet()) {
            GradientPaint gp = gradientPaints.get(id);
            
            wr.writeStartElement(SVGNS, "linearGradient");
            wr.writeAttribute("id", id);
            wr.writeAttribute("gradientUnits", "userSpaceOnUse");

            wr.writeAttribute("x1", Double.toString(gp.getPoint1().getX()));
            wr.writeAttribute("y1", Double.toString(gp.getPoint1().getY()));
            wr.writeAttribute("x2", Double.toString(gp.getPoint2().getX()));
            wr.writeAttribute("y2", Double.toString(gp.getPoint2().getY()));

            wr.writeEmptyElement(SVGNS, "stop");

            wr.writeAttribute("offset", "0%");
            wr.writeAttribute("stop-color", VectorHelper.createSVGColor(gp.getColor1()));
            wr.writeAttribute("stop-opacity", colorOpacity(gp.getColor1()));

            wr.writeEmptyElement(SVGNS, "stop");

            wr.writeAttribute("offset", "100%");
            wr.writeAttribute("stop-color", VectorHelper.createSVGColor(gp.getColor2()));
            wr.writeAttribute("stop-opacity", colorOpacity(gp.getColor2()));

            wr.writeEndElement();
        }

        for (Element def : defs) {
            // Each stored DOM element is serialised into the same writer with XMLReaderToWriter.
            XMLReaderToWriter.write(def, wr);
        }

        writeShadowFilter(wr);

        wr.writeEndElement();
    }

    /**
     * writes the Gaussian blur filter used for drop shadows
     */
    private void writeShadowFilter(XMLStreamWriter wr) throws XMLStreamException {
        // Shapes can reference this filter as url(#drop-shadow). Its region starts at the bounding
        // box origin and is twice the box's width and height.
        wr.writeStartElement(SVGNS, "filter");

        wr.writeAttribute("id", "drop-shadow");
        wr.writeAttribute("x", "0%");
        wr.writeAttribute("y", "0%");
        wr.writeAttribute("width", "200%");
        wr.writeAttribute("height", "200%");

        wr.writeEmptyElement(SVGNS, "feGaussianBlur");
        wr.writeAttribute("in", "SourceGraphic");
        wr.writeAttribute("stdDeviation", "1");

        wr.writeEndElement();
    }

    /**
     * Null paint and fully transparent colors produce "none". Opaque or partly transparent colors
     * get both a color and a fill-opacity. Any other paint becomes a gradient reference, or "none"
     * if its type is not supported.
     */
    private void setFill(Paint fill, Map<String, String> attrs) {
        if (fill == null) {
            attrs.put("fill", "none");
        } else if (fill instanceof Color && ((Color) fill).getAlpha() == 0) {
            // text objects that follow links keep a transparent fill instead of none
            if (currentlyRenderingTextObject && textObjectsThatFollowLinks.contains(currentlyRenderingObjectId)) {
                attrs.put("fill", "transparent");
            } else {
                attrs.put("fill", "none");
            }
        } else if (fill instanceof Color) {
            attrs.put("fill", VectorHelper.createSVGColor((Color) fill));
            attrs.put("fill-opacity", colorOpacity((Color) fill));
        } else {
            attrs.put("fill", createRef(fill));
        }
    }

    /**
     * Width, cap, join and dash attributes are written only for a visible stroke, so an invisible
     * stroke yields just stroke="none".
     */
    private void setStroke(Paint stroke, BasicStroke str, Map<String, String> attrs) {
        if (stroke == null) {
            attrs.put("stroke", "none");
        } else if (stroke instanceof Color && ((Color) stroke).getAlpha() == 0) {
            attrs.put("stroke", "none");
        } else {
            attrs.put("stroke-width", Float.toString(str.getLineWidth()));
            switch (str.getEndCap()) {
                case BasicStroke.CAP_ROUND:
                    attrs.put("stroke-linecap", "round");
                    break;
                case BasicStroke.CAP_SQUARE:
                    attrs.put("stroke-linecap", "square");
                    break;
                case BasicStroke.CAP_BUTT:
                    attrs.put("stroke-linecap", "butt");
                    break;
            }
            switch (str.getLineJoin()) {
                case BasicStroke.JOIN_MITER:
                    attrs.put("stroke-linejoin", "miter");
                    // The miter limit only matters for miter joins, so it is written only in that
                    // case.
                    attrs.put("stroke-miterlimit", Float.toString(str.getMiterLimit()));
                    break;
                case BasicStroke.JOIN_ROUND:
                    attrs.put("stroke-linejoin", "round");
                    break;
                case BasicStroke.JOIN_BEVEL:
                    attrs.put("stroke-linejoin", "bevel");
                    break;
            }

            if (stroke instanceof Color) {
                attrs.put("stroke", VectorHelper.createSVGColor((Color) stroke));
                attrs.put("stroke-opacity", colorOpacity((Color) stroke));
            } else {
                attrs.put("stroke", createRef(stroke));
            }

            // Float values are comma-joined, so a dash array {4f, 2f} becomes "4.0,2.0", and the
            // dash phase becomes the offset.
            if (str.getDashArray() != null) {
                StringBuilder dasharray = new StringBuilder();
                for (float d : str.getDashArray()) {
                    if (dasharray.length() != 0) {
                        dasharray.append(",");
                    }
                    dasharray.append(d);
                }

                attrs.put("stroke-dasharray", dasharray.toString());
                attrs.put("stroke-dashoffset", Float.toString(str.getDashPhase()));
            }
        }
    }

    /**
     * Registering the gradient here is what later makes writeDefs emit it. RadialGradientPaint and
     * other paint types fall through to "none".
     */
    private String createRef(Paint fill) {
        String id = null;

        if(fill instanceof LinearGradientPaint) {
            id = createLinearGradient((LinearGradientPaint) fill);
        } else if (fill instanceof GradientPaint) {
            id = createGradientPaint((GradientPaint) fill);
        }

        return id != null ? "url(#" + id + ")" : "none";
    }

    private String colorOpacity(Color c) {
        // Maps 0–255 alpha to 0–1: alpha 255 gives "1.0", and alpha 128 gives
        // "0.5019607843137255".
        return Double.toString(c.getAlpha()/255.0);
    }

    private String createLinearGradient(LinearGradientPaint lgp) {
        // The first LinearGradientPaint registered gets "lg0", the next "lg1", and so on.
        String id = String.format("lg%d",linearGradients.size());
        linearGradients.put(id, lgp);
        return id;
    }

    private String createGradientPaint(GradientPaint gp) {
        String id = String.format("gp%d",gradientPaints.size());
        gradientPaints.put(id, gp);
        return id;
    }

    public int getCurrentTabIndex() {
        return currentTabIndex;
    }

    public void setCurrentTabIndex(int idx) {
        this.currentTabIndex = idx;
    }

    public boolean isCurrentlyRenderingEdge() {
        return currentlyRenderingEdge;
    }

    public void setCurrentlyRenderingEdge(boolean currentlyRenderingEdge) {
        this.currentlyRenderingEdge = currentlyRenderingEdge;
    }

    public boolean isCurrentlyRenderingLabel() {
        return currentlyRenderingLabel;
    }

    public void setCurrentlyRenderingLabel(boolean currentlyRenderingLabel) {
        this.currentlyRenderingLabel = currentlyRenderingLabel;
    }

    /**
     * Read by setFill, together with the current object id, to decide whether a transparent fill
     * stays as "transparent".
     */
    public void setCurrentlyRenderingTextObject(boolean currentlyRenderingTextObject) {
        this.currentlyRenderingTextObject = currentlyRenderingTextObject;
    }

    public void setCurrentlyRenderingObjectId(Long currentlyRenderingObjectId) {
        this.currentlyRenderingObjectId = currentlyRenderingObjectId;
    }

    /**
     * A null or blank string leaves the previous list unchanged. Otherwise the list is cleared
     * first, so an entry Long.valueOf rejects, such as " 2" with a space, throws
     * NumberFormatException and leaves the list empty.
     */
    public void setTextObjectsThatFollowLinks(String objectIDs) {
        if (objectIDs != null && !objectIDs.isBlank()) {
            textObjectsThatFollowLinks.clear();
            textObjectsThatFollowLinks.addAll(Arrays.stream(objectIDs.split(",")).map(Long::valueOf).toList());
        }
    }
}
