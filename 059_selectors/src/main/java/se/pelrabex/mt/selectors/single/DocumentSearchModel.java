/*
 * Filters documents by title for the single-document selector, optionally first narrowing the
 * candidates to documents of chosen types. With no types chosen it filters the selector's own
 * unfiltered list. Otherwise it queries the store's current workspace for documents of those types
 * and caches that result per type set. The search runs inside SearchModel's background worker, and
 * the title filter is the same in both cases.
 */
package se.pelrabex.mt.selectors.single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTDocumentQuery;

public class DocumentSearchModel extends SearchModel<MTDocumentHeader, DocumentSearchContext> {

    /**
     * Query results keyed by the set of type UUIDs; entries stay for the life of the model because
     * nothing here removes them.
     */
    private final Map<ContextKey, List<MTDocumentHeader>> cache;
    private final MTStore store;
    
    
    public DocumentSearchModel(MTStore store, SingleDocumentSelector selector) {
        super(selector);
        this.store = store;
        this.cache = new HashMap<>();
    }
    
    @Override
    List<MTDocumentHeader> search(List<MTDocumentHeader> unfiltered, String searchString, DocumentSearchContext context) {

        List<MTDocumentHeader> list;

        if (context.isEmpty()) {
            list = unfiltered;
        }
        else {
            // Equal type sets give equal keys whatever their order, so picking A then B reuses the
            // list cached for B then A.
            ContextKey key = new ContextKey(context);
            list = cache.get(key);
            if (list == null) {
                MTDocumentQuery query = store.getCurrentWorkspace().createQuery().documents().selectAll();
                if (!context.getTypes().isEmpty()) {
                    query = query.withTypes(false, context.getTypes().toArray(new MTDocumentTypeHeader[0]));
                }
                list = new ArrayList<>();
                for (MTDocumentHeader doc : query.execute().getHeaderIterator(MTDocumentHeader.class)) {
                    list.add(doc);
                }
                cache.put(key, list);
            }
        }
        
        // Copied so the returned list is never the cached list itself, even when no filter
        // applies.
        List<MTDocumentHeader> result = new ArrayList<>(list);
        
        // A null or blank search string keeps every document; otherwise it is a trimmed,
        // lower-cased substring match on the title, so " Rep " keeps "Annual Report".
        if (searchString != null && !searchString.trim().isEmpty()) {
            final String search = searchString.trim().toLowerCase();
            result = result.stream()
                .filter((s) -> s.getTitle().toLowerCase().contains(search))
                .collect(Collectors.toList());            
        }

        return result;
        
    }
    
    
    /**
     * Identifies a type selection only by its set of UUIDs, so duplicate types collapse into one
     * entry.
     */
    private class ContextKey {
        private final Set<String> uuids;
        public ContextKey(DocumentSearchContext context) {
            uuids = new HashSet<>();
            context.getTypes().stream().forEach((c) -> {
                uuids.add(c.getUUID());
            });
        }
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 97 * hash + Objects.hashCode(this.uuids);
            return hash;
        }
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ContextKey other = (ContextKey) obj;
            if (!Objects.equals(this.uuids, other.uuids)) {
                return false;
            }
            return true;
        }
    }
    
}
