/*
 * Writes a category as one root element with uuid and last-modified attributes, then the
 * ignore-changes data, a history element holding the history path, and a language-data block
 * produced by the overridable writeLanguageData.
 */
package se.pelrabex.mt.xml;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;

public class CategoryWriter extends AbstractEntityWriter<MTCategory> {

    public CategoryWriter(MTStore store, Map<String, Object> hints,
            List<MTLanguage> languages) {
        super(store, hints, languages);
    }

    @Override
    protected ElementInfo.EntityType getElementType() {
        return ElementInfo.EntityType.CATEGORY;
    }

    @Override
    public void writeEntity(final XMLStreamWriter w, MTCategory entity)
            throws XMLStreamException {
        writeStartRoot(w);

        // Attributes have to come before writeIgnoreChanges and the child elements, because a StAX
        // writer accepts attributes only directly after a start tag.
        writeAttribute(w, "uuid", entity.getUUID());
        // The timestamp is written as the plain getTime number via Long.toString, not as a
        // formatted date.
        writeAttribute(w, "last-modified",
                Long.toString(entity.getLastModified().getTime()));

        writeIgnoreChanges(w, entity.getLastModified());

        // history
        writeSimpleElement(w, "history", entity.getHistory().getPath());

        // language data
        writeLanguageData(w, entity);

        writeEndElement(w);
    }

    /**
     * Writes the entity's title for each of the writer's languages.
     * Sub-classes can override this to customize the output.
     */
    public void writeLanguageData(final XMLStreamWriter w, MTCategory entity)
            throws XMLStreamException {
        writeStartElement(w, "language-data");

        // Titles follow the order of getLanguages, each tagged with its language UUID; two
        // languages give two title elements.
        for (MTLanguage language : getLanguages()) {
            writeSimpleElement(w, "title", entity.getTitle(language),
                    "language", language.getUUID());
        }
        w.writeEndElement();
    }

}
