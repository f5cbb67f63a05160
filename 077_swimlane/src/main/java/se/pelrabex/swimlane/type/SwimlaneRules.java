/*
 * Validates edits to swimlane models. Symbols are checked against an allowed list that
 * SwimlaneExtension sets; until then every symbol passes. Edges are checked against a map from
 * source type to target type to edge types, built from recommendations; while that map is null,
 * every edge except a self-loop passes. A vertex type change rechecks the new type and then
 * re-evaluates each in and out edge as if the vertex already had it. Every check returns one of a
 * few shared Result objects, and the edge map is guarded by this object's lock.
 */
package se.pelrabex.swimlane.type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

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

/**
 * Implements the rules for the swimlane model.
 *
 */
public class SwimlaneRules implements ModelingRules {

	/**
	 * Loaded once for the default locale when the class is initialized; each message string is
	 * fetched only when getFailMessage is called.
	 */
	private static final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");

	private List<SymbolType> allowedSymbols;
	private Map<SymbolType, Map<SymbolType, Set<EdgeType>>> allowedEdgesMap;

	private static final ModelingRules.Result OK = new ModelingRules.Result() {
		@Override
		public boolean isOk() {
			return true;
		}

		@Override
		public String getFailMessage() {
			return "";
		}
	};

	private static final ModelingRules.Result VALIDATION_ERROR = new ModelingRules.Result() {
		@Override
		public boolean isOk() {
			return false;
		}

		@Override
		public String getFailMessage() {
			return langBundle.getString("Swimlanes.validationErrorMessage");
		}
	};

	private static final ModelingRules.Result INVALID_EDGE = new ModelingRules.Result() {
		@Override
		public boolean isOk() {
			return false;
		}

		@Override
		public String getFailMessage() {
			return langBundle.getString("Swimlanes.validationErrorInvalidEdgeMessage");
		}
	};

	private static final ModelingRules.Result INVALID_MODEL_TYPE = new ModelingRules.Result() {
		@Override
		public boolean isOk() {
			return false;
		}

		@Override
		public String getFailMessage() {
			// Unlike the other results, this message is a fixed English string rather than a
			// bundle lookup.
			return "Cannot change to this model type";
		}
	};

	@Override
	public boolean applyTo(ModelType modelType) {
		return supports(modelType);
	}

	@Override
	public Result canRemove(MTCompleteModel model, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edge) {
		return OK;
	}

	@Override
	public Result acceptMakingCopiesOf(MTCompleteModel model, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
		return OK;
	}

	@Override
	public Result acceptCopiesOf(MTCompleteModel model, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
		Result r;

		// Vertices are checked before edges, and the first failing result is returned at once.
		for (MTCompleteVertex vertex : vertices) {
			r = accept(model, vertex.getSymbol());
			if (!r.isOk()) {
				return r;
			}
		}

		for (MTCompleteEdge edge : edges) {
			r = accept(model, edge.getType(), edge.getFrom(), edge.getTo());
			if (!r.isOk()) {
				return r;
			}
		}

		return OK;
	}

	@Override
	public Result acceptSymbol(ModelType modelType, SymbolType symbolType) {

		// A null list means no restriction, so before setAllowedSymbols is called every symbol
		// type is accepted.
		if ((allowedSymbols != null) && !allowedSymbols.contains(symbolType)) {
			return VALIDATION_ERROR;
		}

		return OK;
	}

	@Override
	public Result accept(MTCompleteModel model, MTSymbol symbol) {
		return acceptSymbol(model.getType(), symbol.getType());
	}

	@Override
	public Result acceptTypeChange(SymbolVariant newVariant, MTCompleteVertex toChangeTypeOf) {
		Result r;
		SymbolType newType = newVariant.getType();

		// Keeping the same symbol type passes without any further check.
		if (toChangeTypeOf.getType().equals(newVariant.getType())) {
			return OK;
		}

		r = acceptSymbol(toChangeTypeOf.getModel().getType(), newType);
		if (!r.isOk()) {
			return r;
		}

		for (MTCompleteEdge edge : toChangeTypeOf.getOutEdges()) {
			// Outgoing edges are judged with this vertex as the source and the new type in place
			// of its current one; the target keeps its current type.
			r = accept(toChangeTypeOf.getModel(), edge.getType(), toChangeTypeOf, newType, edge.getTo(), edge.getTo().getType());
			if (!r.isOk()) {
				return r;
			}
		}

		for (MTCompleteEdge edge : toChangeTypeOf.getInEdges()) {
			r = accept(toChangeTypeOf.getModel(), edge.getType(), edge.getFrom(), edge.getFrom().getType(), toChangeTypeOf, newType);
			if (!r.isOk()) {
				return r;
			}
		}

		return OK;
	}

