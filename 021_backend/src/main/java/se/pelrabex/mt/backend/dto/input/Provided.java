/*
 * Holds a present field value. Constructing one with null throws NullPointerException.
 */
package se.pelrabex.mt.backend.dto.input;

import java.util.Objects;

public record Provided<T>(T value) implements InputField<T> {
    public Provided {
        Objects.requireNonNull(value, "Provided value cannot be null");
    }

    @Override
    public boolean isValueProvided() {
        return true;
    }

}
