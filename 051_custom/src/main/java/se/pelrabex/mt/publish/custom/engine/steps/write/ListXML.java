/*
 * Turns a published list into XML through a StAX writer, sends the same column headers and cell
 * values to an XLS writer, and can render PDFs of the list. emit writes the document shell and
 * then calls emitTitle and emitResult. emitResult first maps each entity to the models it occurs
 * in, then writes the columns and the rows, using the shared SummaryCache to filter rows and to
 * look up reference IDs and icons, so setCache must be called before emitting. makePDF builds a
 * report profile per language from a bundled XML template, zips it, and passes it to a report
 * publish service. The PDFs produced are copied into place by an upload profile that writes to a
 * local folder.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jsoup.Jsoup;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;
import se.pelrabex.mt.publish.custom.engine.steps.RenderReportStep;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * Writes the XML for a published list: its title in each language, its columns and its rows
 * with a value per column and language. Rows of symbol and document lists carry a context
 * element for each model they occur in, and document rows carry their content per language.
 *
 * When enabled, a PDF of the list is rendered per language into pages/list-pdfs by a report
 * publish service, using a profile created for this purpose. An XLS file can be written as well.
 */
public class ListXML
{
    private static final Logger LOG = Logger.getLogger(ListXML.class.getName());

    /**
     * Languages used for titles, column names, values and document content; makePDF instead loops
     * over context.getLanguages().
     */
    private final Collection<MTLanguage> languages;
    private final Context context;
    /**
     * Converts rich-text and managed document HTML relative to targetRelURL and builds icon names;
     * managed content conversion and document header icons are done while holding this object's
     * lock.
     */
    private final ImageUtil imageUtil;
    /**
     * Relative URL passed to every ImageUtil.convertHTML call so that converted image references
     * fit where the list is written.
     */
    private final String targetRelURL;
    private final MTRepository repo;
    /**
     * Not set by the constructors: setCache must run before emitResult, since row filtering,
     * context mapping, reference IDs, model refs and icons all read from it.
     */
    private SummaryCache cache;
    private final boolean generatePDF;
    private final boolean generateXLS;
    /**
     * Receives the same columns and rows as the XML; whether it writes a file depends on the
     * generateXLS flag passed to the constructor.
     */
    private final XLSWriter xlsWriter = new XLSWriter();

    /**
     * Same as the full constructor with XLS output off and not expanded.
     */
    public ListXML(Context context, String targetRelURL, ImageUtil imageUtil,
                   Collection<MTLanguage> languages, MTRepository repo, boolean generatePDF) {
        this(context, targetRelURL, imageUtil, languages, repo, generatePDF, false, false);
    }

    /**
     * generateXLS turns the XLS writer on, and expandXLS sets its expand mode; both are fixed for
     * this instance.
     */
    public ListXML(Context context, String targetRelURL, ImageUtil imageUtil,
                   Collection<MTLanguage> languages, MTRepository repo,
                   boolean generatePDF, boolean generateXLS, boolean expandXLS)
    {
        this.context = context;
        this.targetRelURL = targetRelURL;
        this.languages = languages;
        this.imageUtil = imageUtil;
        this.repo = repo;
        this.generatePDF = generatePDF;
        this.generateXLS = generateXLS;
        // The XLS writer is always fed from emitResult, so it is enabled or disabled here instead
        // of being skipped at each call.
        this.xlsWriter.setEnabled(this.generateXLS);
        this.xlsWriter.setExpand(expandXLS);
    }

    public void setCache(SummaryCache cache)
    {
        this.cache = cache;
    }

    /**
     * Writes a complete document whose list root has the xi namespace, id, result type and both
     * generation flags, then the title and the results. Element writes throw XMLStreamException,
     * while attribute writes fail as RuntimeException through writeAttribute.
     */
    public void emit(XMLStreamWriter writer, PublishListProvider.PublishedList list)
        throws XMLStreamException, MTAccessException
    {
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement("list");
        writer.writeNamespace("xi", "http://www.w3.org/2001/XInclude");
        writeAttribute(writer, "id", list.getUUID());
        writeAttribute(writer, "type", list.getResultType().name());
        writeAttribute(writer, "pdf-enabled", Boolean.toString(generatePDF));
        writeAttribute(writer, "xls-enabled", Boolean.toString(generateXLS));

        emitTitle(writer, list);
        emitResult(writer, list);

        writer.writeEndElement(); // list
        writer.writeEndDocument();
    }

