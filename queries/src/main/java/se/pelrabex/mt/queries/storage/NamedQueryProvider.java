/*
 * Turns stored queries into named queries and answers each per-type request by filtering the full
 * set on the stored query's result type. getQueries reads the data provider afresh on each call,
 * putting stored queries first and then common fixed ones, and wraps each one in a
 * StoredQueryWrapper; the typed getters rely on that to cast back to the wrapper. Queries with no
 * result type appear only in the unfiltered list, and category and status requests get an empty
 * list.
 */
package se.pelrabex.mt.queries.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.filters.QueryTypeFilter;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Offers the stored queries (lists) and the common fixed queries as named queries, grouped by
 * what they return.
 */
public class NamedQueryProvider implements MTQueryProvider {

    private final QueryDataProvider dataProvider;
    private final ProviderHelper providers;

    public NamedQueryProvider(QueryDataProvider dataProvider, ProviderHelper providers) {
        this.dataProvider = dataProvider;
        this.providers = providers;
    }

    /**
     * Icon fallback order: the query's own icon, then an icon for its result type and provider,
     * then a generic magnifying glass.
     */
    public static Icon createQueryIcon(StoredQuery query, ProviderHelper providers, int size) {
        // Example: with no icon of its own but with a result type, the icon comes from
        // QueryTypeFilter for that type and the query state's provider; with neither, the
        // magnifying glass of the given size is used.
        return query.getIcon(size)
                .orElse(query.getResultType()
                        .map(type -> QueryTypeFilter.getTypeIcon(size, type,
                                query.getQuery().getState().getProvider(), providers))
                        .orElse(new HiDpiIcon(URLS.createURL("icon:t" + size + "/magnifying_glass.png"))));
    }

    public MTNamedQuery getNamedQuery(StoredQuery query) {
        return new StoredQueryWrapper(query, providers);
    }

    /**
     * Stored lists come first, then the common fixed queries; both are read on every call.
     */
    @Override
    public List<MTNamedQuery> getQueries() {
        List<MTNamedQuery> result = new ArrayList<>();
        dataProvider.findQueries().forEach(q -> result.add(getNamedQuery(q)));
        dataProvider.createCommonFixedQueries(providers, true).forEach(q -> result.add(getNamedQuery(q)));
        return result;
    }

    @Override
    public List<MTNamedQuery> getModelQueries() {
        return getQueries(QueryBuilderFactory.QueryType.MODEL);
    }

    @Override
    public List<MTNamedQuery> getSymbolQueries() {
        return getQueries(QueryBuilderFactory.QueryType.SYMBOL);
    }

    @Override
    public List<MTNamedQuery> getDocumentQueries() {
        return getQueries(QueryBuilderFactory.QueryType.DOCUMENT);
    }

    @Override
    public List<MTNamedQuery> getDocumentSourceQueries() {
        return getQueries(QueryBuilderFactory.QueryType.DOCUMENT_SOURCES);
    }

    @Override
    public List<MTNamedQuery> getDocumentTypeQueries() {
        return getQueries(QueryBuilderFactory.QueryType.DOCUMENT_TYPE);
    }

    @Override
    public List<MTNamedQuery> getAttributeTypeQueries() {
        return getQueries(QueryBuilderFactory.QueryType.ATTRIBUTE_TYPE);
    }

    /**
     * Stored queries have no categories.
     */
    @Override
    public List<MTNamedQuery> getCategoryQueries() {
        // A new list each time, so callers may change it.
        return new ArrayList<>();
    }

    /**
     * Stored queries have no statuses.
     */
    @Override
    public List<MTNamedQuery> getStatusQueries() {
        return new ArrayList<>();
    }

    @Override
    public List<MTNamedQuery> getColorSchemeQueries() {
        return getQueries(QueryBuilderFactory.QueryType.COLOR_SCHEME);
    }

    @Override
    public List<MTNamedQuery> getLayerTypeQueries() {
        return getQueries(QueryBuilderFactory.QueryType.LAYER_TYPE);
    }

    @Override
    public List<MTNamedQuery> getListQueries() {
        return getQueries(QueryBuilderFactory.QueryType.LIST);
    }

    @Override
    public List<MTNamedQuery> getUserQueries() {
        return getQueries(QueryBuilderFactory.QueryType.SUBSCRIBER);
    }

    /**
     * Every typed request runs the full getQueries, so each one reads the stored queries again.
     */
    private List<MTNamedQuery> getQueries(QueryBuilderFactory.QueryType type) {
        // The cast holds because getQueries builds only StoredQueryWrapper instances; a query
        // whose result type is empty never matches.
        return getQueries().stream()
                .filter(q -> ((StoredQueryWrapper) q).query.getResultType().map(type::equals).orElse(false))
                .collect(Collectors.toList());
    }

    /**
     * A stored query as a named query. Equality follows the UUID of the stored query.
     */
    private static class StoredQueryWrapper implements MTNamedQuery {

        private final StoredQuery query;
        private final ProviderHelper providers;

        StoredQueryWrapper(StoredQuery query, ProviderHelper providers) {
            // A null query is refused at construction with a NullPointerException, so later calls
            // can use it freely.
            this.query = Objects.requireNonNull(query, "StoredQuery cannot be null");
            this.providers = providers;
        }

        @Override
        public UUID getUUID() {
            // Parsed from the stored string on each call; UUID.fromString throws
            // IllegalArgumentException when the string is not a valid UUID, and equals and
            // hashCode both go through here.
            return UUID.fromString(query.getUUID());
        }

        @Override
        public String getName() {
            return query.getTitle();
        }

        @Override
        public Icon getIcon() {
            return createQueryIcon(query, providers, 16);
        }

        @Override
        public Icon getIconSelected() {
            // Same 16-pixel icon as getIcon; selection does not change it.
            return createQueryIcon(query, providers, 16);
        }

        @Override
        public MTQuery getQuery() {
            return query.getQuery();
        }

        @Override
        public int hashCode() {
            // Hash and equality both use the parsed UUID, so two wrappers of different StoredQuery
            // objects with the same UUID are equal.
            return Objects.hashCode(getUUID());
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof StoredQueryWrapper
                    && Objects.equals(getUUID(), ((StoredQueryWrapper) obj).getUUID());
        }
    }
}
