/*
 * Adds a setting-free filter that narrows a query to content lacking a translation in some
 * workspace language. It appears only for the five query kinds that support it, and only when
 * languages are enabled in the configuration and the store has more than one current language.
 * Applying it casts the query to its kind and calls that kind's withMissingTranslations.
 */
package se.pelrabex.mt.queries.builders.filters;

import se.pelrabex.extensions.store.query.MTAttributeTypeQuery;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.extensions.store.query.MTDocumentTypeQuery;
import se.pelrabex.extensions.store.query.MTLayerTypeQuery;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.queries.builders.Context;

/**
 * Narrows a query to content that is not translated to every language of the workspace. Offered
 * only when the workspace has more than one language.
 */
public class MissingTranslationsFilter extends LabelFilter {

    public MissingTranslationsFilter(Context context) {
        super(context, "MissingTranslationsFilter.name", "icon:t24/environment_edit.png");
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // With one language or none, nothing can be missing a translation, so the filter is
        // withheld.
        boolean languages = getContext().getConfiguration().isLanguagesEnabled()
                && getContext().getStore().getCurrentLanguages().size() > 1;
        return languages && (query instanceof MTModelQuery || query instanceof MTDocumentQuery
                || query instanceof MTAttributeTypeQuery || query instanceof MTDocumentTypeQuery
                || query instanceof MTLayerTypeQuery);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return query.getState().isWithMissingTranslations();
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // Each query kind declares its own withMissingTranslations, so the query is cast to the
        // matching interface before the call.
        if (query instanceof MTModelQuery) {
            return ((MTModelQuery) query).withMissingTranslations();
        } else if (query instanceof MTDocumentQuery) {
            return ((MTDocumentQuery) query).withMissingTranslations();
        } else if (query instanceof MTAttributeTypeQuery) {
            return ((MTAttributeTypeQuery) query).withMissingTranslations();
        } else if (query instanceof MTDocumentTypeQuery) {
            return ((MTDocumentTypeQuery) query).withMissingTranslations();
        } else if (query instanceof MTLayerTypeQuery) {
            return ((MTLayerTypeQuery) query).withMissingTranslations();
        }
        // Any other query kind is returned unchanged.
        return query;
    }
}
