/*
 * Wraps one OldModelType constant as a ModelType belonging to a given family. The ID is the
 * constant name, names and the description are translated through Babel from the constant's bundle
 * keys, and equality follows the constant alone.
 */
package se.pelrabex.core.diagrams.type;

import java.util.Locale;
import java.util.Optional;

import se.pelrabex.core.diagrams.Babel;
import se.pelrabex.core.diagrams.type.old.OldModelType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;

public class CoreModelType implements ModelType {

    private OldModelType type;
    private ModelFamily family;
    private final ModelExtension definer;

    public CoreModelType(ModelExtension definer, OldModelType type, ModelFamily family) {
        this.type = type;
        this.family = family;
        this.definer = definer;
    }

    public ModelFamily getFamily() {
        return family;
    }

    @Override
    public String getID() {
        return type.name();
    }

    @Override
    public String toString() {
        // For a constant named X this yields {CoreModelType: id=X}.
        return String.format("{CoreModelType: id=%s}", getID());
    }

    public String getName() {
        return Babel.getInstance().getString(type.getLangBundleKey());
    }

    public String getName(Locale locale) {
        return Babel.getInstance().getString(type.getLangBundleKey(), locale);
    }

    public Optional<String> getDescription() {
        // Empty when the constant has no description key; otherwise the key is translated with
        // Babel's default locale.
        return type.getDescriptionLangBundleKey().map(key -> Babel.getInstance().getString(key));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CoreModelType other = (CoreModelType) obj;
        if (this.type != other.type) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // With a constant the result is 497 plus the constant's hash; with a null type it is 497.
        hash = 71 * hash + (this.type != null ? this.type.hashCode() : 0);
        return hash;
    }

    @Override
    public ModelExtension definedBy() {
        return definer;
    }
}
