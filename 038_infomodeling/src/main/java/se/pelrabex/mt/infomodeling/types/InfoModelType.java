package se.pelrabex.mt.infomodeling.types;

import java.util.Locale;
import java.util.Optional;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.infomodeling.Babel;

/**
 * Defines the information model type.
 */
public class InfoModelType implements ModelType {

    /**
     * The identification string for the information model diagram type.
     */
    public static final String ID = "INFORMATION_MODEL";
    /**
     * Parent model family.
     */
    private ModelFamily family;
    /**
     * The parent extension.
     */
    private ModelExtension definer;

    /**
     * Class constructor.
     *
     * @param definer the parent extension.
     * @param family the family to which the diagram type belongs.
     */
    public InfoModelType(ModelExtension definer, ModelFamily family) {
        // Activation creates this only when the configuration lists INFORMATION_MODEL, and passes
        // in the extension's single shared family.
        this.definer = definer;
        this.family = family;
    }

    /**
     * Get the parent family of the diagram type.
     *
     * @return the parent family.
     */
    public ModelFamily getFamily() {
        return family;
    }

    @Override
    public ModelExtension definedBy() {
        return definer;
    }

    @Override
    public String getID() {
        // activate and addCoreTypes look up this same string as a literal, so changing it here
        // alone would break that lookup.
        return ID;
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("InfoModelType.name");
    }

    @Override
    public String getName(Locale locale) {
        return Babel.getInstance().getString("InfoModelType.name", locale);
    }

    @Override
    public Optional<String> getDescription() {
        // Optional.of throws on a null lookup result, so callers never get an empty Optional.
        return Optional.of(
                Babel.getInstance().getString("InfoModelType.description"));
    }
}
