/*
 * Declares the number attribute data type: it identifies itself by ID, localises its name from the
 * i18n bundle and builds the refinement template for number attributes. createNumberRefinement
 * defines four elements, max, min, separator and unit, each with cardinality 1, one column, a
 * localised description, a validator and a default value. The two refinement factories wrap
 * serialized text in an XMLRefinement. Equality and hashing depend only on the ID, so any
 * attribute data type reporting the same ID compares equal to an instance of this class.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.simple.attribute;

import java.util.Locale;
import java.util.ResourceBundle;

import se.pelrabex.mt.backend.ejb.beans.query.filter.AttributeDataType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.Refinement;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementElement;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementTemplate;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.XMLRefinement;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.builder.Localiser;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.builder.TemplateBuilder;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.builder.Validator;

public class NumberType implements AttributeDataType {
    public static final String ID = "se.pelrabex.number";

    public static RefinementTemplate createNumberRefinement() {

        // Looks each key up in the i18n bundle for the requested locale; a key absent from the
        // bundle makes ResourceBundle throw MissingResourceException.
        Localiser localiser = (locale, key) -> ResourceBundle.getBundle("i18n", locale).getString(key);

        // Blank values pass, so a bound may be left empty; otherwise the text must parse as an
        // int. For example "250" passes, while "2.5", "abc" or "3000000000" (beyond the int range)
        // get the localised message.
        Validator numberValidator = (row, column, value, isNew, valueLookup, locale) -> {
            String result = "";
            if (value.isEmpty()) {
                return result;
            }
            try {
                Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                result = localiser.localize(locale, "number.range.valdiation.not.number");
            }
            return result;
        };

        // Any unit text, including an empty one, is accepted.
        Validator unitValidator = (row, column, value, isNew, valueLookup, locale) -> "";

        // The separator must not be empty. Its message is localised for the passed locale.
        Validator separatorValidator = (row, column, value, isNew, valueLookup, locale) -> {
            if (value.equals("")) {
                return localiser.localize(locale, "separator.is.empty");
            } else {
                return "";
            }
        };

        // Read from the JVM default locale each time the template is built, not from the locale
        // passed to the validators: a Swedish default gives a comma separator, any other language
        // a period.
        String lang = Locale.getDefault().getLanguage();
        String defaultSeparator = "sv".equals(lang) ? "," : ".";

        // Max defaults to 1000 and min to 0 in every row, and the unit to "kr"; the bounds are
        // typed INTEGER to match the int check in numberValidator.
        return new TemplateBuilder("se.pelrabex.number.refinement")
                .localise(localiser)
                .description("number.refinement.description")
                .name("number.refinement.name")
                .element("max")
                .elementDescription("number.range.element.description.max")
                .cardinality(1)
                .validate(numberValidator)
                .column("max-column")
                .columnName("number.range.element.max")
                .intDefaults(row -> 1000)
                .type(RefinementElement.Type.INTEGER)
                .element("min")
                .elementDescription("number.range.element.description.min")
                .cardinality(1)
                .validate(numberValidator)
                .column("min-column")
                .columnName("number.range.element.min")
                .intDefaults(row -> 0)
                .type(RefinementElement.Type.INTEGER)
                .element("separator")
                .elementDescription("number.separator.description.element")
                .cardinality(1)
                .validate(separatorValidator)
                .column("separator-column")
                .columnName("number.separator.element")
                .stringDefaults(row -> defaultSeparator)
                .type(RefinementElement.Type.STRING)
                .element("unit")
                .elementDescription("number.unit.description.element")
                .cardinality(1)
                .validate(unitValidator)
                .column("unit-column")
                .columnName("number.unit.element")
                .stringDefaults(row -> "kr")
                .type(RefinementElement.Type.STRING).build();
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public LocalizationHint getLocalizationHint() {
        return LocalizationHint.CONTENT;
    }

    @Override
    public String getName(Locale locale) {
        return ResourceBundle.getBundle("i18n", locale).getString("name");
    }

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
    public Refinement createDefaultRefinement() {
        // An empty serialized string gives the default refinement; createRefinement below passes
        // stored text through unchanged.
        return new XMLRefinement(null, "");
    }

    @Override
    public Refinement createRefinement(String serialized) {
        return new XMLRefinement(null, serialized);
    }

    @Override
    public String toString() {
        return "Number attribute type";
    }
}
