package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;


import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * The symbols of the current workspace.
 */
public interface MTSymbolStore {

    void addMTSymbolStoreListener(MTSymbolStoreListener listener);

    void removeMTSymbolStoreListener(MTSymbolStoreListener listener);

    /**
     * Creates and saves a new symbol.
     */
    MTSymbol createSymbol(SymbolVariant variant, String uuid, String title) throws MTAccessException;

    MTSymbol findSymbol(long id) throws MTAccessException;

    List<MTSymbol> findSymbols(List<Long> idList) throws MTAccessException;

    List<MTSymbolHeader> findSymbolHeaders(List<Long> idList) throws MTAccessException;

    /**
     * Locks all the symbols for editing in one call.
     */
    void batchLock(Collection<? extends MTSymbolHeader> symbols) throws MTAccessException, MTRemoteChangeException;
}
