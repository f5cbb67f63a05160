package se.pelrabex.extensions.store;

/**
 * Thrown when a change is refused because the object's revision is locked or
 * outdated. Unchecked, as it can come from any service call.
 */
public class MTRevisionException extends RuntimeException {

    public MTRevisionException() {
        super("The revision cannot be changed");
    }
}
