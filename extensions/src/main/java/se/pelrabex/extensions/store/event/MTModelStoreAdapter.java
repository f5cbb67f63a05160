/*
 * Gives each of the six MTModelStoreListener callbacks an empty body, so a subclass overrides only
 * the model or revision events it handles. Because the class is abstract, it is used only through
 * such a subclass.
 */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

/**
 * A model store listener that ignores every event; subclasses override the
 * events they need.
 */
public abstract class MTModelStoreAdapter implements MTModelStoreListener {

    /**
     * Model events (added, changed, removed) and revision events (created, locked, changed) all
     * return at once and never read their arguments.
     */
    @Override
    public void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repository) {
    }

    @Override
    public void modelChanged(MTModelHeader model, ModelChangeEvent event) {
    }

    /**
     * Removal gets the model's UUID string and type, not a model object.
     */
    @Override
    public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repository) {
    }

    @Override
    public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repository) {
    }

    @Override
    public void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repository) {
    }

    @Override
    public void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repository) {
    }
}
