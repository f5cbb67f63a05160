/*
 * Base for every validation error: it holds the workspace and model an error was found in and
 * defines the text, type code and scope contract that subclasses fill in. By default an error is
 * model-scoped, so isRevisionLocked asks the model; subclasses override getLockedDataObject and
 * isModel to narrow the scope. setNewModel replaces the model reference, and subclasses extend it
 * to rebind their own element. The getTypeName helpers give a readable type name, or the raw ID
 * for unknown types.
 */
package se.pelrabex.validator.errors;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.validator.Babel;

public abstract class ValidationError {
	/**
	 * Type codes returned by the subclasses' getType; each shown subclass returns a different one.
	 */
	public static final int INVALID_MODEL_TYPE = 0;
	public static final int INVALID_SYMBOL_TYPE = 1;
	public static final int INVALID_SYMBOL_SIZE = 2;
	public static final int INVALID_RELATION = 3;
	public static final int MISSING_REF_ID = 4;
	public static final int INVALID_SYMBOL_FONT = 5;
	public static final int INVALID_RELATION_FONT = 6;
	protected MTWorkspace workspace;
	protected MTCompleteModel model;

	public ValidationError(MTWorkspace workspace, MTCompleteModel model) {
		this.workspace = workspace;
		this.model = model;
	}

	/**
	 * @return short description of the error
	 */
	public abstract String getShortDescription();

	/**
	 * @return long description of the error
	 */
	public abstract String getDescription();

	public abstract String getErrorType();

	public abstract int getType();

	public MTDataObject getLockedDataObject() {
		return model;
	}

	public boolean isModel() {
		return true;
	}

	public MTWorkspace getWorkspace() {
		return workspace;
	}

	public MTCompleteModel getModel() {
		return model;
	}

	/**
	 * Check if the data object this error refers to is revision locked.
	 * @return <code>true</code> when the data object of this error is revision locked.
	 */
	public boolean isRevisionLocked() {
		// Dispatches through getLockedDataObject, so subclasses change whose lock is checked
		// without overriding this method.
		return getLockedDataObject().isRevisionLocked();
	}

	/**
	 * @param model The new instance for this model.
	 */
	public void setNewModel(MTCompleteModel model) {
		this.model = model;
	}
	
	@Override
	public String toString() {
		String s = Babel.getInstance().getString("validationerror.tostring");
		// The pattern gets the workspace title then the model title; several subclasses pass this
		// result as the first argument of their own patterns.
		return String.format(s, workspace.getTitle(), model.getTitle());
	}

	protected String getTypeName(EdgeType edgeType) {
		// Unknown types are recognised only by exact simple class name, so a class with another
		// name takes the getName branch.
		if(edgeType.getClass().getSimpleName().equals("UnknownEdgeType")){
			return edgeType.getID();
		} else {
			return edgeType.getName();
		}
	}
	
	protected String getTypeName(SymbolType symbolType){
		if(symbolType.getClass().getSimpleName().equals("UnknownSymbolType")){
			return symbolType.getID();
		} else {
			return symbolType.getName();
		}		
	}
	
	protected String getTypeName(ModelType modelType) {
		if(modelType.getClass().getSimpleName().equals("UnknownModelType")){
			return modelType.getID();
		} else {
			return modelType.getName();
		}
	}
}
