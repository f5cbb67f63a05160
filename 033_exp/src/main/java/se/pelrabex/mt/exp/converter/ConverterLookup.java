package se.pelrabex.mt.exp.converter;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Lookup of already converted entities and of types, used by the converters to resolve
 * references.
 */
public interface ConverterLookup {
    
    /**
     * In ConverterExportContent this yields null until the referenced type has been converted, so
     * converters must run after the ones they refer to.
     */
    public <T> T getReference(Class<T> type, String key);
    
    public EdgeType getEdgeType(String typeID);
    public ModelType getModelType(String typeID);
    public SymbolType getSymbolType(String typeID);
    public SymbolVariant getSymbolVariant(String typeID, String variantID);
    
}
