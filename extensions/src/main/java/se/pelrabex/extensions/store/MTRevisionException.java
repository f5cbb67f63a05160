package se.pelrabex.extensions.store;

/**
 * Thrown when a revision operation cannot be performed.
 */
public class MTRevisionException extends Exception {

    public MTRevisionException() {
        super();
    }
}
