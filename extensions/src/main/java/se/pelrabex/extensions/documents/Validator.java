package se.pelrabex.extensions.documents;

/**
 * Checks a new value of a document.
 *
 * @param <T> the kind of value checked
 */
@FunctionalInterface
public interface Validator<T> {

    ValidationResult validate(T value, Document document);
}
