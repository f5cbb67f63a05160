package se.pelrabex.mt.store.types;

import java.util.Locale;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;

/**
 * Stands for a model type that no installed model extension defines. It belongs to no family and
 * equals any model type with the same ID.
 */
public class UnknownModelType implements ModelType {

    private final String typeID;

    public UnknownModelType(String typeID) {
        this.typeID = (typeID == null) ? "null" : typeID;
    }

    @Override
    public String getID() {
        return typeID;
    }

    @Override
    public String getName() {
        return "Unknown model type (" + typeID + ")";
    }

    @Override
    public String getName(Locale locale) {
        return getName();
    }

    @Override
    public ModelExtension definedBy() {
        return null;
    }

    @Override
    public ModelFamily getFamily() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ModelType && typeID.equals(((ModelType) obj).getID());
    }

    @Override
    public int hashCode() {
        return typeID.hashCode();
    }

    @Override
    public String toString() {
        return typeID;
    }
}
