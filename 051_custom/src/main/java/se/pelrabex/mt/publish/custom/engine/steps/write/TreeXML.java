/*
 * Writes a StAX XML document, rooted at a tree element, that links models to the symbols and edges
 * that break down into further models, using summaries looked up in a SummaryCache. emit walks the
 * model UUIDs the cache reports, writes each model it finds, and queues the symbols and edges
 * those models reference. It then writes the queued symbols and edges. Each private writer emits
 * one element with a per-language title built from the languages given to setLanguages, so that
 * setter must be called before emit writes anything. Elements of one kind come out in hash-set
 * iteration order, not in any tree order.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.custom.engine.RuntimeFilter;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;

public class TreeXML {
    /**
     * Iterated for every title, so a null value makes emit throw NullPointerException as soon as
     * any model, symbol or edge is written.
     */
    private Collection<MTLanguage> languages;
    private RuntimeFilter runtimeFilter;

    public void setLanguages(Collection<MTLanguage> languages) {
        this.languages = languages;
    }

    public void setRuntimeFilter(RuntimeFilter runtimeFilter) {
        this.runtimeFilter = runtimeFilter;
    }

    public void emit(XMLStreamWriter writer, SummaryCache cache) throws XMLStreamException {
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement("tree");
        writer.writeNamespace("xi", "http://www.w3.org/2001/XInclude");

        // The model queue starts with every model UUID from the cache, while the symbol and edge
        // queues fill only during the model pass. For that reason models, symbols and edges are
        // written in three separate passes, in that order.
        Set<String> unvisitedModels = new HashSet<>(cache.getModelUUIDs());
        Set<String> visitedModels = new HashSet<>();
        Set<String> unvisitedSymbols = new HashSet<>();
        Set<String> visitedSymbols = new HashSet<>();
        Set<String> unvisitedEdges = new HashSet<>();
        Set<String> visitedEdges = new HashSet<>();

        while (!unvisitedModels.isEmpty()) {
            // Takes an arbitrary element and removes it only at the end of the iteration, so UUIDs
            // added meanwhile stay queued. The visited set skips a model queued again later, for
            // example one reached through two different symbols.
            final String modelUUID = unvisitedModels.iterator().next();

            if (!visitedModels.contains(modelUUID)) {
                visitedModels.add(modelUUID);
                final SummaryCache.ModelSummary model = cache.getModelSummaryByUUID(modelUUID);
                // A UUID with no summary in the cache writes nothing and queues nothing.
                if (model != null) {
                    writeModel(writer, model, cache);
                    for (String symbolUUID : model.getContainsSymbolsUUID()) {
                        final SummaryCache.SymbolSummary symbol = cache.getLatestRevisionByUUID(symbolUUID);
                        // Uses the same filter as the child-symbol list in writeModel: only
                        // symbols that break down into at least one model are queued here.
                        if (symbol != null && !symbol.getBreakdownsToModelsUUID().isEmpty()) {
                            unvisitedSymbols.add(symbolUUID);
                            // Breakdown targets are queued so that models reached only through a
                            // symbol are still visited. Targets with no cached summary fall
                            // through the null check above.
                            unvisitedModels.addAll(symbol.getBreakdownsToModelsUUID());
                        }
                    }

                    for (String edgeUUID : model.getContainsEdgesUUID()) {
                        final SummaryCache.EdgeSummary edge = cache.getRelationSummaryByUUID(edgeUUID);
                        if (edge != null && !edge.getBreakdownsToModelsUUID().isEmpty()) {
                            unvisitedEdges.add(edgeUUID);
                            unvisitedModels.addAll(edge.getBreakdownsToModelsUUID());
                        }
                    }

                    // Described symbols are queued without the breakdown filter. If model B
                    // describes symbol S and model A contains S breaking down to B, S is queued
                    // twice, but the set keeps one entry.
                    unvisitedSymbols.addAll(model.getDescribesSymbolsUUID());
                }
            }
            unvisitedModels.remove(modelUUID);
        }

        while (!unvisitedSymbols.isEmpty()) {
            final String symbolUUID = unvisitedSymbols.iterator().next();
            if (!visitedSymbols.contains(symbolUUID)) {
                visitedSymbols.add(symbolUUID);
                final SummaryCache.SymbolSummary symbol = cache.getLatestRevisionByUUID(symbolUUID);
                if (symbol != null) {
                    writeSymbol(writer, symbol, cache);
                }
            }
            unvisitedSymbols.remove(symbolUUID);
        }

        while (!unvisitedEdges.isEmpty()) {
            final String edgeUUID = unvisitedEdges.iterator().next();
            if (!visitedEdges.contains(edgeUUID)) {
                visitedEdges.add(edgeUUID);
                // Edges reach this queue only after this same lookup returned a summary during the
                // model pass.
                writeEdge(writer, cache.getRelationSummaryByUUID(edgeUUID), cache);
            }
            unvisitedEdges.remove(edgeUUID);
        }

        writer.writeEndElement();
        writer.writeEndDocument();
    }

    private void writeModel(XMLStreamWriter writer, SummaryCache.ModelSummary model, SummaryCache cache) throws XMLStreamException {
        writer.writeStartElement("model");

        writer.writeAttribute("uuid", model.getID());
        writer.writeAttribute("type", model.getType());
        writer.writeAttribute("icon", model.getIcon());
        writer.writeAttribute("ref", model.getReferenceID());

        // The title holds one language child per configured language, carrying the language title,
        // its UUID and the text. writeSymbol and writeEdge build titles with the same shape.
        writer.writeStartElement("title");
        for (MTLanguage language : languages) {
            writer.writeStartElement("language");
            writer.writeAttribute("lang", language.getTitle());
            writer.writeAttribute("uuid", language.getUUID());
            writer.writeCharacters(model.getTitle(language));
            writer.writeEndElement();
        }
        writer.writeEndElement();

        // Every described UUID is written as stored, without the cache check applied to the child
        // lists below.
        for (String describesSymbolUUID : model.getDescribesSymbolsUUID()) {
            writer.writeStartElement("parent-symbol");
            writer.writeCharacters(describesSymbolUUID);
            writer.writeEndElement();
        }

        // Writes the summary's own ID, not the loop UUID, and only for symbols that break down
        // somewhere, matching what emit queues.
        for (String participantSymbolUUID : model.getContainsSymbolsUUID()) {
            final SummaryCache.SymbolSummary symbol = cache.getLatestRevisionByUUID(participantSymbolUUID);
            if (symbol != null && !symbol.getBreakdownsToModelsUUID().isEmpty()) {
                writer.writeStartElement("child-symbol");
                writer.writeCharacters(symbol.getID());
                writer.writeEndElement();
            }
        }

        for (String participantEdgeUUID : model.getContainsEdgesUUID()) {
            final SummaryCache.EdgeSummary edge = cache.getRelationSummaryByUUID(participantEdgeUUID);
            if (edge != null && !edge.getBreakdownsToModelsUUID().isEmpty()) {
                writer.writeStartElement("child-edge");
                writer.writeCharacters(edge.getID());
                writer.writeEndElement();
            }
        }

        writer.writeEndElement();
    }

    private void writeSymbol(XMLStreamWriter writer, SummaryCache.SymbolSummary symbol, SummaryCache cache) throws XMLStreamException {
        writer.writeStartElement("symbol");

        writer.writeAttribute("uuid", symbol.getID());
        writer.writeAttribute("type", symbol.getType());
        writer.writeAttribute("icon", symbol.getIcon());
        writer.writeAttribute("ref", symbol.getReferenceID());

        writer.writeStartElement("title");
        for (MTLanguage language : languages) {
            writer.writeStartElement("language");
            writer.writeAttribute("lang", language.getTitle());
            writer.writeAttribute("uuid", language.getUUID());
            writer.writeCharacters(symbol.getTitle(language));
            writer.writeEndElement();
        }
        writer.writeEndElement();

        // Parent and child model references are kept only for models the cache has summaries for,
        // the same test emit uses before writing a model.
        for (String modelUUID : symbol.getParticipatesInModelsUUID()) {
            if (cache.getModelSummaryByUUID(modelUUID) != null) {
                writer.writeStartElement("parent-model");
                writer.writeCharacters(modelUUID);
                writer.writeEndElement();
            }
        }

        for (String modelUUID : symbol.getBreakdownsToModelsUUID()) {
            if (cache.getModelSummaryByUUID(modelUUID) != null) {
                writer.writeStartElement("child-model");
                writer.writeCharacters(modelUUID);
                writer.writeEndElement();
            }
        }

        writer.writeEndElement();
    }

    private void writeEdge(XMLStreamWriter writer, SummaryCache.EdgeSummary edge, SummaryCache cache) throws XMLStreamException {
        writer.writeStartElement("edge");

        writer.writeAttribute("uuid", edge.getID());
        writer.writeAttribute("type", edge.getType());

        writer.writeStartElement("title");
        for (MTLanguage language : languages) {
            writer.writeStartElement("language");
            writer.writeAttribute("lang", language.getTitle());
            writer.writeAttribute("uuid", language.getUUID());
            // A null edge title for a language is written as empty text. Model and symbol titles
            // are passed through unchanged.
            writer.writeCharacters(Objects.toString(edge.getTitle(language), ""));
            writer.writeEndElement();
        }
        writer.writeEndElement();

        // Edges carry only child-model references; unlike symbols, they get no parent-model list.
        for (String modelUUID : edge.getBreakdownsToModelsUUID()) {
            if (cache.getModelSummaryByUUID(modelUUID) != null) {
                writer.writeStartElement("child-model");
                writer.writeCharacters(modelUUID);
                writer.writeEndElement();
            }
        }

        writer.writeEndElement();
    }
}
