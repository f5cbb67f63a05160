/*
 * Defines the checklist attribute data type, whose refinement is an XMLRefinement built on a
 * template of reorderable "option" rows with a key column and a value column, both strings.
 * createRefinement upgrades stored text that has keys but no values via convertIfOldFormat.
 * createChecklistTemplate adds a third "old-key-column" only when the text it is given mentions
 * that column. Every cell is accepted, because the validator never reports a message.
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
 * A text attribute that is actually a checklist
 *
 */
public class ChecklistType implements AttributeDataType {
    public static final String ID = "se.pelrabex.checklist.attribute";

    @Override
    public String getID() {
        return ID;
    }

    public String getName(final Locale l) {
        // ResourceBundle.getString throws MissingResourceException if the "i18n" bundle lacks the
        // key.
        return ResourceBundle.getBundle("i18n", l).getString("checklist.type.name");
    }

    public LocalizationHint getLocalizationHint() {
        return LocalizationHint.CONTENT;
    }

    public Refinement createDefaultRefinement() {
        // The empty text contains no "old-key-column", so the default template has only the key
        // and value columns.
        return new XMLRefinement(createChecklistTemplate(""), "");
    }

    @Override
    public Refinement createRefinement(String refinement) {
        // The template is built from the text as given, while the refinement stores the converted
        // text.
        return new XMLRefinement(createChecklistTemplate(refinement), convertIfOldFormat(refinement));
    }

    public static RefinementTemplate createChecklistTemplate(String refinement) {
        // Returns an empty message for every cell, the same result OptionType's validator returns
        // when a cell passes.
        Validator validationMethod = (row, column, value, isNewRow, refinements, locale) -> "";

        TemplateBuilder builder = new TemplateBuilder("se.pelrabex.checklist.refinement")
                .localise((locale, s) -> ResourceBundle.getBundle("i18n", locale).getString(s))
                .name("checklist.content.name")
                .description("checklist.content.description")
                .reorderableElement("option")
                .elementDescription("checklist.content.option.description")
                .cardinality(Integer.MAX_VALUE)
                .validate(validationMethod)
                .column("key-column")
                    .columnName("checklist.content.option.key.name")
                    .type(RefinementElement.Type.STRING)
                    .dependent("value-column", (s, v) -> {
                        // When the first argument is empty, a random UUID string is returned, so
                        // the row still gets a non-empty key. Otherwise the argument is kept as it
                        // is.
                        if (s.isEmpty()) {
                            return UUID.randomUUID().toString();
                        };
                        return s;
                    })
                .column("value-column")
                    .columnName("dropdown.content.option.value.name")
                    .type(RefinementElement.Type.STRING)
                .setLeadColumn();
        // Null or default text skips the extra column. Only text that already names
        // "old-key-column" gets it.
        if (refinement != null && refinement.contains("old-key-column")) {
            builder = builder.column("old-key-column")
                    .columnName("checklist.content.option.oldkey.name")
                    .type(RefinementElement.Type.STRING)
                    .dependent("key-column", (s, v) -> {
                        // Passes the first argument through unchanged, with no fallback for empty
                        // values.
                        return s;
                    });
        }
        return builder.build();
    }

    @Override
    public String toString() {
        return "Checklist attribute type";
    }

    public static String convertIfOldFormat(final String refinement) {
        // Only text that has key columns and no value column at all is rewritten. Example:
        // "<key-column>A</key-column>" becomes
        // "<key-column>A</key-column><value-column>A</value-column>", so each old key also becomes
        // its value.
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
