package se.pelrabex.extensions.messaging;

import se.pelrabex.extensions.store.MTUserHeader;

/**
 * A message received on a channel: values under keys, and the user who sent it.
 */
public interface Message {

    /**
     * @return the sender, or null for a message from the server
     */
    MTUserHeader getSender();

    String getValue(String key);

    /**
     * @return the value under "default.value"
     */
    String getDefaultValue();
}
