package se.pelrabex.mt.xml;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.xml.ElementInfo;

/**
 * Writes a timestamp: the uuid as an attribute, then type, title and time as child elements.
 */
public class TimestampWriter extends AbstractEntityWriter<MTTimestamp> {

  /**
   * Constructor
   * @param store Current MTStore
   * @param hints Current hints
   * @param languages Current Languages
   */
  public TimestampWriter(MTStore store, Map<String, Object> hints, List<MTLanguage> languages) {
    super(store, hints, languages);
  }

  @Override
  protected ElementInfo.EntityType getElementType() {
    return ElementInfo.EntityType.TIMESTAMP;
  }

  @Override
  public void writeEntity(XMLStreamWriter w, MTTimestamp ts) throws XMLStreamException {
    writeStartRoot(w);
    writeAttribute(w, "uuid", ts.getUUID());
    writeSimpleElement(w, "type", ts.getType());
    writeSimpleElement(w, "title", ts.getTitle());
    // Written as epoch milliseconds, for example "1000" for one second after the epoch.
    // TimestampReader parses this back with Long.parseLong.
    writeSimpleElement(w, "time", Long.toString(ts.getTime().getTime()));
    writeEndElement(w);
  }

  /**
   * Write the language specific section
   * @param w The XMLStreamWriter
   * @param variable The MTVariable
   * @throws XMLStreamException if there are problems writing
   */
  public void writeLanguageData(XMLStreamWriter w, MTVariable variable) throws XMLStreamException {
    // Writes one title per language in getLanguages order, each tagged with that language's UUID.
    writeStartElement(w, "language-data");
    for (MTLanguage language : getLanguages()) {
      writeSimpleElement(w, "title", variable.getTitle(language), "language", language.getUUID());
    }
    w.writeEndElement();
  }

}
