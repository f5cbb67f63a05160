package se.pelrabex.extensions.messaging;

import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTUserHeader;

/**
 * Messages between the users connected to the same repository server, on named channels.
 */
public interface MessageService {

    void addMessageServiceListener(MessageServiceListener listener);

    void removeMessageServiceListener(MessageServiceListener listener);

    /**
     * @return the users connected now
     */
    List<MTUserHeader> getUsers();

    /**
     * @return the current user as the service knows it
     */
    MTUserHeader me();

    /**
     * Sends the message, given as values under keys, to the channel.
     */
    void publish(String channelID, Map<String, String> message);

    void subscribe(String channelID, MessageListener listener);

    void unsubscribe(String channelID, MessageListener listener);
}
