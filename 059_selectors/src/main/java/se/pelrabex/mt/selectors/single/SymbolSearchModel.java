/*
 * Filters the symbol selector's own unfiltered list by title; the store and the context are not
 * used.
 */
package se.pelrabex.mt.selectors.single;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;

public class SymbolSearchModel extends SearchModel<MTSymbolHeader, Object> {

    private final MTStore store;
    
    public SymbolSearchModel(MTStore store, SingleSymbolSelector selector) {
        super(selector);
        this.store = store;
    }
    
    @Override
    List<MTSymbolHeader> search(List<MTSymbolHeader> unfiltered, String searchString, Object context) {

        List<MTSymbolHeader> list = unfiltered;
        
        // Copied so the result is a new list even when no filter applies.
        List<MTSymbolHeader> result = new ArrayList<>(list);
        
        // A null or blank search keeps every symbol; otherwise it is a trimmed, lower-cased
        // substring match on the title, so "arrow" keeps "Up Arrow".
        if (searchString != null && !searchString.trim().isEmpty()) {
            final String search = searchString.trim().toLowerCase();
            result = result.stream()
                .filter((s) -> s.getTitle().toLowerCase().contains(search))
                .collect(Collectors.toList());            
        }

        return result;
        
    }
    
}
