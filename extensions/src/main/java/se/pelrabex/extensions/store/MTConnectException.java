package se.pelrabex.extensions.store;

/**
 * Thrown when the connection to the repository is lost during a store call.
 * Unchecked, so it can pass through comparators and listeners.
 */
public class MTConnectException extends RuntimeException {

    public MTConnectException(Throwable cause) {
        super(cause);
    }
}
