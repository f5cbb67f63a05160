package se.pelrabex.mt.store.types;

import java.awt.Dimension;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Stands for a symbol type or variant that no installed model extension defines. It is its own
 * only variant, and it equals any symbol type with the same ID.
 */
public class UnknownSymbolType implements SymbolType, SymbolVariant {

    private final String typeID;

    /**
     * A null ID is kept as "null", so getID and hashCode never throw.
     */
    public UnknownSymbolType(String typeID) {
        this.typeID = (typeID == null) ? "null" : typeID;
    }

    @Override
    public String getID() {
        return typeID;
    }

    @Override
    public String getName() {
        return "Unknown symbol type (" + typeID + ")";
    }

    @Override
    public String getName(Locale locale) {
        return getName();
    }

    @Override
    public ModelExtension definedBy() {
        return null;
    }

    @Override
    public SymbolType getGroupParent() {
        return this;
    }

    @Override
    public List<SymbolVariant> getVariants() {
        return Collections.singletonList(this);
    }

    @Override
    public SymbolType getType() {
        return this;
    }

    @Override
    public Dimension getDefaultSize() {
        return new Dimension(50, 50);
    }

    @Override
    public boolean isDefaultSizeEditable() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SymbolType && typeID.equals(((SymbolType) obj).getID());
    }

    @Override
    public int hashCode() {
        return typeID.hashCode();
    }

    @Override
    public String toString() {
        return typeID;
    }
}
