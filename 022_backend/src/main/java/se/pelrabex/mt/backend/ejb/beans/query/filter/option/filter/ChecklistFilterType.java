/*
 * Factory that pairs checklist attribute types with ChecklistFilter. It accepts any description
 * type whose data type equals ChecklistType.ID, and it passes itself as the filter type to each
 * filter it creates.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.option.filter;

import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilter;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilterType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.option.attribute.ChecklistType;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

public class ChecklistFilterType
implements MTAttributeFilterType {


    @Override
    public String getFilterTypeID() {
        return "mt-checklist-filter";
    }

    @Override
    public boolean isApplicable( DescriptionTypeEntity type ) {
        return type.getDataType().equals( ChecklistType.ID );
    }



    @Override
    public MTAttributeFilter createFilter( DescriptionTypeEntity type,
                                        LanguageEntity language ) {
        // No filter string is passed, so the new filter starts with nothing selected.
        return new ChecklistFilter( this, type, language );
    }

    @Override
    public MTAttributeFilter
    createFilter( DescriptionTypeEntity type,
                  String filterString,
                  LanguageEntity language ) {
        // ChecklistFilter parses the filter string and maps old keys to current ones.
        return new ChecklistFilter( this, type, filterString, language );
    }

}
