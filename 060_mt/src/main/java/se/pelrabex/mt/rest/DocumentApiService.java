package se.pelrabex.mt.rest;

/**
 * Service interface for REST document API services.
 */
public interface DocumentApiService {
    
    /**
     * revision is boxed and so may be null, as in getDocuments.
     */
    JsonData getDocument(long repositoryId, String docType, String uuid, Long revision);
    
    /**
     * Retrieves a list of documents of a given type.
     * 
     * @param repositoryId the repository
     * @param docType the document type
     * @param revision a revision number to get a filtered list at a given time
     * in the repository history or null to get a filtered list of documents at
     * the current repository time
     * @param offset the list offset or null if no offset is to be used
     * @param limit the maximum number of elements to retrieve or null if no
     * limit is to be applied
     * @return a JsonData instance containing the requested list
     */
    JsonData getDocuments(long repositoryId, String docType, Long revision, Integer offset, Integer limit);
    
    /**
     * revision is boxed like the other document methods and may be null.
     */
    JsonData getDocumentUsages(long repositoryId, Long revision);
    
}