    /**
     * Starts the XLS document before any XML and closes it only after the PDF step, so all XLS
     * columns and rows are written between the two calls. The output directory and languages for
     * the XLS come from the context, not from the languages field.
     */
    public void emitResult(XMLStreamWriter writer, PublishListProvider.PublishedList list)
        throws XMLStreamException
    {
        xlsWriter.writeStartDocument(context.getOutputDirectory().toPath(), context.getLanguages(), list);
        writer.writeStartElement("results");

        // Only symbol and document lists are queried per model context; models and entity
        // properties use the plain result and never get context elements.
        boolean hasModelContext = list.getResultType() == MTListHeader.ResultType.SYMBOL
                                  || list.getResultType() == MTListHeader.ResultType.DOCUMENT;

        PublishListProvider.ListResult result = hasModelContext
            ? list.getResult(MTQuery.ResultContext.MODEL)
            : list.getResult();

        // contexts are written once per row, not per language
        Map<Object, List<String>> contextMap = new HashMap<>();
        if(hasModelContext) {
            // Available contexts are model IDs, read through a raw cast as Long values. Models not
            // in the cache are skipped, so a row only gets contexts for published models. Example:
            // a symbol found in cached models 5 and 9 maps its ID to the reference IDs of both, in
            // the order the contexts are listed.
            for(long modelId : (List<Long>) (List) result.getAvailableContexts()) {
                if(cache.hasModel(modelId)) {
                    String modelRef = cache.getModelSummaryByID(modelId).getReferenceID();
                    PublishListProvider.ListResult modelResult = result.getContextResult(modelId);

                    for(int row = 0; row < modelResult.getRowCount(); ++row) {
                        // The key comes from getID, the same key computed for each main row below,
                        // so the lookups match; a plain document keys by source and XML-safe id.
                        Object entityID = getID(modelResult.getEntity(row));
                        contextMap.computeIfAbsent(entityID, id -> new ArrayList<>()).add(modelRef);
                    }
                }
            }
        }

        emitColumns(writer, result);

        writer.writeStartElement("rows");

        // The column order read here is the one emitColumns writes, so each value element lines up
        // with its column.
        List<String> columns = result.getColumns();
        for(int row = 0; row < result.getRowCount(); ++row)
        {
            Object entity = result.getEntity(row);
            // A row filtered out here gives neither an XML row nor an XLS row.
            if(!isIncluded(list, entity))
            {
                continue;
            }

            // row
            writer.writeStartElement("row");
            // For a plain document without a repository header, the id falls back to its source
            // plus XML-safe id, as in getUUID.
            writeAttribute(writer, "id", getUUID(entity));
            getIcon(entity).ifPresent(icon -> writeAttribute(writer, "icon", icon));
            getReferenceId(entity).ifPresent(ref -> writeAttribute(writer, "ref", ref));
            getModelRef(entity).ifPresent(ref -> writeAttribute(writer, "modelRef", ref));
            getContentSource(entity).ifPresent(source -> writeAttribute(writer, "contentSource", source));
            // showInPanel is always written, falling back to false for anything that is not a
            // document with a header.
            writeAttribute(writer, "showInPanel", Boolean.toString(getShowInPanel(entity).orElse(false)));
            getObjectUUID(entity).ifPresent(uuid -> writeAttribute(writer, "object-id", uuid));
            // The XLS row is started only once the row is known to be included, matching
            // writeEndRow at the end of the row.
            xlsWriter.writeStartRow();

            // row contexts
            if(hasModelContext)
            {
                // Entities with no entry in the map, for example ones only in uncached models, get
                // no context element.
                Object entityID = getID(entity);
                if(contextMap.containsKey(entityID))
                {
                    for(String modelRef : contextMap.get(entityID))
                    {
                        writer.writeStartElement("context");
                        writer.writeAttribute("type", "model");
                        writer.writeCharacters(modelRef);
                        writer.writeEndElement();
                    }
                }
            }

            // Document content is written per language before the values and is not sent to the
            // XLS writer.
            if(entity instanceof Document)
            {
                Document doc = (Document) entity;
                // An unreachable document only logs a warning naming the list; its content is
                // still read and written.
                if(!doc.getSource().isReachable(doc))
                {
                    String warning = ResourceBundle.getBundle("CustomExportStrings")
                        .getString("ListXML.documentNotReachableWarning");
                    context.getProgressCallback().logWarning(
                        String.format(warning, list.getTitle()));
                }

                writer.writeStartElement("content");
                for(MTLanguage language : languages)
                {
                    writer.writeStartElement("language");
                    writeAttribute(writer, "lang", language.getTitle());
                    writeAttribute(writer, "id", language.getUUID());
                    String content = DocumentBridge.getContent(doc, language);
                    // Managed content is HTML: images are converted and only the body part is
                    // kept. Holding the imageUtil lock keeps this conversion from running at the
                    // same time as other locked uses of it.
                    if("MANAGED".equals(DocumentBridge.getContentSource(doc)))
                    {
                        synchronized(imageUtil)
                        {
                            content = retainBody(imageUtil.convertHTML(targetRelURL, content));
                        }
                    }
                    else if("FILE".equals(DocumentBridge.getContentSource(doc)))
                    {
                        // A file document either links to the copy written under documents by
                        // CopyDocumentsStep, or keeps its own content with environment variables
                        // substituted; a document without a repository header counts as not
                        // copied.
                        boolean copyOnPublish = DocumentBridge.asMTDocument(doc)
                            .map(MTDocumentHeader::isCopyOnPublish).orElse(false);
                        if(copyOnPublish)
                        {
                            content = CopyDocumentsStep.generateCopyOnPublishHref(context, "documents", doc, language);
                        }
                        else
                        {
                            content = context.substituteEnviromentVariables(content);
                        }
                    }
                    else
                    {
                        // Any other content source only gets environment variables substituted.
                        content = context.substituteEnviromentVariables(content);
                    }

                    writer.writeCharacters(content);
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }

            for(String columnId : columns)
            {
                // value
                writer.writeStartElement("value");
                writeAttribute(writer, "column-id", columnId);
                // The translation key is per cell and is written only when the result provides
                // one.
                result.getValueTranslationKey(row, columnId).ifPresent(key -> writeAttribute(writer, "translation-key", key));

                for(MTLanguage language : languages)
                {
                    writer.writeStartElement("language");
                    writeAttribute(writer, "lang", language.getTitle());
                    writeAttribute(writer, "id", language.getUUID());
                    // The XML gets one formatted value with HTML kept, while the XLS cell gets the
                    // expanded list with rich text reduced to plain text.
                    String value = getValue(result, row, columnId, language);
                    writer.writeCharacters(value);
                    writer.writeEndElement();
                    xlsWriter.appendCell(language.getUUID(), getExpandedValue(result, row, columnId, language));
                }

                writer.writeEndElement();
            }
            writer.writeEndElement();
            xlsWriter.writeEndRow();
        }
        writer.writeEndElement(); // rows

        writer.writeEndElement(); // results

        // PDF generation runs after all rows are written and before the XLS document is closed.
        if(generatePDF)
        {
            makePDF(context.getOutputDirectory().toPath(), list, result);
        }
        xlsWriter.writeEndDocument();
    }

    /**
     * Returns the cell's single value, formatted with HTML kept.
     */
    private String getValue(PublishListProvider.ListResult result,
                            int row, String columnId, MTLanguage language)
    {
        return formatValue(result.getValue(row, columnId, language), result, columnId, false);
    }

    /**
     * Returns all values of a cell for the XLS writer. An empty list becomes a single empty string
     * so the writer still gets a cell for this language. Example: no values give [""], two values
     * give two formatted strings.
     */
    private List<String> getExpandedValue(PublishListProvider.ListResult result,
                                          int row, String columnId, MTLanguage language)
    {
        List<String> raw = result.getExpandedValue(row, columnId, language);
        if(raw.isEmpty()) {
            return Arrays.asList("");
        }

        return raw.stream()
            .map(value -> formatValue(value, result, columnId, true))
            .collect(Collectors.toList());
    }

    /**
     * Only attribute columns, whose ids start with attr., of the rich text data type are
     * rewritten; every other value is returned as it is. getDataTypeID must not return null for an
     * attribute column, since equals is called on its result.
     */
    private String formatValue(String value, PublishListProvider.ListResult result,
                               String columnId, boolean stripHtml)
    {
        if(columnId.startsWith("attr."))
        {
            String dataTypeID = result.getDataTypeID(columnId);
            if(dataTypeID.equals("se.pelrabex.rich.text"))
            {
                String html = imageUtil.convertHTML(targetRelURL, value);
                if(stripHtml)
                {
                    try
                    {
                        // wholeText keeps the text including its line breaks; if Jsoup fails, tags
                        // are stripped with StringUtil instead.
                        html = Jsoup.parse(html).wholeText();
                    }
                    catch(Exception ex)
                    {
                        html = StringUtil.removeTags(html);
                    }
                }
                return html;
            }
        }
        return value;
    }

    /** Returns the part between the body tags, or the whole HTML if there is no body. */
    private String retainBody(String html)
    {
        // Only the literal lowercase <body> tag without attributes is found; any other form leaves
        // the HTML whole. Example: "<html><body>x</body></html>" gives "x".
        int idx1 = html.indexOf("<body>");
        int idx2 = html.indexOf("</body>");
        if(idx1 >= 0 && idx2 > idx1)
        {
            return html.substring(idx1 + "<body>".length(), idx2);

        }
        return html;
    }

    /**
     * Writes a title element holding one language element per language, each carrying that
     * language's list title.
     */
    private void emitTitle(XMLStreamWriter writer, PublishListProvider.PublishedList list)
        throws XMLStreamException, MTAccessException
    {
        writer.writeStartElement("title");
        for(MTLanguage language : languages)
        {
            writer.writeStartElement("language");
            writeAttribute(writer, "lang", language.getTitle());
            writeAttribute(writer, "id", language.getUUID());
            writer.writeCharacters(list.getTitle(language));
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    /**
     * Writes a columns element with a count, then each column with a language element per language
     * followed by a newline text node. The same names go to the XLS writer between
     * writeStartColumns and writeEndColumns, one per column and language.
     */
    private void emitColumns(XMLStreamWriter writer, PublishListProvider.ListResult result)
        throws XMLStreamException, MTAccessException
    {
        writer.writeStartElement("columns");
        int columnCount = result.getColumns().size();
        writeAttribute(writer, "count", Integer.toString(columnCount));
        xlsWriter.writeStartColumns(columnCount);
        for(String column : result.getColumns())
        {
            writer.writeStartElement("column");
            writeAttribute(writer, "id", column);
            result.getColumnTranslationKey(column).ifPresent(key -> writeAttribute(writer, "translation-key", key));
            for(MTLanguage lang : languages)
            {
                writer.writeStartElement("language");
                writeAttribute(writer, "id", lang.getUUID());
                writeAttribute(writer, "lang", lang.getTitle());
                // getColumnName is called twice per language, once for the XML and once for the
                // XLS header.
                writer.writeCharacters(result.getColumnName(column, lang));
                writer.writeEndElement();
                writer.writeCharacters("\n");
                xlsWriter.writeColumn(lang.getUUID(), result.getColumnName(column, lang));
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
        xlsWriter.writeEndColumns();
    }

    /**
     * Decides inclusion from the cache: models and symbols must be present by UUID, entity
     * properties by their symbol's UUID, documents are always included, and any other result type
     * is excluded.
     */
    private boolean isIncluded(PublishListProvider.PublishedList list, Object entity)
    {
        switch(list.getResultType())
        {
            case MODEL:
                return cache.hasModel(getUUID(entity));
            case SYMBOL:
                return cache.hasSymbol(getUUID(entity));
            case DOCUMENT:
                // Document lists hold Document entities; any other entity type makes this cast
                // throw ClassCastException.
                Document doc = (Document) entity;
                if(!cache.hasDocument(doc.getGlobalID()))
                {
                    // documents not yet known to the cache are added to it
                    cache.add(doc);
                }
                return true;
            case ENTITY_PROPERTY:
                // properties are only included if their symbol is in the cache
                return cache.hasSymbol(((MTEntityProperty)entity).getSymbol().getUUID());
            default:
                return false;
        }
    }

    /**
     * Returns the key used in the context map. Repository headers give their own ID, while a plain
     * document gives source plus XML-safe id. Any other type throws IllegalArgumentException.
     */
    private Object getID(Object entity)
    {
        if(entity instanceof MTModelHeader)
        {
            return ((MTModelHeader)entity).getID();
        }
        else if(entity instanceof MTSymbolHeader)
        {
            return ((MTSymbolHeader)entity).getID();
        }
        else if(entity instanceof MTDocumentHeader)
        {
            return ((MTDocumentHeader)entity).getID();
        }
        else if(entity instanceof MTEntityProperty)
        {
            return ((MTEntityProperty)entity).getID();
        }
        else if(entity instanceof Document)
        {
            Document.DocumentID id = ((Document)entity).getGlobalID();
            return id.getSource() + "." + id.getXMLSafeId();
        }
        throw new IllegalArgumentException("unrecognized entity type: " + entity.getClass().getName());
    }

    /**
     * Returns the id written on each row and used for cache lookups. A plain document uses its
     * repository header's UUID when DocumentBridge finds one, and otherwise the same source plus
     * id string as getID.
     */
    private String getUUID(Object entity)
    {
        if(entity instanceof MTModelHeader)
        {
            return ((MTModelHeader)entity).getUUID();
        }
        else if(entity instanceof MTSymbolHeader)
        {
            return ((MTSymbolHeader)entity).getUUID();
        }
        else if(entity instanceof MTDocumentHeader)
        {
            return ((MTDocumentHeader)entity).getUUID();
        }
        else if(entity instanceof MTEntityProperty)
        {
            return ((MTEntityProperty)entity).getUUID();
        }
        else if(entity instanceof Document)
        {
            return DocumentBridge.asMTDocument(entity)
                .map(this::getUUID).orElseGet(() -> {
                    Document.DocumentID id = ((Document)entity).getGlobalID();
                    return id.getSource() + "." + id.getXMLSafeId();
                });
        }
        throw new IllegalArgumentException("unrecognized entity type: " + entity.getClass().getName());
    }

    /**
     * Gives the reference ID of the first model listed for the symbol's latest revision; an entity
     * property uses its symbol. Empty when the symbol or that model is not in the cache, or when
     * the symbol is in no model.
     */
    private Optional<String> getModelRef(Object entity)
    {
        if(entity instanceof MTSymbolHeader)
        {
            SummaryCache.SymbolSummary symbolSummary = cache.getLatestRevisionByUUID(((MTSymbolHeader)entity).getUUID());
            if(symbolSummary == null)
            {
                return Optional.empty();
            }
            Collection<String> modelUUIDs = symbolSummary.getParticipatesInModelsUUID();
            // Only the first model in the collection's iteration order is used, even if the symbol
            // occurs in several.
            String modelUUID = modelUUIDs.isEmpty() ? null : modelUUIDs.iterator().next();
            SummaryCache.ModelSummary modelSummary = modelUUID == null ? null : cache.getModelSummaryByUUID(modelUUID);

            return Optional.ofNullable(modelSummary).map(SummaryCache.ModelSummary::getReferenceID);
        }
        else if(entity instanceof MTEntityProperty)
        {
            return getModelRef(((MTEntityProperty)entity).getSymbol());
        }
        else
        {
            return Optional.empty();
        }
    }

    /**
     * Looks up the reference ID in the cache: models by UUID, symbols by their latest revision,
     * entity properties through their symbol; documents get none.
     */
    private Optional<String> getReferenceId(Object entity)
    {
        if(entity instanceof MTModelHeader)
        {
            return Optional.ofNullable(cache.getModelSummaryByUUID(((MTModelHeader)entity).getUUID()))
                .map(SummaryCache.ModelSummary::getReferenceID);
        }
        if(entity instanceof MTSymbolHeader)
        {
            return Optional.ofNullable(cache.getLatestRevisionByUUID(((MTSymbolHeader)entity).getUUID()))
                .map(SummaryCache.SymbolSummary::getReferenceID);
        }
        if(entity instanceof MTEntityProperty)
        {
            return getReferenceId(((MTEntityProperty)entity).getSymbol());
        }
        return Optional.empty();
    }

    /**
     * object-id is written only for symbols and for entity properties, where it is the owning
     * symbol's UUID.
     */
    private Optional<String> getObjectUUID(Object entity)
    {
        if (entity instanceof MTSymbolHeader) {
            return Optional.of(((MTSymbolHeader) entity).getUUID());
        }
        if (entity instanceof MTEntityProperty) {
            return getObjectUUID(((MTEntityProperty) entity).getSymbol());
        }
        return Optional.empty();
    }

    /**
     * Models and symbols take the icon stored in the cache, document headers and plain documents
     * get a name built by ImageUtil, and entity properties all share one fixed tag icon. Any other
     * type gets no icon.
     */
    private Optional<String> getIcon(Object entity)
    {
        if(entity instanceof MTModelHeader)
        {
            return Optional.ofNullable(cache.getModelSummaryByUUID(((MTModelHeader)entity).getUUID()))
                .map(SummaryCache.ModelSummary::getIcon);
        }
        if(entity instanceof MTSymbolHeader)
        {
            return Optional.ofNullable(cache.getLatestRevisionByUUID(((MTSymbolHeader)entity).getUUID()))
                .map(SummaryCache.SymbolSummary::getIcon);
        }
        else if(entity instanceof MTDocumentHeader)
        {
            synchronized(imageUtil)
            {
                return Optional.of(imageUtil.generateIconName(((MTDocumentHeader) entity).getIcon()));
            }
        }
        else if(entity instanceof Document)
        {
            URL iconURL = ((Document)entity).getIcon();
            // A document without an icon URL gets no icon attribute.
            return iconURL == null ? Optional.empty() : Optional.of(imageUtil.generateIconName(iconURL));
        }
        else if(entity instanceof MTEntityProperty)
        {
            URL url = URLS.createURL("icon:o24/document_tag.png");
            return Optional.of(imageUtil.generateIconName(url));
        }
        else
        {
            return Optional.empty();
        }
    }

    /**
     * Document headers report their own content source, and a plain document without a header
     * reports URL; other entities get no contentSource attribute.
     */
    private Optional<String> getContentSource(Object entity)
    {
        if(entity instanceof MTDocumentHeader)
        {
            return Optional.of(((MTDocumentHeader)entity).getContentSource());
        }
        else if(entity instanceof Document)
        {
            return DocumentBridge.asMTDocument(entity)
                .flatMap(this::getContentSource)
                .or(() -> Optional.of("URL"));
        }
        else
        {
            return Optional.empty();
        }
    }

    /**
     * Empty for non-documents and for documents without a header, in which case emitResult writes
     * false.
     */
    private Optional<Boolean> getShowInPanel(Object entity)
    {
        if(entity instanceof MTDocumentHeader)
        {
            return Optional.of(((MTDocumentHeader)entity).isShowInPanel());
        }
        else if(entity instanceof Document)
        {
            return DocumentBridge.asMTDocument(entity)
                .flatMap(this::getShowInPanel);
        }
        else
        {
            return Optional.empty();
        }
    }
    /**
     * Wraps XMLStreamException as RuntimeException so this helper can be called inside ifPresent
     * lambdas, which can't throw checked exceptions.
     */
    private void writeAttribute(XMLStreamWriter w, String name, String value)
    {
        try
        {
            w.writeAttribute(name, value);
        }
        catch(XMLStreamException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Makes one PDF of the list per output language at pages/list-pdfs/<language UUID>/<list
     * UUID>.pdf below indexRoot. It uses the first publish service with the report profile type;
     * without such a service, or without any model in the content, it logs and returns without a
     * PDF.
     */
    private void makePDF(Path indexRoot, PublishListProvider.PublishedList list, PublishListProvider.ListResult listResult)
    {
        try
        {
            // find the publish service for report profiles
            PublishService reportService = null;
            for(PublishService svc: context.getPublishServices())
            {
                if("2conciliate_report_profile".equals(svc.getProfileType()))
                {
                    reportService = svc;
                    break;
                }
            }

            if(reportService == null) {
                Logger.getLogger(RenderReportStep.class.getName()).log(
                    Level.SEVERE, "Failed to load a PublishService capable of creating PDFs.");
                return;
            }

            // Progress from the report service is dropped, but an exception it reports is
            // rethrown.
            ProgressCallback progress = new OMG();

            Path parent = indexRoot.resolve("pages/list-pdfs");

            Map<String, Object> props = new HashMap<>();
            // The report profile needs a start model, so the first model of the content is used,
            // skipping the nulls that always-included models with nothing to publish give.
            MTIterator<MTCompleteModel> models = context.getContent().findModels();
            MTCompleteModel anyModel = null;
            // Loops until a non-null model is found, so nulls from the iterator are skipped rather
            // than ending the search.
            while(anyModel == null && models.hasNext())
            {
                anyModel = models.next();
            }
            if(anyModel == null) {
                Logger.getLogger(RenderReportStep.class.getName()).log(
                    Level.WARNING, "No model to start the list PDFs from.");
                return;
            }
            String anyModelUUID = anyModel.getUUID();
            String anyModelRef = anyModel.getReferenceID();

            // One props map is shared by all languages; language and model-limit are overwritten
            // on each pass, and the other entries stay as set here.
            props.put("document-per-model", false);
            props.put("content-type", "application/pdf");

            props.put("lists-only-content", true);

            for(MTLanguage lang : context.getLanguages())
            {
                // each list PDF is placed in the root of the language folder
                Path root = parent.resolve(lang.getUUID());
                Path target = root.resolve(list.getUUID() + ".pdf");

                // An existing target is not rendered again, so each list gets at most one PDF per
                // language in this output directory.
                if(Files.exists(target))
                {
                    continue;
                }

                props.put("language", lang);
                props.put("model-limit", 1);
                // The report service delivers its output through NoUploadProfile, which copies the
                // files into this language's folder.
                reportService.publish(
                    createProfile(list, anyModelUUID, anyModelRef, lang, listResult),
                    new NoUploadProfile(root),
                    progress,
                    props,
                    false,
                    new HashMap<>());
            }

            if(!Files.exists(parent))
            {
                Files.createDirectories(parent);
            }
        }
        catch(IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds a new report profile titled with the list UUID from the bundled template: it adds a
     * content element for this list under model-layout, fills in the start model and language,
     * serializes the content's model query into the filter and sets the page height from the
     * column count. The XML is zipped as html-profile/html-profile.xml and the zip bytes become
     * the profile data. The template must hold model-layout, start-model, language, filter and
     * paperSizeHeight elements; the first match of each is used.
     */
    private PublishProfile createProfile(PublishListProvider.PublishedList list,
                                         String startModelUUID, String startModelRef, MTLanguage lang,
                                         PublishListProvider.ListResult listResult)
    {
        InputStream is = getClass().getResourceAsStream("/list-pdf-profile.xml");
        try
        {
            MutablePublishProfile newProfile = repo.createPublishProfile("2conciliate_report_profile");
            newProfile.setTitle(list.getUUID());
            newProfile.setDescription("");

            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            org.w3c.dom.Document dm = db.parse(is);
            is.close();

            NodeList nl = dm.getElementsByTagName("model-layout");
            Node modelLayout = nl.item(0);

            Element content = dm.createElement("content");
            Element settings = dm.createElement("settings");
            Element showHeading = dm.createElement("setting");
            Element autoHeading = dm.createElement("setting");
            Element heading = dm.createElement("setting");
            Element listUUID = dm.createElement("setting");
            Element filterOnActiveModel = dm.createElement("setting");

            // The content type is static-list- followed by the list ID, which ties the section to
            // this list.
            content.setAttribute("type", "static-list-" + list.getID());
            showHeading.setAttribute("name", "show-heading");
            showHeading.setTextContent("true");
            autoHeading.setAttribute("name", "automatic-heading");
            autoHeading.setTextContent("true");
            heading.setAttribute("name", "heading");
            heading.setTextContent(list.getTitle(lang));
            listUUID.setAttribute("name", "list-uuid");
            listUUID.setTextContent(list.getUUID());
            filterOnActiveModel.setAttribute("name", "filterOnActiveModel");
            filterOnActiveModel.setTextContent("false");

            settings.appendChild(showHeading);
            settings.appendChild(autoHeading);
            settings.appendChild(heading);
            settings.appendChild(filterOnActiveModel);
            content.appendChild(settings);
            modelLayout.appendChild(content);

            nl = dm.getElementsByTagName("start-model");
            Element startModel = (Element) nl.item(0);
            startModel.setAttribute("ref", startModelRef);
            startModel.setAttribute("uuid", startModelUUID);

            // The template's first language element is filled with this language's default flag,
            // ISO code, title and UUID.
            nl = dm.getElementsByTagName("language");
            Element language = (Element) nl.item(0);
            language.setAttribute("default", Boolean.toString(lang.isDefaultLanguage()));
            language.setAttribute("iso", lang.getLocale().getLanguageISOCode());
            language.setAttribute("name", lang.getTitle());
            language.setAttribute("uuid", lang.getUUID());

            nl = dm.getElementsByTagName("filter");
            Element contentFilter = (Element) nl.item(0);

            // The model query is sorted by title in this language, using the JVM default locale,
            // and written into the template's filter element.
            context.getContent().getModelQuery()
                .sort(MTQuery.SortColumn.TITLE, true, lang, Locale.getDefault())
                .serialize(contentFilter);

            listResult.getRowCount();
            int cols = listResult.getColumns().size();

            // The page size grows by 50 mm per column with a floor of 297 mm. Example: 4 columns
            // give 297mm, 8 columns give 400mm.
            nl = dm.getElementsByTagName("paperSizeHeight");
            Element paperSizeWidth = (Element) nl.item(0);
            paperSizeWidth.setTextContent(Math.max(cols * 50, 297) + "mm");

            // The DOM is serialized to an indented UTF-8 string with an XML declaration.
            StringWriter writer = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(dm), new StreamResult(writer));
            String profileXML = writer.toString();

            // The zip is built in temp space and read into memory, then the temp entries are
            // deleted from the innermost file outward, because Files.delete fails on a directory
            // that still has content.
            Path tmpZip = Files.createTempFile("list-report-zip", ".zip");
            Path tmpDir = Files.createTempDirectory("list-report");

            Path dir = Files.createDirectory(tmpDir.resolve("html-profile"));
            Path xml = Files.createFile(dir.resolve("html-profile.xml"));

            Files.write(xml, Arrays.asList(profileXML));
            pack(tmpDir, tmpZip);

            byte[] array = Files.readAllBytes(tmpZip);
            Files.delete(xml);
            Files.delete(dir);
            Files.delete(tmpDir);
            Files.delete(tmpZip);
            newProfile.setProfileData(array);

            return newProfile;
        }
        catch(DOMException | SAXException | IOException | TransformerException | ParserConfigurationException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Zips every regular file below toPack with entry names relative to it. A file that fails to
     * copy is printed to stderr and skipped, so packing carries on without it.
     */
    private static void pack(final Path toPack, final Path zipPath) throws IOException
    {
        try (final ZipOutputStream zs = new ZipOutputStream(Files.newOutputStream(zipPath));
             final Stream<Path> walk = Files.walk(toPack))
        {
            walk
                .filter(path -> !Files.isDirectory(path))
                .forEach(path -> {
                    // Example: tmpDir/html-profile/html-profile.xml becomes the entry
                    // html-profile/html-profile.xml.
                    final ZipEntry zipEntry = new ZipEntry(toString(toPack.relativize(path)));
                    try {
                        zs.putNextEntry(zipEntry);
                        Files.copy(path, zs);
                        zs.closeEntry();
                    }
                    catch(IOException e) {
                        System.err.println(e);
                    }
                });
            zs.flush();
        }
    }

    /**
     * Joins the path's name elements with /, so zip entry names don't depend on the platform's
     * separator. Example: elements a and b give a/b.
     */
    private static String toString(Path p) {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(p.iterator(), Spliterator.ORDERED), false)
            .map(path -> path.toString())
            .collect(Collectors.joining("/"));
    }

    /**
     * Progress callback for the report service that ignores every progress and log call, never
     * asks to abort, reports a GUI context, and turns a reported exception into a
     * RuntimeException.
     */
    private static class OMG implements ProgressCallback
    {
        @Override
        public void startProgress(int steps)
        {

        }

        @Override
        public void startStep(int step, String description, boolean indeterminate)
        {
        }

        @Override
        public void stepProgress(int percent)
        {
        }

        public void stepDescription(String description)
        {
        }

        @Override
        public void finished()
        {
        }

        @Override
        public boolean isUserAborting()
        {
            return false;
        }

        @Override
        public void aborted()
        {
        }

        @Override
        public void exception(Exception ex)
        {
            throw new RuntimeException(ex);
        }

        @Override
        public void log(String msg)
        {
        }

        @Override
        public void logWarning(String msg)
        {
        }

        @Override
        public boolean isGUI()
        {
            return true;
        }
    }

    /**
     * Upload profile that copies the produced files into a local folder instead of uploading them;
     * only upload is implemented, and each other method throws UnsupportedOperationException.
     */
    private static class NoUploadProfile implements UploadProfile
    {
        private final Path targetDirectory;

        private NoUploadProfile(Path outputDirectory)
        {
            this.targetDirectory = outputDirectory;
        }

        @Override
        public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress) throws UploadException, IOException
        {
            // Creates the language folder, and with it any missing parents under pages/list-pdfs,
            // before copying.
            if(!Files.exists(targetDirectory))
            {
                Files.createDirectories(targetDirectory);
            }

            // Only top-level regular files of the source folder are copied, and subfolders are
            // ignored.
            for(File file : source.listFiles())
            {
                if(file.isFile())
                {
                    // The target name is the first 36 characters of the file name plus .pdf, so a
                    // shorter name throws StringIndexOutOfBoundsException. An existing target is
                    // kept, not overwritten.
                    Path target = targetDirectory.resolve(file.getName().substring(0, 36) + ".pdf");
                    if(!Files.exists(target)) {
                        Files.copy(file.toPath(), target);
                    }
                }
            }
        }

        public Class<? extends UploadService> getUploadService()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getID()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public boolean isEditable()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public boolean isWebbable()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public boolean isBrowsable()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void save() throws IOException
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void remove() throws IOException
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getTitle()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getDescription()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public URL getURL()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public URL getBrowsableURL() throws MalformedURLException
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
