package se.pelrabex.mt.shell.modeling;

import java.util.EventListener;

/**
 * Told when the content of a {@link ModelingModel} changes.
 */
public interface ModelingModelListener extends EventListener {

    void languageChanged(ModelingModelEvent evt);

    void symbolTypesChanged(ModelingModelEvent evt);

    void edgeTypesChanged(ModelingModelEvent evt);

    void modelChanged(ModelingModelEvent evt);

    /**
     * The model, or a part of it given by the event's ID, is loaded.
     */
    void modelLoaded(ModelingModelEvent evt);

    void modelFailed(ModelingModelEvent evt);
}
