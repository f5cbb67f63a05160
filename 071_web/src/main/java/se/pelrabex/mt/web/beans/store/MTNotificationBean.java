/*
 * Builds subscriber notification mails and resolves the links inside them. sendNotifications picks
 * a single- or multi-model template from the mail bean, fills its {0}, {1} and {2} placeholders
 * and sends one mail per recipient. Each link is base.url plus context.path plus /notification/
 * and a token. getURIfromToken is the target of such a link: it marks the token's receipts
 * confirmed and maps them to a publication URL, calling getModelReferenceID to pick the model
 * parameter.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.annotation.security.DeclareRoles;
import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.server.TransactionRequired;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.NotificationReceiptEntity;

@Stateless
@RolesAllowed({"USER", "ADMIN"})
@DeclareRoles({"USER", "ADMIN"})
public class MTNotificationBean implements MTNotificationLocal {

    private static final Logger LOG = Logger.getLogger(MTNotificationBean.class.getName());

    // The mail bean is used for the enabled check, the template lookup and sending.
    @EJB
    MTMailLocal mailBean;
    
    @PersistenceContext(unitName = "modeling-tool-PU")
    private EntityManager em;

    @Override
    public void sendNotifications(MailNotifications mailNotifications) {
        if (mailBean.isMailEnabled()) {
            final Map<String, MailNotifications.NotificationTemplate> notificationTemplates = mailNotifications.getNotificationTemplates();
            for (MailNotifications.NotificationTemplate notificationTemplate : notificationTemplates.values()) {
                final StringBuilder links = new StringBuilder();
                final String email = notificationTemplate.getEmail();
                final String firstName = notificationTemplate.getFirstName();
                // More than one model selects the plural template, and only that template also
                // gets the bulk link in {2}.
                final Optional<Map.Entry<String, String>> mailTemplate = mailBean.getMailTemplate(notificationTemplate.getModels().size() > 1
                        ? "subscriber/models"
                        : "subscriber/model");
                if (mailTemplate.isPresent()) {
                    // {0} becomes the first name, or nothing when the name is null or empty.
                    String greeting = firstName != null && !firstName.isEmpty() ? firstName : "";
                    String body = mailTemplate.get().getValue().replace("{0}", greeting);
                    for (Map.Entry<String, String> entry : notificationTemplate.getModels().entrySet()) {
                        final String token = entry.getKey();
                        final String title = entry.getValue();
                        // With base.url B, context.path C and token T, the link is
                        // BC/notification/T; each model adds a line 'title': link to the {1} list.
                        final String url = String.format("%s%s/notification/%s", System.getProperty("base.url"), System.getProperty("context.path"), token);
                        links.append(String.format("'%s': %s\n", title, url));
                    }
                    body = body.replace("{1}", links.toString());
                    if (notificationTemplate.getModels().size() > 1) {
                        final String bulkToken = notificationTemplate.getBulkToken();
                        final String url = String.format("%s%s/notification/%s", System.getProperty("base.url"), System.getProperty("context.path"), bulkToken);
                        body = body.replace("{2}", url);
                    }                    
                    mailBean.sendMail(email, mailTemplate.get().getKey(), body);
                }
            }
        }
    }

    @PermitAll
    @TransactionRequired
    @Override
    public URI getURIfromToken(String token) {
        final List<NotificationReceiptEntity> notificationReceipts = em.createNamedQuery("NotificationService.getNotificationReceiptsByToken", NotificationReceiptEntity.class)
                .setParameter("token", token).getResultList();
        if (notificationReceipts.isEmpty()) {
            return null;
        }
        // The receipts are managed entities, so the flag set here is stored when the surrounding
        // transaction commits.
        notificationReceipts.forEach((notificationReceipt) -> {
            if (!notificationReceipt.isConfirmed()) {
                notificationReceipt.setConfirmed(true);
            }
        });
        final NotificationReceiptEntity nre = notificationReceipts.get(0);
        final String baseUrl = nre.getNotificationModel().getPublication().getBaseUrl();
        String url;
        // Several receipts under one token (a bulk link) lead to the publication base URL alone,
        // while a single receipt adds ?model= with the model's reference id. In both cases the
        // base URL comes from the first receipt's publication.
        if (notificationReceipts.size() > 1) {
            url = String.format("%s", baseUrl);
        } else {
            final String referenceId = getModelReferenceID(nre);
            url = String.format("%s?model=%s", baseUrl, referenceId);
        }
        return URI.create(url);
    }

    /**
     * Looks up the referenceID of the notified model, returning the model uuid
     * if the model is missing or its referenceID is null or empty.
     *
     * @param nre notificationReceiptEntity with model details.
     * @return the referenceID of the model, or its uuid
     */
    public String getModelReferenceID(NotificationReceiptEntity nre) {
        final String modelUUID = nre.getNotificationModel().getModelUuid();
        final long snapshotID = nre.getNotificationModel().getPublication().getSnapshot().getId();
        // The snapshot id limits the uuid lookup to the published snapshot, and only the first
        // matching id is used.
        final List<Long> modelIDList = em.createNamedQuery("ModelService.modelByUuid")
                .setParameter("snapshotID", snapshotID)
                .setParameter("uuid", modelUUID)
                .getResultList();
        if (modelIDList.isEmpty()) {
            LOG.log(Level.WARNING, "Creating link for notification, but the model is missing. Can not look up referenceId (Web ID).");
            return modelUUID;
        }
        final long modelID = modelIDList.get(0);
        final ChartModelEntity model = em.find(ChartModelEntity.class, modelID);
        final String referenceId = model.getReferenceID();
        return (referenceId == null || referenceId.isEmpty())
                ? modelUUID : referenceId;
    }

}
