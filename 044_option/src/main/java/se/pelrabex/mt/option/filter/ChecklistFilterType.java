/*
 * Offers checklist filtering under the ID "mt-checklist-filter" for attribute types whose data
 * type is "se.pelrabex.checklist.attribute". It creates a ChecklistFilter that is either empty or
 * restored from a saved filter string.
 */
package se.pelrabex.mt.option.filter;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;

public class ChecklistFilterType implements MTAttributeFilterType {

    @Override
    public String getFilterTypeID() {
        return "mt-checklist-filter";
    }

    @Override
    public boolean isApplicable(MTAttributeType type) {
        return type.getDataType().equals("se.pelrabex.checklist.attribute");
    }

    @Override
    public MTAttributeFilter createFilter(MTAttributeType type) {
        return new ChecklistFilter(this, type);
    }

    @Override
    public MTAttributeFilter createFilter(
            MTAttributeType type, String filterString) {
        // The string is expected in the "|"-joined key form that ChecklistFilter.getFilterString
        // produces.
        return new ChecklistFilter(this, type, filterString);
    }

}
