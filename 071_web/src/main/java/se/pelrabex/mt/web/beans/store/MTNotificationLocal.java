/*
 * Local view of the notification bean: sending subscriber mails and resolving a notification token
 * to a URI.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.Local;

import java.net.URI;

@Local
public interface MTNotificationLocal {

    void sendNotifications(MailNotifications notificationTemplates);

    URI getURIfromToken(String token);

}
