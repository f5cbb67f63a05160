/*
 * Corrects a font validation error on a relation by giving the error's edge the label font chosen
 * at construction and saving it. performAction sets the flag that isCorrectionDone reports, and
 * the inherited collectCorrectionInfo returns true without asking the user anything.
 */
package se.pelrabex.validator.ui.actions;

import java.awt.Font;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.validator.Babel;
import se.pelrabex.validator.errors.FontRelationValidationError;
import se.pelrabex.validator.errors.ValidationError;

public class FontRelationErrorAction extends AbstractErrorAction {
	private Font newFont;
	private boolean corrected = false;
	
	public FontRelationErrorAction(Font newFont) {
		super(false);
		this.newFont = newFont;
	}

	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#performAction(se.pelrabex.validator.errors.ValidationError)
	 */
	public void performAction(ValidationError error) throws MTAccessException,
	MTRemoteChangeException {
		// Only FontRelationValidationError is accepted; other error types throw
		// ClassCastException.
		FontRelationValidationError e = (FontRelationValidationError) error;
		MTEdge edge = e.getEdge().expand();
		edge.setLabelFont(newFont);
		edge.save();
		// This line is reached only if save does not throw.
		corrected = true;
	}

	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#isCorrectionDone()
	 */
	public boolean isCorrectionDone() {
		return corrected;
	}

	@Override
	public String getDescription() {
		return Babel.getInstance().getString("FontRelationErrorAction.description");
	}
	
}
