package se.pelrabex.mt.store.types;

import java.awt.Dimension;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * The type of the placeholder symbol shown where a vertex's symbol cannot be read, for example
 * because the user may not read it. Type and only variant have the ID "UNREADABLE", as the server
 * gives such objects.
 */
public class UnreadableSymbolType implements SymbolType, SymbolVariant {

    public static final String ID = "UNREADABLE";

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName() {
        return "Unreadable";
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
        return obj instanceof SymbolType && ID.equals(((SymbolType) obj).getID());
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public String toString() {
        return ID;
    }
}
