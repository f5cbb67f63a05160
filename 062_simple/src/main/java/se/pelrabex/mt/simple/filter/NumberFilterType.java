/*
 * Filter type that offers NumberFilter for attribute types whose data type equals NumberType.ID,
 * creating it either with default state or from a stored filter string.
 */
package se.pelrabex.mt.simple.filter;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.mt.simple.attribute.NumberType;

public class NumberFilterType implements MTAttributeFilterType {

    public NumberFilterType() {
    }

    @Override
    public String getFilterTypeID() {
        return "mt-number-filter";
    }

    @Override
    public boolean isApplicable(MTAttributeType type) {
        // Compares against the string ID, so an attribute type with any other data type gets no
        // number filter.
        return type.getDataType().equals(NumberType.ID);
    }

    @Override
    public MTAttributeFilter createFilter(MTAttributeType type) {
        return new NumberFilter(this, type);
    }

    @Override
    public MTAttributeFilter createFilter(MTAttributeType type, String filterString) {
        return new NumberFilter(this, type, filterString);
    }

}
