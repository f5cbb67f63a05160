/*
 * Defines the option attribute type, which picks one of several values. It builds the same
 * key/value row template as the checklist type, but with real validation and numbered default
 * values. createRefinement converts text in the old keys-only form first, then builds both the
 * template and the refinement from the converted text. An "old-key-column" is added only when the
 * text already contains one.
 */
package se.pelrabex.mt.option.attribute;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.UUID;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.mt.xml.refinement.RefinementTemplate;
import se.pelrabex.mt.xml.refinement.XMLRefinement;
import se.pelrabex.mt.xml.refinement.builder.TemplateBuilder;
import se.pelrabex.mt.xml.refinement.builder.Validator;

/**
 * An attribute that can be one among a number of values
 *
 */
public class OptionType implements AttributeDataType {
    public static final String ID = "se.pelrabex.option.attribute";

    @Override
    public String getID() {
        return ID;
    }

    public String getName(final Locale l) {
        // Looks up the display name in the "i18n" bundle for the given locale. A missing key
        // throws MissingResourceException.
        return ResourceBundle.getBundle("i18n", l).getString("data.type.name");
    }

    public LocalizationHint getLocalizationHint() {
        return LocalizationHint.CONTENT;
    }

    public Refinement createDefaultRefinement() {
        return new XMLRefinement(createOptionTemplate(""), "");
    }

    @Override
    public Refinement createRefinement(String refinement) {
        // Converting before building the template means the template and the stored text both see
        // the key/value form.
        refinement = convertIfOldFormat(refinement);
        return new XMLRefinement(createOptionTemplate(refinement), refinement);
    }

    public static RefinementTemplate createOptionTemplate(final String refinement) {
        TemplateBuilder builder = new TemplateBuilder("se.pelrabex.option.refinement")
                .localise((locale, s) -> ResourceBundle.getBundle("i18n", locale).getString(s))
                .name("dropdown.content.name")
                .description("dropdown.content.description")
                .reorderableElement("option")
                .elementDescription("dropdown.content.option.description")
                .cardinality(Integer.MAX_VALUE)
                .validate((row, column, value, isNewRow, lookup, locale) -> {
                // The duplicate check runs only for column 1 on a new row. It compares the value
                // with the column 0 entry of every other row. Example: rows 0 and 1 hold keys "a"
                // and "b", and row 2 enters "a"; the check matches at i = 0 and returns the
                // duplicate message.
                if (column == 1 && isNewRow) {
                    for (int i = 0; i < lookup.rowSize(); i++) {
                        String key = lookup.lookup(i, 0);
                        // The row != i test keeps a row from clashing with its own key.
                        if (key.equals(value) && row != i) {
                            return ResourceBundle.getBundle("i18n", locale).getString("dropdown.validation.duplicate.key");
                        }
                    }
                }
                // Applies to every column and runs after the duplicate check, so an empty
                // duplicate reports the duplicate message first.
                if (value.isEmpty()) {
                    return ResourceBundle.getBundle("i18n", locale).getString("dropdown.validation.noemtpyvalues");
                }
                // An empty string means the cell is accepted.
                return "";
            })
            .column("key-column")
                .columnName("dropdown.content.option.key.name")
                .type(RefinementElement.Type.STRING)
                .dependent("value-column", (s, v) -> {
                    // When the first argument is empty, a random UUID string is returned, so a key
                    // is never left blank.
                    if (s.isEmpty()) {
                        return UUID.randomUUID().toString();
                    };
                    return s;
                })
            .column("value-column")
                .columnName("dropdown.content.option.value.name")
                .type(RefinementElement.Type.STRING)
                .stringDefaults(r -> ResourceBundle.getBundle("i18n").getString("dropdown.default.value") + " " + r)
            .setLeadColumn();
        if (refinement != null && refinement.contains("old-key-column")) {
            builder = builder.column("old-key-column")
                    .columnName("dropdown.content.option.oldkey.name")
                    .type(RefinementElement.Type.STRING)
                    .dependent("key-column", (s, v) -> {
                        // An empty first argument falls back to the second argument. Otherwise it
                        // is kept.
                        if (s.isEmpty()) {
                            return v;
                        }
                        return s;
                    });
        }
        return builder.build();
    }

    @Override
    public String toString() {
        return "Option attribute type";
    }

    public static String convertIfOldFormat(final String refinement) {
        // Example: "<key-column>A</key-column>" becomes
        // "<key-column>A</key-column><value-column>A</value-column>". Text that already has any
        // value column is returned unchanged.
        if (refinement != null && refinement.contains("<key-column") && !refinement.contains("<value-column")) {
            String pattern = "<key-column>([^<]*)</key-column>";
            String replace = "<key-column>$1</key-column><value-column>$1</value-column>";
            return refinement
                    .replaceAll(pattern, replace)
                    .replace("<key-column/>", "<key-column/><value-column/>");
        }
        return refinement;
    }

}
