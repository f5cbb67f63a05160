/*
 * Reports that a whole model has an invalid model type. It keeps the base class's model-scoped
 * defaults, so revision locking is checked on the model itself, and there is no element to rebind
 * in setNewModel. Text methods fill Babel patterns with the model title and a type name.
 */
package se.pelrabex.validator.errors;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.validator.Babel;

public class ModelTypeValidationError extends ValidationError {

    public ModelTypeValidationError(MTWorkspace workspace, MTCompleteModel model) {
        super(workspace, model);
    }

    @Override
    public int getType() {
        return INVALID_MODEL_TYPE;
    }

    @Override
    public String toString() {
        String s = Babel.getInstance().getString("modeltypevalidationerror.tostring");
        // getTypeName shows the raw type ID instead of a name when the model type is unknown.
        return String.format(
                s,
                super.toString(),
                getTypeName(model.getType()));
    }

    @Override
    public String getShortDescription() {
        StringBuilder sb = new StringBuilder(getErrorType());
        sb.append(", \"").append(getModel().getTitle()).append("\"");
        return sb.toString();
    }

    @Override
    public String getDescription() {
        String s = Babel.getInstance().getString("modeltypevalidationerror.description");
        return String.format(
                s,
                model.getTitle(),
                getTypeName(model.getType()));
    }

    @Override
    public String getErrorType() {
        return Babel.getInstance().getString("modeltypevalidationerror.errortype");
    }
}
