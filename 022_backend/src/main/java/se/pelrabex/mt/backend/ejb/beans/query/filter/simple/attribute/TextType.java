/*
 * Declares the plain text attribute data type, which identifies itself by ID, reads its localised
 * name from the "text.name" key of the i18n bundle and gives NONE as its localisation hint.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.simple.attribute;

import java.util.Locale;
import java.util.ResourceBundle;

import se.pelrabex.mt.backend.ejb.beans.query.filter.AttributeDataType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.Refinement;

public class TextType implements AttributeDataType {

    public static final String ID = "se.pelrabex.simple.text";

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName(Locale locale) {
        return ResourceBundle.getBundle("i18n", locale).getString("text.name");
    }

    /**
     * Any attribute data type reporting this ID counts as equal, and hashCode uses the same ID so
     * equal objects hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof AttributeDataType
                && ((AttributeDataType) obj).getID().equals(ID))
                || super.equals(obj);
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public LocalizationHint getLocalizationHint() {
        return LocalizationHint.NONE;
    }

    @Override
    public Refinement createDefaultRefinement() {
        return null;
    }

    @Override
    public Refinement createRefinement(String serialized) {
        return null;
    }

    @Override
    public String toString() {
        return "Simple text attribute type";
    }
}
