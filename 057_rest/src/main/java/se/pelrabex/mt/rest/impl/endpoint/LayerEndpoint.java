package se.pelrabex.mt.rest.impl.endpoint;

/**
 * Declares the reads of one layer of a model by id and of all its layers.
 */
public interface LayerEndpoint {
    JsonData getLayer(long modelId, long layerId);

    JsonData getLayers(long modelId);
}
