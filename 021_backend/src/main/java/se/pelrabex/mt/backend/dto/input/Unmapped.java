/*
 * Holds the original input that a mapping step could not convert.
 */
package se.pelrabex.mt.backend.dto.input;

public record Unmapped<T, P>(P originalValue) implements InputField<T> {
    @Override
    public String toString() {
        return "Unmapped";
    }
}
