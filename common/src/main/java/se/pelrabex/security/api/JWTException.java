package se.pelrabex.security.api;

/**
 * Creating keys for, or signing, a JSON web token failed.
 */
public class JWTException extends Exception {

    private static final long serialVersionUID = 1L;

    public JWTException(String message, Throwable cause) {
        super(message, cause);
    }
}
