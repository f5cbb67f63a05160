/*
 * Offers symbol filtering under the ID "mt-symbol-filter" for attribute types with data type
 * "se.pelrabex.symbol.attribute". It also holds the SymbolEditor and AttributeDataType that each
 * SymbolFilter it creates uses to build its editor. Both are kept in AtomicReferences set through
 * the protected setters, and each getter returns null until its setter has run.
 */
package se.pelrabex.mt.option.filter;

import java.util.concurrent.atomic.AtomicReference;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.mt.option.input.SymbolEditor;

public class SymbolFilterType implements MTAttributeFilterType {

    private final AtomicReference<SymbolEditor> symbolPicker = new AtomicReference<>();
    private final AtomicReference<AttributeDataType> dataType = new AtomicReference<>();
    
    /**
     * These take an OSGi ComponentContext and do nothing.
     */
    public void activate(ComponentContext cc) { }
    
    public void deactivate(ComponentContext cc) {  }
    
    @Override
    public String getFilterTypeID() {
        return "mt-symbol-filter";
    }

    @Override
    public boolean isApplicable(MTAttributeType type) {
        return type.getDataType().equals("se.pelrabex.symbol.attribute");
    }

    @Override
    public MTAttributeFilter createFilter(MTAttributeType type) {
        return SymbolFilter.createNewFilter(this, type);
    }

    @Override
    public MTAttributeFilter createFilter(
            MTAttributeType type, String filterString) {
        // Restores a filter from a symbol string that an earlier SymbolFilter returned from
        // getFilterString.
        return SymbolFilter.recreateFilter(this, type, filterString);
    }
    
    /**
     * Read when a filter's editor is built, not when the filter is created, so a filter made
     * before the setters ran still sees later values.
     */
    AttributeDataType getSymbolAttributeDataType() {
        return dataType.get();
    }
    
    protected void setSymbolAttributeDataType(AttributeDataType dataType) {
        this.dataType.set(dataType);
    }

    protected void setSymbolEditor(SymbolEditor symbolPicker) {
        this.symbolPicker.set(symbolPicker);
    }
    
    SymbolEditor getSymbolEditor() {
        return symbolPicker.get();
    }
}
