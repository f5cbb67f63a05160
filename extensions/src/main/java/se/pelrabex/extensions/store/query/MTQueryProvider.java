package se.pelrabex.extensions.store.query;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A service offering named queries, grouped by what they return.
 */
public interface MTQueryProvider {

    /**
     * @return all queries offered
     */
    List<MTNamedQuery> getQueries();

    /**
     * @return the queries whose UUID, in its standard string form, passes the filter
     */
    default List<MTNamedQuery> getQueries(Predicate<String> uuidFilter) {
        return getQueries().stream()
                .filter(query -> uuidFilter.test(query.getUUID().toString()))
                .collect(Collectors.toList());
    }

    List<MTNamedQuery> getModelQueries();

    List<MTNamedQuery> getSymbolQueries();

    List<MTNamedQuery> getDocumentQueries();

    List<MTNamedQuery> getDocumentSourceQueries();

    List<MTNamedQuery> getDocumentTypeQueries();

    List<MTNamedQuery> getAttributeTypeQueries();

    List<MTNamedQuery> getCategoryQueries();

    List<MTNamedQuery> getStatusQueries();

    List<MTNamedQuery> getColorSchemeQueries();

    List<MTNamedQuery> getLayerTypeQueries();

    List<MTNamedQuery> getListQueries();

    List<MTNamedQuery> getUserQueries();
}
