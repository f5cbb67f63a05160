package se.pelrabex.mt.store;

import se.pelrabex.mt.server.ValueMap;

/**
 * Store-internal view of a symbol, used by the vertices that show it.
 */
public interface MTSymbolInternal {

    /**
     * @return the symbol's full entity data
     */
    ValueMap toValueMap();

    /**
     * Clears the owning vertex, after that vertex was removed.
     */
    void removeOwnerVertexID();
}
