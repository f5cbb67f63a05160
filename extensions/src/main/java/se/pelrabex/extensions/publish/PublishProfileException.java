package se.pelrabex.extensions.publish;

/**
 * Thrown when a publish profile can not be read, written or used.
 */
public class PublishProfileException extends RuntimeException {

    public PublishProfileException(String message) {
        super(message);
    }

    public PublishProfileException(String message, Throwable cause) {
        super(message, cause);
    }

    public PublishProfileException(Throwable cause) {
        super(cause);
    }
}
