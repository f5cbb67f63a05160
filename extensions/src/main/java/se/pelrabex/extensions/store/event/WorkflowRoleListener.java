package se.pelrabex.extensions.store.event;

import java.util.EventListener;
import java.util.Map;
import java.util.Set;

/**
 * Notified when the users holding a workflow role on models change.
 */
public interface WorkflowRoleListener extends EventListener {

    /**
     * The workflow roles a user can hold on a model.
     */
    public enum WorkflowRole {
        MAINTAINER,
        REVIEWER,
        APPROVER
    }

    /**
     * @param modelUsers the user IDs holding the role, per model ID
     */
    void workflowRoleChanged(Map<Long, Set<String>> modelUsers, WorkflowRole role);
}
