package se.pelrabex.mt.exp.converter;

import java.awt.Dimension;
import java.util.Locale;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Placeholder for a symbol variant that cannot be resolved. It keeps the type and variant IDs it
 * was read with, so an export written from it names the same type and variant again.
 */
public class UnknownVariant implements SymbolVariant {

    private final UnknownType type;
    private final String variantID;

    public UnknownVariant(String typeID, String variantID) {
        this.type = new UnknownType(typeID);
        this.variantID = variantID;
    }

    @Override
    public SymbolType getType() {
        return type;
    }

    @Override
    public String getID() {
        return variantID;
    }

    @Override
    public String getName() {
        return getName(Locale.getDefault());
    }

    @Override
    public String getName(Locale locale) {
        return "Unknown variant [type=" + type.getID() + ", id=" + variantID + "]";
    }

    @Override
    public ModelExtension definedBy() {
        return null;
    }

    @Override
    public Dimension getDefaultSize() {
        return type.getDefaultSize();
    }

    @Override
    public boolean isDefaultSizeEditable() {
        return type.isDefaultSizeEditable();
    }
}
