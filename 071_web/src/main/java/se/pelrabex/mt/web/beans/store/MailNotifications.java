/*
 * Collects notification receipts into one mail per subscriber email. Each new email gets a
 * NotificationTemplate with a random seven-character alphanumeric bulk token. Every receipt for
 * that email adds its token and model title to the template and is stamped with the shared bulk
 * token. Callers add all receipts first, then read the templates through a read-only map.
 */
package se.pelrabex.mt.web.beans.store;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.mt.server.RandomStringUtils;
import se.pelrabex.mt.web.beans.entities.NotificationReceiptEntity;

public class MailNotifications {

    /**
     * Keyed by subscriber email, with one template per address.
     */
    private final Map<String, NotificationTemplate> notificationTemplates
            = new HashMap<>();

    public void addMailNotification(
            NotificationReceiptEntity notificationReceipt,
            String modelTitle) {

        String email = notificationReceipt.getSubscriber().getEmail();
        NotificationTemplate notificationTemplate;

        // The first receipt for an email fixes the template's first name and bulk token; later
        // receipts for that email reuse them.
        if (!notificationTemplates.containsKey(email)) {
            notificationTemplate = new NotificationTemplate(
                    email,
                    notificationReceipt.getSubscriber().getFirstName(),
                    RandomStringUtils.randomAlphanumeric(7));
            notificationTemplates.put(email, notificationTemplate);
        } else {
            notificationTemplate = notificationTemplates.get(email);
        }

        notificationTemplate.addModel(
                notificationReceipt.getToken(), modelTitle);
        // Receipts for the same email end up with the same bulk token, so three receipts to one
        // address share one token.
        notificationReceipt.setBulkToken(notificationTemplate.getBulkToken());
    }

    public Map<String, NotificationTemplate> getNotificationTemplates() {
        return Collections.unmodifiableMap(notificationTemplates);
    }

    public static class NotificationTemplate {

        private final String email;
        private final String firstName;
        private final String bulkToken;
        /**
         * Model titles keyed by receipt token; a repeated token replaces the earlier title.
         */
        private final Map<String, String> models = new HashMap<>();

        public NotificationTemplate(
                String email, String firstName, String bulkToken) {

            this.email = email;
            this.firstName = firstName;
            this.bulkToken = bulkToken;
        }

        public void addModel(String token, String title) {
            models.put(token, title);
        }

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getBulkToken() {
            return bulkToken;
        }

        public Map<String, String> getModels() {
            return Collections.unmodifiableMap(models);
        }

    }

}
