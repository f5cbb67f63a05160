package se.pelrabex.mt.rest;

/**
 * Service interface for REST document type API services.
 */
public interface DocumentTypeApiService {
    
    /**
     * All document types of one repository come back in a single JsonData.
     */
    JsonData getDocumentTypes(long repositoryId);
    
}
