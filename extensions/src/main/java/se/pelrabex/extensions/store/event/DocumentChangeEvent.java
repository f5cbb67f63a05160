package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTRepository;

/**
 * Describes a change of a document.
 */
public interface DocumentChangeEvent {

    MTRepository getRepsitory();

    MTDocumentHeader getSource();
}
