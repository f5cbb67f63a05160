package se.pelrabex.extensions.store;

/**
 * Thrown when the store cannot read or write an object, for example when the
 * server denies access or there is no connection. Unchecked, so store calls
 * can be made from streams and comparators.
 */
public class MTAccessException extends RuntimeException {

    public MTAccessException(String message) {
        super(message);
    }

    public MTAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public MTAccessException(Throwable cause) {
        super(cause);
    }
}
