package se.pelrabex.extensions.store.event;

import java.util.Collection;
import java.util.EventListener;


import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;

/**
 * Notified when symbols of a workspace are added, changed or removed and when
 * their revisions change.
 */
public interface MTSymbolStoreListener extends EventListener {

    void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    void symbolChanged(MTSymbol symbol, SymbolChangeEvent event);

    void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    /**
     * A new revision of the symbol was created, together with new revisions of
     * the models that hold it.
     */
    void revisionCreated(MTSymbol symbol, Collection<MTModel> newModelRevisions, MTWorkspace workspace,
            MTRepository repository);

    void revisionLocked(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    void revisionChanged(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);
}
