/*
 * Describes the area symbol of the information modeling language: a fixed identifier, a localized
 * name and description, and a resizable 200 by 200 default size. InfoModelingExtension creates it
 * during activation with its InfoEntityType instance as the parent, so the area sits under the
 * entity symbol in the type hierarchy. The type is its own single variant, so getType and
 * getVariants both lead back to this instance.
 */
package se.pelrabex.mt.infomodeling.types;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.infomodeling.Babel;

public class AreaType implements SymbolType, SymbolVariant {

    public static final String ID = "INFO_AREA";
    private InfoModelingExtension ext;
    private SymbolType parent;

    public AreaType(InfoModelingExtension ext, SymbolType parent) {
        this.ext = ext;
        this.parent = parent;
    }

    @Override
    public SymbolType getGroupParent() {
        return parent;
    }

    @Override
    public List<SymbolVariant> getVariants() {
        // A fresh list is built on each call, so a caller may change it without affecting this
        // type.
        List<SymbolVariant> list = new ArrayList<SymbolVariant>();
        list.add(this);
        return list;
    }

    @Override
    public ModelExtension definedBy() {
        return ext;
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("AreaType.name");
    }

    @Override
    public String getName(Locale locale) {
        return Babel.getInstance().getString("AreaType.name", locale);
    }

    @Override
    public Dimension getDefaultSize() {
        // A new Dimension is returned each time, so a caller that mutates it cannot change the
        // default for later symbols.
        return new Dimension(200, 200);
    }

    @Override
    public SymbolType getType() {
        return this;
    }

    @Override
    public boolean isDefaultSizeEditable() {
        return true;
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("AreaType.description"));
    }
}
