package se.pelrabex.extensions.store;

/**
 * The revision of a model or symbol.
 */
public interface MTRevisionInfo {

    long getID();

    Integer getParentRevision();

    int getRevision();

    WorkflowState getWorkflowState();

    default boolean isFirst() {
        return getRevision() == 1;
    }

    boolean isLocked();
}
