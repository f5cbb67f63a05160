package se.pelrabex.mt.store.event;

import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.event.DocumentChangeEvent;

/**
 * A saved change to a document. The changes map holds, by field number, the fields the save
 * changed.
 */
public class DocumentChangeEventImpl implements DocumentChangeEvent {

    private final MTRepository repository;
    private final MTDocumentHeader document;
    private final Map<Integer, Boolean> changes;

    /**
     * The changes map is copied, so the caller may clear its own map afterwards.
     */
    public DocumentChangeEventImpl(MTRepository repository, MTDocumentHeader document,
            Map<Integer, Boolean> changes) {
        this.repository = repository;
        this.document = document;
        this.changes = new HashMap<>(changes);
    }

    @Override
    public MTRepository getRepsitory() {
        return repository;
    }

    @Override
    public MTDocumentHeader getSource() {
        return document;
    }

    @Override
    public String toString() {
        return "DocumentChangeEvent[" + (document == null ? null : document.getUUID()) + ", " + changes.keySet() + "]";
    }
}
