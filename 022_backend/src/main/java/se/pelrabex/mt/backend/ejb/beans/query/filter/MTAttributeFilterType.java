/*
 * Factory for attribute filters: identified by a filter type ID, it tells whether it can filter a
 * given description type and creates filters for a language, either empty or restored from a
 * filter string.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter;

import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

public interface MTAttributeFilterType {

    String        getFilterTypeID();
    boolean       isApplicable( DescriptionTypeEntity type );

    MTAttributeFilter createFilter( DescriptionTypeEntity attributeType,
                                    LanguageEntity language );
    MTAttributeFilter createFilter( DescriptionTypeEntity type,
                                    String filterString,
                                    LanguageEntity language );

}
