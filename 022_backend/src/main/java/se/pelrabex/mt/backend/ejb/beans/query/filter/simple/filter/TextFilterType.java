/*
 * Describes the text filter kind. It identifies itself as "mt-text-filter" and accepts only
 * attribute types whose data type string equals "se.pelrabex.simple.text". It creates TextFilter
 * instances that refer back to this type, either with default settings or parsed from a stored
 * filter string.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.simple.filter;

import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilter;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilterType;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

/**
 * The type of the filter for text columns.
 *
 */
public class TextFilterType implements MTAttributeFilterType {
    @Override
    public String getFilterTypeID() {
        return "mt-text-filter";
    }

    @Override
    public boolean isApplicable(DescriptionTypeEntity type) {
        return type.getDataType().equals("se.pelrabex.simple.text");
    }

    @Override
    public MTAttributeFilter createFilter(DescriptionTypeEntity type, LanguageEntity language) {
        return new TextFilter(this, type, language);
    }

    @Override
    public MTAttributeFilter createFilter(DescriptionTypeEntity type, String filterString, LanguageEntity language) {
        return new TextFilter(this, type, filterString, language);
    }
}
