/*
 * Resolves a symbol type error by giving the vertex's symbol a chosen symbol type or, when that
 * type is null, by removing the whole vertex. The constructor's null test sets the inherited
 * remove flag, and both performAction and getDescription branch on it. A performAction that
 * completes sets the flag behind isCorrectionDone.
 */
package se.pelrabex.validator.ui.actions;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.validator.Babel;
import se.pelrabex.validator.errors.SymbolTypeValidationError;
import se.pelrabex.validator.errors.ValidationError;

public class SymbolTypeErrorAction extends AbstractErrorAction {
	SymbolType symbolType;
	private boolean corrected = false;
	
	/**
	 * @param symbolType null removes the symbol
	 */
	public SymbolTypeErrorAction(SymbolType symbolType) {
		super(symbolType == null);
		this.symbolType = symbolType;
	}
	
	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#performAction(se.pelrabex.validator.errors.ValidationError)
	 */
	public void performAction(ValidationError error) throws MTAccessException,
		MTRemoteChangeException {
		MTCompleteVertex vertex = ((SymbolTypeValidationError) error).getVertex();
		// The symbol is fetched before the branch, so it is looked up even when the vertex is
		// about to be removed.
		MTCompleteSymbol symbol = ((SymbolTypeValidationError) error).getVertex().getSymbol();
		if (remove) {
			// Removal acts on the whole vertex, not on the symbol alone.
			vertex.remove();
		} else {
			// Only the symbol is changed and saved; the vertex itself is not saved.
			symbol.setType(symbolType);
			symbol.save();
		}
		corrected = true;
	}

	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#isCorrectionDone()
	 */
	public boolean isCorrectionDone() {
		return corrected;
	}

	/**
	 * @see se.pelrabex.validator.ui.actions.AbstractErrorAction#getDescription()
	 */
	@Override
	public String getDescription() {
		if (!remove) {
			// Fills the changeToX text with the new type's name; symbolType is non-null here
			// because remove is false.
			return String.format(Babel.getInstance().getString("AbstractErrorAction.changeToX"), symbolType.getName());
		} else {
			return super.getDescription();
		}
	}
	
}
