package se.pelrabex.extensions.messaging;

/**
 * Receives the messages of a channel it subscribes to.
 */
public interface MessageListener {

    void onMessage(Message message);
}
