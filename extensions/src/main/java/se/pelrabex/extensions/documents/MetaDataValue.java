/*
 * Stores the data of a MetaData value and bases equality, hashing and text on the exact runtime
 * class, getType() and the data. A null type or null data is allowed throughout.
 */
package se.pelrabex.extensions.documents;

import java.util.Objects;

/**
 * Common part of the MetaData values: the data, and equality by type and data.
 */
abstract class MetaDataValue<T> implements MetaData<T> {

    private final T data;

    MetaDataValue(T data) {
        this.data = data;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requiring the exact class, not instanceof, keeps equals symmetric: two different value
        // classes with the same type and data stay unequal.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        MetaDataValue<?> other = (MetaDataValue<?>) obj;
        return Objects.equals(getType(), other.getType()) && Objects.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getType(), data);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (getType() == null ? null : getType().getID()) + "=" + data + "]";
    }
}
