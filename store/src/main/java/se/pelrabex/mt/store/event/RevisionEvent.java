package se.pelrabex.mt.store.event;

import java.util.Map;

/**
 * A revision operation made by another client, as relayed by RemoteEventHandler. Event ID 0 is a
 * lock of revisions, 1 the creation of new revisions.
 */
public interface RevisionEvent {

    int getEventID();

    /**
     * @return the IDs of the models in the operation, by UUID
     */
    Map<String, Long> getModelIDs();

    /**
     * @return the IDs of the symbols in the operation, by UUID
     */
    Map<String, Long> getSymbolIDs();

    Long getRepositoryID();

    Long getWorkspaceID();
}
