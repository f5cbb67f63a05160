/*
 * Modeling rules for models whose type ID is RADIAL_MIND_MAP. They refuse copying in or out and
 * any symbol or model type change, and accept symbols and connections without checks. canRemove
 * constrains removal, and modifyRemovedContent then widens it to every topic hanging below a
 * removed one. Each answer is a fresh Result from ok or fail.
 */
package se.pelrabex.mt.mindmapping.laf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Consumer;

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
 * Mind map rules: no copying or type changes, the central topic cannot be removed,
 * and removing a topic also removes its subtopics.
 *
 */
public class MindMapRules implements ModelingRules {

	@Override
	public boolean applyTo(ModelType modelType) {
		return "RADIAL_MIND_MAP".equals(modelType.getID());
	}

	@Override
	public Result acceptMakingCopiesOf(MTCompleteModel model, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
		return fail("Cannot copy topics.");
	}

	@Override
	public Result acceptCopiesOf(MTCompleteModel model, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
		return fail("Cannot copy from mind-map");
	}

	@Override
	public Result canRemove(MTCompleteModel model, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
		// A vertex without out-edges is the central topic, and any selection containing it is
		// refused before edges are checked.
		if (vertices.stream().filter(v -> v.getOutEdges().isEmpty()).findAny().isPresent()) {
			return fail("Cannot remove central topic");
		} else if (edges.stream().filter(e -> !vertices.contains(e.getFrom())).findAny().isPresent()) {
			return fail("Cannot remove connections to remaining vertices");
		}
		return ok();
	}

	@Override
	public Result acceptSymbol(ModelType modelType, SymbolType symbolType) {
		return ok();
	}

	@Override
	public Result accept(MTCompleteModel model, MTSymbol symbol) {
		return ok();
	}

	@Override
	public Result acceptRelation(ModelType modelType, EdgeType edgeType) {
		return ok();
	}

	@Override
	public Result accept(MTCompleteModel model, EdgeType edgeType, MTCompleteVertex from, MTCompleteVertex to) {
		return ok();
	}

	@Override
	public Result acceptTypeChange(SymbolVariant newVariant, MTCompleteVertex toChangeVariantOf) {
		return fail("Cannot change type in mind-map");
	}

	@Override
	public Result acceptTypeChange(MTModelHeader model, ModelType newType) {
		return fail("Cannot convert mind-map");
	}

	@Override
	public void modifyRemovedContent(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
		// Iterates a copy because the callback adds to vertices during the walk; streaming the
		// live collection could throw ConcurrentModificationException. The passed collection must
		// support add.
		new ArrayList<>(vertices).stream()
				.flatMap(v -> v.getInEdges().stream())
				.map(MTCompleteEdge::getFrom)
				.forEach(v -> autoRemove(v, removed -> {
					// The contains check keeps vertices free of duplicates when a topic is already
					// selected or reached twice.
					if (!vertices.contains(removed)) {
						vertices.add(removed);
					}
				}));
	}
	
	private void autoRemove(MTCompleteVertex vertex, Consumer<MTCompleteVertex> onRemove) {
		// Depth-first walk along in-edges: it reports the vertex, then recurses into the source of
		// each in-edge. Example: if A has an in-edge from B and B one from C, B and C are added.
		onRemove.accept(vertex);
		vertex.getInEdges().forEach(e -> autoRemove(e.getFrom(), onRemove));
	}

	private Result fail(String message) {
		return new Result() {
			@Override
			public boolean isOk() {
				return false;
			}

			@Override
			public String getFailMessage() {
				return message;
			}
		};
	}

	private Result ok() {
		return new Result() {
			@Override
			public boolean isOk() {
				return true;
			}

			@Override
			public String getFailMessage() {
				return "";
			}
		};
	}
}
