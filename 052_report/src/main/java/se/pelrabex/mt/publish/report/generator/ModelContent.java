/*
 * Gathers, for one model, the facts a report needs about its symbols: which models a symbol takes
 * part in or breaks down into, its relationships to other symbols, the main-line vertices in
 * reading order, and the business objects that start or end the flow. The constructor reads the
 * relationships of the symbols on included layers from the current workspace once. It turns each
 * row into a Relation kept in a list, which later queries filter in memory. Layer visibility is
 * decided by isInLayers against the shared Content, which also trims model lists. Start and end
 * objects are found by walking FLOW edges out from ACTIVITY and PROCESS vertices.
 */
package se.pelrabex.mt.publish.report.generator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.graph.ModelOrderGenerator;

public class ModelContent {

    private final MTCompleteModel model;
    private final ModelOrderGenerator modelOrderGenerator;
    /**
     * Filled once in the constructor and never changed afterwards; rows that could not be
     * converted are absent, so every stored relation has a resolved edge type.
     */
    private final List<Relation> relations = new ArrayList<>();
    private final MTStore store;
    private final Content content;

    public ModelContent(
            MTCompleteModel model,
            Set<Long> allModels,
            Collection<ModelExtension> exts,
            ModelOrderGenerator modelOrderGenerator,
            MTStore store,
            MTLanguage language,
            Content content) {
        this.model = model;
        this.modelOrderGenerator = modelOrderGenerator;
        this.store = store;
        this.content = content;

        // Symbol IDs of vertices on included layers; a symbol drawn by several vertices
        // contributes its ID once per vertex.
        List<Long> symbols = new ArrayList<>();
        for (MTCompleteVertex vertex : model.getVertices()) {
            if (content.isIncludedLayer(vertex.getLayer().getLayerType())) {
                symbols.add(vertex.getSymbolID());
            }
        }

        for (Map<String, Object> map : store.getCurrentWorkspace().findRelationships(symbols, allModels, language, content.getIncludedLayers())) {
            // A row with a value of the wrong type, a missing ID or flag (unboxing null), or an
            // unknown edge type throws a RuntimeException here; it is logged at WARNING and only
            // that row is skipped, so one bad row does not stop the report.
            try {
                relations.add(new Relation(map, exts));
            } catch (RuntimeException ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            }
        }
    }

    public List<MTModelHeader> getParticipatesIn(MTCompleteSymbol symbol) {

        List<MTModelHeader> models = new ArrayList<>(symbol.findParticipatesInModels().keySet());

        // filterModels works on the list in place, so the list returned is the filtered one.
        content.filterModels(models);

        return models;
    }

    public List<MTModelHeader> getBreakdowns(MTCompleteSymbol symbol) {
        List<String> modelUUIDs = new ArrayList<>(symbol.getBreakdownUUIDs());

        // Headers are looked up by the symbol's breakdown UUIDs; the iterator is drained into a
        // list so Content can filter it like the participates-in list.
        MTIterator<MTModelHeader> it = store.getCurrentWorkspace().findModelHeadersByUUID(modelUUIDs);
        List<MTModelHeader> result = new ArrayList<>();
        while (it.hasNext()) {
            result.add(it.next());
        }

        content.filterModels(result);

        return result;
    }

    /**
     * Collects the distinct edge types of stored relations that start at this symbol in the given
     * direction; for example, two incoming relations of one type and one of another give a set of
     * two. A symbol with no stored relations gives an empty set.
     */
    public Set<EdgeType> getTypesConnected(MTCompleteSymbol symbol, boolean incoming) {
        Set<EdgeType> result = new HashSet<>();
        for (Relation relation : relations) {
            if (relation.getFromSymbolID() == symbol.getID() && relation.isIncoming() == incoming) {
                result.add(relation.getEdgeType());
            }
        }
        return result;
    }

