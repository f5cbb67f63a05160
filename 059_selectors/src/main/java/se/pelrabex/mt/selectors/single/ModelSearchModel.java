/*
 * Filters the model selector's own unfiltered list by title; the store and the context are not
 * used.
 */
package se.pelrabex.mt.selectors.single;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;

public class ModelSearchModel extends SearchModel<MTModelHeader, Object> {

    private final MTStore store;
    
    public ModelSearchModel(MTStore store, SingleModelSelector selector) {
        super(selector);
        this.store = store;
    }
    
    @Override
    List<MTModelHeader> search(List<MTModelHeader> unfiltered, String searchString, Object context) {

        List<MTModelHeader> list = unfiltered;
        
        list = unfiltered;
        
        // Copied so the result is a new list even when no filter applies.
        List<MTModelHeader> result = new ArrayList<>(list);
        
        // A null or blank search keeps every model; otherwise it is a trimmed, lower-cased
        // substring match on the title, so "Flow" keeps "Cash flow".
        if (searchString != null && !searchString.trim().isEmpty()) {
            final String search = searchString.trim().toLowerCase();
            result = result.stream()
                .filter((s) -> s.getTitle().toLowerCase().contains(search))
                .collect(Collectors.toList());            
        }

        return result;
        
    }
    
}
