package se.pelrabex.extensions.store;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Told when a queued save or remove fails, because another user changed or
 * locked the object, or for another reason.
 */
@FunctionalInterface
public interface MTRemoteChangeHandler {

    void remoteChangeException(MTRemoteChangeException exception);

    /**
     * Any other failure. By default it is logged.
     */
    default void unknownError(Throwable error) {
        Logger.getLogger(MTRemoteChangeHandler.class.getName()).log(Level.SEVERE, "Queued store operation failed", error);
    }
}
