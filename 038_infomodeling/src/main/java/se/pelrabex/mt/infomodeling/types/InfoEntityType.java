/*
 * Describes the basic entity box symbol and acts as the root of the small symbol hierarchy:
 * InfoModelingExtension creates one instance and hands it as parent to the area, group and frame
 * types. It is its own single variant, and its default size of 100 by 100 is half of each side of
 * those container types.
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

public class InfoEntityType implements SymbolType, SymbolVariant {

    /**
     * Identifier for regular entity box symbol.
     */
    public static final String ID = "INFO_ENTITY";
    /**
     * Parent extension.
     */
    private InfoModelingExtension ext;

    public InfoEntityType(InfoModelingExtension ext) {
        this.ext = ext;
    }

    /**
     * Returning itself instead of a separate parent marks the top of the hierarchy, so a loop
     * following getGroupParent ends here only if it checks for a type being its own parent.
     */
    @Override
    public SymbolType getGroupParent() {
        return this;
    }

    @Override
    public List<SymbolVariant> getVariants() {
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

    /**
     * The name key is EntityType.name while the description key is InfoEntityType.description;
     * renaming resource keys must keep both.
     */
    @Override
    public String getName() {
        return Babel.getInstance().getString("EntityType.name");
    }

    @Override
    public String getName(Locale locale) {
        return Babel.getInstance().getString("EntityType.name", locale);
    }

    @Override
    public Dimension getDefaultSize() {
        return new Dimension(100, 100);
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
                Babel.getInstance().getString("InfoEntityType.description"));
    }
}
