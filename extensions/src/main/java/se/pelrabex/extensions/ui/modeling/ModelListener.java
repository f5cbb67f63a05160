package se.pelrabex.extensions.ui.modeling;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.type.ModelType;

/**
 * Service told when a model of a supported type changes while it is edited.
 */
public interface ModelListener {

    boolean supportsModel(ModelType modelType);

    /**
     * @param valueAdjusting whether more changes of the same edit follow
     */
    void modelChanged(MTCompleteModel model, boolean valueAdjusting, MTRemoteChangeHandler errorHandler);
}
