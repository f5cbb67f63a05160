/*
 * Accepts description types whose data type is exactly the symbol attribute ID, and builds a new
 * SymbolFilter on each createFilter call, passing itself as the filter type. Both overloads go
 * through the same four-argument SymbolFilter constructor. The overload without a filter string
 * passes an empty string in its place.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.option.filter;

import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilter;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilterType;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

/**
 * Filter type for symbol attributes, whose values name a symbol.
 */
public class SymbolFilterType
implements MTAttributeFilterType {

    @Override
    public String getFilterTypeID() {
        return "mt-symbol-filter";
    }

    @Override
    public boolean isApplicable( DescriptionTypeEntity type ) {
        // The comparison is exact and case-sensitive on the whole data type string.
        return type.getDataType().equals( "se.pelrabex.symbol.attribute" );
    }

    @Override
    public MTAttributeFilter createFilter( DescriptionTypeEntity type,
                                           LanguageEntity language ) {
        return new SymbolFilter( this, type, "", language );
    }

    @Override
    public MTAttributeFilter createFilter( DescriptionTypeEntity type,
                                           String filterString,
                                           LanguageEntity language ) {
        return new SymbolFilter( this, type, filterString, language );
    }

}
