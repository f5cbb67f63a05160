/*
 * Static JPA metamodel for NotificationModelEntity. Criteria queries use it to filter
 * notifications by publication, model uuid, revision or workflow state, and to join to their
 * receipts.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;
import java.util.UUID;

@StaticMetamodel(NotificationModelEntity.class)
public class NotificationModelEntity_ {

    public static volatile SingularAttribute<NotificationModelEntity, String> workflowState;

    public static volatile SingularAttribute<NotificationModelEntity, PublicationEntity> publication;

    public static volatile SingularAttribute<NotificationModelEntity, Instant> publishDate;

    public static volatile SingularAttribute<NotificationModelEntity, Long> id;

    public static volatile SingularAttribute<NotificationModelEntity, String> modelUuid;

    /**
     * A ListAttribute matching the receipt List, so criteria queries can join from a notification
     * to its receipts.
     */
    public static volatile ListAttribute<NotificationModelEntity, NotificationReceiptEntity> notificationReceipts;

    public static volatile SingularAttribute<NotificationModelEntity, UUID> uuid;

    /**
     * Typed Integer, the boxed form of the primitive int revision field.
     */
    public static volatile SingularAttribute<NotificationModelEntity, Integer> revision;
}
