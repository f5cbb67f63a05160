package se.pelrabex.extensions.store.query;

import se.pelrabex.extensions.store.MTAttributeType;

/**
 * A kind of filter on attribute values, registered as a service for the attribute data types it
 * applies to.
 */
public interface MTAttributeFilterType {

    String getFilterTypeID();

    boolean isApplicable(MTAttributeType type);

    /**
     * @return a filter on the attribute type in its initial state
     */
    MTAttributeFilter createFilter(MTAttributeType type);

    /**
     * @param filterString the string a filter of this type gave by getFilterString
     */
    MTAttributeFilter createFilter(MTAttributeType type, String filterString);
}
