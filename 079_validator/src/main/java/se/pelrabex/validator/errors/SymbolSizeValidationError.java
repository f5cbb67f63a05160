/*
 * Reports a symbol occurrence (vertex) whose size is invalid. Unlike the type and font symbol
 * errors, it keeps the base class's model-scoped isModel and revision-lock target. Text methods
 * fill Babel patterns with the symbol title and the model title. setNewModel rebinds the vertex by
 * UUID when the model instance changes, keeping the old one if no match exists.
 */
package se.pelrabex.validator.errors;

import java.util.Optional;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.validator.Babel;

public class SymbolSizeValidationError extends ValidationError {

	// The symbol causing the error
	protected MTCompleteVertex vertex;

	public SymbolSizeValidationError(MTWorkspace workspace, MTCompleteModel model,
			MTCompleteVertex vertex) {
		super(workspace, model);
		this.vertex = vertex;
	}

	@Override
	public int getType() {
		return INVALID_SYMBOL_SIZE;
	}

	public MTCompleteVertex getVertex() {
		return vertex;
	}

	@Override
	public String toString() {
		return String.format(Babel.getInstance().getString("symbolsizevalidationerror.tostring"), 
				super.toString(),
				getVertex().getSymbol().getTitle());
	}

	@Override
	public String getShortDescription() {
		StringBuilder sb = new StringBuilder(getErrorType());
		sb.append(", \"").append(getVertex().getSymbol().getTitle()).append("\"");
		return sb.toString();
	}
	
	@Override
	public String getDescription() {
		return String.format(Babel.getInstance().getString("symbolsizevalidationerror.description"), 
				getVertex().getSymbol().getTitle(), 
				model.getTitle());
	}

	@Override
	public String getErrorType() {
		return Babel.getInstance().getString("symbolsizevalidationerror.errortype");
	}

	@Override
	public void setNewModel(MTCompleteModel model) {
		super.setNewModel(model);
		Optional<MTCompleteVertex> newVertex = model.getVertices().stream()
				.filter(vertex -> vertex.getUUID().equals(this.vertex.getUUID())).findFirst();
		newVertex.ifPresent(mtCompleteVertex -> vertex = mtCompleteVertex);
	}
}
