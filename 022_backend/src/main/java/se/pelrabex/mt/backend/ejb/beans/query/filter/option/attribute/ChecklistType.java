/*
 * Defines the checklist attribute data type: a fixed ID, a name from the i18n bundle, CONTENT
 * localization, and refinements held as XMLRefinement over the template from
 * createChecklistTemplate. Stored refinement strings may lack a value column; convertIfOldFormat
 * copies each key into one before the string is used as content. Both static helpers are public,
 * and ChecklistFilter calls them to rebuild the same template and conversion when it reads option
 * lists.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.option.attribute;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.UUID;

import se.pelrabex.mt.backend.ejb.beans.query.filter.AttributeDataType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.Refinement;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementElement;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementTemplate;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.XMLRefinement;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.builder.TemplateBuilder;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.builder.Validator;

public class ChecklistType
implements AttributeDataType {

    /**
     * ChecklistFilterType.isApplicable compares a description type's data type with this value.
     */
    public static final String ID = "se.pelrabex.checklist.attribute";


    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName( Locale language ) {
        return ResourceBundle.getBundle( "i18n", language )
                             .getString( "checklist.type.name" );
    }

    @Override
    public LocalizationHint getLocalizationHint() {
        return LocalizationHint.CONTENT;
    }

    @Override
    public Refinement createDefaultRefinement() {
        return new XMLRefinement( createChecklistTemplate( "" ), "" );
    }

    @Override
    public Refinement createRefinement( String refines ) {
        // The template is chosen from the raw string and the content from the converted one;
        // conversion neither adds nor removes old-key-column, so both agree on whether that column
        // exists.
        return new XMLRefinement( createChecklistTemplate( refines ),
                                  convertIfOldFormat( refines ) );
    }


    static public RefinementTemplate createChecklistTemplate( String refines ) {

        // Returns the empty string for every cell, so unlike OptionType there is no duplicate-key
        // or empty-value check.
        Validator validator =
        ( row, col, val, isAdding, accessor, locale ) -> {

            return "";

        };

        TemplateBuilder builder =
        new TemplateBuilder( "se.pelrabex.checklist.refinement" )
            .localise( ( locale, key ) ->
                ResourceBundle.getBundle( "i18n", locale ).getString( key ) )
            .name( "checklist.content.name" )
            .description( "checklist.content.description" )
            .reorderableElement( "option" )
            .elementDescription( "checklist.content.option.description" )
            .cardinality( Integer.MAX_VALUE )
            .validate( validator )
            .column( "key-column" )
            .columnName( "checklist.content.option.key.name" )
            .type( RefinementElement.Type.STRING )
            .dependent(
                "value-column",
                ( current, other ) -> {
                    // An empty current value becomes a random UUID string; a non-empty one is
                    // returned unchanged.
                    if ( current.isEmpty() ) {
                        return UUID.randomUUID().toString();
                    }
                    return current;
                } )
            .column( "value-column" )
            .columnName( "dropdown.content.option.value.name" )
            .type( RefinementElement.Type.STRING )
            .setLeadColumn();
        // The old-key column is declared only when the given string already contains
        // old-key-column; ChecklistFilter reads a third column only when the element reports more
        // than two.
        if ( refines != null && refines.contains( "old-key-column" ) ) {
            builder =
            builder.column( "old-key-column" )
                    .columnName( "checklist.content.option.oldkey.name" )
                    .type( RefinementElement.Type.STRING )
                    .dependent(
                        "key-column",
                        ( current, other ) -> {
                            // Keeps the current value whatever the other column holds, unlike
                            // OptionType, which falls back to it.
                            return current;
                        } );
        }
        return builder.build();
    }


    @Override
    public String toString() {
        return "Checklist attribute type";
    }


    /**
     * Example: "<key-column>a</key-column>" becomes
     * "<key-column>a</key-column><value-column>a</value-column>", and "<key-column/>" gains
     * "<value-column/>". Null, strings without a key column and strings that already contain a
     * value column come back unchanged.
     */
    static public String convertIfOldFormat( String refines ) {
        if ( refines != null
                && refines.contains( "<key-column" )
                    && ! refines.contains( "<value-column" ) ) {
            String regex = "<key-column>([^<]*)</key-column>";
            String result = "<key-column>$1</key-column>"
                    + "<value-column>$1</value-column>";
            return refines
                    .replaceAll( regex, result )
                        .replace( "<key-column/>",
                                  "<key-column/>"
                                  + "<value-column/>" );
        }
        return refines;
    }


}
