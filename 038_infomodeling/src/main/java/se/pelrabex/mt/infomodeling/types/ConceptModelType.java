package se.pelrabex.mt.infomodeling.types;

import java.util.Locale;
import java.util.Optional;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.infomodeling.Babel;

/**
 * Model type for concept models. Activation creates it only when the repository configuration
 * lists CONCEPT_MODEL among the available model types. It shares the extension's single family.
 */
public class ConceptModelType implements ModelType {

    /**
     * The identification string for the concept model diagram type.
     */
    public static final String ID = "CONCEPT_MODEL";
    /**
     * Information model family.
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
     * @param family the parent model family.
     */
    public ConceptModelType(ModelExtension definer, ModelFamily family) {
        this.definer = definer;
        this.family = family;
    }

    /**
     * Get the family to which the concept model diagram type belongs.
     *
     * @return the concept model family.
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
        return Babel.getInstance().getString("ConceptModelType.name");
    }

    @Override
    public String getName(Locale locale) {
        return Babel.getInstance().getString("ConceptModelType.name", locale);
    }

    @Override
    public Optional<String> getDescription() {
        // Optional.of throws if the lookup yields null, so this method never returns an empty
        // Optional; the text comes from the localized resource key.
        return Optional.of(
                Babel.getInstance().getString("ConceptModelType.description"));
    }
}
