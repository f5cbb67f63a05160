package se.pelrabex.mt.backend.ejb.beans.query.plugin;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Common interface to query for list data that is separated 
 * from the zoom context scheme.
 */
public interface MTQueryProvider
{
    /**
     * Get offered MTNamedQuery items.
     * @return {@link List} with all available
     * MTNamedQuery or an empty list.
     */
    List<MTNamedQuery> getQueries();    
    
    /**
     * Keeps only the queries whose UUID, in its standard string form, passes the filter. The full
     * list is fetched again on every call.
     */
    default List<MTNamedQuery> getQueries(
            Predicate<String> uuidFilter)
    {
        return getQueries()
                .stream()
                .filter(q -> uuidFilter.test(q.getUUID().toString() ))
                .collect(Collectors.toList());
    }
}
