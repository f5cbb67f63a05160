package se.pelrabex.mt.xml;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;

/**
 * Writes a color scheme: its title as attribute, which is also its key on import, and the
 * scheme's own data as text.
 */
public class ColorSchemeWriter extends AbstractEntityWriter<MTColorScheme> {

    public ColorSchemeWriter(MTStore store, Map<String, Object> hints, List<MTLanguage> languages) {
        super(store, hints, languages);
    }

    @Override
    protected ElementInfo.EntityType getElementType() {
        return ElementInfo.EntityType.COLOR_SCHEME;
    }

    @Override
    public void writeEntity(XMLStreamWriter w, MTColorScheme scheme) throws XMLStreamException {
        writeStartRoot(w);
        writeAttribute(w, "title", scheme.getTitle());
        writeSimpleElement(w, "color-scheme-data", scheme.getColorSchemeData());
        writeEndElement(w);
    }
}
