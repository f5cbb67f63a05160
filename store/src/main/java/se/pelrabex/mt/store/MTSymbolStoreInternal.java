package se.pelrabex.mt.store;

import java.util.List;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTSymbolStore;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.server.ValueMap;

/**
 * The symbol store as the rest of the store sees it: symbols are the store's own
 * implementation, built from entity data and cached by SymbolCacheKey.
 */
public interface MTSymbolStoreInternal extends MTSymbolStore {

    @Override
    MTSymbolImpl createSymbol(SymbolVariant variant, String uuid, String title) throws MTAccessException;

    /**
     * Returns the cached symbol for the data's ID and UUID, refreshed from the data, or a new one.
     */
    MTSymbolImpl createSymbol(ValueMap vm);

    List<MTEntityProperty> findEntityProperties(List<Long> idList);

    /**
     * Re-keys a cached symbol whose ID changed.
     *
     * @param oldCacheKey the key the symbol had before the change
     */
    void idChanged(SymbolCacheKey oldCacheKey);

    /**
     * Registers a vertex to hear when its symbol changes owner. The vertex is held weakly.
     */
    void addWeakOwnerChangeListener(MTVertexImpl vertex);
}
