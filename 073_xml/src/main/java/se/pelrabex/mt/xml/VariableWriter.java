/*
 * Writes one variable as an XML element. The key and last-modified go on the root as attributes,
 * then history path, type and value follow, and last a language-data section with one title per
 * language.
 */
package se.pelrabex.mt.xml;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.xml.ElementInfo;

public class VariableWriter extends AbstractEntityWriter<MTVariable> {

  /**
   * Constructor
   * @param store Current MTStore
   * @param hints Current hints
   * @param languages Current Languages
   */
  public VariableWriter(MTStore store, Map<String, Object> hints, List<MTLanguage> languages) {
    super(store, hints, languages);
  }

  @Override
  protected ElementInfo.EntityType getElementType() {
    return ElementInfo.EntityType.VARIABLE;
  }

  @Override
  public void writeEntity(XMLStreamWriter w, MTVariable variable) throws XMLStreamException {
    writeStartRoot(w);
    writeAttribute(w, "key", variable.getKey());
    // Written as epoch milliseconds, so a time one second after the epoch becomes "1000".
    writeAttribute(w, "last-modified", Long.toString(variable.getLastModified().getTime()));
    writeIgnoreChanges(w, variable.getLastModified());
    writeSimpleElement(w, "history", variable.getHistory().getPath());
    writeSimpleElement(w, "type", variable.getType());
    writeSimpleElement(w, "value", variable.getValue());
    // The language-data section comes after the simple elements, and its title entries are what
    // VariableReader's language handler turns back into titles.
    writeLanguageData(w, variable);
    writeEndElement(w);
  }

  /**
   * Write the language specific section
   * @param w The XMLStreamWriter
   * @param variable The MTVariable
   * @throws XMLStreamException if there are problems writing
   */
  public void writeLanguageData(XMLStreamWriter w, MTVariable variable) throws XMLStreamException {
    writeStartElement(w, "language-data");
    // Writes one title per language in getLanguages() order, each tagged with that language's
    // UUID; with no languages the section is empty.
    for (MTLanguage language : getLanguages()) {
      writeSimpleElement(w, "title", variable.getTitle(language), "language", language.getUUID());
    }
    w.writeEndElement();
  }

}
