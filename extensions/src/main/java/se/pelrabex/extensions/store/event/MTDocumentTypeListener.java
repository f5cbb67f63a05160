package se.pelrabex.extensions.store.event;

import java.util.EventListener;


import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTRepository;

/**
 * Notified when document types of a repository are added or removed.
 */
public interface MTDocumentTypeListener extends EventListener {

    void documentTypeAdded(MTDocumentType added, MTRepository repository);

    void documentTypeRemoved(MTDocumentType removed, MTRepository repository);
}
