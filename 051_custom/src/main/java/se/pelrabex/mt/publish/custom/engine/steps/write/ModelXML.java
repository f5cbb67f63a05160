/*
 * Turns one model into XML through a StAX writer. emit writes a whole document: a model root
 * element that declares the XInclude namespace, then a fixed series of child sections.
 * emitListEntry and emitHeader write only a smaller model element, with no document start or end,
 * so a caller can nest many of them in its own list element. The languages given to the
 * constructor decide which per-language children every section gets. The setters for prefix use,
 * export filter and icon directory change what later emit calls write. Connected documents and
 * symbol definitions are not copied in; each becomes an xi:include element that points to a
 * relative file path.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.FieldContent;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSwimlaneModel;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.ExportContent;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;
import se.pelrabex.mt.tools.text.HTMLPainter;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * Generates the model overview XML representation.
 */
public class ModelXML {

    /**
     * Created only by setExtensionDocumentIconDir, so that setter must be called before emit for
     * any model that has extension documents; emitExtensionDocuments asks it for icon names.
     */
    private ExtensionDocumentIconCache iconCache;
    /**
     * May be shared with other writers, so emitDescriptions locks on this instance for each HTML
     * conversion.
     */
    private final ImageUtil imageUtil;
    /**
     * Every per-language element follows the iteration order of this collection. The constructor
     * checks that it holds no null entry, so later loops call language methods without null
     * checks.
     */
    private Collection<MTLanguage> languages;
    /**
     * Lower bound for the width and height written by emitBounds. getMinimumDimension returns this
     * same object, so changes made through it affect later output.
     */
    private Dimension minDim = new Dimension(640, 480);
    /**
     * emitBounds adds only the right and bottom insets to the model's extent; top and left are not
     * read.
     */
    private Insets margins = new Insets(0, 0, 20, 20);
    /**
     * When null, every vertex and edge is written; otherwise emitContains drops those the filter
     * rejects.
     */
    private ExportContent exportContent;
    /**
     * Finds the anchor link rectangles in the HTML text of TEXT symbols, for the links element in
     * emitVertex.
     */
    private HTMLPainter htmlPainter = new HTMLPainter();
    /**
     * Supplies the progress callback for warnings, the output directory and the model field
     * providers.
     */
    private final Context context;
    /**
     * False until setUsePrefix is called. Only emitTitle reads it; the prefix attribute is written
     * whether or not it is set.
     */
    private boolean usePrefix;
    /**
     * Passed to imageUtil.convertHTML for each description text, as the base for rewritten image
     * references.
     */
    private final String targetRelURL;

    /**
     * Creates a new instance.
     * 
     * @param context           the context
     * @param targetRelURL      the relative URL to the target
     * @param imageUtil         the image converter
     * @param languages         the languages to generate output for
     */
    public ModelXML(Context context, String targetRelURL, ImageUtil imageUtil,
            Collection<MTLanguage> languages) {
        // All fields are set before the check below, so a null entry in languages throws
        // IllegalArgumentException only after the assignments, and a null collection fails in the
        // loop itself.
        this.imageUtil = imageUtil;
        this.languages = languages;
        this.context = context;
        this.targetRelURL = targetRelURL;
        // Checking every language here lets title, layer, description and label loops use each
        // language without null checks.
        for (MTLanguage lang : languages) {
            if (lang == null) {
                throw new IllegalArgumentException("One of the languages is null");
            }
        }
    }

    /**
     * Controls whether to use the title prefix or not.
     * 
     * @param usePrefix             <code>true</code> to use the title prefix;
     *                              <code>false</code> otherwise
     */
    public void setUsePrefix(boolean usePrefix) {
        // Takes effect on the next emit, emitListEntry or emitHeader call, since emitTitle reads
        // the field each time.
        this.usePrefix = usePrefix;
    }

    /**
     * Sets an export content used to filter elements. 
     * 
     * @param exportContent         the export content. Use <code>null</code>
     *                              to disable filtering.
     */
    public void setExportContent(ExportContent exportContent) {
        // emitContains reads it during emit; a vertex passes only when filter returns true.
        this.exportContent = exportContent;
    }
    
    /**
     * Sets the extension document icon directory.
     * 
     * @param directory             the directory
     */
    public void setExtensionDocumentIconDir(File directory) {
        // A new cache replaces any earlier one, so icons already made through the old cache are
        // not reused.
        this.iconCache = new ExtensionDocumentIconCache(directory);
    }

    /**
     * @return the minimum dimension
     */
    public Dimension getMinimumDimension() {
        // Returns the live instance, not a copy, so a caller can change the lower bound used by
        // emitBounds.
        return minDim;
    }

