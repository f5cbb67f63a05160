package se.pelrabex.extensions.store;

/**
 * A model included in a publication notification.
 */
public interface MTNotificationModel {
}
