package se.pelrabex.extensions.uploadservice;

/**
 * Thrown when an upload or the saving of an upload profile fails.
 */
public class UploadException extends RuntimeException {

    public UploadException() {
    }

    public UploadException(String message) {
        super(message);
    }

    public UploadException(String message, Throwable cause) {
        super(message, cause);
    }

    public UploadException(Throwable cause) {
        super(cause);
    }
}
