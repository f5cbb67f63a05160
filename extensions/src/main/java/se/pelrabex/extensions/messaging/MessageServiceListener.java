package se.pelrabex.extensions.messaging;

import se.pelrabex.extensions.store.MTUserHeader;

/**
 * Told when users connect to or leave the message service, and when it closes.
 */
public interface MessageServiceListener {

    void userAdded(MTUserHeader user);

    void userRemoved(MTUserHeader user);

    void serviceClosing();

    /**
     * Told when the current user signs in from somewhere else.
     */
    default void remoteLogin() {
    }
}
