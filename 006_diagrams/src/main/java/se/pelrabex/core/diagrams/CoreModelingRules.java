/*
 * Validates edits in core model types: which symbol types a model may hold, which edge types may
 * join two symbol types, and whether a model may change type. Symbol rules come from
 * setAllowedSymbols, as per-model-ID lists plus a fallback list. Edge rules come from
 * setEdgeRecommendations, which copies the map into sets under the object lock. With no edge map,
 * every edge between two distinct vertices passes. Removal, copy-making and relation checks always
 * pass. Results are shared constants, and the symbol and edge failure messages are looked up
 * through Babel's current locale when asked for.
 */
package se.pelrabex.core.diagrams;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.core.diagrams.type.old.OldModelType;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;

public class CoreModelingRules implements ModelingRules {

    /**
     * Keys are model type IDs and values are allowed symbol type IDs. When both this and the
     * fallback are null, no symbol is restricted.
     */
    private Map<String, List<String>> allowedPerModel;
    private Collection<String> fallback;

    private Map<SymbolType, Map<SymbolType, Set<EdgeType>>> allowedEdgesMap;

    private static final ModelingRules.Result OK = new ModelingRules.Result() {
        @Override
        public boolean isOk() { return true; }
        @Override
        public String getFailMessage() { return ""; }
    };

    private static final ModelingRules.Result VALIDATION_ERROR = new ModelingRules.Result() {
        @Override
        public boolean isOk() { return false; }
        // The message is looked up on each call, so it follows the locale current at that time.
        @Override
        public String getFailMessage() { return Babel.getInstance().getString("CoreModels.validationErrorMessage"); }
    };

    private static final ModelingRules.Result INVALID_EDGE = new ModelingRules.Result() {
        @Override
        public boolean isOk() { return false; }
        @Override
        public String getFailMessage() { return Babel.getInstance().getString("CoreModels.validationErrorInvalidEdgeMessage"); }
    };

    private static final ModelingRules.Result INVALID_MODEL_TYPE = new ModelingRules.Result() {
        @Override
        public boolean isOk() { return false; }
        @Override
        public String getFailMessage() { return "Cannot change to this model type"; }
    };

    @Override
    public boolean applyTo(ModelType modelType) {
        // Applies to model types whose ID equals an OldModelType constant name.
        return supports(modelType);
    }

    @Override
    public ModelingRules.Result canRemove(MTCompleteModel model, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edge) {
        return OK;
    }

    @Override
    public ModelingRules.Result acceptMakingCopiesOf(MTCompleteModel model, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
        return OK;
    }

    @Override
    public ModelingRules.Result acceptCopiesOf(MTCompleteModel model, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
        // Vertices are checked before edges, and the first failure is returned. A bad symbol is
        // therefore reported ahead of any edge error.
        for (MTCompleteVertex vertex : vertices) {
        	ModelingRules.Result r = accept(model, vertex.getSymbol());
            if (!r.isOk()) {
                return r;
            }
        }
        for (MTCompleteEdge edge: edges) {
        	// Edges are judged by the current types of their end vertices.
        	ModelingRules.Result r = accept(model, edge.getType(), edge.getFrom(), edge.getTo());
        	if (!r.isOk()) {
        		return r;
        	}
        }
        return OK;
    }

    @Override
    public ModelingRules.Result acceptSymbol(ModelType modelType, SymbolType symbolType) {
        // Lookup order is the per-model list, then the fallback. Example: if there is no entry for
        // the model and the fallback lacks the symbol's ID, the result is VALIDATION_ERROR.
        Collection<String> allowed = null;
        if (allowedPerModel != null) {
            allowed = allowedPerModel.get(modelType.getID());
        }
        if (allowed == null) {
            allowed = fallback;
        }
        if (allowed != null) {
            if (!allowed.contains(symbolType.getID())) {
            	return VALIDATION_ERROR;
            }
        }
        return OK;
    }

	@Override
	public Result accept(MTCompleteModel model, MTSymbol symbol) {
		return acceptSymbol(model.getType(), symbol.getType());
	}

	@Override
	public ModelingRules.Result acceptTypeChange(SymbolVariant newVariant,
			MTCompleteVertex toChangeTypeOf) {
		SymbolType newType = newVariant.getType();
        // The same type needs no further checks, since its edges were already valid.
        if (toChangeTypeOf.getType().equals(newVariant.getType())) {
        	return OK;
        }
		// validate that the vertex can have its new type in the model; e.g. one model may not
		// allow a symbol of the specified symbol type
        ModelingRules.Result r = acceptSymbol(toChangeTypeOf.getModel().getType(), newType);
        if (!r.isOk()) {
        	return r;
        }
		// for each relation, validate that the symbol and its new symbol type can keep that relation
		for (MTCompleteEdge edge : toChangeTypeOf.getOutEdges()) {
        	// Outgoing edges are judged with this vertex at its new type on the from side and the
        	// target at its current type.
        	r = accept(toChangeTypeOf.getModel(), edge.getType(), toChangeTypeOf, newType, edge.getTo(), edge.getTo().getType());
            if (!r.isOk()) {
                return r;
            }
        }
        for (MTCompleteEdge edge : toChangeTypeOf.getInEdges()) {
        	// Incoming edges are judged the same way, with this vertex at its new type on the to
        	// side.
        	r = accept(toChangeTypeOf.getModel(), edge.getType(), edge.getFrom(), edge.getFrom().getType(), toChangeTypeOf, newType);
            if (!r.isOk()) {
                return r;
            }
        }
        return OK;
	}

