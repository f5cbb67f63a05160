/*
 * Marks a field that the input explicitly set to null.
 */
package se.pelrabex.mt.backend.dto.input;

public record ExplicitNull<T>() implements InputField<T> {
    @Override
    public String toString() {
        return "ExplicitNull";
    }
}
