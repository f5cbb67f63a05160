/*
 * Reports a missing reference ID either on the model itself or on one symbol in it, depending on
 * which constructor built it. The symbol field decides the scope: null means model-scoped.
 * isModel, getLockedDataObject and every text method branch on it to pick either the model or the
 * symbol Babel keys and titles. setNewModel rebinds the symbol by UUID only in the symbol case.
 */
package se.pelrabex.validator.errors;

import java.util.Optional;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.validator.Babel;

public class ReferenceIDValidationError extends ValidationError {
	// The symbol causing the error. Null when the error concerns the model.
	private MTCompleteSymbol symbol;
	
	public ReferenceIDValidationError(MTWorkspace workSpace, MTCompleteModel model) {
		super(workSpace, model);
	}

	public ReferenceIDValidationError(MTWorkspace workSpace, MTCompleteModel model, MTCompleteSymbol symbol) {
		// Delegates to the two-argument constructor first; passing a null symbol here gives the
		// same model-scoped error as that constructor.
		this(workSpace, model);
		this.symbol = symbol;
	}
	
	@Override
	public int getType() {
		return MISSING_REF_ID;
	}

	public MTCompleteSymbol getSymbol() {
		return symbol;
	}

	@Override
	public boolean isModel() {
		return symbol == null;
	}

	@Override
	public MTDataObject getLockedDataObject() {
		// Revision locking is then checked on the symbol when present, otherwise on the model.
		return symbol != null ? symbol: model;
	}

	/**
	 * Always the inverse of isModel.
	 */
	public boolean isSymbol() {
		return symbol != null;
	}

	@Override
	public String toString() {
		if(isModel()) {
			return String.format(Babel.getInstance().getString("referenceidvalidationerror.modelToString"), 
					getModel().getTitle());
		} else {
			return String.format(Babel.getInstance().getString("referenceidvalidationerror.symbolToString"), 
					getSymbol().getTitle());
		}
	}

	@Override
	public String getShortDescription() {
		return getErrorType() + ", \"" + (isModel() ? getModel().getTitle() : getSymbol().getTitle()) + "\"";
	}
	
	@Override
	public String getDescription() {
		if(isModel()) {
			return String.format(Babel.getInstance().getString("referenceidvalidationerror.modelDescription"), getModel().getTitle());
		} else {
			// The symbol pattern takes two arguments, symbol title then model title, while the
			// model pattern takes only the model title.
			return String.format(Babel.getInstance().getString("referenceidvalidationerror.symbolDescription"),
					getSymbol().getTitle(), getModel().getTitle());
		}
	}

	@Override
	public String getErrorType() {
		if(isModel()) {
			return Babel.getInstance().getString("referenceidvalidationerror.modelErrortype");
		} else {
			return Babel.getInstance().getString("referenceidvalidationerror.symbolErrortype");
		}
	}

	@Override
	public void setNewModel(MTCompleteModel model) {
		super.setNewModel(model);
		// Skipped for model-scoped errors because symbol is null there and the filter would
		// dereference it.
		if(!isModel()){
			Optional<MTCompleteSymbol> newSymbol = model.getSymbols().stream()
					.filter(vertex -> vertex.getUUID().equals(symbol.getUUID())).findFirst();
			newSymbol.ifPresent(mtCompleteSymbol -> symbol = mtCompleteSymbol);
		}
	}
}
