package se.pelrabex.extensions.store.event;

import java.util.EventListener;


import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTRepository;

/**
 * Notified when attribute types of a repository are added, changed or removed.
 */
public interface MTAttributeTypeListener extends EventListener {

    void attributeTypeAdded(MTAttributeType type, MTRepository repository);

    void attributeTypeChanged(MTAttributeType type, MTRepository repository);

    void attributeTypeRemoved(MTAttributeType type, MTRepository repository);
}
