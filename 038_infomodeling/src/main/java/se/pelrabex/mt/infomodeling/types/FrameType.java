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

/**
 * Defines the frame type of container entities used in information models.
 */
public class FrameType implements SymbolType, SymbolVariant {

    /**
     * The identification string for the frame symbol type.
     */
    public static final String ID = "INFO_FRAME";
    /**
     * The parent extension.
     */
    private InfoModelingExtension ext;
    /**
     * The parent of the type in its type hierarchy.
     */
    private SymbolType parent;

    /**
     * Class constructor.
     *
     * @param ext the extension responsible for defining this type.
     * @param parent the parent of this type in the type hierarchy.
     */
    public FrameType(InfoModelingExtension ext, SymbolType parent) {
        // Activation always passes the entity type as parent, so frames sit under entities in the
        // type hierarchy.
        this.ext = ext;
        this.parent = parent;
    }

    @Override
    public SymbolType getGroupParent() {
        return parent;
    }

    @Override
    public List<SymbolVariant> getVariants() {
        // A new single-element list on every call; the frame is its own and only variant.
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
        return Babel.getInstance().getString("FrameType.name");
    }

    @Override
    public String getName(Locale locale) {
        return Babel.getInstance().getString("FrameType.name", locale);
    }

    @Override
    public Dimension getDefaultSize() {
        // Frames default to 200 by 200, the same as areas and groups and double the 100 by 100
        // entity box.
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
        // Optional.of throws on a null lookup result, so an empty Optional is never returned.
        return Optional.of(
                Babel.getInstance().getString("FrameType.description"));
    }
}
