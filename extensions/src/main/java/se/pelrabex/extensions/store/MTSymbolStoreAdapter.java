/*
 * Gives MTSymbolStoreListener an empty body for six callbacks, so a subclass overrides only the
 * symbol or revision events it reacts to and ignores the rest.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;


import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;

/**
 * A symbol store listener that ignores every event; subclasses override the
 * events they need.
 */
public abstract class MTSymbolStoreAdapter implements MTSymbolStoreListener {

    @Override
    public void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
    }

    @Override
    public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
    }

    @Override
    public void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
    }

    /**
     * Besides the symbol, workspace and repository, this callback receives a collection of new
     * model revisions.
     */
    @Override
    public void revisionCreated(MTSymbol symbol, Collection<MTModel> newModelRevisions, MTWorkspace workspace,
            MTRepository repository) {
    }

    @Override
    public void revisionLocked(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
    }

    @Override
    public void revisionChanged(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
    }
}
