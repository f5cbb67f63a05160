package se.pelrabex.extensions.store;

/**
 * A stored object whose changes are recorded in a history.
 */
public interface MTHistoryEnabled {

    long getID();

    String getUUID();

    MTHistory getHistory();
}
