package se.pelrabex.extensions.live;

import java.util.UUID;

/**
 * A server-side extension of Live publications, found as a service of the repository's plug-ins.
 */
public interface LiveViewExtension {

    /**
     * @return the ID of the plug-in providing the extension; its plug-in data is stored under it
     */
    UUID providerId();

    /**
     * Told when a Live publication the extension takes part in was published again.
     *
     * @param triggeredByUser whether a user asked for the run
     */
    default void publicationUpdated(LiveViewSnapshot snapshot, boolean triggeredByUser) {
    }
}
