package se.pelrabex.mt.rest;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;

/**
 * Service interface for REST model API services.
 */
public interface ModelApiService {
    
    /**
     * Unlike getModels, this takes a docType together with the model id. revision is boxed and may
     * be null.
     */
    JsonData getModel(long repositoryId, long modelId, String docType, Long revision);
    
    /**
     * Retrieves a list of models managed by a repository.
     * 
     * @param repositoryId the repository
     * @param modelType the model type
     * @param revision the revision number to get the filtered list for a given
     * point in time in the repository history or null to get the filtered list
     * at the current repository time
     * @param offset the list offset or null if no offset is to be used
     * @param limit the maximum number of elements to retrieve or null if no
     * limit is to be applied
     * @return the result as JsonData instance
     */
    JsonData getModels(long repositoryId, String modelType, Long revision, Integer offset, Integer limit);
    

    /**
     * Replaces the workflow roles of a model: user id to the role names (MAINTAINER, REVIEWER,
     * APPROVER) the user holds.
     */
    void setWorkflowRoles(long modelId, Map<String, Collection<String>> userToRoles);

    /**
     * Moves a model to a new workflow state, checking the dates against concurrent changes.
     */
    void updateWorkflowState(long repositoryID, long modelID, String newState, String message,
            Date modelLastModified, Map<Long, Date> objectIDsToLastModified, boolean notify)
            throws LockException, OutOfDateException;
}
