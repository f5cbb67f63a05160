package se.pelrabex.mt.queries.storage;

import java.util.EventListener;

/**
 * Told when stored queries (lists) are saved, removed or reloaded.
 */
public interface QueryListener extends EventListener {

    /**
     * The set of stored queries changed as a whole and should be read again.
     */
    void queriesUpdated();

    void querySaved(StoredQuery query);

    void queryRemoved(StoredQuery query);
}
