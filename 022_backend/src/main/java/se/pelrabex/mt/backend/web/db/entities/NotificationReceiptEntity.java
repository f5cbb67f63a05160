/*
 * JPA entity for table notification_receipt, holding one notification and its subscriber along
 * with a random token, an optional bulk token and the confirmation state and time. The subscriber
 * is kept in one of three typed many-to-one links: email, user or group. Each link has a read-only
 * id copy, and getSubscriber and setSubscriber map the common SubscriberEntity type onto them. The
 * id is not generated; the constructor builds it as a string from the notification id and the
 * three subscriber ids.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import org.apache.commons.lang3.RandomStringUtils;

@Entity
@Table(name = "notification_receipt")
public class NotificationReceiptEntity implements Serializable {

    /**
     * One shared SecureRandom draws every receipt token.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * A comma-separated key assigned by the constructor. For example, notification 12 with user
     * subscriber 5 gives "12,0,5,0".
     */
    @Id
    @Column(name = "id")
    private String id;

    /**
     * Set only through setConfirmed, which also stamps confirmedTime.
     */
    @Column(name = "confirmed")
    private boolean confirmed = false;

    @Column(name = "token")
    private String token;

    @Column(name = "bulk_token")
    private String bulkToken;

    @Column(name = "confirmed_time")
    private Instant confirmedTime;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_notification_model")
    private NotificationModelEntity notificationModel;

    @Column(name = "fk_notification_model", insertable = false, updatable = false)
    private Long notificationModelID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_email_subscriber")
    private EmailSubscriberEntity emailSubscriber;

    /**
     * The three subscriber id copies are read-only; only the matching entity link writes each
     * column.
     */
    @Column(name = "fk_email_subscriber", insertable = false, updatable = false)
    private Long emailSubscriberID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_user_subscriber")
    private UserSubscriberEntity userSubscriber;

    @Column(name = "fk_user_subscriber", insertable = false, updatable = false)
    private Long userSubscriberID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_group_subscriber")
    private GroupSubscriberEntity groupSubscriber;

    @Column(name = "fk_group_subscriber", insertable = false, updatable = false)
    private Long groupSubscriberID;

    public NotificationReceiptEntity() {
    }

    /**
     * notificationModel must be non-null, because its id is read below. If subscriber is null or
     * another SubscriberEntity subtype, all three links stay null.
     */
    public NotificationReceiptEntity(NotificationModelEntity notificationModel,
        SubscriberEntity subscriber) {
        this.notificationModel = notificationModel;
        if (subscriber instanceof EmailSubscriberEntity) {
            this.emailSubscriber = (EmailSubscriberEntity) subscriber;
        } else if (subscriber instanceof UserSubscriberEntity) {
            this.userSubscriber = (UserSubscriberEntity) subscriber;
        } else if (subscriber instanceof GroupSubscriberEntity){
            this.groupSubscriber = (GroupSubscriberEntity) subscriber;
        }
        // Ids are read when the receipt is built. A notification with no assigned id adds its
        // default 0, and a missing subscriber slot adds 0.
        this.id = notificationModel.getId() + "," +
            (emailSubscriber != null ? emailSubscriber.getId() : 0) + "," +
            (userSubscriber != null ? userSubscriber.getId() : 0) + "," +
            (groupSubscriber != null ? groupSubscriber.getId() : 0);
        // RandomStringUtils.random with count 7, start and end 0 for the whole range, and letters
        // and digits true gives 7 alphanumeric characters drawn from SECURE_RANDOM.
        this.token = RandomStringUtils.random(7, 0, 0, true, true, null, SECURE_RANDOM);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public NotificationModelEntity getNotificationModel() {
        return notificationModel;
    }

    public void setNotificationModel(NotificationModelEntity notificationModel) {
        this.notificationModel = notificationModel;
    }

    /**
     * Checks the email link, then the user link, then the group link, and returns the first that
     * is non-null, or null if none is.
     */
    public SubscriberEntity getSubscriber() {
        if (emailSubscriber != null) {
            return emailSubscriber;
        } else if (userSubscriber != null) {
            return userSubscriber;
        } else if (groupSubscriber != null) {
            return groupSubscriber;
        }
        return null;
    }

    /**
     * Sets only the link that matches the subscriber's type. Other links keep their values and id
     * is not rebuilt, so after a type change getSubscriber's order decides which link it returns.
     */
    public void setSubscriber(SubscriberEntity subscriber) {
        if (subscriber instanceof EmailSubscriberEntity) {
            this.emailSubscriber = (EmailSubscriberEntity) subscriber;
        } else if (subscriber instanceof UserSubscriberEntity) {
            this.userSubscriber = (UserSubscriberEntity) subscriber;
        } else if (subscriber instanceof GroupSubscriberEntity){
            this.groupSubscriber = (GroupSubscriberEntity) subscriber;
        }
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Stamps the time, truncated to whole seconds, only when confirmed is true; passing false
     * keeps the earlier confirmedTime. Confirming again overwrites the time with the current one.
     */
    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
        if(confirmed) {
            this.confirmedTime = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        }
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getBulkToken() {
        return bulkToken;
    }

    public void setBulkToken(String bulkToken) {
        this.bulkToken = bulkToken;
    }

    public Instant getConfirmedTime() {
        return confirmedTime;
    }

    @Override
    public int hashCode() {
        // Hash over the composite string id alone; 7 * 59 gives the base 413 before the id's hash
        // is added.
        int hash = 7;
        hash = 59 * hash + Objects.hashCode(this.id);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final NotificationReceiptEntity other = (NotificationReceiptEntity) obj;
        return Objects.equals(this.id, other.id);
    }
}
