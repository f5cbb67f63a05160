package se.pelrabex.extensions.store;

public interface MTNotificationModel {
}
