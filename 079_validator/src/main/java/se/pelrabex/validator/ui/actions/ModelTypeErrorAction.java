/*
 * Resolves a model type error by changing the model to a chosen type or, when that type is null,
 * by removing the model. The constructor's null test sets the inherited remove flag, and both
 * performAction and getDescription branch on it.
 */
package se.pelrabex.validator.ui.actions;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.validator.Babel;
import se.pelrabex.validator.errors.ValidationError;

public class ModelTypeErrorAction extends AbstractErrorAction {
	ModelType modelType;
	private boolean corrected = false;
	
	/**
	 * @param modelType null removes the model
	 */
	public ModelTypeErrorAction(ModelType modelType) {
		super(modelType == null);
		this.modelType = modelType;
	}
	
	/**
	 * @see se.pelrabex.validator.ui.actions.ErrorAction#performAction(se.pelrabex.validator.errors.ValidationError)
	 */
	public void performAction(ValidationError error) throws MTAccessException,
		MTRemoteChangeException {
		MTCompleteModel model = error.getModel();
		if (remove) {
			// Removal is not followed by save, but the flag below is still set.
			model.remove();
		} else {
			model.setType(modelType);
			model.save();
		}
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
		if (!remove) {
			// The type name is inserted into the changeToX text; modelType is non-null here
			// because remove is false only when a type was given.
			return String.format(Babel.getInstance().getString("AbstractErrorAction.changeToX"),
					modelType.getName());
		} else {
			return super.getDescription();
		}
	}
}
