package se.pelrabex.mt.rest;

/**
 * Service interface for REST image API services.
 */
public interface ImageApiService {
    
    /**
     * The image is addressed by a string key, not a numeric id.
     */
    JsonData getImage(long repositoryId, String image);
    
}
