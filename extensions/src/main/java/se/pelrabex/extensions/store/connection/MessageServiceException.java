package se.pelrabex.extensions.store.connection;

/**
 * Thrown when the message service of a server connection cannot be opened.
 */
public class MessageServiceException extends Exception {

    public MessageServiceException() {
        super("The message service could not be opened");
    }
}
