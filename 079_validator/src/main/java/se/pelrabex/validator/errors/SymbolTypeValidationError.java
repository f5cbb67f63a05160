/*
 * Reports a symbol occurrence (vertex) whose symbol type is invalid. It is symbol-scoped: revision
 * locking is checked on the vertex's symbol and isModel is false. Text methods fill Babel patterns
 * with the symbol title, the model title and the vertex's type name, shown as its ID when the type
 * is unknown. setNewModel rebinds the vertex by UUID after the model is replaced.
 */
package se.pelrabex.validator.errors;

import java.util.Optional;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.validator.Babel;

public class SymbolTypeValidationError extends ValidationError {

	// The symbol causing the error
	protected MTCompleteVertex vertex;

	public SymbolTypeValidationError(MTWorkspace workspace, MTCompleteModel model, MTCompleteVertex vertex) {
		super(workspace,model);
		this.vertex = vertex;
	}

	@Override
	public MTDataObject getLockedDataObject() {
		return vertex.getSymbol();
	}

	@Override
	public boolean isModel() {
		return false;
	}

	@Override
	public int getType() {
		return INVALID_SYMBOL_TYPE;
	}

	public MTCompleteVertex getVertex() {
		return vertex;
	}

	@Override
	public String toString() {
		// The type name is taken from the vertex, not from its symbol.
		return String.format(Babel.getInstance().getString("symboltypevalidationerror.tostring"), 
				super.toString(),
				getVertex().getSymbol().getTitle(), 
				getTypeName(getVertex().getType()));
	}

	@Override
	public String getShortDescription() {
		StringBuilder sb = new StringBuilder(getErrorType());
		sb.append(", \"").append(getVertex().getSymbol().getTitle()).append("\"");
		return sb.toString();
	}
	
	@Override
	public String getDescription() {
		return String.format(Babel.getInstance().getString("symboltypevalidationerror.description"),
				getVertex().getSymbol().getTitle(), 
				model.getTitle(), 
				getTypeName(getVertex().getType()));
	}

	@Override
	public String getErrorType() {
		return Babel.getInstance().getString("symboltypevalidationerror.errortype");
	}

	@Override
	public void setNewModel(MTCompleteModel model) {
		super.setNewModel(model);
		// Matching by UUID lets the error follow the same vertex into a fresh model instance; with
		// no match the old vertex is kept.
		Optional<MTCompleteVertex> newVertex = model.getVertices().stream()
				.filter(vertex -> vertex.getUUID().equals(this.vertex.getUUID())).findFirst();
		newVertex.ifPresent(mtCompleteVertex -> vertex = mtCompleteVertex);
	}
}
