/*
 * Writes a ranked list of summaries as a latest-changes XML document. emit writes the document
 * start and a root element that declares the xi namespace. It then writes one entity per summary
 * in list order. Models are written directly; symbols are written only when the cache resolves
 * them to a model reference. Titles are repeated once per language.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.util.Collection;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;

public class LatestChangesXML {
    
    /**
     * The iteration order of this collection decides the order of the language children in every
     * title.
     */
    private final Collection<MTLanguage> languages;
    private final SummaryCache cache;
    
    public LatestChangesXML(Collection<MTLanguage> languages, 
            SummaryCache cache) {
        this.languages = languages;
        this.cache = cache;
    }
    
    public void emit(XMLStreamWriter writer,
            List<SummaryCache.AbstractSummary> summaries) 
            throws XMLStreamException {
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement("latest-changes");
        writer.writeNamespace("xi", "http://www.w3.org/2001/XInclude");
        // The output keeps the order of the list, so any ranking must already be done by the
        // caller.
        for(SummaryCache.AbstractSummary summary : summaries) {
            if(summary instanceof SummaryCache.ModelSummary) {
                emitModel(writer, (SummaryCache.ModelSummary) summary);
            } else {
                // Anything that is not a ModelSummary is cast here, so other summary subtypes
                // would throw ClassCastException.
                emitSymbol(writer, (SummaryCache.SymbolSummary)summary);
            }
        }
        writer.writeEndElement();
        writer.writeEndDocument();
    }
    
    private void emitModel(XMLStreamWriter writer, 
            SummaryCache.ModelSummary model) 
            throws XMLStreamException {
        writer.writeStartElement("entity");
        writer.writeAttribute("type", "model");
        writer.writeAttribute("id", model.getID());
        writer.writeAttribute("ref", model.getReferenceID());
        writer.writeAttribute("icon", model.getIcon());        
        emitTitle(writer, model);
        writer.writeEndElement();
    }

    private void emitSymbol(XMLStreamWriter writer, 
            SummaryCache.SymbolSummary symbol) 
            throws XMLStreamException {
        String modelRef = getModelRef(symbol);
        // A symbol with no model reference is left out entirely, so the document can have fewer
        // entities than summaries.
        if (modelRef != null) {
            writer.writeStartElement("entity");
            writer.writeAttribute("type", "symbol");
            writer.writeAttribute("id", symbol.getID());
            writer.writeAttribute("ref", symbol.getReferenceID());
            writer.writeAttribute("modelRef", getModelRef(symbol));
            writer.writeAttribute("icon", symbol.getIcon());            
            emitTitle(writer, symbol);
            writer.writeEndElement();
        }        
    }

    private void emitTitle(XMLStreamWriter writer, 
            SummaryCache.AbstractSummary summary) throws XMLStreamException {
        writer.writeStartElement("title");
        for(MTLanguage language : languages) {
            writer.writeStartElement("language");
            writer.writeAttribute("lang", language.getTitle());
            writer.writeAttribute("id", language.getUUID());
            writer.writeCharacters(summary.getTitle(language));
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }
    
    /**
     * Only the first model in the collection's iteration order is tried, e.g. models [A, B] where
     * A is not in the cache give null even if B is cached.
     */
    private String getModelRef(SummaryCache.SymbolSummary symbolSummary) {
        if(symbolSummary == null) {
            return null;
        }
        Collection<String> modelUUIDs = 
                symbolSummary.getParticipatesInModelsUUID();
        String modelUUID = modelUUIDs.isEmpty() ? 
            null : modelUUIDs.iterator().next();
        SummaryCache.ModelSummary modelSummary = modelUUID == null ? 
                null : cache.getModelSummaryByUUID(modelUUID);
        return modelSummary == null ? null : modelSummary.getReferenceID();
    }    
}
