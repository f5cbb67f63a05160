/*
 * Key-based filter over checklist attributes. It reads the attribute type's refinement into an
 * ordered map from option key to title, with a leading no-option entry, and holds the selected
 * keys. Keys pass through mapKey, which rewrites old keys to current ones, when a selection is set
 * and when it is serialised as a pipe-separated filter string. The selection drives the readable
 * representation and getBooMExpression, while match accepts every attribute.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.option.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.mt.backend.ejb.beans.query.filter.FilterEditorType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttribute;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilterType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeServerFilter;
import se.pelrabex.mt.backend.ejb.beans.query.filter.option.attribute.ChecklistType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementElement;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.XMLRefinement;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

public class ChecklistFilter
implements MTAttributeServerFilter {

    /**
     * Loaded once with the default locale, so the Filter.all and option.none texts do not follow
     * the filter's language.
     */
    static private final ResourceBundle langBundle =
               ResourceBundle.getBundle( "option-attribute" );
    /**
     * Pseudo-key for attributes with no option; getBooMExpression turns it into an emptiness test.
     */
    static private final String NONE = "[no-option]";

    private final ChecklistFilterType            filterType;
    private final DescriptionTypeEntity        attributeType;
    /**
     * Insertion-ordered, so getAvailableKeys lists the no-option entry first and then the options
     * in refinement row order.
     */
    private final Map<Object, String>         availableOptions;
    /**
     * Maps an old key from column index 2 to the current key from column index 0; filled by
     * parseOptions.
     */
    private final Map<String, String>            oldKeyMappings;

    private       List<Object>                   selectedKeys;
    private       LanguageEntity                     language;


    public ChecklistFilter( ChecklistFilterType filterType,
                            DescriptionTypeEntity type,
                            LanguageEntity viewLanguage ) {
        this( filterType, type, null, viewLanguage );
    }

    public ChecklistFilter( ChecklistFilterType filterType,
                            DescriptionTypeEntity type,
                            String filterString,
                            LanguageEntity viewLanguage ) {
        this.filterType = filterType;
        this.attributeType = type;
        this.availableOptions = new LinkedHashMap<>();
        this.oldKeyMappings = new HashMap<>();
        // Language and maps must be set before parseOptions reads the refinement in this language,
        // and parseOptions must run before setSelectedKeys, because mapKey needs oldKeyMappings to
        // translate keys from the filter string.
        this.language = viewLanguage;
        this.parseOptions();
        this.setSelectedKeys
         ( filterString == null ? new ArrayList<>() :
                                  keysFromString( filterString ) );
    }



    @Override
    public MTAttributeFilterType getFilterType() {
        return this.filterType;
    }

    @Override
    public DescriptionTypeEntity getAttributeType() {
        return this.attributeType;
    }


    @Override
    public String getFilterString() {
        return keysToString( getSelectedKeys() );
    }

    @Override
    public boolean isFiltering() {
        return ! getSelectedKeys().isEmpty();
    }

    @Override
    public boolean match(MTAttribute attr) {
        return true;
    }

    @Override
    public String getFilterRepresentation() {
        // Example: title "Colour" with keys k1 and k2 gives "Colour: " followed by their titles
        // joined by ", "; an empty selection shows the Filter.all text instead.
        String s = this.attributeType.getTitle( this.language ) + ": ";
        if ( getSelectedKeys().isEmpty() ) {
            s += this.langBundle.getString( "Filter.all" );
        }
        else {
            s +=
            getSelectedKeys()
                    .stream()
                    .map( this::getTitle )
                    .collect( Collectors.joining(", ") );
        }
        return s;
    }


    @Override
    public FilterEditorType getEditorType() {
        return FilterEditorType.SELECTED_KEYS;
    }


    @Override
    public List<Object> getAvailableKeys() {
        return new ArrayList<>( this.availableOptions.keySet() );
    }

    @Override
    public String getTitle( Object key ) {
        return this.availableOptions.get( mapKey( key ) );
    }

    @Override
    public Icon getIcon( Object key ) {
        throw new RuntimeException( "Not yet implemented" );
    }


    @Override
    public List<Object> getSelectedKeys() {
        // Read-only view of the current list; setSelectedKeys replaces the list rather than
        // changing it.
        return Collections.unmodifiableList( this.selectedKeys );
    }

    @Override
    public void setSelectedKeys(List<Object> selectedKeys) {
        // Copies the keys into a new list after mapKey, so the caller's list is not kept and every
        // stored key is a String.
        this.selectedKeys = selectedKeys.stream()
                                        .map( this::mapKey )
                                        .collect( Collectors.toList() );
    }



    /*
     * ORs together one sub-expression per selected key; the "no option"
     * key tests for an empty attribute. With no selection the expression
     * is always true.
     */
    @Override
    public String getBooMExpression() {
        // Example: keys [NONE, k1, k2] build "((($U ?) ($U [|k1|] ~) OR) ($U [|k2|] ~) OR)", where
        // U is the type UUID; each new term wraps the result so far.
        return getSelectedKeys()
                .stream()
                .map( Object::toString )
                .map( str -> {
                    if ( str.equals( NONE ) ) {
                        return "($"+this.attributeType.getUuid()+" ?)";
                    }
                    else {
                        return "($"+this.attributeType.getUuid()+" [|"+str+"|] ~)";
                    }
                })
                .reduce( Optional.<String>empty(),
                         ( result, subExpr ) -> {
                            return ! result.isPresent() ?
                                    Optional.of( subExpr ) :
                                        Optional.of( "("+result.get()+" "+subExpr+" OR)" );
                },
                         ( first, second ) -> first )
                .orElse( "(0 0 =)" );
    }


    /**
     * Splits the trimmed string on '|', e.g. "k1|k2" gives [k1, k2] after mapKey; null or blank
     * input gives an empty list. Single keys are not trimmed.
     */
    private List<Object> keysFromString( String filterString ) {
        List<Object> values = new ArrayList<>();
        if ( filterString != null && ! filterString.trim().isEmpty() ) {
            for ( String key : filterString.trim().split("\\|") ) {
                values.add( mapKey( key ) );
            }
        }
        return values;
    }

    private String keysToString( List<Object> values ) {
        if ( values.isEmpty() ) {
            return "";
        }
        else {
            // Re-applies mapKey, so any old key that parseOptions mapped is written as its current
            // key.
            return
            values
                .stream()
                .map( this::mapKey )
                .map( Object::toString )
                .collect( Collectors.joining( "|" ) );
        }
    }


    /**
     * Returns the current key for a known old key, otherwise the key's string form; null becomes
     * "null".
     */
    private Object mapKey( Object inputKey ) {
        return this.oldKeyMappings.getOrDefault( inputKey,
                                                 Objects.toString( inputKey ) );
    }



    private void parseOptions() {
        // Added before the rows are read, so a row with the same key would overwrite its title but
        // keep the first position.
        this.availableOptions.put( NONE, langBundle.getString( "option.none" ) );
        String xml = ChecklistType.convertIfOldFormat( this.attributeType.getRefinement( language ) );
        XMLRefinement refinement =
        new XMLRefinement( ChecklistType.createChecklistTemplate( xml ), xml );
        RefinementElement element
                                    = refinement.getElements().get( 0 );
        for ( int row = 0; row < element.getRowSize(); row ++ ) {
            String key = element.getValueAt( row, 0 );
            String value = element.getValueAt( row, 1 );
            if ( element.getColumnSize() > 2 ) {
                String oldKey = element.getValueAt(row, 2);
                oldKeyMappings.put( oldKey, key );
            }
            this.availableOptions.put( key, value );
        }
    }


}