    /**
     * @return the margins
     */
    public Insets getMargins() {
        // Returns the live instance; only its right and bottom values matter to emitBounds.
        return margins;
    }

    /**
     * Writes the model overview XML for the specified model. The output will be
     * a complete XML document in the form of a &lt;model&gt; element.
     *
     * @param writer                the XML writer
     * @param model                 the model to output the data for
     * @param modelsTarget          the models target directory
     * @param cache                 the summary cache used to fetch connected
     *                              documents
     * @throws XMLStreamException if an XML writer error occurs
     */
    public void emit(XMLStreamWriter writer, MTCompleteModel model, Path modelsTarget,
            SummaryCache cache) throws XMLStreamException {
        // The writer comes from the caller, who must flush and close it; this method only writes
        // the declaration and ends the document.
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement("model");
        // Declared on the root so the xi:include elements written by emitDocuments and emitVertex
        // all use the same namespace prefix.
        writer.writeNamespace("xi", "http://www.w3.org/2001/XInclude");
        writer.writeAttribute("id", model.getUUID());
        writer.writeAttribute("ref", model.getReferenceID());
        // A null, empty or whitespace-only prefix leaves out the attribute entirely instead of
        // writing an empty value.
        if (model.getPrefix() != null && !model.getPrefix().trim().isEmpty()) {
            writer.writeAttribute("prefix", model.getPrefix());
        }
        // The order of these calls is the order of the child elements under model in the output.
        emitBounds(writer, model);
        emitTitle(writer, model);
        emitType(writer, model);
        emitOwner(writer, model);
        emitGroup(writer, model);
        emitCreationDate(writer, model);
        emitCreatedBy(writer, model);
        emitLastModifiedDate(writer, model);
        emitLastModifiedBy(writer, model);
        emitLayers(writer, model);
        emitDescriptions(writer, model);
        emitDocuments(writer, model, cache);
        emitContains(writer, model, modelsTarget);
        emitRevisionLog(writer, model);
        emitWorkflowRoles(writer, model);
        emitSubscribers(writer, model);
        emitExtensionDocuments(writer, model);
        emitProperties(writer, model);
        emitExtensionFields(writer, model);
        writer.writeEndElement();
        writer.writeEndDocument();
    }

    /**
     * Writes a model list entry. This is a version of the model overview XML
     * that contains only a subset of data, used to populate a list of models.
     * If a complete version of the model overview XML is required, please use
     * {@link #emit(javax.xml.stream.XMLStreamWriter, se.pelrabex.extensions.store.MTCompleteModel,
     * java.nio.file.Path, se.pelrabex.mt.publish.custom.engine.SummaryCache)}
     * instead.
     *
     * @param writer                the XML writer
     * @param model                 the model to output the data for
     * @throws XMLStreamException if an XML writer error occurs
     */
    public void emitListEntry(XMLStreamWriter writer, MTCompleteModel model) throws XMLStreamException {
        // Unlike emit, no document start or end is written, so the caller must already have an
        // open parent element for this entry.
        writer.writeStartElement("model");
        writer.writeAttribute("id", model.getUUID());
        writer.writeAttribute("ref", model.getReferenceID());
        if (model.getPrefix() != null && !model.getPrefix().trim().isEmpty()) {
            writer.writeAttribute("prefix", model.getPrefix());
        }
        emitTitle(writer, model);
        emitType(writer, model);
        emitCreationDate(writer, model);
        // The list form writes owner and last modifier as plain name strings without icons, unlike
        // emitOwner and emitLastModifiedBy in the full form.
        emitOwnerName(writer, model);
        emitLastModifiedDate(writer, model);
        emitLastModifiedByName(writer, model);
        emitDescriptions(writer, model);
        writer.writeEndElement();
    }

    /**
     * Writes a model header listing. This is a version of the model overview
     * XML that contains only a subset of data, used to populate a list of
     * models.
     *
     * @param writer                the XML writer
     * @param model                 the model to output the data for
     * @throws XMLStreamException if an XML writer error occurs
     */
    public void emitHeader(XMLStreamWriter writer, MTModelHeader model) throws XMLStreamException {
        // Same shape as emitListEntry but without descriptions, because an MTModelHeader is passed
        // instead of a complete model.
        writer.writeStartElement("model");
        writer.writeAttribute("id", model.getUUID());
        writer.writeAttribute("ref", model.getReferenceID());
        if (model.getPrefix() != null && !model.getPrefix().trim().isEmpty()) {
            writer.writeAttribute("prefix", model.getPrefix());
        }
        emitTitle(writer, model);
        emitType(writer, model);
        emitCreationDate(writer, model);
        emitOwnerName(writer, model);
        emitLastModifiedDate(writer, model);
        emitLastModifiedByName(writer, model);
        writer.writeEndElement();
    }

