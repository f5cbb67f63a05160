package se.pelrabex.extensions.store;

import java.util.Date;

public interface MTNotificationReceipt {
    String getBulkToken();

    Date getConfirmedTime();

    Long getNotificationModelId();

    Long getSubscriberId();

    String getToken();

    boolean isConfirmed();
}
