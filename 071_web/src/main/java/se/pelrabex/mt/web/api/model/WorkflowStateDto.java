/*
 * Mutable holder for a workflow-state change: an id and repository ID, a last-modified date, the
 * target state string, a message, a notify flag and last-modified dates keyed by object ID. It has
 * plain getters and setters with no validation.
 */
package se.pelrabex.mt.web.api.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A class to set the workflow state of a model.
 */
public class WorkflowStateDto {

    private long id;
    private long repositoryID;
    private Date lastModified;
    private String workflowState;
    private String message;
    /**
     * The map instance is created once and never replaced, so the getter always hands out this
     * same live map and callers' edits change the DTO.
     */
    private final Map<Long, Date> objectIDsToLastModified = new HashMap<>();
    private boolean notify;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRepositoryID() {
        return repositoryID;
    }

    public void setRepositoryID(long repositoryID) {
        this.repositoryID = repositoryID;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getWorkflowState() {
        return workflowState;
    }

    public void setWorkflowState(String workflowState) {
        this.workflowState = workflowState;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<Long, Date> getObjectIDsToLastModified() {
        return objectIDsToLastModified;
    }

    /**
     * Replaces contents by clearing, then copying entries: {3=d0, 4=d2} given {7=d1} becomes
     * {7=d1}. A null argument makes putAll throw NullPointerException after the clear has already
     * emptied the map.
     */
    public void setObjectIDsToLastModified(Map<Long, Date> objectIDsToLastModified) {
        this.objectIDsToLastModified.clear();
        this.objectIDsToLastModified.putAll(objectIDsToLastModified);
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    @Override
    public String toString() {
        return "WorkflowStateDto{" +
                "id=" + id +
                ", repositoryID=" + repositoryID +
                ", lastModified=" + lastModified +
                ", workflowState='" + workflowState + '\'' +
                ", message='" + message + '\'' +
                ", objectIDsToLastModified=" + objectIDsToLastModified +
                '}';
    }
}
