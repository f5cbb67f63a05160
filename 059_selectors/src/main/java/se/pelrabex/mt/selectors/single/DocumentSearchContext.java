/*
 * Carries the document types picked in the search panel into DocumentSearchModel, where an empty
 * collection means no type filter.
 */
package se.pelrabex.mt.selectors.single;

import java.util.ArrayList;
import java.util.Collection;

import se.pelrabex.extensions.store.MTDocumentTypeHeader;

public class DocumentSearchContext {
    
    private final Collection<MTDocumentTypeHeader> types;

    public DocumentSearchContext(Collection<MTDocumentTypeHeader> types) {
        // Null becomes an empty list, so getTypes never returns null.
        this.types = types != null ? types : new ArrayList<>();
    }

    public Collection<MTDocumentTypeHeader> getTypes() {
        return types;
    }
    
    public boolean isEmpty() {
        return getTypes().isEmpty();
    }
    
}
