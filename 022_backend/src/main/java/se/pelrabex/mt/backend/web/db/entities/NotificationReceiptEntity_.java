/*
 * Holds the JPA static metamodel attributes of NotificationReceiptEntity, one static field per
 * persistent attribute, which the persistence provider fills in when the persistence unit starts.
 * Criteria queries use them in place of string names, so a renamed or retyped attribute fails at
 * compile time.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(NotificationReceiptEntity.class)
public class NotificationReceiptEntity_ {

    public static volatile SingularAttribute<NotificationReceiptEntity, String> bulkToken;
    /**
     * Each subscriber kind has a Long ID attribute and an entity attribute; a predicate on the ID
     * path needs no join, while the entity attribute is for joins.
     */
    public static volatile SingularAttribute<NotificationReceiptEntity, Long> userSubscriberID;
    public static volatile SingularAttribute<NotificationReceiptEntity, Long> emailSubscriberID;
    public static volatile SingularAttribute<NotificationReceiptEntity, Boolean> confirmed;
    public static volatile SingularAttribute<NotificationReceiptEntity, String> token;
    public static volatile SingularAttribute<NotificationReceiptEntity, NotificationModelEntity> notificationModel;
    public static volatile SingularAttribute<NotificationReceiptEntity, GroupSubscriberEntity> groupSubscriber;
    public static volatile SingularAttribute<NotificationReceiptEntity, Long> notificationModelID;
    public static volatile SingularAttribute<NotificationReceiptEntity, Instant> confirmedTime;
    public static volatile SingularAttribute<NotificationReceiptEntity, UserSubscriberEntity> userSubscriber;
    public static volatile SingularAttribute<NotificationReceiptEntity, Long> groupSubscriberID;
    public static volatile SingularAttribute<NotificationReceiptEntity, String> id;
    public static volatile SingularAttribute<NotificationReceiptEntity, EmailSubscriberEntity> emailSubscriber;

}
