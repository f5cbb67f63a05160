/*
 * Maps a notification_receipt row that links one notification model to one subscriber: an email,
 * user or group subscriber, each kept in its own nullable relation. The constructor puts the
 * subscriber into the matching relation by its runtime type, builds a text primary key from the
 * model id and the three subscriber ids, and draws a random token. Each foreign key column is
 * mapped twice: the relation writes it, and a read-only Long exposes the raw id without loading
 * the lazy relation. Switching confirmation on records a timestamp.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import se.pelrabex.mt.server.RandomStringUtils;

@Entity
@Table(name = "notification_receipt")
public class NotificationReceiptEntity implements Serializable {

    /**
     * Text key of the form model,email,user,group ids, with 0 for each kind of subscriber that is
     * absent.
     */
    @Id
    @Column(name = "id")
    private String id;
    @Column(name = "confirmed")
    private boolean confirmed = false;
    @Column(name = "token")
    private String token;
    @Column(name = "bulk_token")
    private String bulkToken;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "confirmed_time")
    private Date confirmedTime;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_notification_model")
    private NotificationModelEntity notificationModel;
    /**
     * Marked insertable and updatable false, so this Long only mirrors the column. Changing it
     * stores nothing; the value written comes from notificationModel. The other three Long id
     * fields follow the same pattern.
     */
    @Column(name = "fk_notification_model", insertable = false, updatable = false)
    private Long notificationModelID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_email_subscriber")
    private EmailSubscriberEntity emailSubscriber;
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
     * The model's id is read here, so the model should already hold its generated id; before
     * persist it is 0 and goes into the key as 0. A null subscriber, or one of another type,
     * leaves all three relations null and gives "id,0,0,0".
     */
    public NotificationReceiptEntity(NotificationModelEntity notificationModel, SubscriberEntity subscriber) {
        this.notificationModel = notificationModel;
        if (subscriber instanceof EmailSubscriberEntity) {
            emailSubscriber = (EmailSubscriberEntity) subscriber;
        } else if (subscriber instanceof UserSubscriberEntity) {
            userSubscriber = (UserSubscriberEntity) subscriber;
        } else if (subscriber instanceof GroupSubscriberEntity) {
            groupSubscriber = (GroupSubscriberEntity) subscriber;
        }
        // Example: model 12 with a user subscriber whose id is 5 gives "12,0,5,0". The key is
        // built only once; later setters do not rebuild it.
        this.id = notificationModel.getId() + ","
                + (emailSubscriber != null ? emailSubscriber.getId() : 0) + ","
                + (userSubscriber != null ? userSubscriber.getId() : 0) + ","
                + (groupSubscriber != null ? groupSubscriber.getId() : 0);
        // The token is independent of the id and is drawn anew for each receipt constructed this
        // way.
        this.token = RandomStringUtils.randomAlphanumeric(7);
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
     * Checks email, then user, then group, and returns the first non-null one; returns null when
     * none is set.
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
     * Assigns only the relation that matches the runtime type and leaves the other two as they
     * were. The id is not recomputed.
     */
    public void setSubscriber(SubscriberEntity subscriber) {
        if (subscriber instanceof EmailSubscriberEntity) {
            emailSubscriber = (EmailSubscriberEntity) subscriber;
        } else if (subscriber instanceof UserSubscriberEntity) {
            userSubscriber = (UserSubscriberEntity) subscriber;
        } else if (subscriber instanceof GroupSubscriberEntity) {
            groupSubscriber = (GroupSubscriberEntity) subscriber;
        }
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Switching confirmation on stamps the current time, even if the receipt was already
     * confirmed; switching it off keeps the earlier time.
     */
    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
        if (confirmed) {
            confirmedTime = new Date();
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

    public Date getConfirmedTime() {
        return confirmedTime;
    }

    @Override
    public int hashCode() {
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