    public Set<SymbolSummary> getRelationships(MTCompleteSymbol symbol, EdgeType type, boolean incoming) {
        // Relations whose target variant could not be resolved are dropped before mapping, so the
        // get() on the Optional below cannot fail; how duplicates collapse depends on
        // SymbolSummary equality.
        return relations.stream()
                .filter(relation -> relation.getFromSymbolID() == symbol.getID() && relation.getEdgeType().equals(type) && relation.isIncoming() == incoming)
                .filter(Relation::isToSymbolVariantKnown).map(relation -> new SymbolSummary(
                        relation.getToSymbolID(), relation.getToSymbolVariant().get(), relation.getToSymbolTitle(), relation.getToSymbolPrefix()))
                .collect(Collectors.toCollection(HashSet::new));
    }

    public List<MTCompleteSymbol> getStartsWith() {
        // The list follows HashSet iteration order, not any order in the model.
        return new ArrayList<>(getStartsWith(this.model));
    }

    public List<MTCompleteSymbol> getEndsWith() {
        return getEndsWith(this.model);
    }

    public List<MTCompleteVertex> getMainLine(List<SymbolType> selected, boolean breakdownProcessIncluded) {
        Set<MTCompleteSymbol> alreadyAddedSymbols = new HashSet<>();
        List<MTCompleteVertex> result = new ArrayList<>();
        // Read order comes from the generator, limited to vertices that pass isInLayers.
        for (MTCompleteVertex vertex : modelOrderGenerator.generateReadOrder(model, this::isInLayers)) {
            MTCompleteSymbol symbol = vertex.getSymbol();
            SymbolType type = symbol.getType();
            if (selected.contains(type)
                    && isIncluded(model, symbol, breakdownProcessIncluded)
                    && !alreadyAddedSymbols.contains(symbol)) {
                result.add(vertex);
            }
            // The symbol is marked as seen even when it fails the filters, so only its first
            // vertex in read order is ever considered; a later vertex of the same symbol is never
            // added.
            alreadyAddedSymbols.add(symbol);
        }
        return result;
    }

    private boolean isInLayers(MTCompleteVertex vertex) {
        // A null layer list means every layer is shown, and background layers pass even when they
        // are not listed.
        if (content.getIncludedLayers() == null || vertex.getLayer().isBackgroundLayer()) {
            return true;
        }
        return content.getIncludedLayers().contains(vertex.getLayer().getLayerType());
    }

    private static boolean isIncluded(MTCompleteModel model, MTCompleteSymbol symbol, boolean breakdownProcessIncluded) {
        if (breakdownProcessIncluded) {
            return true;
        }
        // Without breakdown processes, a symbol whose breakdown UUIDs include this model's UUID is
        // left out.
        return !symbol.getBreakdownUUIDs().contains(model.getUUID());
    }

    private Collection<MTCompleteSymbol> getStartsWith(MTCompleteModel model) {
        Set<MTCompleteSymbol> result = new HashSet<>();
        for (MTCompleteVertex vertex : getMainLineVertices()) {
            // BUSINESS_OBJECT vertices that feed this activity or process through FLOW edges, with
            // both ends on included layers.
            List<MTCompleteVertex> incomming = getIncomming("BUSINESS_OBJECT", vertex, "FLOW");
            for (MTCompleteVertex in : incomming) {
                boolean hasNoFlowsIntoIt = true;
                // The object counts as a start only if it has no incoming FLOW edge at all; this
                // check looks at every in-edge, including ones from layers that are left out.
                for (MTCompleteEdge edgeToIn : in.getInEdges()) {
                    if ("FLOW".equals(edgeToIn.getTypeID())) {
                        hasNoFlowsIntoIt = false;
                        break;
                    }
                }
                if (hasNoFlowsIntoIt) {
                    // The set keeps an object that feeds several activities only once.
                    result.add(in.getSymbol());
                }
            }
        }
        return result;
    }

