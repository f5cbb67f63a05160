/*
 * Factory that makes TextFilter instances for attribute types whose data type is
 * "se.pelrabex.simple.text". A filter is created either empty or restored from a filter string in
 * TextFilter's pipe-separated form.
 */
package se.pelrabex.mt.simple.filter;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;

public class TextFilterType implements MTAttributeFilterType {

    @Override
    public String getFilterTypeID() {
        return "mt-text-filter";
    }

    @Override
    public boolean isApplicable(MTAttributeType type) {
        return type.getDataType().equals("se.pelrabex.simple.text");
    }

    @Override
    public MTAttributeFilter createFilter(MTAttributeType type) {
        return new TextFilter(this, type);
    }

    @Override
    public MTAttributeFilter createFilter(MTAttributeType type, String filterString) {
        // A null or blank filterString yields the same defaults as the one-argument method.
        return new TextFilter(this, type, filterString);
    }
}
