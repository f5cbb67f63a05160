package se.pelrabex.mt.queries.builders.filters;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;

/**
 * Filters that select what is not used anywhere, for clean-up. They choose what is selected, so
 * they are applied before the narrowing filters.
 */
public interface UnusedFilter extends QueryFilter {

    /**
     * Objects that are in no model.
     */
    class Symbols extends UnusedSelectionFilter {
        public Symbols(Context context) {
            super(context, "UnusedFilter.symbols", QueryBuilderFactory.QueryType.SYMBOL);
        }

        @Override
        public MTQuery apply(MTQuery query) {
            return query.symbols().selectUnused();
        }
    }

    /**
     * Fields that are connected to nothing.
     */
    class AttributeTypes extends UnusedSelectionFilter {
        public AttributeTypes(Context context) {
            super(context, "UnusedFilter.attributeTypes", QueryBuilderFactory.QueryType.ATTRIBUTE_TYPE);
        }

        @Override
        public MTQuery apply(MTQuery query) {
            return query.attributeTypes().selectUnused();
        }
    }

    /**
     * Documents that are connected to no model or object.
     */
    class DocumentSources extends UnusedSelectionFilter {
        public DocumentSources(Context context) {
            super(context, "UnusedFilter.documents", QueryBuilderFactory.QueryType.DOCUMENT_SOURCES);
        }

        @Override
        public MTQuery apply(MTQuery query) {
            return query.documentSources().selectUnused();
        }
    }

    /**
     * Document types that no document has.
     */
    class DocumentTypes extends UnusedSelectionFilter {
        public DocumentTypes(Context context) {
            super(context, "UnusedFilter.documentTypes", QueryBuilderFactory.QueryType.DOCUMENT_TYPE);
        }

        @Override
        public MTQuery apply(MTQuery query) {
            return query.documentTypes().selectUnused();
        }
    }

    /**
     * Document roots that no document uses.
     */
    class DocumentRoots extends UnusedSelectionFilter {
        public DocumentRoots(Context context) {
            super(context, "UnusedFilter.documentRoots", QueryBuilderFactory.QueryType.VARIABLE);
        }

        @Override
        public MTQuery apply(MTQuery query) {
            return query.variables().selectUnusedDocumentRoots();
        }
    }

    /**
     * Layer types that no model has.
     */
    class LayerTypes extends UnusedSelectionFilter {
        public LayerTypes(Context context) {
            super(context, "UnusedFilter.layerTypes", QueryBuilderFactory.QueryType.LAYER_TYPE);
        }

        @Override
        public MTQuery apply(MTQuery query) {
            return query.layerTypes().selectUnused();
        }
    }
}

/**
 * An unused filter on one result type.
 */
abstract class UnusedSelectionFilter extends LabelFilter implements UnusedFilter {

    private final QueryBuilderFactory.QueryType type;

    UnusedSelectionFilter(Context context, String key, QueryBuilderFactory.QueryType type) {
        super(context, key, "icon:t24/trash.png");
        this.type = type;
    }

    @Override
    public boolean isSelectionFilter() {
        return true;
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        return getResultType(query).map(t -> t == type).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return isApplicable(query) && query.getState().isSelectUnused();
    }
}