    /**
     * This mirrors getStartsWith on outgoing FLOW edges, but collects into a list. An object fed
     * by several main-line vertices is listed only once.
     */
    private List<MTCompleteSymbol> getEndsWith(MTCompleteModel model) {
        List<MTCompleteSymbol> result = new ArrayList<>();
        for (MTCompleteVertex vertex : getMainLineVertices()) {
            List<MTCompleteVertex> outgoing = getOutgoing("BUSINESS_OBJECT", vertex, "FLOW");
            for (MTCompleteVertex out : outgoing) {
                boolean hasNoFlowsOut = true;
                // As with starts, any outgoing FLOW edge disqualifies the object, whatever layer
                // its target is on.
                for (MTCompleteEdge edgeToOut : out.getOutEdges()) {
                    if ("FLOW".equals(edgeToOut.getTypeID())) {
                        hasNoFlowsOut = false;
                        break;
                    }
                }
                if (hasNoFlowsOut && !result.contains(out.getSymbol())) {
                    result.add(out.getSymbol());
                }
            }
        }
        return result;
    }

    /**
     * Returns the sources of this vertex's in-edges, keeping an edge only if both its ends pass
     * isInLayers; a null edgeType or fromType matches any value.
     */
    private List<MTCompleteVertex> getIncomming(String fromType, MTCompleteVertex toVertex, String edgeType) {
        List<MTCompleteVertex> result = new ArrayList<>();
        for (MTCompleteEdge edge : toVertex.getInEdges()) {
            if (isInLayers(edge.getFrom())
                    && isInLayers(edge.getTo())
                    && (edgeType == null || edgeType.equals(edge.getTypeID()))) {
                MTCompleteVertex incommingVertex = edge.getFrom();
                String incommingType = incommingVertex.getSymbol().getTypeID();
                if (fromType == null || fromType.equals(incommingType)) {
                    result.add(incommingVertex);
                } else {
                    continue; //noop
                }
            }
        }
        return result;
    }

    /**
     * Counterpart of getIncomming on out-edges: returns the targets of matching edges, with the
     * same layer check and the same meaning of null filters.
     */
    private List<MTCompleteVertex> getOutgoing(String toType, MTCompleteVertex fromVertex, String edgeType) {
        List<MTCompleteVertex> result = new ArrayList<>();
        for (MTCompleteEdge edge : fromVertex.getOutEdges()) {
            if (isInLayers(edge.getFrom())
                    && isInLayers(edge.getTo())
                    && (edgeType == null || edgeType.equals(edge.getTypeID()))) {
                MTCompleteVertex outgoingVertex = edge.getTo();
                String outgoingType = outgoingVertex.getSymbol().getTypeID();
                if (toType == null || toType.equals(outgoingType)) {
                    result.add(outgoingVertex);
                } else {
                    continue; //noop
                }
            }
        }
        return result;
    }

    /**
     * ACTIVITY and PROCESS vertices on included layers, in the model's own vertex order; unlike
     * getMainLine, no read order, type selection or per-symbol deduplication applies.
     */
    private List<MTCompleteVertex> getMainLineVertices() {
        List<MTCompleteVertex> vertices = new ArrayList<>();
        for (MTCompleteVertex vertex : this.model.getVertices()) {
            if (isInLayers(vertex)) {
                String type = vertex.getSymbol().getTypeID();
                if ("ACTIVITY".equals(type) || "PROCESS".equals(type)) {
                    vertices.add(vertex);
                }
            }
        }
        return vertices;
    }

    /**
     * One relationship row from the workspace, with its edge type and target variant resolved
     * against the extensions when the row is built.
     */
    private static class Relation {

        private final long fromSymbolID;
        private final boolean incoming;
        private final EdgeType edgeType;
        private final long toSymbolID;
        private final Optional<SymbolVariant> toSymbolVariant;
        private final String toSymbolTitle;
        private final String toSymbolPrefix;

