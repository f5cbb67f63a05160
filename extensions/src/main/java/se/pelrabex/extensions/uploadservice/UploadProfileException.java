package se.pelrabex.extensions.uploadservice;

/**
 * Thrown when an upload profile can not be used.
 */
public class UploadProfileException extends RuntimeException {

    public UploadProfileException(String message) {
        super(message);
    }
}