	@Override
	public ModelingRules.Result acceptRelation(ModelType modelType, EdgeType edgeType) {
		// This always passes, so the first step of edge validation never fails.
		return OK;
	}

	@Override
	public ModelingRules.Result accept(MTCompleteModel model, EdgeType edgeType,
			MTCompleteVertex fromVertex, MTCompleteVertex toVertex) {
		return accept(model, edgeType, fromVertex, fromVertex.getType(), toVertex, toVertex.getType());
	}

	/* Validates an edge, judging its ends by the given symbol types. */
	private ModelingRules.Result accept(MTCompleteModel model, EdgeType edgeType,
			MTCompleteVertex fromVertex, SymbolType fromType, MTCompleteVertex toVertex, SymbolType toType) {
		// Order: relation check, self-edge check, then the allowed-edges map.
		ModelingRules.Result r = acceptRelation(model.getType(), edgeType);
		if (!r.isOk()) {
			return r;
		}
		// Uses reference equality. An edge from a vertex to itself is refused even when every edge
		// type is allowed.
		if (fromVertex == toVertex) {
			return INVALID_EDGE;
		}
		if (allowsAllEdges()) {
			return OK;
		}
    	// The map is checked for null again under the lock, because it may be unset between
    	// allowsAllEdges and this block.
    	synchronized (this) {
            if (allowedEdgesMap == null) {
                return OK;
            }
            Map<SymbolType,Set<EdgeType>> fromMap = allowedEdgesMap.get(fromType);
            if (fromMap != null) {
                // A missing pair at either level fails. Example: if the map has entries from A
                // only to B, an edge from A to C gets VALIDATION_ERROR even for an otherwise
                // allowed edge type.
                Set<EdgeType> allowedEdgeTypes = fromMap.get(toType);
                if (allowedEdgeTypes != null) {
                    return (allowedEdgeTypes.contains(edgeType)) ? OK : VALIDATION_ERROR;
                }
            }
        }
    	return VALIDATION_ERROR;
	}

	@Override
	public ModelingRules.Result acceptTypeChange(MTModelHeader model, ModelType newType) {
        // Any change from or to a type with ID "SWIMLANE_MODEL" is refused before the core-type
        // check.
        if ("SWIMLANE_MODEL".equals(model.getTypeID())
            || "SWIMLANE_MODEL".equals(newType.getID())) {
            return INVALID_MODEL_TYPE;
        }
        if (supports(newType)) {
        	return OK;
        }
        return INVALID_MODEL_TYPE;
	}

	/**
     * Used to provide model specific symbol types.
     *
     * @param allowedPerModel the set of allowed symbol types per model ID
     * @param fallback fall back to this if no configuration found for a model
     */
    public void setAllowedSymbols(Map<String, List<String>> allowedPerModel, Collection<String> fallback) {
        // Both references are stored as given, so later changes made through the caller's map or
        // collection take effect here.
        this.allowedPerModel = allowedPerModel;
        this.fallback = fallback;
    }

    /**
     * Make no symbol type unable to relate to another.
     */
    synchronized void unsetEdgeRecommendations() {
        // Once the map is null, allowsAllEdges returns true and only self-edges fail.
        allowedEdgesMap = null;
    }

    /**
     * Set edge recommendations map. This method clones the parameter object.
     *
     * @param edgeRecommendationMap edge recommendations
     */
    synchronized void setEdgeRecommendations(Map<SymbolType, Map<SymbolType, List<EdgeType>>> edgeRecommendationMap) {
        // Each call replaces the whole map. Lists become sets, so duplicate edge types collapse.
        // Readers on the lock see either the old map or the complete new one.
        this.allowedEdgesMap = new HashMap<>();
        for (SymbolType key1 : edgeRecommendationMap.keySet()) {
            Map<SymbolType, Set<EdgeType>> innerMap = new HashMap<>();
            for (SymbolType key2 : edgeRecommendationMap.get(key1).keySet()) {
                Set<EdgeType> edgeTypes = new HashSet<>(edgeRecommendationMap.get(key1).get(key2));
                innerMap.put(key2, edgeTypes);
            }
            this.allowedEdgesMap.put(key1, innerMap);
        }
    }

    /* If no map is set we return true --- there are no restrictions */
    private synchronized boolean allowsAllEdges() {
        return allowedEdgesMap == null;
    }

    /* Whether the given model type is one of the core model types. */
    private boolean supports(ModelType modelType) {
        // Uses the same ID-to-constant-name match as the look-and-feel's model check.
        for (OldModelType type : OldModelType.values()) {
            if (modelType.getID().equals(type.name())) {
                return true;
            }
        }
        return false;
    }
}
