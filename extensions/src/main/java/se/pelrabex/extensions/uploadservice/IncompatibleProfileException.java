package se.pelrabex.extensions.uploadservice;

/**
 * Thrown when an upload service is given a profile that belongs to another upload service.
 */
public class IncompatibleProfileException extends UploadProfileException {

    public IncompatibleProfileException(Class<? extends UploadService> expected, Class<? extends UploadService> actual) {
        super("Expected a profile of " + name(expected) + " but got one of " + name(actual));
    }

    private static String name(Class<?> service) {
        return service == null ? "no upload service" : service.getName();
    }
}
