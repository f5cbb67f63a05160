/*
 * Writes one attribute type as a root element through the base-class helpers. writeEntity writes
 * all root attributes first, then the history, language-data and connected-to children. The same
 * last-modified date feeds both the last-modified attribute and the ignore-changes flag. Connected
 * symbol types are written in the order of their stored positions.
 */
package se.pelrabex.mt.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.xml.ElementInfo;

/**
 * Writes an attribute (description) type in the layout DescriptionTypeReader and
 * DescriptionTypeImporter read: uuid, last-modified, input-type, data-type and icon attributes,
 * then history, language-data and the connected types ("MODEL" for the model connection).
 */
public class DescriptionTypeWriter extends AbstractEntityWriter<MTAttributeType> {

    public DescriptionTypeWriter(MTStore store, Map<String, Object> hints, List<MTLanguage> languages) {
        super(store, hints, languages);
    }

    @Override
    protected ElementInfo.EntityType getElementType() {
        return ElementInfo.EntityType.DESCRIPTION_TYPE;
    }

    @Override
    public void writeEntity(XMLStreamWriter w, MTAttributeType type) throws XMLStreamException {
        writeStartRoot(w);
        writeAttribute(w, "uuid", type.getUUID());
        // The date is written as epoch milliseconds; getLastModified must not be null here or this
        // line throws.
        writeAttribute(w, "last-modified", Long.toString(type.getLastModified().getTime()));
        writeAttribute(w, "input-type", type.getInputType());
        writeAttribute(w, "data-type", type.getDataType());
        // Without the guard, calling toExternalForm on a missing URL would throw; with it, the
        // icon attribute is simply left out.
        if (type.getIconURL() != null) {
            writeAttribute(w, "icon", type.getIconURL().toExternalForm());
        }
        // Every root attribute has to come before the first child element, since a stream writer
        // only accepts attributes right after a start tag.
        writeIgnoreChanges(w, type.getLastModified());
        writeSimpleElement(w, "history", type.getHistory().getPath());
        writeLanguageData(w, type);
        writeConnections(w, type);
        writeEndElement(w);
    }

    /**
     * Writes title, summary and refinement for each of the writer's languages.
     */
    private void writeLanguageData(XMLStreamWriter w, MTAttributeType type) throws XMLStreamException {
        // The texts are grouped by kind: all titles, then all summaries, then all refinements. A
        // language with no text of a kind gets no element.
        writeStartElement(w, "language-data");
        for (MTLanguage language : getLanguages()) {
            writeSimpleElement(w, "title", type.getTitle(language), "language", language.getUUID());
        }
        for (MTLanguage language : getLanguages()) {
            writeSimpleElement(w, "summary", type.getSummary(language), "language", language.getUUID());
        }
        for (MTLanguage language : getLanguages()) {
            writeSimpleElement(w, "refinement", type.getRefinement(language), "language", language.getUUID());
        }
        writeEndElement(w);
    }

    /**
     * Writes the model connection first, then the connected symbol types in position order.
     */
    private void writeConnections(XMLStreamWriter w, MTAttributeType type) throws XMLStreamException {
        writeStartElement(w, "connected-to");
        if (type.isConnectedToModels()) {
            writeSimpleElement(w, "connected-type", "MODEL");
        }
        final Map<SymbolType, Integer> connected = type.getConnectedSymbolTypes();
        List<SymbolType> symbolTypes = new ArrayList<>(connected.keySet());
        // Types without a position sort last. For positions A=2, B=null and C=0 the order is C, A,
        // B. List.sort is stable, so ties keep key-set order.
        symbolTypes.sort((a, b) -> Integer.compare(position(connected.get(a)), position(connected.get(b))));
        for (SymbolType symbolType : symbolTypes) {
            writeSimpleElement(w, "connected-type", symbolType.getID());
        }
        writeEndElement(w);
    }

    private static int position(Integer pos) {
        return pos == null ? Integer.MAX_VALUE : pos;
    }
}
