/*
 * Reports an invalid relation (edge) between two symbols in a model. It stays model-scoped for
 * revision locking by inheriting the base defaults. Text methods fill Babel patterns with the edge
 * title, its from and to symbol titles, the model title and the edge type name, which falls back
 * to the type ID for unknown edge types. setNewModel rebinds the edge by UUID after the model is
 * replaced.
 */
package se.pelrabex.validator.errors;

import java.util.Optional;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.validator.Babel;

public class RelationValidationError extends ValidationError {
	// The relation causing the error
	protected MTCompleteEdge edge;

	public RelationValidationError(MTWorkspace workspace, MTCompleteModel model, MTCompleteEdge edge) {
		super(workspace, model);
		this.edge = edge;
	}
	
	@Override
	public int getType() {
		return INVALID_RELATION;
	}

	public MTCompleteEdge getEdge() {
		return edge;
	}

	@Override
	public String toString() {
		return String.format(Babel.getInstance().getString("relationvalidationerror.tostring"), 
				super.toString(),
				getTypeName(edge.getType()), 
				edge.getFrom().getSymbol().getTitle(), 
				edge.getTo().getSymbol().getTitle());
	}

	@Override
	public String getShortDescription() {
		StringBuilder sb = new StringBuilder(getErrorType());
		sb.append(", \"").append(getEdge().getTitle()).append("\"");
		return sb.toString();
	}
	
	@Override
	public String getDescription() {
		// Five arguments in order: edge title, from title, to title, model title, type name; the
		// pattern decides which ones appear and where.
		return String.format(Babel.getInstance().getString("relationvalidationerror.description"),
				edge.getTitle(),
				edge.getFrom().getSymbol().getTitle(),
				edge.getTo().getSymbol().getTitle(),
				model.getTitle(),
				getTypeName(edge.getType()));
	}

	@Override
	public String getErrorType() {
		return Babel.getInstance().getString("relationvalidationerror.errortype");
	}

	@Override
	public void setNewModel(MTCompleteModel model) {
		super.setNewModel(model);
		// If no edge in the new model has the same UUID, the field keeps the old edge.
		Optional<MTCompleteEdge> newEdge = model.getEdges().stream()
				.filter(vertex -> vertex.getUUID().equals(edge.getUUID())).findFirst();
		newEdge.ifPresent(mtCompleteEdge -> edge = mtCompleteEdge);
	}
}
