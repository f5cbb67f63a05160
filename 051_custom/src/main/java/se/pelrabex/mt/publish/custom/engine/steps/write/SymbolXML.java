/*
 * Turns a symbol into XML through a StAX writer. emit writes a complete standalone document for a
 * full vertex. emitHeader and emitListEntry write only a shorter symbol element into a document
 * the caller has already opened. The languages collection decides the order and number of the
 * per-language children, and usePrefix changes the title text. iconCache must be set through
 * setExtensionDocumentIconDir before emit, because emit uses it for every extension document.
 * Description HTML is trimmed by stripHeader and then rewritten by the shared imageUtil under a
 * lock on that object, so callers on several threads take turns converting.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.FieldContent;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;
import se.pelrabex.mt.tools.text.StringUtil;

public class SymbolXML {

    /**
     * Iterated in its own order for titles, description types and description texts, so each of
     * those lists one language element per entry, in the same order.
     */
    private Collection<MTLanguage> languages;

    /**
     * Stays null until setExtensionDocumentIconDir is called; emitExtensionDocuments calls
     * generateIcon on it for each extension document a symbol has.
     */
    private ExtensionDocumentIconCache iconCache;

    private Context context;

    /**
     * False unless setUsePrefix is called; when true, every title text gets the symbol prefix and
     * a space in front of it.
     */
    private boolean usePrefix;

    /**
     * Passed unchanged to imageUtil.convertHTML for every description text written.
     */
    private final String targetRelURL;

    private final ImageUtil imageUtil;

    /**
     * usePrefix starts false and iconCache starts unset, so both setters are needed before a full
     * emit that should use them.
     */
    public SymbolXML(Context context, String aTargetRelURL, ImageUtil imageUtil, Collection<MTLanguage> languages) {
        this.imageUtil = imageUtil;
        this.targetRelURL = aTargetRelURL;
        this.languages = languages;
        this.context = context;
    }

    public void setUsePrefix(boolean usePrefix) {
        this.usePrefix = usePrefix;
    }

    /**
     * Each call builds a new cache for the given directory and drops the one set before.
     */
    public void setExtensionDocumentIconDir(File aDir) {
        this.iconCache = new ExtensionDocumentIconCache(aDir);
    }

    /**
     * The prolog only declares UTF-8; the bytes are encoded by whatever sink the writer was
     * created on. The child elements come out in the order of the calls below.
     */
    public void emit(XMLStreamWriter writer, MTCompleteVertex vertex, SummaryCache cache) throws XMLStreamException {
        MTCompleteSymbol symbol = vertex.getSymbol();
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement("symbol");
        // Declared on the root so that the xi:include elements written by emitDocuments are bound
        // to this prefix.
        writer.writeNamespace("xi", "http://www.w3.org/2001/XInclude");
        writer.writeAttribute("id", symbol.getUUID());
        writer.writeAttribute("ref", symbol.getReferenceID());
        writer.writeAttribute("internal-id", "" + symbol.getID());
        // Only a prefix with non-blank text gets the attribute; emitTitle checks only for null, so
        // a whitespace-only prefix can still reach the title when usePrefix is on.
        if (symbol.getPrefix() != null && !symbol.getPrefix().trim().isEmpty())
            writer.writeAttribute("prefix", symbol.getPrefix());
        emitTitle(writer, symbol);
        emitType(writer, symbol);
        emitVariant(writer, symbol);
        emitOwner(writer, symbol);
        emitGroup(writer, symbol);
        emitCreationDate(writer, symbol);
        emitCreatedBy(writer, symbol);
        emitLastModifiedDate(writer, symbol);
        emitLastModifiedBy(writer, symbol);
        emitRevision(writer, symbol);
        emitRevisionLog(writer, symbol);
        emitDescriptions(writer, symbol);
        emitDocuments(writer, symbol, cache);
        emitExtensionDocuments(writer, symbol);
        emitProperties(writer, symbol);
        emitExtensionFields(writer, vertex);
        // Closes the symbol root before ending the document, which is opened only in this method.
        writer.writeEndElement();
        writer.writeEndDocument();
    }

    /**
     * Writes no prolog and leaves the surrounding document to the caller. Owner and last editor
     * come from the header's plain name strings, without icons, and there are no descriptions,
     * documents or revision data.
     */
    public void emitHeader(XMLStreamWriter writer, MTSymbolHeader symbol) throws XMLStreamException {
        writer.writeStartElement("symbol");
        writer.writeAttribute("id", symbol.getUUID());
        writer.writeAttribute("ref", symbol.getReferenceID());
        if (symbol.getPrefix() != null && !symbol.getPrefix().trim().isEmpty())
            writer.writeAttribute("prefix", symbol.getPrefix());
        emitTitle(writer, symbol);
        emitType(writer, symbol);
        emitVariant(writer, symbol);
        emitCreationDate(writer, symbol);
        emitOwnerName(writer, symbol);
        emitLastModifiedDate(writer, symbol);
        emitLastModifiedByName(writer, symbol);
        writer.writeEndElement();
    }

    /**
     * Same element as emitHeader with the descriptions added; it takes a complete symbol because
     * emitDescriptions needs its attributes.
     */
    public void emitListEntry(XMLStreamWriter writer, MTCompleteSymbol symbol) throws XMLStreamException {
        writer.writeStartElement("symbol");
        writer.writeAttribute("id", symbol.getUUID());
        writer.writeAttribute("ref", symbol.getReferenceID());
        if (symbol.getPrefix() != null && !symbol.getPrefix().trim().isEmpty())
            writer.writeAttribute("prefix", symbol.getPrefix());
        emitTitle(writer, symbol);
        emitType(writer, symbol);
        emitVariant(writer, symbol);
        emitCreationDate(writer, symbol);
        emitOwnerName(writer, symbol);
        emitLastModifiedDate(writer, symbol);
        emitLastModifiedByName(writer, symbol);
        emitDescriptions(writer, symbol);
        writer.writeEndElement();
    }

    /**
     * Writes one language child per configured language. For example, with usePrefix on, prefix
     * "AB" and title "Pump", the text becomes "AB Pump".
     */
    private void emitTitle(XMLStreamWriter writer, MTSymbolHeader symbol) throws XMLStreamException {
        writer.writeStartElement("title");
        String prefix = "";
        if (symbol.getPrefix() != null && usePrefix) {
            prefix = symbol.getPrefix() + " ";
        }
        for (MTLanguage language : languages) {
            writer.writeStartElement("language");
            writer.writeAttribute("lang", language.getTitle());
            writer.writeAttribute("id", language.getUUID());
            // The default language never gets a translated attribute; every other language gets
            // "true" or "false" from the symbol.
            if (!language.isDefaultLanguage()) {
                writer.writeAttribute("translated", Boolean.toString(symbol.isTranslated(language)));
            }
            writer.writeCharacters(prefix + symbol.getTitle(language));
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private void emitType(XMLStreamWriter writer, MTSymbolHeader symbol) throws XMLStreamException {
        writer.writeStartElement("type");
        writer.writeCharacters(symbol.getTypeID());
        writer.writeEndElement();
    }

    private void emitVariant(XMLStreamWriter writer, MTSymbolHeader symbol) throws XMLStreamException {
        writer.writeStartElement("variant");
        writer.writeCharacters(symbol.getVariant().getID());
        writer.writeEndElement();
    }

    /**
     * The icon is the same fixed string every time; only the owner's full name varies.
     */
    private void emitOwner(XMLStreamWriter writer, MTSymbol symbol) throws XMLStreamException {
        writer.writeStartElement("owner");
        writer.writeStartElement("name");
        writer.writeCharacters(symbol.getOwner().getFullName());
        writer.writeEndElement();
        writer.writeStartElement("icon");
        writer.writeCharacters("icon:16/user.png");
        writer.writeEndElement();
        writer.writeEndElement();
    }

    private void emitOwnerName(XMLStreamWriter writer, MTSymbolHeader symbol) throws XMLStreamException {
        writer.writeStartElement("owner");
        writer.writeStartElement("name");
        writer.writeCharacters(symbol.getOwnerName());
        writer.writeEndElement();
        writer.writeEndElement();
    }

    private void emitGroup(XMLStreamWriter writer, MTSymbol symbol) throws XMLStreamException {
        writer.writeStartElement("group");
        writer.writeCharacters(symbol.getGroup().getTitle());
        writer.writeEndElement();
    }

    /**
     * Writes the date twice: as the StringUtil text and as milliseconds since the epoch from
     * Date.getTime. For example, one second after 1970-01-01T00:00:00Z gives 1000.
     */
    private void emitCreationDate(XMLStreamWriter writer, MTSymbolHeader symbol) throws XMLStreamException {
        writer.writeStartElement("creationDate");
        writer.writeCharacters(StringUtil.dateTime(symbol.getCreated()));
        writer.writeEndElement();
        writer.writeStartElement("creationDateUnixEpoch");
        writer.writeCharacters(Long.toString(symbol.getCreated().getTime()));
        writer.writeEndElement();
    }

    private void emitCreatedBy(XMLStreamWriter writer, MTSymbol symbol) throws XMLStreamException {
        writer.writeStartElement("createdBy");
        writer.writeStartElement("name");
        writer.writeCharacters(symbol.getCreatedBy().getFullName());
        writer.writeEndElement();
        writer.writeStartElement("icon");
        writer.writeCharacters("icon:16/user.png");
        writer.writeEndElement();
        writer.writeEndElement();
    }

    private void emitLastModifiedDate(XMLStreamWriter writer, MTSymbolHeader symbol) throws XMLStreamException {
        writer.writeStartElement("lastModifiedDate");
        writer.writeCharacters(StringUtil.dateTime(symbol.getLastModified()));
        writer.writeEndElement();
        writer.writeStartElement("lastModifiedDateUnixEpoch");
        writer.writeCharacters(Long.toString(symbol.getLastModified().getTime()));
        writer.writeEndElement();
    }

    private void emitLastModifiedBy(XMLStreamWriter writer, MTSymbol symbol) throws XMLStreamException {
        writer.writeStartElement("lastModifiedBy");
        writer.writeStartElement("name");
        writer.writeCharacters(symbol.getLastModifiedBy().getFullName());
        writer.writeEndElement();
        writer.writeStartElement("icon");
        writer.writeCharacters("icon:16/user.png");
        writer.writeEndElement();
        writer.writeEndElement();
    }

    private void emitLastModifiedByName(XMLStreamWriter writer, MTSymbolHeader symbol) throws XMLStreamException {
        writer.writeStartElement("lastModifiedBy");
        writer.writeStartElement("name");
        writer.writeCharacters(symbol.getLastModifiedByName());
        writer.writeEndElement();
        writer.writeEndElement();
    }

    /**
     * The revision number is turned into text by string concatenation; emitRevisionLog writes the
     * same value again as currentRevision.
     */
    private void emitRevision(XMLStreamWriter writer, MTSymbol symbol) throws XMLStreamException {
        writer.writeStartElement("revision");
        writer.writeCharacters("" + symbol.getRevision().getRevision());
        writer.writeEndElement();
    }

    /**
     * Only attributes that pass the not-empty filter are written. For each one, the type titles in
     * every language come first, then the text in every language.
     */
    private void emitDescriptions(XMLStreamWriter writer, MTCompleteSymbol symbol) throws XMLStreamException {
        writer.writeStartElement("descriptions");
        for (MTAttribute descr : symbol.getAttributes((attr) -> !attr.isEmpty())) {
            writer.writeStartElement("description");
            writer.writeAttribute("data-type", descr.getType().getDataType());
            writer.writeStartElement("type");
            writer.writeAttribute("id", descr.getType().getUUID());
            for (MTLanguage language : languages) {
                writer.writeStartElement("language");
                writer.writeAttribute("id", language.getUUID());
                writer.writeAttribute("lang", language.getTitle());
                writer.writeCharacters(descr.getType().getTitle(language));
                writer.writeEndElement();
            }
            writer.writeEndElement();
            writer.writeStartElement("text");
            for (MTLanguage language : languages) {
                writer.writeStartElement("language");
                writer.writeAttribute("id", language.getUUID());
                writer.writeAttribute("lang", language.getTitle());
                if (!language.isDefaultLanguage()) {
                    writer.writeAttribute("translated", Boolean.toString(descr.isTranslated(language)));
                }
                // The HTML body is cut out first, so convertHTML only ever sees body content.
                String content = stripHeader(descr.getData(language));
                // imageUtil is shared by every thread that uses this instance, so conversions are
                // serialized on it.
                synchronized (imageUtil) {
                    content = imageUtil.convertHTML(targetRelURL, content);
                }
                // writeCharacters escapes markup characters, so the HTML lands as escaped text
                // inside the language element, not as child elements.
                writer.writeCharacters(content);
                writer.writeEndElement();
            }
            writer.writeEndElement();
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    /**
     * Each connected document found in the cache becomes an XInclude of that document's own XML
     * file; an unreachable document is only warned about and is still included.
     */
    private void emitDocuments(XMLStreamWriter writer, MTCompleteSymbol symbol, SummaryCache cache) throws XMLStreamException {
        writer.writeStartElement("documents");
        for (Document doc : cache.getDocuments(symbol.getConnectedDocumentIDs())) {
            if (!doc.getSource().isReachable(doc)) {
                // The bundle is looked up for each unreachable document, and the symbol's title is
                // the only format argument.
                final String warning = ResourceBundle.getBundle("CustomExportStrings")
                        .getString("SymbolXML.documentNotReachableWarning");
                context.getProgressCallback().logWarning(String.format(warning, symbol.getTitle()));
            }
            writer.writeStartElement("xi", "include", "http://www.w3.org/2001/XInclude");
            // For example, with "src" as the source file name and "42" as the id file name, the
            // href is "../documents/src/42.xml", relative to the symbol file.
            writer.writeAttribute("href",
                    String.format("../documents/%s/%s.xml", doc.getGlobalID().sourceAsFileName(), doc.getGlobalID().idAsFileName()));
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    /**
     * currentRevision comes first, then one logEntry per entry in the order getRevisionLog returns
     * them.
     */
    private void emitRevisionLog(XMLStreamWriter writer, MTSymbol symbol) throws XMLStreamException {
        writer.writeStartElement("revisionLog");
        writer.writeStartElement("currentRevision");
        writer.writeCharacters("" + symbol.getRevision().getRevision());
        writer.writeEndElement();
        for (MTRevisionLogEntry logEntry : symbol.getRevisionLog()) {
            writer.writeStartElement("logEntry");
            emitLogEntry(writer, logEntry);
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    /**
     * Calls itself for the trigger, so a chain of triggers becomes nested trigger elements, one
     * level for each link in the chain.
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
        // A null message is written as an empty element, not skipped.
        writer.writeCharacters(Objects.toString(logEntry.getMessage(), ""));
        writer.writeEndElement();
        writer.writeStartElement("reason");
        // The event type is written by its enum constant name.
        writer.writeCharacters(logEntry.getEventType().name());
        writer.writeEndElement();
        if (logEntry.getTrigger() != null) {
            writer.writeStartElement("trigger");
            emitLogEntry(writer, logEntry.getTrigger());
            writer.writeEndElement();
        }
    }

    /**
     * A null created date leaves an empty created element, so every extension document has the
     * same set of children.
     */
    private void emitExtensionDocuments(XMLStreamWriter writer, MTCompleteSymbol symbol) throws XMLStreamException {
        writer.writeStartElement("extensionDocuments");
        for (MTExtensionDocument doc : symbol.getExtensionDocuments(null)) {
            writer.writeStartElement("extensionDocument");
            writer.writeAttribute("provider", doc.getProvider());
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
            Date created = doc.getCreated();
            if (created != null) {
                writer.writeCharacters(StringUtil.dateTime(created));
            }
            writer.writeEndElement();
            writer.writeStartElement("isLeaf");
            writer.writeCharacters(doc.isLeaf() ? "true" : "false");
            writer.writeEndElement();
            // An IOException from the icon cache only drops the icon element; the extension
            // document element is still closed and the loop goes on.
            try {
                String iconName = iconCache.generateIcon(doc.getIcon());
                if (iconName != null) {
                    writer.writeStartElement("icon");
                    writer.writeCharacters(iconName);
                    writer.writeEndElement();
                }
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    /**
     * Writes one property element for each key of each provider, tagged with both names.
     */
    private void emitProperties(XMLStreamWriter writer, MTCompleteSymbol symbol) throws XMLStreamException {
        writer.writeStartElement("properties");
        for (String provider : symbol.getPropertyProviders()) {
            for (String name : symbol.getPropertyKeys(provider)) {
                writer.writeStartElement("property");
                writer.writeAttribute("provider", provider);
                writer.writeAttribute("name", name);
                writer.writeCharacters(symbol.getProperty(provider, name));
                writer.writeEndElement();
            }
        }
        writer.writeEndElement();
    }

    /**
     * A provider that returns an empty list adds nothing. The rest hand their content to
     * ExtensionFieldEmitter together with the languages and the output directory.
     */
    private void emitExtensionFields(XMLStreamWriter writer, MTCompleteVertex vertex) throws XMLStreamException {
        File outputDir = context.getOutputDirectory();
        for (VertexFieldProvider provider : context.getVertexFieldProviders()) {
            List<FieldContent> contentList = provider.getContent(vertex);
            if (!contentList.isEmpty()) {
                ExtensionFieldEmitter.emitFieldContent(writer, contentList, provider, languages, outputDir);
            }
        }
    }

    /**
     * Returns the inner HTML of the body element. For example, "<BODY class='x'> Hi </BODY>" finds
     * "<body" at 0, starts after the first '>' and returns "Hi".
     */
    private String stripHeader(String aHTML) {
        String lower = aHTML.toLowerCase();
        int startIndex = lower.indexOf("<body");
        int endIndex = lower.indexOf("</body>");
        try {
            // Both markers are looked up in a lowercased copy, so tags in any case match, and the
            // indexes are then applied to the original text.
            if (startIndex != -1 && endIndex != -1) {
                // The cut starts just after the closing bracket of the body tag, so any
                // attributes on the tag are skipped.
                return aHTML.substring(lower.indexOf('>', startIndex) + 1, endIndex).trim();
            } else {
                // With no full body pair, only the listed bare tags and a head block are removed;
                // the head pattern has no DOTALL flag, so a head that spans several lines does not
                // match.
                return aHTML.replaceAll("(<html>)|(</html>)|(<body>)|(</body>)|(<head>.+?</head>)", "");
            }
        } catch (Exception ex) {
            // For example, if "</body>" comes before "<body", the substring bounds are reversed
            // and throw, so the original HTML is returned unchanged.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            return aHTML;
        }
    }

}
