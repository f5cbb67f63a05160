package se.pelrabex.extensions.attribute;

import java.util.Locale;

/**
 * Plug-in service that defines a kind of attribute value, such as text, number or option, and
 * the refinements (settings) an attribute type of the kind may have.
 */
public interface AttributeDataType {

    /**
     * How the values of the data type depend on the language.
     */
    public enum LocalizationHint {
        /**
         * Each language has its own value.
         */
        FULLY,
        /**
         * The value is shared, its presentation is translated.
         */
        CONTENT,
        /**
         * The value is the same in every language.
         */
        NONE
    }

    String getID();

    String getName(Locale locale);

    LocalizationHint getLocalizationHint();

    Refinement createDefaultRefinement();

    /**
     * @param refinement the serialized refinement, as given by
     *                   {@link Refinement#getRefinementString()}
     */
    Refinement createRefinement(String refinement);

    /**
     * @return whether values of the type are derived from other information rather than entered
     */
    default boolean isDerivedInformation() {
        return false;
    }
}
