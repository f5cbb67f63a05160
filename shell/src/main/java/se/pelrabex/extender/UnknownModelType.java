package se.pelrabex.extender;

import java.util.Locale;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;

/**
 * Stands for a model type that no installed extension defines: it keeps the ID and uses it as the
 * name.
 */
public class UnknownModelType implements ModelType {

    private final String id;

    public UnknownModelType(String id) {
        this.id = id;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getName() {
        return id;
    }

    @Override
    public String getName(Locale locale) {
        return id;
    }

    /**
     * @return null, since no extension defines the type
     */
    @Override
    public ModelExtension definedBy() {
        return null;
    }

    /**
     * @return null, since the type belongs to no known family
     */
    @Override
    public ModelFamily getFamily() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UnknownModelType other && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
