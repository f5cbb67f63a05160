/*
 * Builds a filter for one option attribute type. The constructor parses the option refinement in
 * the view language into an ordered map of keys to titles, with a "no option" entry first, and a
 * map from old keys to current keys. Every way keys come in or go out (the constructor's filter
 * string, setSelectedKeys, getFilterString, getTitle) passes through mapKey, so old keys come out
 * as current ones and other keys as strings. The selection is stored as keys joined by "|", shown
 * as titles, and turned into a postfix expression by getBooMExpression.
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
import se.pelrabex.mt.backend.ejb.beans.query.filter.option.attribute.OptionType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementElement;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.XMLRefinement;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

/**
 * Filters option attributes by a list of selected option keys. The selection takes effect only
 * through getBooMExpression.
 */
public class OptionFilter
implements MTAttributeServerFilter {

    /**
     * Loaded once per class; gives the "all" text and the label of the "no option" entry.
     */
    static private final ResourceBundle langBundle =
               ResourceBundle.getBundle( "option-attribute" );
    /**
     * Pseudo-key for an empty attribute; parseOptions puts it before every refinement key, so it
     * heads getAvailableKeys.
     */
    static private final String NONE = "[no-option]";

    private final OptionFilterType               filterType;
    private final DescriptionTypeEntity          attributeType;
    /**
     * Keys in the order parseOptions adds them; the LinkedHashMap keeps that order for
     * getAvailableKeys.
     */
    private final Map<Object, String>            availableOptions;
    /**
     * Value of column 2 to the row's key in column 0; stays empty when the option element has only
     * two columns.
     */
    private final Map<String, String>            oldKeyMappings;

    /**
     * Set in the constructor, so never null afterwards; setSelectedKeys replaces the whole list.
     */
    private       List<Object>                   selectedKeys;
    private final LanguageEntity                 language;


    public OptionFilter( OptionFilterType filterType,
                         DescriptionTypeEntity type,
                         LanguageEntity viewLanguage ) {
        // A null filter string gives an empty selection.
        this( filterType, type, null, viewLanguage );
    }

    public OptionFilter( OptionFilterType filterType,
                         DescriptionTypeEntity type,
                         String filterString,
                         LanguageEntity viewLanguage ) {
        this.filterType = filterType;
        this.attributeType = type;
        this.availableOptions = new LinkedHashMap<>();
        this.oldKeyMappings = new HashMap<>();
        // The language must be set before parseOptions, which reads the refinement in that
        // language; the options must be parsed before mapKey translates old keys.
        this.language = viewLanguage;
        parseOptions();
        setSelectedKeys( filterString == null ? new ArrayList<>() : keysFromString( filterString ) );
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
        // Example: selected keys a and b give "a|b", which keysFromString reads back as the same
        // two keys.
        return keysToString( getSelectedKeys() );
    }

    @Override
    public boolean isFiltering() {
        // Selecting only the "no option" key still counts as filtering.
        return ! getSelectedKeys().isEmpty();
    }

    @Override
    public boolean match( MTAttribute attr ) {
        return true;
    }

    @Override
    public String getFilterRepresentation() {
        String s = this.attributeType.getTitle( this.language ) + ": ";
        // An empty selection shows the bundle's Filter.all text after the type title.
        if ( getSelectedKeys().isEmpty() ) {
            s += langBundle.getString( "Filter.all" );
        }
        else {
            s += getSelectedKeys()
                    .stream()
                    .map( this::getTitle )
                    .collect( Collectors.joining( ", " ) );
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
        // The key is mapped first, so an old key gets the title of its current key; a key with no
        // option gives null.
        return this.availableOptions.get( mapKey( key ) );
    }

    @Override
    public Icon getIcon( Object key ) {
        throw new RuntimeException( "Not yet implemented" );
    }

    @Override
    public List<Object> getSelectedKeys() {
        // A view of the current list; setSelectedKeys assigns a new list, so a view a caller
        // already holds keeps the old selection.
        return Collections.unmodifiableList( this.selectedKeys );
    }

    @Override
    public void setSelectedKeys( List<Object> selectedKeys ) {
        // Old keys become current ones and other keys become strings.
        this.selectedKeys = selectedKeys.stream()
                                        .map( this::mapKey )
                                        .collect( Collectors.toList() );
    }

    /*
     * ORs together one sub-expression per selected key; the "no option" key tests for an empty
     * attribute. Unlike a checklist, an option value holds one key, so it is matched without
     * pipes.
     */
    @Override
    public String getBooMExpression() {
        // Example with type uuid U and keys a, b, c: "(((($U [a] ~) ($U [b] ~) OR) ($U [c] ~)
        // OR)", nesting to the left as each sub-expression is folded in.
        return getSelectedKeys()
                .stream()
                .map( Object::toString )
                .map( str -> {
                    if ( str.equals( NONE ) ) {
                        return "($" + this.attributeType.getUuid() + " ?)";
                    }
                    return "($" + this.attributeType.getUuid() + " [" + str + "] ~)";
                })
                .reduce( Optional.<String>empty(),
                         ( result, subExpr ) -> ! result.isPresent()
                                 ? Optional.of( subExpr )
                                 : Optional.of( "(" + result.get() + " " + subExpr + " OR)" ),
                         ( first, second ) -> first )
                .orElse( "(0 0 =)" );
    }


    private List<Object> keysFromString( String filterString ) {
        List<Object> values = new ArrayList<>();
        // A null or blank string gives no keys; otherwise the trimmed string is split on "|", so
        // "|a" gives an empty key and then "a", while trailing empties are dropped.
        if ( filterString != null && ! filterString.trim().isEmpty() ) {
            for ( String key : filterString.trim().split( "\\|" ) ) {
                values.add( mapKey( key ) );
            }
        }
        return values;
    }

    private String keysToString( List<Object> values ) {
        return values
                .stream()
                .map( this::mapKey )
                .map( Object::toString )
                .collect( Collectors.joining( "|" ) );
    }

    private Object mapKey( Object inputKey ) {
        // A key found among the old keys gives its current key; anything else becomes its string
        // form, and null becomes "null".
        return this.oldKeyMappings.getOrDefault( inputKey, Objects.toString( inputKey ) );
    }

    private void parseOptions() {
        // Put before parsing so it comes first in the ordered map.
        this.availableOptions.put( NONE, langBundle.getString( "option.none" ) );
        // The converted string is used both to build the template and as the XML it parses.
        String xml = OptionType.convertIfOldFormat( this.attributeType.getRefinement( this.language ) );
        XMLRefinement refinement = new XMLRefinement( OptionType.createOptionTemplate( xml ), xml );
        // Only the first element holds options; get(0) throws if the refinement has no elements.
        RefinementElement element = refinement.getElements().get( 0 );
        for ( int row = 0; row < element.getRowSize(); row++ ) {
            String key = element.getValueAt( row, 0 );
            String value = element.getValueAt( row, 1 );
            // Column 2 exists only in some refinements; its value is recorded as another key that
            // maps to this row's key.
            if ( element.getColumnSize() > 2 ) {
                this.oldKeyMappings.put( element.getValueAt( row, 2 ), key );
            }
            // A repeated key overwrites the earlier title but keeps its first position in the map.
            this.availableOptions.put( key, value );
        }
    }

}
