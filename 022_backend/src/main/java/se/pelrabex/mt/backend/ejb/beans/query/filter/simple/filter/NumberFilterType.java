/*
 * Registers the number filter under the ID "mt-number-filter". It applies to attribute types whose
 * data type string is "se.pelrabex.number", the same text as NumberType.ID, and creates
 * NumberFilter instances that refer back to this type.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.simple.filter;

import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilter;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilterType;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

public class NumberFilterType implements MTAttributeFilterType {

    @Override
    public String getFilterTypeID() {
        return "mt-number-filter";
    }

    @Override
    public boolean isApplicable(DescriptionTypeEntity type) {
        return type.getDataType().equals("se.pelrabex.number");
    }

    @Override
    public MTAttributeFilter createFilter(DescriptionTypeEntity type, LanguageEntity language) {
        return new NumberFilter(this, type, language);
    }

    @Override
    public MTAttributeFilter createFilter(DescriptionTypeEntity type, String filterString, LanguageEntity language) {
        // Passing a filter string lets the new filter restore a saved state; the other overload
        // starts from the defaults.
        return new NumberFilter(this, type, filterString, language);
    }

}
