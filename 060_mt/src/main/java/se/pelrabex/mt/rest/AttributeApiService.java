package se.pelrabex.mt.rest;

/**
 * Service interface for REST attribute API services.
 */
public interface AttributeApiService {
    
    /**
     * Both ids are primitive, so neither can be null.
     */
    JsonData getAttribute(long repositoryId, long attribute);
    
    JsonData getAttributes(long repositoryId);
}
