package se.pelrabex.extensions.store.event;

import java.util.EventListener;


import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTVariable;

/**
 * Notified when variables of a repository are added, changed or removed.
 */
public interface MTVariableListener extends EventListener {

    void variableAdded(MTVariable added, MTRepository repository);

    void variableChanged(MTVariable changed, MTRepository repository);

    void variableRemoved(MTVariable removed, MTRepository repository);
}
