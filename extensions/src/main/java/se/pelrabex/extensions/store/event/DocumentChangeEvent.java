package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTRepository;

public interface DocumentChangeEvent {
    MTRepository getRepsitory();

    MTDocumentHeader getSource();
}
