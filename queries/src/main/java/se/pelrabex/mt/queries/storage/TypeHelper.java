/*
 * Tracks the model extensions bound at run time and resolves a symbol type ID against them,
 * searching in binding order and returning the first match. The copy-on-write list lets lookups
 * iterate while extensions are added or removed. When no extension knows the ID, an unknown type
 * is built that carries the ID, is its own type, group parent and only variant, and equals any
 * SymbolType with the same ID.
 */
package se.pelrabex.mt.queries.storage;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Keeps the model extensions that are bound and finds types by ID in them.
 */
public class TypeHelper {

    private final List<ModelExtension> extensions = new CopyOnWriteArrayList<>();

    public void addExtension(ModelExtension ext) {
        extensions.add(ext);
    }

    public void removeExtension(ModelExtension ext) {
        extensions.remove(ext);
    }

    public List<ModelExtension> getExtensions() {
        // Returns the live list, not a copy, so callers see later binds.
        return extensions;
    }

    /**
     * @return the symbol type with the ID from any bound extension, or a stand-in type, which is
     *         also its own only variant, when no extension defines it
     */
    public SymbolType getSymbolTypeOrUnknown(String typeID) {
        for (ModelExtension ext : extensions) {
            // Extensions whose symbol types are null are skipped; IDs compare case-sensitively,
            // and a null typeID matches nothing.
            if (ext.getSymbolTypes() != null) {
                for (SymbolType type : ext.getSymbolTypes()) {
                    if (type.getID().equals(typeID)) {
                        return type;
                    }
                }
            }
        }
        // A new object on each call; equality by ID makes two results for the same ID equal.
        return new UnknownSymbolType(typeID);
    }

    private static class UnknownSymbolType implements SymbolType, SymbolVariant {
        private final String typeID;

        UnknownSymbolType(String id) {
            // A null ID is kept as the text "null", so getID, equals and hashCode need no null
            // checks.
            typeID = id == null ? "null" : id;
        }

        public ModelExtension definedBy() {
            return null;
        }

        public Dimension getDefaultSize() {
            // Fixed 50 by 50 default size, which isDefaultSizeEditable reports as not editable.
            return new Dimension(50, 50);
        }

        public boolean isDefaultSizeEditable() {
            return false;
        }

        public SymbolType getType() {
            return this;
        }

        public SymbolType getGroupParent() {
            return this;
        }

        @Override
        public List<SymbolVariant> getVariants() {
            List<SymbolVariant> list = new ArrayList<>();
            list.add(this);
            return list;
        }

        @Override
        public String getID() {
            return typeID;
        }

        public String getName() {
            return "Unknown symbol type";
        }

        @Override
        public String getName(Locale l) {
            return getName();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof SymbolType && getID().equals(((SymbolType) obj).getID());
        }

        @Override
        public int hashCode() {
            return getID().hashCode();
        }
    }
}
