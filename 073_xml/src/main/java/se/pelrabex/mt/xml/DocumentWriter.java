/*
 * Turns an MTDocument into the element layout DocumentReader reads back. The root carries uuid and
 * last-modified attributes, followed by simple elements and then nested language-data,
 * document-types and properties blocks, plus plugin-data when the hint asks for it. Dates are
 * written as epoch milliseconds, users by user ID, and document types and the responsible symbol
 * by UUID. Plugin data comes either from the document's pending lists or from the store, depending
 * on whether the document has an ID.
 */
package se.pelrabex.mt.xml;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.mt.tools.text.Base64;

public class DocumentWriter extends AbstractEntityWriter<MTDocument> {

    public DocumentWriter(MTStore store, Map<String, Object> hints, List<MTLanguage> languages) {
        super(store, hints, languages);
    }

    @Override
    protected ElementInfo.EntityType getElementType() {
        return ElementInfo.EntityType.DOCUMENT;
    }

    @Override
    public void writeEntity(XMLStreamWriter w, MTDocument document) throws XMLStreamException {
        writeStartRoot(w);
        writeAttribute(w, "uuid", document.getUUID());
        writeAttribute(w, "last-modified", Long.toString(document.getLastModified().getTime()));
        writeIgnoreChanges(w, document.getLastModified());
        // short-id and its lock flag are written together, and only when a prefix exists, so a
        // document without a prefix omits both.
        if (document.getPrefix() != null) {
            writeSimpleElement(w, "short-id", document.getPrefix());
            writeSimpleElement(w, "short-id-locked", "" + document.isPrefixLocked());
        }
        writeSimpleElement(w, "history", document.getHistory().getPath());
        writeSimpleElement(w, "copy-on-publish", Boolean.toString(document.isCopyOnPublish()));
        // is-application is written only for the exact application icon URL. Because it comes
        // before icon-url, a reader that applies both in order ends with the icon-url value.
        if (document.getIcon() != null && "icon:16/application.png".equals(document.getIcon().toExternalForm())) {
            writeSimpleElement(w, "is-application", Boolean.toString(true));
        }
        writeSimpleElement(w, "show-in-panel", Boolean.toString(document.isShowInPanel()));
        writeSimpleElement(w, "document-source", document.getContentSource());
        // created is always written, and the reader turns it back into a Date with Long.parseLong.
        writeSimpleElement(w, "created", Long.toString(document.getCreated().getTime()));
        writeSimpleElement(w, "created-by", document.getCreatedBy().getUserId());
        if (document.getResponsible() != null) {
            writeSimpleElement(w, "responsible", document.getResponsible().getUUID());
        }
        writeSimpleElement(w, "last-modified-by", document.getLastModifiedBy().getUserId());
        if (document.getIcon() != null) {
            writeSimpleElement(w, "icon-url", document.getIcon().toExternalForm());
        }
        writeLanguageData(w, document);
        writeDocumentTypes(w, document);
        writeProperties(w, document);
        // Plugin data is written only when isHint confirms hintWritePluginData as
        // hintWritePluginDataTrue.
        if (isHint("hintWritePluginData", "hintWritePluginDataTrue")) {
            writePluginData(w, document);
        }
        writeEndElement(w);
    }

    /**
     * Entries are grouped by kind: all titles, then all contents, then all translated flags, each
     * once per language in the writer's list, so two languages give six elements. Each carries the
     * language UUID as an attribute, so readEntry can pair it with its language.
     */
    public void writeLanguageData(XMLStreamWriter w, MTDocument document) throws XMLStreamException {
        writeStartElement(w, "language-data");
        for (MTLanguage language : getLanguages()) {
            writeSimpleElement(w, "title", document.getTitle(language), "language", language.getUUID());
        }
        for (MTLanguage language : getLanguages()) {
            writeSimpleElement(w, "content", document.getContent(language), "language", language.getUUID());
        }
        for (MTLanguage language : getLanguages()) {
            writeSimpleElement(w, "translated", Boolean.toString(document.isTranslated(language)), "language", language.getUUID());
        }
        writeEndElement(w);
    }

    public void writeDocumentTypes(XMLStreamWriter w, MTDocument document) throws XMLStreamException {
        writeStartElement(w, "document-types");
        for (MTDocumentTypeHeader type : document.getDocumentTypes()) {
            writeSimpleElement(w, "document-type", type.getUUID());
        }
        writeEndElement(w);
    }

