/*
 * Defines the option attribute data type, built on the same XMLRefinement layout as ChecklistType:
 * key and value columns plus an optional old-key column. Unlike the checklist type,
 * createRefinement converts the stored string first and uses the result for both template and
 * content. Its validator rejects empty cells and duplicate keys. The value column gets numbered
 * default texts, and the old-key column falls back to the other value when it is empty.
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

public class OptionType
implements AttributeDataType {

    public static final String ID = "se.pelrabex.option.attribute";


    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName( Locale language ) {
        return ResourceBundle.getBundle( "i18n", language )
                             .getString( "data.type.name" );
    }

    @Override
    public LocalizationHint getLocalizationHint() {
        return LocalizationHint.CONTENT;
    }

    @Override
    public Refinement createDefaultRefinement() {
        return new XMLRefinement( createOptionTemplate( "" ), "" );
    }

    @Override
    public Refinement createRefinement( String refines ) {
        // The conversion only changes the content; the template looks for old-key-column, which
        // conversion leaves untouched.
        refines = convertIfOldFormat( refines );
        return new XMLRefinement( createOptionTemplate( refines ), refines );
    }


    static public RefinementTemplate createOptionTemplate( String refines ) {
        TemplateBuilder builder =
        new TemplateBuilder( "se.pelrabex.option.refinement" )
            .localise( ( locale, key ) ->
                ResourceBundle.getBundle( "i18n", locale ).getString( key ) )
            .name( "dropdown.content.name" )
            .description( "dropdown.content.description" )
            .reorderableElement( "option" )
            .elementDescription( "dropdown.content.option.description" )
            .cardinality( Integer.MAX_VALUE )
            .validate( ( row, column, value, isNewValue, access, locale ) -> {
                // For a newly entered value in column index 1, the column index 0 entry of every
                // row other than the edited one is compared with it; a match returns the localized
                // duplicate-key message.
                if ( column == 1 && isNewValue ) {
                    for ( int r = 0; r < access.rowSize(); r++ ) {
                        String otherKey = access.lookup( r, 0 );
                        if ( otherKey.equals( value ) && row != r ) {
                            return ResourceBundle.getBundle("i18n", locale)
                                                    .getString(
                                                    "dropdown.validation.duplicate.key");
                        }
                    }
                }
                // Otherwise any column returns the localized empty-value message for an empty
                // value and the empty string for anything else.
                return value.isEmpty() ?
                    ResourceBundle.getBundle("i18n", locale)
                                  .getString(
                        "dropdown.validation.noemtpyvalues") :
                            "";
            } )
            .column( "key-column" )
            .columnName( "dropdown.content.option.key.name" )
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
            .stringDefaults( row ->
                ResourceBundle.getBundle( "i18n" )
                              .getString( "dropdown.default.value" ) + " " + row
                    ).setLeadColumn();
        // The extra column is declared only when the string already contains old-key-column, so
        // other option lists have two columns.
        if ( refines != null && refines.contains( "old-key-column" ) ) {
            builder =
            builder.column( "old-key-column" )
                    .columnName( "dropdown.content.option.oldkey.name" )
                    .type( RefinementElement.Type.STRING )
                    .dependent(
                        "key-column",
                        ( current, other ) -> {
                            // Returns the other value when the current one is empty, e.g. "" with
                            // "k7" gives "k7"; ChecklistType keeps the current value instead.
                            return current.isEmpty() ? other : current;
                        } );
        }
        return builder.build();
    }







    @Override
    public String toString() {
        return "Option attribute type";
    }


    /**
     * Same conversion as ChecklistType.convertIfOldFormat: a lone key column is copied into a new
     * value column, e.g. "<key-column>x</key-column>" gains "<value-column>x</value-column>"; null
     * and already converted strings pass through.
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
