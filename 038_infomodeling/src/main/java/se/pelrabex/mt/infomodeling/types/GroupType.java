/*
 * Describes the group symbol of the information modeling language, with a fixed identifier,
 * localized name and description, and a resizable 200 by 200 default size. InfoModelingExtension
 * builds it during activation and passes its InfoEntityType instance as the parent, placing groups
 * under the entity symbol. The type serves as its own only variant, so getType and the variants
 * list both resolve to this instance.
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

public class GroupType implements SymbolType, SymbolVariant {

    public static final String ID = "INFO_GROUP";
    private InfoModelingExtension ext;
    private SymbolType parent;

    /**
     * The parent passed here is exactly what getGroupParent reports.
     */
    public GroupType(InfoModelingExtension ext, SymbolType parent) {
        this.ext = ext;
        this.parent = parent;
    }

    @Override
    public SymbolType getGroupParent() {
        return parent;
    }

    @Override
    public List<SymbolVariant> getVariants() {
        // A new list is made per call, so callers can modify it freely.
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
        return Babel.getInstance().getString("GroupType.name");
    }

    @Override
    public String getName(Locale locale) {
        return Babel.getInstance().getString("GroupType.name", locale);
    }

    @Override
    public Dimension getDefaultSize() {
        // A new Dimension per call keeps callers from altering the shared default.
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
        return Optional.of(
                Babel.getInstance().getString("GroupType.description"));
    }
}
