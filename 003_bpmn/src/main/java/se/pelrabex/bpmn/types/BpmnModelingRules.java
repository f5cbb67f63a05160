/*
 * Decides which edits are allowed in BPMN models. All symbol checks end in acceptSymbol, which
 * rejects a symbol type only when its defining extension is the core one, the model's type ID is
 * BPMN_MODEL, and the type is missing from the set given to setBpmnCoreSymbols. Removals, outgoing
 * copies and every relation are accepted, and changing a model's type is always refused.
 */
package se.pelrabex.bpmn.types;

import java.util.Collection;
import java.util.HashSet;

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

public class BpmnModelingRules implements ModelingRules
{

	/**
	 * Starts empty, so until setBpmnCoreSymbols is called every core symbol type is rejected in
	 * BPMN models.
	 */
	private Collection<SymbolType> bpmnCoreSymbols = new HashSet<>();

	private static final Result OK = new Result()
	{
		@Override
		public boolean isOk()
		{
			return true;
		}

		@Override
		public String getFailMessage()
		{
			return "";
		}
	};

	private static final Result INVALID_CORE_TYPE = new Result()
	{
		@Override
		public boolean isOk()
		{
			return false;
		}

		@Override
		public String getFailMessage()
		{
			return "This type is not allowed in information models";
		}

	};

	private static final Result INVALID_MODEL_TYPE = new Result()
	{
		@Override
		public boolean isOk()
		{
			return false;
		}

		@Override
		public String getFailMessage()
		{
			return "Cannot change to this model type";
		}

	};


	public BpmnModelingRules()
	{
		// Nothing to do
	}


	/**
	 * Keeps the caller's collection itself rather than a copy, so later changes to it affect the
	 * checks.
	 */
	public void setBpmnCoreSymbols(Collection<SymbolType> symbols)
	{
		this.bpmnCoreSymbols = symbols;
	}

	@Override
	public boolean applyTo(ModelType modelType)
	{
		// Matches by ID string, so any model type reporting BPMN_MODEL is covered, not only
		// BPMNModel instances.
		return BPMNModel.ID.equals(modelType.getID());
	}

	@Override
	public Result canRemove(MTCompleteModel model, Collection<MTCompleteVertex> vertices,
			Collection<MTCompleteEdge> edge)
	{
		return OK;
	}

	@Override
	public Result acceptMakingCopiesOf(MTCompleteModel model, Collection<MTCompleteVertex> vertices,
			Collection<MTCompleteEdge> edges)
	{
		// Allow partial copy
		return OK;
	}

	@Override
	public Result acceptCopiesOf(MTCompleteModel model, Collection<MTCompleteVertex> vertices,
			Collection<MTCompleteEdge> edges)
	{
		// Not all diagram items can be copied to a BPMN Model
		for (MTCompleteVertex vertex : vertices)
		{
			// Vertices are checked before edges, and the first failure is returned at once without
			// checking the rest; empty collections give OK.
			Result r = accept(model, vertex.getSymbol());
			if (!r.isOk())
				return r;
		}
		for (MTCompleteEdge edge : edges)
		{
			Result r = accept(model, edge.getType(), edge.getFrom(), edge.getTo());
			if (!r.isOk())
				return r;
		}
		return OK;
	}

	@Override
	public Result acceptSymbol(ModelType modelType, SymbolType symbolType)
	{
		// Example: a core type absent from bpmnCoreSymbols gives INVALID_CORE_TYPE in a BPMN_MODEL
		// model but OK in any other model type, and non-core types always pass.
		if(isCoreType(symbolType) && BPMNModel.ID.equals(modelType.getID()) && !this.bpmnCoreSymbols.contains(symbolType))
		{
			return INVALID_CORE_TYPE ;
		}
		return OK;
	}

	@Override
	public Result accept(MTCompleteModel model, MTSymbol symbol)
	{
		return acceptSymbol(model.getType(), symbol.getType());
	}

	@Override
	public Result acceptTypeChange(SymbolVariant newVariant, MTCompleteVertex toChangeTypeOf)
	{
		// The new variant's type is checked against the model the vertex already belongs to.
		return acceptSymbol(toChangeTypeOf.getModel().getType(), newVariant.getType());
	}

	@Override
	public Result acceptRelation(ModelType modelType, EdgeType edgeType)
	{
		// Everything will be allowed
		return OK;
	}

	@Override
	public Result accept(MTCompleteModel model, EdgeType edgeType,
			MTCompleteVertex fromVertex, MTCompleteVertex toVertex)
	{
		// The end vertices play no part; the result depends only on the model type and edge type.
		return acceptRelation(model.getType(), edgeType);
	}

	@Override
	public Result acceptTypeChange(MTModelHeader model, ModelType newType)
	{
		return INVALID_MODEL_TYPE;
	}


	/**
	 * Checks whether the symbol type is defined by the core extension.
	 *
	 * @param type The symbol type to check.
	 * @return {@code true} if the type's defining extension has the core extension's UUID.
	 */
	private boolean isCoreType(SymbolType type)
	{
		return "f81e0670-082e-11e0-81e0-0800200c9a66".equals(
				type.definedBy().getUUID().toString().toLowerCase());
	}
}