        public Relation(Map<String, Object> map, Collection<ModelExtension> exts) {
            // An absent ID or flag unboxes null and throws NullPointerException, and a value of
            // another type throws ClassCastException; the constructor's caller catches either.
            this.fromSymbolID = (long) map.get("from-symbol-id");
            this.incoming = (boolean) map.get("incoming");
            this.edgeType = getEdgeType(exts, (String) map.get("edge-type"));
            this.toSymbolID = (long) map.get("to-symbol-id");
            this.toSymbolVariant = getSymbolVariant(exts, (String) map.get("to-symbol-type"), (String) map.get("to-symbol-variant"));
            this.toSymbolTitle = (String) map.get("to-symbol-title");
            this.toSymbolPrefix = (String) map.get("to-symbol-prefix");
        }

        public long getFromSymbolID() {
            return fromSymbolID;
        }

        public boolean isIncoming() {
            return incoming;
        }

        public EdgeType getEdgeType() {
            return edgeType;
        }

        public long getToSymbolID() {
            return toSymbolID;
        }

        public boolean isToSymbolVariantKnown() {
            return toSymbolVariant.isPresent();
        }

        public Optional<SymbolVariant> getToSymbolVariant() {
            return toSymbolVariant;
        }

        public String getToSymbolTitle() {
            return toSymbolTitle;
        }

        public String getToSymbolPrefix() {
            return toSymbolPrefix;
        }

        /**
         * Title and prefix are left out of both hashing and equality, so two relations that differ
         * only in those fields are equal.
         */
        @Override
        public int hashCode() {
            int hash = 5;
            hash = 71 * hash + (int) (this.fromSymbolID ^ (this.fromSymbolID >>> 32));
            hash = 71 * hash + (this.incoming ? 1 : 0);
            hash = 71 * hash + Objects.hashCode(this.edgeType);
            hash = 71 * hash + (int) (this.toSymbolID ^ (this.toSymbolID >>> 32));
            hash = 71 * hash + Objects.hashCode(this.toSymbolVariant);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Relation other = (Relation) obj;
            if (this.fromSymbolID != other.fromSymbolID) {
                return false;
            }
            if (this.incoming != other.incoming) {
                return false;
            }
            if (!Objects.equals(this.edgeType, other.edgeType)) {
                return false;
            }
            if (this.toSymbolID != other.toSymbolID) {
                return false;
            }
            if (!Objects.equals(this.toSymbolVariant, other.toSymbolVariant)) {
                return false;
            }
            return true;
        }

        /**
         * Returns the first edge type with a matching ID, searching the extensions in iteration
         * order; no match throws, which makes the ModelContent constructor skip the row.
         */
        private static EdgeType getEdgeType(Collection<ModelExtension> exts, String edgeTypeStr) {
            for (ModelExtension ext : exts) {
                for (EdgeType edgeType : ext.getEdgeTypes()) {
                    if (edgeType.getID().equals(edgeTypeStr)) {
                        return edgeType;
                    }
                }
            }
            throw new RuntimeException("Unknown edge type: " + edgeTypeStr);
        }

        /**
         * Resolves the variant by trying an exact variant of a matching symbol type first, then
         * that type's first variant. The result is empty only when no matching symbol type in any
         * extension has variants.
         */
        private static Optional<SymbolVariant> getSymbolVariant(Collection<ModelExtension> exts, String symbolTypeStr, String variantStr) {
            for (ModelExtension ext : exts) {
                for (SymbolType symType : ext.getSymbolTypes()) {
                    if (symType.getID().equals(symbolTypeStr)) {
                        for (SymbolVariant variant : symType.getVariants()) {
                            if (variant.getID().equals(variantStr)) {
                                return Optional.of(variant);
                            }
                        }
                        //Some symbol types have more than one variant.
                        //Return the first variant unless the correct
                        //variant is known.
                        if (!symType.getVariants().isEmpty()) {
                            return Optional.of(symType.getVariants().get(0));
                        }
                    }
                }
            }
            return Optional.empty();
        }

    }

}
