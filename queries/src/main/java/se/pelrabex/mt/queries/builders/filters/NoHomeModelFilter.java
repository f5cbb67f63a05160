package se.pelrabex.mt.queries.builders.filters;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;

/**
 * Objects whose home model is gone. The store offers no narrowing of object queries by home
 * model, so the filter is offered on no query; a query holding it is still recognised.
 */
public class NoHomeModelFilter extends LabelFilter {

    public NoHomeModelFilter(Context context) {
        super(context, "NoHomeModelFilter.name", "icon:t24/document_empty_landscape.png");
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        return false;
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.SYMBOL).orElse(false)
                && query.getState().isWithoutHomeModel();
    }

    @Override
    public MTQuery apply(MTQuery query) {
        return query;
    }
}
