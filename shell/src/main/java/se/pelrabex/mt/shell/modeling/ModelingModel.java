package se.pelrabex.mt.shell.modeling;

import java.util.List;

import se.pelrabex.extensions.store.MTLayerType;

/**
 * The model shown in a modelling page, with the layer types that are shown and how opaque each is.
 */
public interface ModelingModel {

    void addModelingModelListener(ModelingModelListener listener);

    /**
     * @return the layer types of the model, in drawing order
     */
    List<MTLayerType> getLayerTypes();

    /**
     * Shows the layers of these types and hides the others.
     */
    void setVisibleLayerTypes(List<MTLayerType> layerTypes);

    /**
     * @param opacity from 0, transparent, to 1, opaque
     */
    void setLayerTypeOpacity(MTLayerType layerType, float opacity);
}