	@Override
	public Result acceptRelation(ModelType modelType, EdgeType edgeType) {
		return OK;
	}

	@Override
	public Result accept(MTCompleteModel model, EdgeType edgeType, MTCompleteVertex fromVertex, MTCompleteVertex toVertex) {
		return accept(model, edgeType, fromVertex, fromVertex.getType(), toVertex, toVertex.getType());
	}

	/* Validates an edge, judging its ends by the given symbol types. */
	private Result accept(MTCompleteModel model, EdgeType edgeType, MTCompleteVertex fromVertex, SymbolType fromType,
			MTCompleteVertex toVertex, SymbolType toType) {

		Result r = acceptRelation(model.getType(), edgeType);

		if (!r.isOk()) {
			return r;
		}

		// A self-loop is rejected even when all edges are otherwise allowed.
		if (fromVertex == toVertex) {
			return INVALID_EDGE;
		}

		if (allowsAllEdges()) {
			return OK;
		}

		// The null check is repeated under the lock, because the map can be cleared between
		// allowsAllEdges and this block.
		synchronized (SwimlaneRules.this) {
			if (allowedEdgesMap == null) {
				return OK;
			}
			// Example: with the map {A -> {B -> {E1}}}, an E1 edge from A to B is OK, an E2 edge
			// from A to B fails, and an E1 edge from B to A fails because B has no entry.
			Map<SymbolType, Set<EdgeType>> fromMap = allowedEdgesMap.get(fromType);
			if (fromMap != null) {

				Set<EdgeType> allowedEdgeTypes = fromMap.get(toType);
				if (allowedEdgeTypes != null) {
					return allowedEdgeTypes.contains(edgeType) ? OK : VALIDATION_ERROR;
				}
			}
		}

		return VALIDATION_ERROR;
	}

	@Override
	public Result acceptTypeChange(MTModelHeader model, ModelType newType) {
		// A model can never change into or out of the swimlane type.
		if ("SWIMLANE_MODEL".equals(model.getTypeID())
				|| "SWIMLANE_MODEL".equals(newType.getID())) {
			return INVALID_MODEL_TYPE;
		}

		if (supports(newType)) {
			return OK;
		}

		return INVALID_MODEL_TYPE;
	}

	public void setAllowedSymbols(Collection<SymbolType> allowedSymbols) {
		// Copies the collection, so later changes to the caller's collection do not alter the
		// rules.
		this.allowedSymbols = new ArrayList<>(allowedSymbols);
	}

	synchronized void unsetEdgeRecommendations() {
		allowedEdgesMap = null;
	}

	/**
	 * Builds a new nested map with sets in place of lists, so duplicate edge types collapse; the
	 * copy means later changes to the caller's map have no effect.
	 */
	synchronized void setEdgeRecommendations(Map<SymbolType, Map<SymbolType, List<EdgeType>>> edgeRecommendationMap) {
		allowedEdgesMap = new HashMap<>();
		edgeRecommendationMap.keySet().stream().forEach((SymbolType fromType) -> {
			Map<SymbolType, Set<EdgeType>> innerMap = new HashMap<>();
			edgeRecommendationMap.get(fromType).keySet().stream().forEach((SymbolType toType) -> {
				Set<EdgeType> edgeTypes = new HashSet<>(edgeRecommendationMap.get(fromType).get(toType));
				innerMap.put(toType, edgeTypes);
			});

			allowedEdgesMap.put(fromType, innerMap);
		});
	}

	private synchronized boolean allowsAllEdges() {
		return allowedEdgesMap == null;
	}

	private boolean supports(ModelType modelType) {
		// Only the model type with the ID SWIMLANE_MODEL is governed by these rules.
		return "SWIMLANE_MODEL".equals(modelType.getID());
	}
}
