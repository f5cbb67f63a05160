/*
 * Declares the calls a store makes when models of a workspace are added, changed or removed and
 * when a model revision is created, locked or changed. An implementer that needs only some of them
 * can extend MTModelStoreAdapter instead.
 */
package se.pelrabex.extensions.store.event;

import java.util.EventListener;


import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

/**
 * Notified when models of a workspace are added, changed or removed and when
 * their revisions change.
 */
public interface MTModelStoreListener extends EventListener {

    void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repository);

    /**
     * Unlike the other callbacks, this one gets a header and a ModelChangeEvent, with no workspace
     * or repository.
     */
    void modelChanged(MTModelHeader model, ModelChangeEvent event);

    /**
     * Only the UUID string and type are given, so a listener that keeps state per model must look
     * it up by that UUID.
     */
    void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repository);

    void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repository);

    void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repository);

    void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repository);
}
