package se.pelrabex.extensions.store.event;

import java.util.EventListener;
import java.util.Map;
import java.util.Set;

/**
 * Notified when the subscribers of models change.
 */
public interface SubscriberListener extends EventListener {

    /**
     * @param modelSubscribers the subscriber IDs per model ID
     */
    void subscribersChanged(Map<Long, Set<String>> modelSubscribers);
}
