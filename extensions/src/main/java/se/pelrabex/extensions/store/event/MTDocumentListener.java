package se.pelrabex.extensions.store.event;

import java.util.EventListener;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTRepository;

/**
 * Notified when documents of a repository are added, changed or removed.
 */
public interface MTDocumentListener extends EventListener {

    void documentAdded(MTDocument added, MTRepository repository);

    void documentRemoved(MTDocumentHeader removed, MTRepository repository);

    void documentChanged(DocumentChangeEvent change);
}
