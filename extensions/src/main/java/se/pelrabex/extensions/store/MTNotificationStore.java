package se.pelrabex.extensions.store;

import java.util.List;

/**
 * The publication notifications of the server.
 */
public interface MTNotificationStore {

    List<MTSubscriber> findSubscribers(List<Long> ids) throws MTAccessException;
}
