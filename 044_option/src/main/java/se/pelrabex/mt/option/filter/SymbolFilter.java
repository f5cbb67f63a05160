/*
 * Filters store items by a symbol attribute through a custom Swing editor rather than a key list.
 * Its whole state is one serialized symbol string, which is empty for a new filter or the saved
 * string for a recreated one. The editor from createCustomEditor writes each picked symbol back
 * into that string and calls onChange. getFilterString, isFiltering and getBooMExpression then
 * read the string as it stands.
 */
package se.pelrabex.mt.option.filter;

import java.awt.Font;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTAttributeServerFilter;
import se.pelrabex.mt.option.input.SymbolEditor;

/**
 * Symbol picker when searching through store.
 * 
 */
public class SymbolFilter implements MTAttributeServerFilter {

    private final SymbolFilterType filterType;
    private final MTAttributeType attributeType;
    /**
     * Empty means the filter is not filtering. It must not be null, since isFiltering calls
     * isEmpty on it.
     */
    private String serialized;
    
    /**
     * Package-private factories used by SymbolFilterType, while the constructors stay private.
     */
    static SymbolFilter createNewFilter(SymbolFilterType filterType, 
            MTAttributeType attributeType) {
        return new SymbolFilter(filterType, attributeType);
    }
    
    static SymbolFilter recreateFilter(SymbolFilterType filterType, 
            MTAttributeType attributeType, String serialized) {
        return new SymbolFilter(filterType, attributeType, serialized);
    }
    
    private SymbolFilter(SymbolFilterType filterType, 
            MTAttributeType attributeType) {
        this.filterType = filterType;
        this.attributeType = attributeType;
        this.serialized = "";
    }
    
    private SymbolFilter(SymbolFilterType filterType, 
            MTAttributeType attributeType, String filter) {
        this.filterType = filterType;
        this.attributeType = attributeType;
        this.serialized = filter;
    }

    @Override
    public MTAttributeFilterType getFilterType() {
        return filterType;
    }

    @Override
    public MTAttributeType getAttributeType() {
        return attributeType;
    }

    @Override
    public String getFilterString() {
        return serialized;
    }
    
    @Override
    public String getFilterRepresentation() {
        return attributeType.getTitle();
    }

    @Override
    public boolean isFiltering() {
        return !serialized.isEmpty();
    }
    
    @Override
    public boolean isEditorHideable() {
        return false;
    }

    @Override
    public JComponent createCustomEditor(
            Font defaultFont, Runnable onChange, Optional<Runnable> disposer) {
        // The editor and data type are fetched from the filter type at this point, so both must be
        // set there by now. The picker starts from the current serialized value.
        SymbolEditor editor = filterType.getSymbolEditor();
        
        PreparedAttribute prepared = editor.prepare(
                serialized, attributeType.getRefinement(), 
                filterType.getSymbolAttributeDataType(), null);
        
        // Edit that writes the picked symbol back into this filter
        Edit mockEdit = new Edit() {

            @Override
            public PreparedAttribute getPreparedAttribute() {
                return prepared;
            }

            // Stores the picked symbol and notifies the caller, so later getFilterString and
            // getBooMExpression calls use the new value.
            @Override
            public void setValue(String value) {
                serialized = value;
                onChange.run();
            }

            public void setInvalid(String cause) {
            }
        };
        // The callback's started, stopped and cancelled do nothing, so only setValue changes
        // filter state.
        JComponent symbolPicker = editor.createSwingEditor(
                mockEdit, new EditCallback() {
                   
                    @Override
                    public void started() {
                       
                    }

                    @Override
                    public void stopped() {
                        
                    }

                    @Override
                    public void cancelled() {
                        
                    }
                }, AttributeWidget.WidgetType.CELL);
        
        JPanel filterUI = new JPanel();
        // Two filling columns: the "is" label at least 30 wide and the picker at least 300 wide.
        filterUI.setLayout(new MigLayout("fill", 
                "[fill, 30:pref:n][fill, 300:pref:n]", "[]"));
        filterUI.add(new JLabel("is"), "cell 0 0");
        filterUI.add(symbolPicker, "cell 1 0");
        return filterUI;
        
    }

    /**
     * Accepts every attribute. The symbol reaches the query through getBooMExpression.
     */
    @Override
    public boolean match(MTAttribute attribute, MTLanguage language) {
        return true;   
    }

    @Override
    public FilterEditorType getEditorType() {
        return FilterEditorType.CUSTOM;
    }

    /**
     * Example: UUID U and serialized value s give "($U [s]=I)". The value is inserted as it is,
     * and an empty value gives "($U []=I)".
     */
    @Override
    public String getBooMExpression() {        
        return "($" + attributeType.getUUID() + " [" + serialized + "]=I)";
    }
}
