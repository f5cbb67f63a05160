package se.pelrabex.extensions.store.event;

import java.util.EventListener;


import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRepository;

/**
 * Notified when lists of a repository are added, changed or removed.
 */
public interface MTListListener extends EventListener {

    void listAdded(MTList list, MTRepository repository);

    void listChanged(MTList list, ListChangeEvent evt);

    void listRemoved(MTList list, MTRepository repository);
}
