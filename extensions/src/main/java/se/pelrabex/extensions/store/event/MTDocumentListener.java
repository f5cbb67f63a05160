package se.pelrabex.extensions.store.event;

import java.util.EventListener;


import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTRepository;

/**
 * Notified when documents of a repository are added, changed or removed.
 */
public interface MTDocumentListener extends EventListener {

    /**
     * A document was added. Listeners that only need the header override
     * {@link #documentAdded(MTDocumentHeader, MTRepository)} instead.
     */
    default void documentAdded(MTDocument added, MTRepository repository) {
        documentAdded((MTDocumentHeader) added, repository);
    }

    default void documentAdded(MTDocumentHeader added, MTRepository repository) {
    }

    void documentRemoved(MTDocumentHeader removed, MTRepository repository);

    void documentChanged(DocumentChangeEvent change);
}
