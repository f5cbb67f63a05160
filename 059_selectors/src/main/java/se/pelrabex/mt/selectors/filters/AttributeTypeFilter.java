/*
 * Lets the user narrow the full list of attribute types by matching the search text, in the
 * current language, against them.
 */
package se.pelrabex.mt.selectors.filters;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTAttributeTypeQuery;
import se.pelrabex.extensions.store.query.MTQuery;

public class AttributeTypeFilter extends AbstractContentFilter {

    public AttributeTypeFilter( MTStore store ) {
        super( store );
    }

    @Override
    MTQuery allContent() {
        return createQuery().attributeTypes().selectAll();
    }

    @Override
    MTQuery filterContent( MTQuery query, String searchString, MTLanguage language ) {
        // Queries of any other kind pass through unchanged.
        if( query instanceof MTAttributeTypeQuery ) {
            return ( (MTAttributeTypeQuery) query ).withPattern( searchString, language, false, true );

        } else {
            return query;

        }
    }

}
