/*
 * Describes an attribute data type: an identifier, a localized name, a localization hint, and
 * factories for a default refinement or one built from a string.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter;

import java.util.Locale;

import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.Refinement;

public interface AttributeDataType {

    enum LocalizationHint {
        FULLY, CONTENT, NONE
    }

    String getID();
    String getName( Locale language );
    boolean equals( Object obj );


    LocalizationHint getLocalizationHint();

    Refinement createDefaultRefinement();
    Refinement createRefinement( String refinement );

    default boolean isDerivedInformation() {
        return false;
    }

}
