package se.pelrabex.extensions.store.event;

import java.util.EventListener;


import se.pelrabex.extensions.store.MTSubscriber;

/**
 * Notified when subscribers are added, changed or removed.
 */
public interface MTSubscriberListener extends EventListener {

    void subscriberAdded(MTSubscriber subscriber);

    void subscriberChanged(MTSubscriber subscriber);

    void subscriberRemoved(MTSubscriber subscriber);
}
