/*
 * Lists variables of the single type "mtDocumentRoot" and narrows them by matching the search text
 * in the current language.
 */
package se.pelrabex.mt.selectors.filters;

import java.util.Arrays;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTVariableQuery;

public class DocumentRootFilter extends AbstractContentFilter {

    public DocumentRootFilter( MTStore store ) {
        super( store );
    }

    @Override
    MTQuery allContent() {
        // The base set is limited to that one variable type.
        return createQuery().variables().selectByTypes( Arrays.asList( "mtDocumentRoot" ) );
    }

    @Override
    MTQuery filterContent( MTQuery query, String searchString, MTLanguage language ) {
        // Queries that are not variable queries pass through unchanged.
        if( query instanceof MTVariableQuery ) {
            return ( (MTVariableQuery) query ).withPattern( searchString, language, false, true );

        } else {
            return query;

        }
    }

}
