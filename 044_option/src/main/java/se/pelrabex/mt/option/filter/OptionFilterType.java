/*
 * Offers option filtering under the ID "mt-option-filter" for attribute types whose data type is
 * "se.pelrabex.option.attribute". It builds an OptionFilter that is either empty or restored from
 * a filter string.
 */
package se.pelrabex.mt.option.filter;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;

public class OptionFilterType implements MTAttributeFilterType {

    @Override
    public String getFilterTypeID() {
        return "mt-option-filter";
    }

    @Override
    public boolean isApplicable(MTAttributeType type) {
        return type.getDataType().equals("se.pelrabex.option.attribute");
    }

    @Override
    public MTAttributeFilter createFilter(MTAttributeType type) {
        return new OptionFilter(this, type);
    }

    @Override
    public MTAttributeFilter createFilter(
            MTAttributeType type, String filterString) {
        // The filter string is the "|"-joined key list produced by OptionFilter.getFilterString.
        return new OptionFilter(this, type, filterString);
    }

}
