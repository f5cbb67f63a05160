package se.pelrabex.mt.rest;

/**
 * Service interface for REST object API services.
 */
public interface ObjectApiService {
    
    /**
     * The second id is named modelId. revision is boxed and may be null, as in getObjects.
     */
    JsonData getObject(long repositoryId, long modelId, String docType, Long revision);
    
    /**
     * Retrieves a list of objects.
     * 
     * @param repositoryId the repository
     * @param type the type
     * @param revision the revision number to get the filtered list for a given
     * point in time in the repository history or null to get the filtered list
     * at the current repository time
     * @param offset the list offset or null if no offset is to be used
     * @param limit the maximum number of elements to retrieve or null if no
     * limit is to be applied
     * @return the result as JsonData instance
     */
    JsonData getObjects(long repositoryId, String type, Long revision, Integer offset, Integer limit);
    
}
