/*
 * Adapts a repository list to a refinement option. The label is the list's title and the value is
 * its UUID. The icon comes from the symbol type named by the list's action object. Symbol types
 * are looked up in the extension collection passed to the constructor, which is stored as a
 * reference and not copied, so later additions and removals are seen. An unmatched type falls back
 * to UnknownSymbolType.
 */
package se.pelrabex.mt.option.attribute;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.RefinementOption;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RelationOption implements RefinementOption {
    private final MTList relation;
    private final Collection<ModelExtension> extensions;

    public RelationOption(final MTList type, final Collection<ModelExtension> exts) {
        relation = type;
        extensions = exts;
    }

    public Icon getIcon() {
        String type = relation.getActionObject();
        // Strips a leading "s@". For example, "s@selection@model" becomes "selection@model", which
        // takes the document icon branch.
        if (type.startsWith("s@")) {
            type = type.substring(2);
        }

        if (type.equalsIgnoreCase("selection@model")) {
            return new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape.png"));
        }

        SymbolType sType = getSymbolTypeOrUnknown(type);
        // Uses the first variant's ID. For an unknown type "foo" this is the type itself, giving
        // "type-icon:symbol/24/foo".
        return new HiDpiIcon(URLS.createURL("type-icon:symbol/24/" + sType.getVariants().get(0).getID()));
    }

    @Override
    public String getLabel(final Locale l) {
        return relation.getTitle();
    }

    @Override
    public String getValue() {
        return relation.getUUID();
    }

    private Optional<SymbolType> getSymbolType(final String type) {
        // When several extensions define the same ID, findAny may return any of them.
        return extensions
                .stream()
                .flatMap(e -> e.getSymbolTypes().stream())
                .filter(t -> t.getID().equals(type))
                .map(t -> (SymbolType) t)
                .findAny();
    }

    private SymbolType getSymbolTypeOrUnknown(final String type) {
        // orElse evaluates its argument, so a fallback object is built on every call, even when a
        // match exists.
        return getSymbolType(type).orElse(new UnknownSymbolType(type));
    }

    /**
     * A fallback type that is its own only variant, its own type and its own group parent.
     */
    private static class UnknownSymbolType implements SymbolType, SymbolVariant {
        private final String typeID;

        public UnknownSymbolType(final String id) {
            // A null ID is stored as the text "null", so getID, equals and hashCode never see
            // null.
            typeID = (id == null) ? "null" : id;
        }

        public ModelExtension definedBy() {
            return null;
        }

        public Dimension getDefaultSize() {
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
            // A new one-element list is returned on each call, so callers changing it do not
            // affect this type.
            List<SymbolVariant> list = new ArrayList<>();
            list.add(this);
            return list;
        }

        @Override
        public String getID() {
            return typeID;
        }

        /**
         * Fixed, non-localized name.
         */
        public String getName() {
            return "Unknown symbol type";
        }

        @Override
        public String getName(final Locale l) {
            return getName();
        }

        @Override
        public boolean equals(final Object obj) {
            // Equal to any SymbolType with the same ID, whatever its class. hashCode uses the same
            // ID, so the two stay consistent.
            return obj instanceof SymbolType && getID().equals(((SymbolType) obj).getID());
        }

        @Override
        public int hashCode() {
            return getID().hashCode();
        }

    }
}
