package se.pelrabex.extensions.store;

import java.time.Duration;
import se.pelrabex.extensions.type.ModelType;

public interface ModelReference {
    int compareTo(ModelReference m);

    long getID();

    String getPrefix();

    long getRepositoryID();

    String getRepositoryTitle();

    Integer getRevision();

    Duration getTimeSinceStatusChange();

    String getTitle();

    ModelType getType();

    String getUUID();

    WorkflowState getWorkflowState();

    long getWorkspaceID();

    String getWorkspaceTitle();
}
