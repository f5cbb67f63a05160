/*
 * Lets entity property queries be narrowed to properties on the objects, or in the models, that
 * chosen named queries find. The shared base collects candidate named queries from every query
 * provider through a function given by each subclass. It sorts them by name, keys them by UUID and
 * uses each query's own icon. The subclasses read the saved selection from, and write the new one
 * to, either the object or the model filter of the query state.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.Icon;

import se.pelrabex.extensions.store.query.MTEntityPropertyQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Filters that narrow entity properties to those of the objects or models some named queries
 * find. The named queries are offered by the query providers.
 */
public interface NamedQueriesFilter extends QueryFilter {

    /**
     * Properties on the objects the chosen queries find.
     */
    class EntityPropertiesOnSymbols extends NamedQuerySelectionFilter {
        public EntityPropertiesOnSymbols(Context context) {
            super(context, "NamedQueriesFilter.onSymbols", MTQueryProvider::getSymbolQueries);
        }

        @Override
        public Icon getIcon() {
            return new HiDpiIcon(URLS.createURL("icon:t24/objects.png"));
        }

        @Override
        public boolean isApplied(MTQuery query) {
            return query.getState().isWithSymbolFilter();
        }

        @Override
        List<MTNamedQuery> readSelection(MTQuery query) {
            return query.getState().getSymbolFilter();
        }

        @Override
        MTQuery applySelection(MTQuery query, List<MTNamedQuery> queries) {
            // The cast relies on isApplicable, which admits only MTEntityPropertyQuery instances.
            return ((MTEntityPropertyQuery) query).withSymbolFilter(queries);
        }
    }

    /**
     * Properties in the models the chosen queries find.
     */
    class EntityPropertiesInModels extends NamedQuerySelectionFilter {
        public EntityPropertiesInModels(Context context) {
            super(context, "NamedQueriesFilter.inModels", MTQueryProvider::getModelQueries);
        }

        @Override
        public Icon getIcon() {
            return new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape.png"));
        }

        @Override
        public boolean isApplied(MTQuery query) {
            return query.getState().isWithModelFilter();
        }

        @Override
        List<MTNamedQuery> readSelection(MTQuery query) {
            return query.getState().getModelFilter();
        }

        @Override
        MTQuery applySelection(MTQuery query, List<MTNamedQuery> queries) {
            // Same cast as for objects; the selection is stored as the model filter instead.
            return ((MTEntityPropertyQuery) query).withModelFilter(queries);
        }
    }
}

/**
 * A named query filter on entity property queries.
 */
abstract class NamedQuerySelectionFilter extends ValueSelectionFilter<MTNamedQuery> implements NamedQueriesFilter {

    private final String key;
    private final Function<MTQueryProvider, List<MTNamedQuery>> queries;

    NamedQuerySelectionFilter(Context context, String key, Function<MTQueryProvider, List<MTNamedQuery>> queries) {
        super(context);
        this.key = key;
        this.queries = queries;
        // The key and provider function are assigned before this call, so any loading it triggers
        // already sees them.
        setSelection(getSelection(), false);
    }

    @Override
    public String getName() {
        return key == null ? "" : Babel.getInstance().getString(key);
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString(key + ".description"));
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // Applicability depends only on the query's Java type, not on its result type.
        return query instanceof MTEntityPropertyQuery;
    }

    @Override
    List<MTNamedQuery> loadValues() {
        List<MTNamedQuery> result = new ArrayList<>();
        // Each provider contributes the list the function picks from it, so queries of every
        // provider end up in one list.
        getContext().getQueryProviders().forEach(provider -> result.addAll(queries.apply(provider)));
        // Sorts by name ignoring case; queries from different providers with equal names keep
        // their collection order.
        result.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName()));
        return result;
    }

    @Override
    Object getKey(MTNamedQuery query) {
        // Named queries are keyed by UUID, so equal names from different providers stay apart.
        return query.getUUID();
    }

    @Override
    String getValueName(MTNamedQuery query) {
        return query.getName();
    }

    @Override
    Icon getValueIcon(MTNamedQuery query) {
        // The icon is the one the named query supplies, which may differ from query to query.
        return query.getIcon();
    }
}