    private void emitBounds(XMLStreamWriter writer, MTCompleteModel model) throws XMLStreamException {
        Rectangle bounds = model.getBounds();
        // The extent is measured from the origin, so x plus width plus the right margin, raised to
        // at least the minimum width. With x 100, width 400 and margin 20 the sum is 520, so 640
        // is written; with x 500 and width 600 it is 1120.
        int maxX = Math.max(bounds.x + bounds.width + margins.right, minDim.width);
        // Same rule for height: y 50, height 300 and bottom margin 20 give 370, which is raised to
        // 480.
        int maxY = Math.max(bounds.y + bounds.height + margins.bottom, minDim.height);

        writer.writeStartElement("bounds");
        {
            writer.writeStartElement("width");
            writer.writeCharacters(Integer.toString(maxX));
            writer.writeEndElement();
            writer.writeStartElement("height");
            writer.writeCharacters(Integer.toString(maxY));
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private void emitTitle(XMLStreamWriter writer, MTModelHeader model) throws XMLStreamException {
        writer.writeStartElement("title");
        // The prefix and a space go before each title only when usePrefix is set and the model has
        // a prefix. Unlike the prefix attribute, a whitespace-only prefix is not skipped here.
        String prefix = "";
        if (model.getPrefix() != null && usePrefix) {
            prefix = model.getPrefix() + " ";
        }

        for (MTLanguage language : languages) {
            writer.writeStartElement("language");
            writer.writeAttribute("lang", language.getTitle());
            writer.writeAttribute("id", language.getUUID());
            // The default language never gets a translated attribute; other languages say whether
            // a translation of the title exists.
            if (!language.isDefaultLanguage()) {
                writer.writeAttribute("translated", Boolean.toString(model.
                        isTranslated(language)));
            }
            writer.writeCharacters(prefix + model.getTitle(language));
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private void emitType(XMLStreamWriter writer, MTModelHeader model) throws XMLStreamException {
        writer.writeStartElement("type");
        writer.writeCharacters(model.getTypeID());
        writer.writeEndElement();
    }

    private void emitLayers(XMLStreamWriter writer, MTCompleteModel model) throws XMLStreamException {
        writer.writeStartElement("layers");

        // Writes one layer element per model layer, each holding one language child per configured
        // language.
        for (MTCompleteLayer layer : model.getLayers()) {
            writer.writeStartElement("layer");
            // A layer with no layer type gets no id, internal-id or z-index attribute, and its
            // title is the fixed text Background in every language.
            if (layer.getLayerType() != null) {
                writer.writeAttribute("id", layer.getLayerType().getUUID());
                // The empty string concatenation turns the numeric id into attribute text; the
                // same is done for the z-order below.
                writer.writeAttribute("internal-id", "" + layer.getLayerType().getID());
                writer.writeAttribute("z-index", "" + layer.getLayerType().getZOrder());
            }

            for (MTLanguage language : languages) {
                writer.writeStartElement("language");
                writer.writeAttribute("lang", language.getTitle());
                writer.writeAttribute("id", language.getUUID());
                writer.writeCharacters(layer.getLayerType() != null ? layer.getLayerType().
                        getTitle(language) : "Background");
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private void emitDescriptions(XMLStreamWriter writer, MTCompleteModel model) throws XMLStreamException {
        writer.writeStartElement("descriptions");

        // Only non-empty attributes become description elements, so a model with no filled-in
        // descriptions writes an empty descriptions element.
        for (MTAttribute descr : model.getAttributes(attr -> !attr.isEmpty())) {
            writer.writeStartElement("description");
            // Each description holds a type child with its localized titles, then a text child
            // with its localized content.
            writer.writeAttribute("data-type", descr.getType().getDataType());
            {
                writer.writeStartElement("type");
                writer.writeAttribute("id", descr.getType().getUUID());
                {
                    for (MTLanguage language : languages) {
                        writer.writeStartElement("language");
                        writer.writeAttribute("lang", language.getTitle());
                        writer.writeAttribute("id", language.getUUID());
                        writer.writeCharacters(descr.getType().getTitle(language));
                        writer.writeEndElement();
                    }
                }
                writer.writeEndElement();
                writer.writeStartElement("text");
                for (MTLanguage language : languages) {
                    writer.writeStartElement("language");
                    writer.writeAttribute("lang", language.getTitle());
                    writer.writeAttribute("id", language.getUUID());
                    // Same translated rule as titles: written only for languages that are not the
                    // default.
                    if (!language.isDefaultLanguage()) {
                        writer.writeAttribute("translated", Boolean.toString(descr.isTranslated(language)));
                    }
                    String content = descr.getData(language);
                    // The lock makes threads that share the one ImageUtil run its HTML conversion
                    // one at a time.
                    synchronized (this.imageUtil) {
                        // The converted HTML is written as character data, so the writer escapes
                        // its markup, not nested elements.
                        content = this.imageUtil.convertHTML(this.targetRelURL, content);
                    }
                    writer.writeCharacters(content);
                    writer.writeEndElement();
                }
            }
            // Closes the text element; the next line closes the description element opened at the
            // top of the loop.
            writer.writeEndElement();
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private void emitDocuments(XMLStreamWriter writer, MTCompleteModel model, SummaryCache cache) throws XMLStreamException {
        writer.writeStartElement("documents");
        // Connected document ids are turned into Document objects through the shared summary
        // cache.
        for (Document doc : cache.getDocuments(model.getConnectedDocumentIDs())) {
            // An unreachable document only adds a warning naming the model to the progress log;
            // its include is still written below.
            if (!doc.getSource().isReachable(doc)) {
                // The bundle is loaded only when a warning is needed, so fully reachable models
                // never look it up.
                final ResourceBundle bundle = ResourceBundle.getBundle("CustomExportStrings");
                final String warning = bundle.getString("ModelXML.documentNotReachableWarning");
                this.context.getProgressCallback().logWarning(String.format(warning, model.getTitle()));
            }

            // The include path goes up one directory, into documents, then into a folder named
            // from the document's source and a file named from its id, for example
            // ../documents/S/D.xml for source name S and id name D.
            writer.writeStartElement("xi", "include", "http://www.w3.org/2001/XInclude");
            writer.writeAttribute("href", String.format("../documents/%s/%s.xml",
                    doc.getGlobalID().sourceAsFileName(), doc.getGlobalID().idAsFileName()));
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private void emitContains(XMLStreamWriter writer, MTCompleteModel model, Path modelsTarget) throws XMLStreamException {
        writer.writeStartElement("contains");
        // Stays empty for models that are not swimlane models, so every vertex then gets swimlane
        // false.
        Set<SymbolType> swimlaneTypes = new HashSet<>();
        if (model instanceof MTSwimlaneModel) {
            MTSwimlaneModel swimlaneModel = (MTSwimlaneModel) model;
            // The keys of the swimlane settings are the symbol types that count as swimlanes for
            // emitVertex.
            swimlaneTypes.addAll(swimlaneModel.getSwimlaneSettings().keySet());
        }

        writer.writeStartElement("vertices");

        for (MTCompleteVertex vertex : model.getVertices()) {
            // A vertex the filter rejects is skipped entirely, including its links and symbol
            // include.
            if (exportContent != null && !exportContent.filter(vertex)) {
                continue;
            }
            emitVertex(writer, vertex, swimlaneTypes, modelsTarget);
        }
        writer.writeEndElement();

        writer.writeStartElement("edges");

        for (MTCompleteEdge edge : model.getEdges()) {
            // An edge is kept only when both of its end vertices pass the filter, so no written
            // edge points to a vertex left out above.
            if (exportContent != null && (!exportContent.filter(edge.getFrom()) || !exportContent.filter(edge.getTo()))) {
                continue;
            }
            emitEdge(writer, edge);
        }
        writer.writeEndElement();

        writer.writeEndElement();
    }

    private void emitVertex(XMLStreamWriter writer, MTCompleteVertex vertex,
            Set<SymbolType> swimlaneTypes, Path modelsTarget) throws XMLStreamException {
        writer.writeStartElement("vertex");
        writer.writeAttribute("id", vertex.getUUID());
        Rectangle bounds = vertex.getBounds();
        {
            writer.writeStartElement("bounds");
            {
                writer.writeStartElement("x");
                writer.writeCharacters(Integer.toString(bounds.x));
                writer.writeEndElement();
                writer.writeStartElement("y");
                writer.writeCharacters(Integer.toString(bounds.y));
                writer.writeEndElement();
                writer.writeStartElement("width");
                writer.writeCharacters(Integer.toString(bounds.width));
                writer.writeEndElement();
                writer.writeStartElement("height");
                writer.writeCharacters(Integer.toString(bounds.height));
                writer.writeEndElement();
            }
            writer.writeEndElement();

            writer.writeStartElement("layer");
            // The layer is written as its internal id attribute and UUID text, the same values as
            // the id and internal-id attributes in the layers section.
            writer.writeAttribute("internal-id", "" + vertex.getLayer().getLayerType().getID());
            writer.writeCharacters(vertex.getLayer().getLayerType().getUUID());
            writer.writeEndElement();

            // Only symbols whose type id is exactly TEXT get a links element; other symbol types
            // skip straight to the label bounds.
            boolean isTextSymbol = vertex.getSymbol().getTypeID().equals("TEXT");
            if (isTextSymbol) {
                // collect links
                List<MTAttribute> descriptions
                        = vertex.getSymbol().getAttributes(attr -> !attr.isEmpty());
                // The links element is written whenever the symbol has a non-empty attribute, even
                // if no language yields any anchors, in which case it stays empty.
                if (!descriptions.isEmpty()) {
                    writer.writeStartElement("links");
                    for (MTLanguage language : languages) {
                        // attempt to fetch anchor links
                        Rectangle lblBounds = vertex.getLabelBounds(language);
                        // Only the first non-empty attribute is searched for anchors, once for
                        // each language's text and label bounds.
                        MTAttribute descr = descriptions.get(0);
                        String text = descr.getData(language);
                        // The painter lays out the HTML inside the label bounds and maps each
                        // anchor's rectangle to its link target.
                        Map<Rectangle, String> links = htmlPainter.getAnchorPositions(text, lblBounds);
                        // A language with no anchors gets no language element, so the links
                        // element may cover only some languages.
                        if (links != null && !links.isEmpty()) {
                            writer.writeStartElement("language");
                            writer.writeAttribute("lang", language.getTitle());
                            writer.writeAttribute("id", language.getUUID());

                            for (Map.Entry<Rectangle, String> link : links.entrySet()) {
                                // writeEmptyElement makes a self-closing link, so the attributes
                                // that follow attach to it and no end element is written.
                                writer.writeEmptyElement("link");
                                writer.writeAttribute("href", link.getValue());
                                Rectangle b = link.getKey();
                                writer.writeAttribute("x", Integer.toString(b.x));
                                writer.writeAttribute("y", Integer.toString(b.y));
                                writer.writeAttribute("width", Integer.toString(b.width));
                                writer.writeAttribute("height", Integer.toString(b.height));
                            }
                            writer.writeEndElement();
                        }
                    }

                    writer.writeEndElement();
                }
            }

            writer.writeStartElement("labelBounds");
            for (MTLanguage language : languages) {
                writer.writeStartElement("language");
                writer.writeAttribute("lang", language.getTitle());
                writer.writeAttribute("id", language.getUUID());

                // Each language gets its own label rectangle, since label text and size can differ
                // between languages.
                Rectangle lblBounds = vertex.getLabelBounds(language);
                writer.writeStartElement("x");
                writer.writeCharacters(Integer.toString(lblBounds.x));
                writer.writeEndElement();
                writer.writeStartElement("y");
                writer.writeCharacters(Integer.toString(lblBounds.y));
                writer.writeEndElement();
                writer.writeStartElement("width");
                writer.writeCharacters(Integer.toString(lblBounds.width));
                writer.writeEndElement();
                writer.writeStartElement("height");
                writer.writeCharacters(Integer.toString(lblBounds.height));
                writer.writeEndElement();

                writer.writeEndElement();
            }
            writer.writeEndElement();

            writer.writeStartElement("labelColor");
            // The colour is written as the decimal of its getRGB() value, a single signed integer.
            writer.writeCharacters(Integer.toString(vertex.getLabelColor().getRGB()));
            writer.writeEndElement();
            writer.writeStartElement("labelFont");
            writer.writeCharacters(vertex.getLabelFont().getName());
            writer.writeEndElement();
            writer.writeStartElement("labelFontStyle");
            writer.writeCharacters(Integer.toString(vertex.getLabelFont().getStyle()));
            writer.writeEndElement();
            writer.writeStartElement("labelFontSize");
            writer.writeCharacters(Integer.toString(vertex.getLabelFont().getSize()));
            writer.writeEndElement();
            writer.writeStartElement("zOrder");
            writer.writeCharacters(Integer.toString(vertex.getZOrder()));
            writer.writeEndElement();
            writer.writeStartElement("centerLabel");
            writer.writeCharacters(Boolean.toString(vertex.isCenterLabel()));
            writer.writeEndElement();
            writer.writeStartElement("holder");
            writer.writeCharacters(Boolean.toString(vertex.isHolder()));
            writer.writeEndElement();
            writer.writeStartElement("frozen");
            writer.writeCharacters(Boolean.toString(vertex.isFrozen()));
            writer.writeEndElement();
            writer.writeStartElement("lockedProportions");
            writer.writeCharacters(Boolean.toString(vertex.isLockedProportions()));
            writer.writeEndElement();
            writer.writeStartElement("breakdownSymbol");
            writer.writeCharacters(Boolean.toString(vertex.isBreakdownSymbol()));
            writer.writeEndElement();
            writer.writeStartElement("showLabel");
            writer.writeCharacters(Boolean.toString(vertex.isShowLabel()));
            writer.writeEndElement();
            writer.writeStartElement("swimlane");
            // True only when the symbol's type is one of the swimlane setting keys collected in
            // emitContains.
            writer.writeCharacters(Boolean.toString(swimlaneTypes.contains(vertex.getSymbol().getType())));
            writer.writeEndElement();
            String ref = vertex.getSymbol().getReferenceID();
            int rev = vertex.getSymbol().getRevision().getRevision();
            // The symbol definition is included by reference ID and revision number, for example
            // ../symbols/ABC-rev3.xml for reference ABC at revision 3.
            String revPath = String.format("../symbols/%s-rev%s.xml", ref, rev);

            writer.writeStartElement("xi", "include", "http://www.w3.org/2001/XInclude");
            writer.writeAttribute("href", revPath);
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private void emitEdge(XMLStreamWriter writer, MTCompleteEdge edge) throws XMLStreamException {
        writer.writeStartElement("edge");
        writer.writeAttribute("id", edge.getUUID());
        writer.writeStartElement("type");
        writer.writeCharacters(edge.getTypeID());
        writer.writeEndElement();

        writer.writeStartElement("fromVertex");

        // End vertices are named by UUID, matching the id attribute of the vertex elements in the
        // vertices section.
        writer.writeAttribute("id", edge.getFrom().getUUID());
        writer.writeEndElement();

        writer.writeStartElement("toVertex");

        writer.writeAttribute("id", edge.getTo().getUUID());
        writer.writeEndElement();

        // The layers of both end vertices are written in the same internal-id plus UUID form as a
        // vertex's layer element.
        writer.writeStartElement("fromLayer");
        writer.writeAttribute("internal-id", "" + edge.getFrom().getLayer().getLayerType().getID());
        writer.writeCharacters("" + edge.getFrom().getLayer().getLayerType().getUUID());
        writer.writeEndElement();

        writer.writeStartElement("toLayer");
        writer.writeAttribute("internal-id", "" + edge.getTo().getLayer().getLayerType().getID());
        writer.writeCharacters("" + edge.getTo().getLayer().getLayerType().getUUID());
        writer.writeEndElement();

        {
            writer.writeStartElement("title");

            for (MTLanguage language : languages) {
                writer.writeStartElement("language");
                writer.writeAttribute("lang", language.getTitle());
                writer.writeAttribute("id", language.getUUID());
                // Default language again gets no translated attribute.
                if (!language.isDefaultLanguage()) {
                    writer.writeAttribute("translated", Boolean.toString(edge.isTranslated(language)));
                }
                writer.writeCharacters(edge.getTitle(language));
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        writer.writeStartElement("labelBounds");

        for (MTLanguage language : languages) {
            writer.writeStartElement("language");
            writer.writeAttribute("lang", language.getTitle());
            writer.writeAttribute("id", language.getUUID());

            Rectangle lblBounds = edge.getLabelBounds(language);
            // An edge may have no label bounds for a language; its language element is then
            // written empty, with no x, y, width or height.
            if (lblBounds != null) {
                writer.writeStartElement("x");
                writer.writeCharacters(Integer.toString(lblBounds.x));
                writer.writeEndElement();
                writer.writeStartElement("y");
                writer.writeCharacters(Integer.toString(lblBounds.y));
                writer.writeEndElement();
                writer.writeStartElement("width");
                writer.writeCharacters(Integer.toString(lblBounds.width));
                writer.writeEndElement();
                writer.writeStartElement("height");
                writer.writeCharacters(Integer.toString(lblBounds.height));
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();

        {
            writer.writeStartElement("controlPoints");

            // Control points are written in the order the edge path gives them.
            for (Point p : edge.getPath().getControlPoints()) {
                writer.writeStartElement("point");
                {
                    writer.writeStartElement("x");
                    writer.writeCharacters(Integer.toString(p.x));
                    writer.writeEndElement();
                    writer.writeStartElement("y");
                    writer.writeCharacters(Integer.toString(p.y));
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        {
            writer.writeStartElement("labelColor");
            writer.writeCharacters(Integer.toString(edge.getLabelColor().getRGB()));
            writer.writeEndElement();
            writer.writeStartElement("labelFont");
            writer.writeCharacters(edge.getLabelFont().getName());
            writer.writeEndElement();
            writer.writeStartElement("labelFontStyle");
            writer.writeCharacters(Integer.toString(edge.getLabelFont().getStyle()));
            writer.writeEndElement();
            writer.writeStartElement("labelFontSize");
            writer.writeCharacters(Integer.toString(edge.getLabelFont().getSize()));
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private void emitOwner(XMLStreamWriter writer, MTModel model) throws XMLStreamException {
        writer.writeStartElement("owner");
        {
            writer.writeStartElement("name");
            writer.writeCharacters(model.getOwner().getFullName());
            writer.writeEndElement();
            writer.writeStartElement("icon");
            // The icon is a fixed reference string, the same one used for createdBy and
            // lastModifiedBy.
            writer.writeCharacters("icon:16/user.png");
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private void emitGroup(XMLStreamWriter writer, MTModel model) throws XMLStreamException {
        writer.writeStartElement("group");
        {
            writer.writeCharacters(model.getGroup().getTitle());
        }
        writer.writeEndElement();
    }

    private void emitCreationDate(XMLStreamWriter writer, MTModelHeader model) throws XMLStreamException {
        writer.writeStartElement("creationDate");
        // The date is written twice: as formatted text and, below, as the raw getTime() value, so
        // readers can sort without parsing the text.
        writer.writeCharacters(StringUtil.dateTime(model.getCreated()));
        writer.writeEndElement();

        writer.writeStartElement("creationDateUnixEpoch");
        writer.writeCharacters(Long.toString(model.getCreated().getTime()));
        writer.writeEndElement();
    }

    private void emitCreatedBy(XMLStreamWriter writer, MTModel model) throws XMLStreamException {
        writer.writeStartElement("createdBy");
        {
            writer.writeStartElement("name");
            writer.writeCharacters(model.getCreatedBy().getFullName());
            writer.writeEndElement();
            writer.writeStartElement("icon");
            writer.writeCharacters("icon:16/user.png");
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private void emitLastModifiedDate(XMLStreamWriter writer, MTModelHeader model) throws XMLStreamException {
        writer.writeStartElement("lastModifiedDate");
        writer.writeCharacters(StringUtil.dateTime(model.getLastModified()));
        writer.writeEndElement();
        
        writer.writeStartElement("lastModifiedDateUnixEpoch");
        writer.writeCharacters(Long.toString(model.getLastModified().getTime()));
        writer.writeEndElement();
    }

    private void emitLastModifiedBy(XMLStreamWriter writer, MTModel model) throws XMLStreamException {
        writer.writeStartElement("lastModifiedBy");
        {
            writer.writeStartElement("name");
            writer.writeCharacters(model.getLastModifiedBy().getFullName());
            writer.writeEndElement();
            writer.writeStartElement("icon");
            writer.writeCharacters("icon:16/user.png");
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private void emitRevisionLog(XMLStreamWriter writer, MTModel model) throws XMLStreamException {
        writer.writeStartElement("revisionLog");
        {
            writer.writeStartElement("currentRevision");
            // The current revision number comes before the log entries.
            writer.writeCharacters("" + model.getRevision().getRevision());
            writer.writeEndElement();
            // Each entry is wrapped in a logEntry element here, because emitLogEntry writes only
            // the children.
            for (MTRevisionLogEntry logEntry : model.getRevisionLog()) {
                writer.writeStartElement("logEntry");
                emitLogEntry(writer, logEntry);
                writer.writeEndElement();
            }
        }
        writer.writeEndElement();
    }

    /**
     * Writes the fields of one entry without a wrapper element; the caller opens and closes it.
     */
    private void emitLogEntry(XMLStreamWriter writer, MTRevisionLogEntry logEntry) throws XMLStreamException {
        writer.writeStartElement("timestamp");
        writer.writeCharacters(StringUtil.dateTime(logEntry.getTimestamp()));
        writer.writeEndElement();

        writer.writeStartElement("user");
        writer.writeCharacters(logEntry.getUser().getFullName());
        writer.writeEndElement();

        writer.writeStartElement("isNewRevision");
        writer.writeCharacters(logEntry.isNewRevision() ? "true" : "false");
        writer.writeEndElement();

        writer.writeStartElement("message");
        // A null message is written as an empty element instead of failing.
        writer.writeCharacters(Objects.toString(logEntry.getMessage(), ""));
        writer.writeEndElement();

        writer.writeStartElement("reason");
        // The event type is written by its enum constant name.
        writer.writeCharacters(logEntry.getEventType().name());
        writer.writeEndElement();

        // A triggering entry is written by recursion inside a trigger element, so a chain of
        // triggers becomes nested trigger elements, one level per link, ending at the first entry
        // with no trigger.
        if (logEntry.getTrigger() != null) {
            writer.writeStartElement("trigger");
            emitLogEntry(writer, logEntry.getTrigger());
            writer.writeEndElement();
        }
    }

    private void emitWorkflowRoles(XMLStreamWriter writer, MTModel model) throws XMLStreamException {
        writer.writeStartElement("workflowRoles");
        // Maintainers, reviewers and approvers are written one after another as separate element
        // names, so a user with several roles appears once per role.
        for (MTUserHeader user : model.getMaintainers()) {
            writer.writeStartElement("maintainer");
            writer.writeAttribute("username", user.getUserId());
            writer.writeCharacters(user.getFullName());
            writer.writeEndElement();
        }
        for (MTUserHeader user : model.getReviewers()) {
            writer.writeStartElement("reviewer");
            writer.writeAttribute("username", user.getUserId());
            writer.writeCharacters(user.getFullName());
            writer.writeEndElement();
        }
        for (MTUserHeader user : model.getApprovers()) {
            writer.writeStartElement("approver");
            writer.writeAttribute("username", user.getUserId());
            writer.writeCharacters(user.getFullName());
            writer.writeEndElement();
        }

        writer.writeEndElement();
    }

    /**
     * Header form of the owner: only the name string from the header, with no icon element.
     */
    private void emitOwnerName(XMLStreamWriter writer, MTModelHeader model) throws XMLStreamException {
        writer.writeStartElement("owner");
        {
            writer.writeStartElement("name");
            writer.writeCharacters(model.getOwnerName());
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    /**
     * Header form of the last modifier, built like emitOwnerName.
     */
    private void emitLastModifiedByName(XMLStreamWriter writer, MTModelHeader model) throws XMLStreamException {
        writer.writeStartElement("lastModifiedBy");
        {
            writer.writeStartElement("name");
            writer.writeCharacters(model.getLastModifiedByName());
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private void emitExtensionDocuments(XMLStreamWriter writer, MTCompleteModel model) throws XMLStreamException {
        writer.writeStartElement("extensionDocuments");
        for (MTExtensionDocument doc : model.getExtensionDocuments(null)) {
            writer.writeStartElement("extensionDocument");
            writer.writeAttribute("provider", doc.getProvider());
            {
                writer.writeStartElement("href");
                writer.writeCharacters(doc.getHref());
                writer.writeEndElement();

                writer.writeStartElement("name");
                writer.writeCharacters(doc.getName());
                writer.writeEndElement();

                writer.writeStartElement("uuid");
                writer.writeCharacters(doc.getUUID());
                writer.writeEndElement();

                writer.writeStartElement("created");
                writer.writeCharacters(StringUtil.dateTime(doc.getCreated()));
                writer.writeEndElement();

                writer.writeStartElement("isLeaf");
                writer.writeCharacters(doc.isLeaf() ? "true" : "false");
                writer.writeEndElement();

                // A failure while making the icon is logged at SEVERE and only the icon element is
                // left out; the rest of the extension document is still written.
                try {
                    String iconName = this.iconCache.generateIcon(doc.getIcon());
                    // When the cache returns no icon name, the icon element is omitted.
                    if (iconName != null) {
                        writer.writeStartElement("icon");
                        writer.writeCharacters(iconName);
                        writer.writeEndElement();
                    }
                } catch (IOException ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private void emitProperties(XMLStreamWriter writer, MTCompleteModel model) throws XMLStreamException {
        writer.writeStartElement("properties");
        // One property element per provider and key pair, grouped by provider in the order the
        // model returns them.
        for (String provider : model.getPropertyProviders()) {
            for (String name : model.getPropertyKeys(provider)) {
                writer.writeStartElement("property");
                writer.writeAttribute("provider", provider);
                writer.writeAttribute("name", name);

                writer.writeCharacters(model.getProperty(provider, name));
                writer.writeEndElement();
            }
        }
        writer.writeEndElement();
    }

    private void emitSubscribers(XMLStreamWriter writer, MTCompleteModel model) throws XMLStreamException {
        writer.writeStartElement("subscribers");
        for (MTSubscriber subscriber : model.getSubscribers()) {
            writer.writeStartElement("sub");
            writer.writeAttribute("id", Long.toString(subscriber.getId()));
            writer.writeStartElement("email");
            writer.writeCharacters(subscriber.getEmail());
            writer.writeEndElement();
            // First and last names are optional, and each element is written only when its value
            // is present.
            if (subscriber.getFirstName().isPresent()) {
                writer.writeStartElement("first-name");
                writer.writeCharacters(subscriber.getFirstName().get());
                writer.writeEndElement();
            }
            if (subscriber.getLastName().isPresent()) {
                writer.writeStartElement("last-name");
                writer.writeCharacters(subscriber.getLastName().get());
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private void emitExtensionFields(XMLStreamWriter writer, MTCompleteModel model) throws XMLStreamException {
        // The output directory is passed on so the emitter can place any files that field content
        // needs.
        final File outputDir = this.context.getOutputDirectory();

        // Field content is written straight under the model element with no wrapper, in provider
        // order; a provider whose list is empty writes nothing.
        for (ModelFieldProvider provider : this.context.getModelFieldProviders()) {
            List<FieldContent> contentList = provider.getContent(model);
            if (!contentList.isEmpty()) {
                ExtensionFieldEmitter.emitFieldContent(writer, contentList,
                        provider, this.languages, outputDir);
            }
        }
    }
}
