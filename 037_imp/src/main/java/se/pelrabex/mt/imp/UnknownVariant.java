/*
 * Acts as both an unresolvable symbol type and its only variant, so getType returns the object
 * itself. It reports the ID "UNKNOWN", the name "Unknown type" for every locale and a 24 by 24
 * default size. The group parent, defining extension and size-editability queries throw
 * UnsupportedOperationException.
 */
package se.pelrabex.mt.imp;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Symbol variant that represents a symbol type that cannot be resolved.
 */
public class UnknownVariant implements SymbolType, SymbolVariant
{
    public SymbolType getType()
    {
        return this;
    }

    public SymbolType getGroupParent()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<SymbolVariant> getVariants()
    {
        // Builds a new mutable list on each call, holding just this object.
        return new ArrayList<>(Arrays.asList(this));
    }

    @Override
    public String getID()
    {
        return "UNKNOWN";
    }

    public String getName()
    {
        return "Unknown type";
    }

    public String getName(Locale locale)
    {
        return getName();
    }

    public ModelExtension definedBy()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Dimension getDefaultSize()
    {
        return new Dimension(24, 24);
    }

    public boolean isDefaultSizeEditable()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
