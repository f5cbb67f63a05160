/*
 * Registers a plain text attribute data type that does no work on activation and offers no
 * refinement, so both refinement factories return null and callers must allow for that.
 */
package se.pelrabex.mt.simple.attribute;

import java.util.Locale;
import java.util.ResourceBundle;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.Refinement;

public class TextType implements AttributeDataType {

    public static final String ID = "se.pelrabex.simple.text";

    protected void activate(ComponentContext cc) {
    }

    protected void deactivate(ComponentContext cc)  {
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName(Locale locale) {
        // Reads "text.name" from the i18n bundle for the given locale; a missing key throws
        // MissingResourceException.
        return ResourceBundle.getBundle("i18n", locale).getString("text.name");
    }

    @Override
    public boolean equals(Object obj) {
        // Matches any AttributeDataType with this ID, and hashCode hashes that same ID to stay
        // consistent with it.
        return (obj instanceof AttributeDataType && ((AttributeDataType)obj).getID().equals(ID)) || super.equals(obj);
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

    public String toString() {
        return "Simple text attribute type";
    }

}
