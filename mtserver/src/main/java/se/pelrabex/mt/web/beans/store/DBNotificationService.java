package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

/**
 * Database implementation of the notification service.
 */
public class DBNotificationService extends AbstractDBService {

    private MTNotificationLocal notificationBean;

    public DBNotificationService(SessionContext ctx) {
        super(ctx);
    }

    public void setNotificationBean(MTNotificationLocal notificationBean) {
        this.notificationBean = notificationBean;
    }
}
