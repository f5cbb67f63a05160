package se.pelrabex.mt.web.beans.store.event;

import jakarta.enterprise.event.Event;

/**
 * Lets services fire CDI events typed by any DBEvent subtype.
 */
public interface EventProvider {
    /**
     * Returns the event which is used by this service to dispatch notifications.
     *
     * @param <T> the notification type
     * @param eventType the type of the notification
     *
     * @return the event for the given notification type
     */
    <T extends DBEvent> Event<T> getEvent(Class<T> eventType);
}
