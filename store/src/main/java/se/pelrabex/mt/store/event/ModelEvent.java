package se.pelrabex.mt.store.event;

/**
 * A change to a model made by another client, as relayed by RemoteEventHandler. Event ID 0 is a
 * removal.
 */
public interface ModelEvent {

    int getEventID();

    String getUUID();

    /**
     * @return the ID of the model's type
     */
    String getModelType();

    Long getRepositoryID();

    Long getWorkspaceID();
}
