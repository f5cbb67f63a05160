package se.pelrabex.mt.infomodeling.types;

import java.util.Locale;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.infomodeling.Babel;

/**
 * Defines the dimensional model type.
 */
public class DimensionModelType implements ModelType {

    /**
     * The identification string for the dimensional model diagram type.
     */
    public static final String ID = "DIMENSION_MODEL";
    /**
     * Information model family.
     */
    private ModelFamily family;
    /**
     * The parent extension.
     */
    private ModelExtension definer;

    /**
     * Class constructor
     *
     * @param definer the parent extension.
     * @param family the parent model family.
     */
    public DimensionModelType(ModelExtension definer, ModelFamily family) {
        // This type has no getDescription override, unlike the other model types, so the
        // interface's default applies. The extension's activate method shown here does not create
        // it.
        this.definer = definer;
        this.family = family;
    }

    /**
     * Get the family to which the dimensional model diagram type belongs.
     *
     * @return the parent model family.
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
        return ID;
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("DimensionModelType.name");
    }

    @Override
    public String getName(Locale locale) {
        return Babel.getInstance().getString("DimensionModelType.name", locale);
    }
}
