/*
 * JPA entity for table notification_model. It records a model uuid, revision, workflow state and
 * publish time under a publication, and it lists the receipts that point back to it. Ids come from
 * the id_gen row NOTIFICATION_MODEL. The full constructor sets a random UUID, while the no-arg
 * constructor leaves uuid null for JPA to fill. Equality uses the id alone.
 */
package se.pelrabex.mt.backend.web.db.entities;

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

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

@Entity
@Table(name = "notification_model")
public class NotificationModelEntity implements Serializable {

    /**
     * id starts at 0 rather than null, so before it is assigned every new instance shares the id
     * 0.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(
        name = "NotificationModel",
        table = "id_gen",
        pkColumnName = "table_id",
        valueColumnName = "id",
        pkColumnValue = "NOTIFICATION_MODEL",
        initialValue = 0
    )
    @GeneratedValue(generator = "NotificationModel")
    private Long id = 0l;

    /**
     * Stored as a UUID object, unlike the String uuid fields of the other entities here.
     */
    @Column(name = "uuid")
    private UUID uuid;

    @Column(name = "workflow_state")
    protected String workflowState;

    @Column(name = "rev")
    private int revision = 0;

    @Column(name = "model_uuid")
    private String modelUuid;

    @Column(name = "publish_date")
    private Instant publishDate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_publication")
    private PublicationEntity publication;

    /**
     * Inverse side of NotificationReceiptEntity.notificationModel. Adding a receipt to this list
     * alone does not write fk_notification_model; the receipt's own field owns that link.
     */
    @OneToMany(mappedBy = "notificationModel")
    protected List<NotificationReceiptEntity> notificationReceipts = new ArrayList<>();

    public NotificationModelEntity() {
    }

    /**
     * Creates a fresh random uuid. The id stays 0 until the entity is persisted.
     */
    public NotificationModelEntity(PublicationEntity publication, Instant publishDate,
        String modelUuid, int revision, String workflowState) {
        this.publication = publication;
        this.modelUuid = modelUuid;
        this.revision = revision;
        this.workflowState = workflowState;
        this.publishDate = publishDate;
        uuid = UUID.randomUUID();
    }

    public Long getId() {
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

    public Instant getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(Instant publishDate) {
        this.publishDate = publishDate;
    }

    public PublicationEntity getPublication() {
        return publication;
    }

    public void setPublication(PublicationEntity publication) {
        this.publication = publication;
    }

    /**
     * Returns the field itself, not a copy.
     */
    public List<NotificationReceiptEntity> getNotificationReceipts() {
        return notificationReceipts;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public int hashCode() {
        // With the default id 0: 97 * 7 + Long.valueOf(0).hashCode() = 679.
        int hash = 7;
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
        // Compares id only, so instances that have not yet been given an id are all equal, because
        // each holds the default 0.
        return Objects.equals(this.id, other.id);
    }
}
