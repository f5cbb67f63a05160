/*
 * Corrects a font validation error on a symbol by setting the label font given at construction on
 * the error's vertex and saving it. The vertex is used as returned, with no expand call, and
 * performAction sets the flag that isCorrectionDone reports.
 */
package se.pelrabex.validator.ui.actions;

import java.awt.Font;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.validator.Babel;
import se.pelrabex.validator.errors.FontSymbolValidationError;
import se.pelrabex.validator.errors.ValidationError;

public class FontSymbolErrorAction extends AbstractErrorAction {
	private Font newFont;
	private boolean corrected = false;
	
	public FontSymbolErrorAction(Font newFont) {
		super(false);
		this.newFont = newFont;
	}

	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#performAction(se.pelrabex.validator.errors.ValidationError)
	 */
	public void performAction(ValidationError error) throws MTAccessException,
	MTRemoteChangeException {
		// Only FontSymbolValidationError is accepted; other error types throw ClassCastException.
		FontSymbolValidationError e = (FontSymbolValidationError) error;
		MTVertex vertex = e.getVertex();
		vertex.setLabelFont(newFont);
		vertex.save();
		// The flag is set only after save completes.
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
		return Babel.getInstance().getString("FontSymbolErrorAction.description");
	}
	
}
