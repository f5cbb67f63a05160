/*
 * Holds the lists the browsers need besides query results: model and symbol types, categories,
 * statuses, and named queries for models and symbols. Each getter returns an unmodifiable view of
 * the list it was given, so callers cannot change the data through it. The constructor keeps the
 * caller's lists as they are, so any later change to them shows through the views.
 */
package se.pelrabex.mt.browser.model;

import java.util.Collections;
import java.util.List;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

public class SupportData {

    private final List<ModelType> modelTypes;
    private final List<SymbolType> symbolTypes;
    private final List<MTCategoryHeader> categories;
    private final List<MTStatusHeader> statuses;
    private final List<MTNamedQuery> modelQueries;
    private final List<MTNamedQuery> symbolQueries;

    /**
     * Every list must be non-null, because each getter wraps its list with
     * Collections.unmodifiableList, which throws NullPointerException on null.
     */
    public SupportData(List<ModelType> modelTypes,
            List<SymbolType> symbolTypes,
            List<MTCategoryHeader> categories,
            List<MTStatusHeader> statuses,
            List<MTNamedQuery> modelQueries,
            List<MTNamedQuery> symbolQueries) {
        this.modelTypes = modelTypes;
        this.symbolTypes = symbolTypes;
        this.categories = categories;
        this.statuses = statuses;
        this.modelQueries = modelQueries;
        this.symbolQueries = symbolQueries;
    }

    public List<MTCategoryHeader> getCategories() {
        return Collections.unmodifiableList(categories);
    }

    /**
     * ModelBrowserModel offers these in getQueries, while SymbolBrowserModel uses
     * getSymbolQueries.
     */
    public List<MTNamedQuery> getModelQueries() {
        return Collections.unmodifiableList(modelQueries);
    }

    public List<MTNamedQuery> getSymbolQueries() {
        return Collections.unmodifiableList(symbolQueries);
    }

    public List<ModelType> getModelTypes() {
        return Collections.unmodifiableList(modelTypes);
    }

    public List<MTStatusHeader> getStatuses() {
        return Collections.unmodifiableList(statuses);
    }

    public List<SymbolType> getSymbolTypes() {
        return Collections.unmodifiableList(symbolTypes);
    }
}
