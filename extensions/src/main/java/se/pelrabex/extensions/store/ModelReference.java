package se.pelrabex.extensions.store;

import java.time.Duration;

import se.pelrabex.extensions.type.ModelType;

/**
 * A reference to a model of any repository on a server, holding what is shown
 * of it without loading the model. References sort by title, ignoring case.
 */
public interface ModelReference extends Comparable<ModelReference> {

    @Override
    default int compareTo(ModelReference other) {
        return getTitle().compareToIgnoreCase(other.getTitle());
    }

    long getID();

    String getPrefix();

    long getRepositoryID();

    String getRepositoryTitle();

    Integer getRevision();

    default Duration getTimeSinceStatusChange() {
        throw new UnsupportedOperationException();
    }

    String getTitle();

    ModelType getType();

    String getUUID();

    WorkflowState getWorkflowState();

    long getWorkspaceID();

    String getWorkspaceTitle();
}
