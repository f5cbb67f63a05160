package se.pelrabex.mt.store.event;

import java.util.EventListener;
import java.util.Map;
import java.util.Set;

/**
 * Hears the changes that other clients make, through RemoteEventHandler.
 */
public interface RemoteChangeListener extends EventListener {

    void modelEvent(ModelEvent event);

    void revisionEvent(RevisionEvent event);

    /**
     * The revision of a model was changed.
     */
    default void revisionChangeEvent(long modelID, long repoID, long workspaceID) {
    }

    /**
     * The users holding a workflow role changed.
     *
     * @param modelUsers the user IDs by model ID
     * @param role the name of a WorkflowRoleListener.WorkflowRole
     */
    default void workflowRoleChangeEvent(Map<Long, Set<String>> modelUsers, String role) {
    }
}
