package se.pelrabex.extensions.publish;

/**
 * Thrown when a publish profile is of another type than the publish service handles.
 */
public class IncompatibleProfileException extends RuntimeException {

    public IncompatibleProfileException(String expectedType, String actualType) {
        super("Expected a profile of type " + expectedType + " but got " + actualType);
    }
}
