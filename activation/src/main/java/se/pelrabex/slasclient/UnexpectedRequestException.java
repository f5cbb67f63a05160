package se.pelrabex.slasclient;

/**
 * The licence server answered in a way the client does not understand: a server error, or a reply
 * that is not what the request asks for.
 */
public class UnexpectedRequestException extends Exception {

    public UnexpectedRequestException(String message) {
        super(message);
    }

    public UnexpectedRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
