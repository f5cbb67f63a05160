package se.pelrabex.extensions.store.connection;

/**
 * Thrown when the server refuses the user because the account is disabled.
 */
public class DisabledUserException extends Exception {

    public DisabledUserException() {
        super("The user is disabled on the server");
    }
}
