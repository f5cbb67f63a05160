package se.pelrabex.extensions.store;

import java.util.List;

public interface MTNotificationStore {
    List<MTSubscriber> findSubscribers(List<Long> ids) throws MTAccessException;
}
