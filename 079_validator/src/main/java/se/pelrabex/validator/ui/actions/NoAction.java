/*
 * Stands for leaving a validation error untouched: performAction does nothing, and the action
 * reports neither a correction nor a removal. collectCorrectionInfo returns true, so choosing this
 * action needs no further input.
 */
package se.pelrabex.validator.ui.actions;

import se.pelrabex.validator.Babel;
import se.pelrabex.validator.errors.ValidationError;

/**
 * Leave the data as it is
 */
public class NoAction implements ErrorAction {
	
	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#getDescription()
	 */
	public String getDescription() {
		return Babel.getInstance().getString("NoAction.description");
	}
	
	@Override
	public String toString() {
		// Makes the action show its localized description when it is converted to a string.
		return getDescription();
	}
	
	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#performAction(se.pelrabex.validator.errors.ValidationError)
	 */
	public void performAction(ValidationError error) {
	}

	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#isCorrectionDone()
	 */
	public boolean isCorrectionDone() {
		// Returns false because no data is ever changed.
		return false;
	}

	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#isRemove()
	 */
	public boolean isRemove() {
		return false;
	}
	
	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#collectCorrectionInfo()
	 */
	public boolean collectCorrectionInfo() {
		return true;
	}
}
