package se.pelrabex.mt.rest;

/**
 * Service interface for REST layer API services.
 */
public interface LayerApiService {
    
    /**
     * Unlike getLayers, this takes a primitive layer id, which cannot be null.
     */
    JsonData getLayer(long repositoryId, long layerId);
    
    JsonData getLayers(long repositoryId);
    
}
