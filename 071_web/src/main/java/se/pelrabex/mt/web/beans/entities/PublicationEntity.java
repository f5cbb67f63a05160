/*
 * Maps one publication record in table publication: when it was published, under which profile and
 * base URL, and which snapshot it came from. The id comes from a shared table generator, and the
 * constructor creates the uuid string. Identity for equals and hashing rests on the id alone. The
 * notification list is the inverse side of a mapping owned by NotificationModelEntity's
 * publication field.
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
@Table(name = "publication")
public class PublicationEntity implements Serializable {

    /**
     * Values are drawn from the id_gen table row whose table_id is PUBLICATION. The field holds 0L
     * until the provider assigns a value.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name="Publication", table="id_gen", 
            pkColumnName="table_id", valueColumnName="id", 
            pkColumnValue="PUBLICATION", initialValue=0)
    @GeneratedValue(generator="Publication")
    private long id = 0L;
    @Column(name = "uuid")
    private String uuid;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "publish_date")
    private Date publishDate;
    @Column(name = "base_url")
    private String baseUrl;
    @Column(name = "profile_id")
    private String profileId;
    /**
     * With lazy fetch, the snapshot row may not be read until it is first accessed.
     */
    @JoinColumn(name = "fk_snapshot")
    @ManyToOne(fetch = FetchType.LAZY)
    private SnapshotEntity snapshot;
    /**
     * This is the inverse side: the foreign key is written from each NotificationModelEntity's
     * publication field, so adding to this list alone stores nothing.
     */
    @OneToMany(mappedBy="publication")
    protected List<NotificationModelEntity> notificationModels
            = new ArrayList<>();

    public PublicationEntity() {
        uuid = UUID.randomUUID().toString();
    }

    /**
     * It calls this() first so this path also gets a random uuid. The id is left to the generator.
     */
    public PublicationEntity(Date publishDate, String profileId, 
            SnapshotEntity snapshot, String baseUrl) {
        this();
        this.publishDate = publishDate;
        this.profileId = profileId;
        this.snapshot = snapshot;
        this.baseUrl = baseUrl;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setPublishDate(Date publishDate) {
        this.publishDate = publishDate;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public List<NotificationModelEntity> getNotificationModels() {
        return notificationModels;
    }

    public void setNotificationModels(List<NotificationModelEntity> notificationModels) {
        this.notificationModels = notificationModels;
    }

    public SnapshotEntity getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(SnapshotEntity snapshot) {
        this.snapshot = snapshot;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Objects.hashCode boxes the long, which yields Long.hashCode of the id. New objects still
        // holding 0L all share one hash.
        hash = 97 * hash + Objects.hashCode(this.id);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(obj == null) return false;
        if(getClass() != obj.getClass()) return false;
        final PublicationEntity other = (PublicationEntity) obj;
        // Objects.equals on the boxed values compares the ids by value. Before assignment every
        // new instance holds 0L, so new instances compare equal to each other.
        if(!Objects.equals(this.id, other.id)) return false;
        return true;
    }
}
