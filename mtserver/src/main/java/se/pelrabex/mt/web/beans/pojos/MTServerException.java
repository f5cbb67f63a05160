package se.pelrabex.mt.web.beans.pojos;

/**
 * A server configuration operation failed; the message says why.
 */
public class MTServerException extends Exception {

    public MTServerException(String message) {
        super(message);
    }

    public MTServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
