/*
 * Writes one XML document, rooted at new-revisions, in which each given summary becomes an entity
 * element with a title block holding one language entry per configured language. Model summaries
 * are written as they are. Symbol summaries also get a modelRef attribute, which is looked up
 * through the SummaryCache passed to the constructor. The XInclude namespace is declared on the
 * root element. The whole document is written in one call to emit.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.util.Collection;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;

public class NewRevisionsXML {

  private final Collection<MTLanguage> languages;
  private final SummaryCache cache;


  public NewRevisionsXML(Collection<MTLanguage> languages, SummaryCache cache) {
    this.languages = languages;
    this.cache = cache;
  }

  public void emit(XMLStreamWriter writer, List<SummaryCache.AbstractSummary> summaries)
      throws XMLStreamException {

    writer.writeStartDocument("UTF-8", "1.0");
    writer.writeStartElement("new-revisions");
    // The namespace has to be written straight after the root start tag, because StAX only accepts
    // namespaces and attributes before any child content.
    writer.writeNamespace("xi", "http://www.w3.org/2001/XInclude");
    for (SummaryCache.AbstractSummary summary : summaries) {
      // Any summary that is not a ModelSummary is cast to SymbolSummary. The list may therefore
      // only hold these two kinds; any other subclass would throw ClassCastException.
      if (summary instanceof SummaryCache.ModelSummary)
        emitModel(writer, (SummaryCache.ModelSummary) summary);
      else
        emitSymbol(writer, (SummaryCache.SymbolSummary) summary);
    }

    writer.writeEndElement();
    writer.writeEndDocument();
  }

  private void emitModel(XMLStreamWriter writer, SummaryCache.ModelSummary model) throws XMLStreamException {
    writer.writeStartElement("entity");
    writer.writeAttribute("type", "model");
    writer.writeAttribute("id", model.getID());
    writer.writeAttribute("ref", model.getReferenceID());
    writer.writeAttribute("icon", model.getIcon());
    emitTitle(writer, model);
    writer.writeEndElement();
  }

  private void emitSymbol(XMLStreamWriter writer, SummaryCache.SymbolSummary symbol) throws XMLStreamException {
    writer.writeStartElement("entity");
    writer.writeAttribute("type", "symbol");
    writer.writeAttribute("id", symbol.getID());
    writer.writeAttribute("ref", symbol.getReferenceID());
    writer.writeAttribute("modelRef", getModelRef(symbol));
    writer.writeAttribute("icon", symbol.getIcon());
    emitTitle(writer, symbol);
    writer.writeEndElement();
  }

  private void emitTitle(XMLStreamWriter writer, SummaryCache.AbstractSummary summary) throws XMLStreamException {
    writer.writeStartElement("title");

    // The language entries follow the iteration order of the constructor's collection. An empty
    // collection produces an empty title element.
    for (MTLanguage language : languages) {
      writer.writeStartElement("language");
      writer.writeAttribute("lang", language.getTitle());
      writer.writeAttribute("id", language.getUUID());
      writer.writeCharacters(summary.getTitle(language));
      writer.writeEndElement();
    }

    writer.writeEndElement();
  }

  /**
   * The model reference comes from the first UUID that the symbol's participation collection
   * yields. For example, models [A, B] give A's reference ID. The result is null when the symbol
   * is null, when the collection is empty or when the cache has no summary for that UUID.
   */
  private String getModelRef(SummaryCache.SymbolSummary symbolSummary) {
    if (symbolSummary == null)
      return null;

    Collection<String> modelUUIDs = symbolSummary.getParticipatesInModelsUUID();
    String modelUUID = modelUUIDs.isEmpty() ? null : modelUUIDs.iterator().next();
    SummaryCache.ModelSummary modelSummary = modelUUID == null ? null : cache.getModelSummaryByUUID(modelUUID);
    return modelSummary == null ? null : modelSummary.getReferenceID();
  }

}
