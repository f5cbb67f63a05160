/*
 * Maps a notification_model row: one published revision of a model, lazily tied to a publication
 * and referenced by the receipts that point at it. An instance built with the full constructor
 * gets a random uuid. The numeric id stays 0 until the provider assigns one on persist, taken from
 * the NOTIFICATION_MODEL row of the id_gen table. Equality and hashing use that numeric id alone.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

@Entity
@Table(name = "notification_model")
public class NotificationModelEntity implements Serializable {

    /**
     * Generated through the shared id_gen table, whose table_id column names the sequence. Before
     * persist the value is 0.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "NotificationModel", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "NOTIFICATION_MODEL", initialValue = 0)
    @GeneratedValue(generator = "NotificationModel")
    private long id = 0;
    /**
     * Only the full constructor sets this; an instance made with the no-arg constructor keeps null
     * until the provider fills it from the row.
     */
    @Column(name = "uuid")
    private UUID uuid;
    @Column(name = "workflow_state")
    protected String workflowState;
    @Column(name = "rev")
    private int revision = 0;
    /**
     * Holds the model's uuid as text in a plain column rather than as a relation.
     */
    @Column(name = "model_uuid")
    private String modelUuid;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "publish_date")
    private Date publishDate;
    /**
     * Fetched lazily, and the fk_publication column is written from this relation.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_publication")
    private PublicationEntity publication;
    /**
     * Inverse side of NotificationReceiptEntity.notificationModel. The foreign key is written from
     * the receipt, so adding to this list alone stores nothing.
     */
    @OneToMany(mappedBy = "notificationModel")
    protected List<NotificationReceiptEntity> notificationReceipts = new ArrayList<>();

    public NotificationModelEntity() {

    }

    public NotificationModelEntity(PublicationEntity publication, Date publishDate, String modelUuid, int revision,
            String workflowState) {
        this.publication = publication;
        this.modelUuid = modelUuid;
        this.revision = revision;
        this.workflowState = workflowState;
        this.publishDate = publishDate;
        uuid = UUID.randomUUID();
    }

    public long getId() {
        return id;
    }

    public String getWorkflowState() {
        return workflowState;
    }

    public void setWorkflowState(String workflowState) {
        this.workflowState = workflowState;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public String getModelUuid() {
        return modelUuid;
    }

    public void setModelUuid(String modelUuid) {
        this.modelUuid = modelUuid;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(Date publishDate) {
        this.publishDate = publishDate;
    }

    public PublicationEntity getPublication() {
        return publication;
    }

    public void setPublication(PublicationEntity publication) {
        this.publication = publication;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers alter the entity's in-memory
     * state.
     */
    public List<NotificationReceiptEntity> getNotificationReceipts() {
        return notificationReceipts;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Objects.hashCode boxes the long id, which gives the same value as Long.hashCode.
        hash = 97 * hash + Objects.hashCode(this.id);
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
        final NotificationModelEntity other = (NotificationModelEntity) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return true;
    }
}
