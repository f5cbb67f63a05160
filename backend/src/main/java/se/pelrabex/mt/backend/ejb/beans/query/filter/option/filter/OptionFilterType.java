/*
 * Ties the option data type to the attribute filter framework. isApplicable accepts a description
 * type only when its data type equals OptionType.ID. Both createFilter overloads then build a new
 * OptionFilter that holds this type object, the description type and the language, and one of them
 * also takes a stored filter string.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.option.filter;

import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilter;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilterType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.option.attribute.OptionType;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

/**
 * Filter type for attributes of the option data type. Each call creates a fresh OptionFilter.
 */
public class OptionFilterType
implements MTAttributeFilterType {

    @Override
    public String getFilterTypeID() {
        // Fixed ID of this filter type. It differs from the symbol filter's ID, so the two types
        // can be told apart.
        return "mt-option-filter";
    }

    @Override
    public boolean isApplicable( DescriptionTypeEntity type ) {
        // getDataType is called before the comparison, so the description type must have a data
        // type set.
        return type.getDataType().equals( OptionType.ID );
    }

    @Override
    public MTAttributeFilter createFilter( DescriptionTypeEntity type,
                                           LanguageEntity language ) {
        // Uses the OptionFilter constructor without a filter string, so no stored filter text is
        // parsed.
        return new OptionFilter( this, type, language );
    }

    @Override
    public MTAttributeFilter createFilter( DescriptionTypeEntity type,
                                           String filterString,
                                           LanguageEntity language ) {
        // filterString uses the "|"-separated format of OptionFilter.getFilterString.
        return new OptionFilter( this, type, filterString, language );
    }

}
