package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * The receipt of a publication notification sent to a subscriber.
 */
public interface MTNotificationReceipt {

    String getBulkToken();

    Date getConfirmedTime();

    Long getNotificationModelId();

    Long getSubscriberId();

    String getToken();

    boolean isConfirmed();
}
