/*
 * Lets the user correct a reference-ID validation error by typing a new alternative ID, which is
 * then written to the model or symbol that the error points at. collectCorrectionInfo must run
 * first and return true, because it is the only place newAltID is set. performAction then stores
 * the ID and sets the flag that isCorrectionDone reports.
 */
package se.pelrabex.validator.ui.actions;

import javax.swing.JOptionPane;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.validator.Babel;
import se.pelrabex.validator.errors.ReferenceIDValidationError;
import se.pelrabex.validator.errors.ValidationError;

public class AltIDErrorAction extends AbstractErrorAction {
	private String newAltID;
	private boolean corrected = false;
	
	public AltIDErrorAction() {
		super(false);
	}

	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#performAction(se.pelrabex.validator.errors.ValidationError)
	 */
	public void performAction(ValidationError error) throws MTAccessException,
		MTRemoteChangeException {
		// The cast requires a ReferenceIDValidationError, so any other error type throws
		// ClassCastException before anything is saved.
		ReferenceIDValidationError e = (ReferenceIDValidationError) error;
		if (e.isModel()) {
			MTModel model = e.getModel().expand();
			model.setReferenceID(newAltID);
			model.save();
		} else {
			MTSymbol symbol = e.getSymbol().expand();
			symbol.setReferenceID(newAltID);
			symbol.save();
		}
		// This line is reached only if save returns without an exception, so a store failure
		// leaves isCorrectionDone false.
		corrected = true;
	}

	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#isCorrectionDone()
	 */
	public boolean isCorrectionDone() {
		return corrected;
	}
	
	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#collectCorrectionInfo()
	 */
	public boolean collectCorrectionInfo() {
		String s = JOptionPane.showInputDialog(Babel.getInstance().getString("AltIDErrorAction.description"));
		// A cancelled dialog gives null and blank input is rejected, so false means there is
		// nothing to apply; for input "  A12 " the stored ID is "A12".
		if (s != null && !s.trim().isEmpty()) {
			newAltID = s.trim();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getDescription() {
		return Babel.getInstance().getString("AltIDErrorAction.description");
	}
	
}
