/*
 * Lets the user narrow the full list of document types by matching the search text against them in
 * the current language.
 */
package se.pelrabex.mt.selectors.filters;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTDocumentTypeQuery;
import se.pelrabex.extensions.store.query.MTQuery;

public class DocumentTypeFilter extends AbstractContentFilter {

    public DocumentTypeFilter( MTStore store ) {
        super( store );
    }

    @Override
    MTQuery allContent() {
        return createQuery().documentTypes().selectAll();
    }

    @Override
    MTQuery filterContent( MTQuery query, String searchString, MTLanguage language ) {
        // Queries of any other kind pass through unchanged.
        if( query instanceof MTDocumentTypeQuery ) {
            return ( (MTDocumentTypeQuery) query ).withPattern( searchString, language, false, true );

        } else {
            return query;

        }
    }

}
