/*
 * Marks a field that was absent from the input.
 */
package se.pelrabex.mt.backend.dto.input;

public record NotProvided<T>() implements InputField<T> {
    @Override
    public String toString() {
        return "NotProvided";
    }
}