    /**
     * Writes one property element per provider and key, with both as attributes and the value as
     * text. DocumentReader clears existing properties before it reads these back.
     */
    public void writeProperties(XMLStreamWriter w, MTDocument document) throws XMLStreamException {
        writeStartElement(w, "properties");
        for (String provider : document.getPropertyProviders()) {
            for (String key : document.getPropertyKeys(provider)) {
                String value = document.getProperty(provider, key);
                writeSimpleElement(w, "property", value, "provider", provider, "key", key);
            }
        }
        writeEndElement(w);
    }

    public void writePluginData(XMLStreamWriter w, MTDocument document) throws XMLStreamException {
        writeStartElement(w, "plugin-data");
        if (document.getID() == 0) {
            // Unsaved entity: write the pending plugin data
            List<MTPluginDataOperations.Data> newData = document.getNewPluginData();
            // A pending list may be null, in which case no entries or no relations are written for
            // it.
            if (newData != null) {
                for (MTPluginDataOperations.Data data : newData) {
                    // Each entry carries its provider UUID and entry UUID as attributes. Text
                    // content and Base64-encoded binary content are each optional.
                    writeStartElement(w, "plugin-data-entry", "provider-uuid", data.getProviderUUID(), "uuid", data.getUUID());
                    writeSimpleElement(w, "key", data.getKey());
                    writeSimpleElement(w, "root", Boolean.toString(data.isRoot()));
                    if (data.getTextContent() != null) {
                        writeSimpleElement(w, "text-content", data.getTextContent());
                    }
                    if (data.getBinaryContent() != null) {
                        String encoded = Base64.encodeBytes(data.getBinaryContent());
                        writeSimpleElement(w, "binary-content", encoded);
                    }
                    writeEndElement(w);
                }
            }
            List<MTPluginDataOperations.Relation> newRelations = document.getNewPluginRelations();
            if (newRelations != null) {
                for (MTPluginDataOperations.Relation relation : newRelations) {
                    writeStartElement(w, "plugin-data-relation", "parent", relation.getParentUUID(), "child", relation.getChildUUID());
                    writeSimpleElement(w, "type", relation.getRelationType());
                    writeSimpleElement(w, "position", Integer.toString(relation.getPosition()));
                    writeSimpleElement(w, "strong", Boolean.toString(relation.isStrong()));
                    writeEndElement(w);
                }
            }
        } else {
            // For a saved document, entries are streamed from the store while each entry's ID is
            // recorded against its UUID. findRelations gets this map only after the loop, so all
            // entries are written before any relation.
            if (document.hasPluginData()) {
                Map<Long, String> dataUUIDs = new HashMap<>();
                MTIterator<MTPluginData> it = document.getPluginDataBulkOperations().findPluginData();
                while (it.hasNext()) {
                    MTPluginData data = it.next();
                    dataUUIDs.put(data.getID(), data.getUUID());
                    writeStartElement(w, "plugin-data-entry", "provider-uuid", data.getProviderUUID(), "uuid", data.getUUID());
                    writeSimpleElement(w, "key", data.getKey());
                    writeSimpleElement(w, "root", Boolean.toString(data.isRoot()));
                    if (data.getTextContent() != null) {
                        writeSimpleElement(w, "text-content", data.getTextContent());
                    }
                    if (data.getBinaryContent() != null) {
                        String encoded = Base64.encodeBytes(data.getBinaryContent());
                        writeSimpleElement(w, "binary-content", encoded);
                    }
                    writeEndElement(w);
                }
                // Each relation is written with parent and child UUIDs, relation type, position
                // and strong flag, in the same layout as the pending relations above.
                for (MTPluginDataOperations.Relation relation : document.getPluginDataBulkOperations().findRelations(dataUUIDs)) {
                    writeStartElement(w, "plugin-data-relation", "parent", relation.getParentUUID(), "child", relation.getChildUUID());
                    writeSimpleElement(w, "type", relation.getRelationType());
                    writeSimpleElement(w, "position", Integer.toString(relation.getPosition()));
                    writeSimpleElement(w, "strong", Boolean.toString(relation.isStrong()));
                    writeEndElement(w);
                }
            }
        }
        writeEndElement(w);
    }
}
