/*
 * Registers a number attribute data type whose refinement template is built once in activate and
 * then shared by every refinement this instance creates. The static createNumberRefinement
 * assembles that template from four elements, max, min, separator and unit, each with a validator
 * and a per-row default, and localises labels and messages through the "i18n" resource bundle.
 * createDefaultRefinement and createRefinement wrap the template in an XMLRefinement, so activate
 * must run before either is called. Equality and hashing rest only on the ID string.
 */
package se.pelrabex.mt.simple.attribute;

import java.util.Locale;
import java.util.ResourceBundle;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.mt.xml.refinement.RefinementTemplate;
import se.pelrabex.mt.xml.refinement.XMLRefinement;
import se.pelrabex.mt.xml.refinement.builder.Localiser;
import se.pelrabex.mt.xml.refinement.builder.TemplateBuilder;
import se.pelrabex.mt.xml.refinement.builder.Validator;

public class NumberType implements AttributeDataType {

    public static final String ID = "se.pelrabex.number";

    /**
     * Null until activate runs, which is the only place it is assigned.
     */
    private RefinementTemplate refinementDescription;

    protected void activate(ComponentContext cc) {
        refinementDescription = createNumberRefinement();
    }

    protected void deactivate(ComponentContext cc) {
    }

    /**
     * Static so the template can be built without an activated component; each call builds a fresh
     * template and reads the JVM default locale again.
     */
    public static RefinementTemplate createNumberRefinement() {
        Localiser localiser = (Locale locale, String key) ->
                ResourceBundle.getBundle("i18n", locale).getString(key);
        // Accepts empty input and any value Integer.parseInt takes, so "12" passes while "12.5" or
        // "2147483648" (above Integer.MAX_VALUE) yield the localized not-number message.
        Validator numberValidator = (int row, int column, String value, boolean isNew, Validator.ValueLookup valueLookup, Locale locale ) -> {
            String result = "";
            if (value.isEmpty()) return result;
            try {
                Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                result = localiser.localize(locale, "number.range.valdiation.not.number");
            }
            return result;
        };
        // Accepts every unit value, including an empty one.
        Validator unitValidator = (int row, int column, String value, boolean isNew, Validator.ValueLookup valueLookup, Locale locale ) -> {
            return "";
        };
        // Unlike the number fields, an empty separator is rejected with its own localized message.
        Validator separatorValidator = (int row, int column, String value, boolean isNew, Validator.ValueLookup valueLookup, Locale locale ) -> {
            if(value.equals("")) return localiser.localize(locale, "separator.is.empty");
            else return "";
        };
        String defaultSeparator;
        // Taken from the JVM default locale, not from the locale handed to validators: a default
        // language of "sv" gives "," and any other gives ".".
        String lang = Locale.getDefault().getLanguage();
        if("sv".equals(lang)) defaultSeparator = ",";
        else defaultSeparator = ".";

        // Each element(...) call opens a new element, and the calls after it up to the next
        // element(...) configure that element and its single column; the defaults lambdas ignore
        // the row, so every row starts with max 1000, min 0, the locale separator and unit "kr".
        return new TemplateBuilder("se.pelrabex.number.refinement").localise(localiser)
                .description("number.refinement.description")
                .name("number.refinement.name")
                .element("max").elementDescription("number.range.element.description.max")
                    .cardinality(1).validate(numberValidator)
                    .column("max-column").columnName("number.range.element.max")
                    .intDefaults((int row) -> 1000)
                    .type(RefinementElement.Type.INTEGER)
                .element("min").elementDescription("number.range.element.description.min")
                    .cardinality(1).validate(numberValidator)
                    .column("min-column").columnName("number.range.element.min")
                    .intDefaults((int row) -> 0)
                    .type(RefinementElement.Type.INTEGER)
                .element("separator").elementDescription("number.separator.description.element")
                        .cardinality(1).validate(separatorValidator)
                            .column("separator-column").columnName("number.separator.element")
                            .stringDefaults((int row)->defaultSeparator)
                            .type(RefinementElement.Type.STRING)
                    .element("unit").elementDescription("number.unit.description.element")
                        .cardinality(1).validate(unitValidator)
                            .column("unit-column").columnName("number.unit.element")
                            .stringDefaults((int row)->"kr")
                            .type(RefinementElement.Type.STRING)
                .build();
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
        // True for any AttributeDataType that reports this ID, not only NumberType instances;
        // hashCode uses the same ID so equal objects hash alike.
        return (obj instanceof AttributeDataType && ((AttributeDataType)obj).getID().equals(ID)) || super.equals(obj);
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public Refinement createDefaultRefinement() {
        // Built on the template set in activate, with an empty serialized form.
        return new XMLRefinement(refinementDescription, "");
    }

    @Override
    public Refinement createRefinement(String serialized) {
        return new XMLRefinement(refinementDescription, serialized);
    }

    public String toString() {
        return "Number attribute type";
    }
}
