/*
 * Writes an MTDocumentType as a root element carrying uuid and last-modified (epoch milliseconds)
 * attributes, followed by a history element and a language-data block. This is the layout
 * DocumentTypeReader consumes.
 */
package se.pelrabex.mt.xml;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;

public class DocumentTypeWriter extends AbstractEntityWriter<MTDocumentType> {

    public DocumentTypeWriter(MTStore store, Map<String, Object> hints, List<MTLanguage> languages) {
        super(store, hints, languages);
    }

    @Override
    protected ElementInfo.EntityType getElementType() {
        return ElementInfo.EntityType.DOCUMENT_TYPE;
    }

    @Override
    public void writeEntity(XMLStreamWriter w, MTDocumentType type) throws XMLStreamException {
        writeStartRoot(w);
        writeAttribute(w, "uuid", type.getUUID());
        writeAttribute(w, "last-modified", Long.toString(type.getLastModified().getTime()));
        writeIgnoreChanges(w, type.getLastModified());
        writeSimpleElement(w, "history", type.getHistory().getPath());
        writeLanguageData(w, type);
        writeEndElement(w);
    }

    public void writeLanguageData(XMLStreamWriter w, MTDocumentType type) throws XMLStreamException {
        writeStartElement(w, "language-data");
        // Writes one title per language in the writer's list, each tagged with that language's
        // UUID, so the reader can map it back to an MTLanguage.
        for (MTLanguage language : getLanguages()) {
            writeSimpleElement(w, "title", type.getTitle(language), "language", language.getUUID());
        }
        w.writeEndElement();
    }
}
