/*
 * JPA entity for "live_configuration": a title and context root tied to a publish profile, a model
 * context and a snapshot, plus the access rules it owns. Each of the three foreign keys is mapped
 * twice, as a writable lazy relation and a read-only long. Each relation setter copies the related
 * entity's id into the long, so the pair agrees without reloading. Cascade ALL passes persistence
 * operations down to the access controls, which point back through their `liveConfiguration`
 * field.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.CascadeType;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

@Entity
@Table(name = "live_configuration")
public class LiveConfigurationEntity implements Serializable {

    /**
     * Ids come from the "LIVE_CONFIGURATION" row of "id_gen"; the field starts at 0 rather than
     * null.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(
            name = "LiveConfiguration",
            table = "id_gen",
            pkColumnName = "table_id",
            valueColumnName = "id",
            pkColumnValue = "LIVE_CONFIGURATION",
            initialValue = 0
    )
    @GeneratedValue(generator = "LiveConfiguration")
    private Long id = 0L;

    /**
     * Given a random UUID in the constructor; loading a stored row replaces it with the persisted
     * value.
     */
    @Column(name = "uuid")
    private String uuid;

    @Column(name = "title")
    private String title;

    @Column(name = "context_root")
    private String contextRoot;

    /**
     * The writable relation for "fk_profile"; `profileID` below only mirrors it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_profile")
    private PublishProfileEntity profile;

    @Column(name = "fk_profile", insertable = false, updatable = false)
    private long profileID;

    /**
     * The writable relation for "fk_model_context"; `modelContextID` below only mirrors it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_model_context")
    private ModelContextEntity modelContext;

    @Column(name = "fk_model_context", insertable = false, updatable = false)
    private long modelContextID;

    /**
     * The writable relation for "fk_snapshot"; `snapshotID` below only mirrors it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_snapshot")
    private SnapshotEntity snapshot;

    @Column(name = "fk_snapshot", insertable = false, updatable = false)
    private long snapshotID;

    /**
     * Owned by `LiveAccessControlEntity.liveConfiguration`, so an access rule is linked only once
     * that field is set, typically through its `setLiveConfiguration`.
     */
    @OneToMany(
            mappedBy = "liveConfiguration",
            cascade = CascadeType.ALL,
            fetch = FetchType.LAZY
    )
    private Collection<LiveAccessControlEntity> accessControls = new ArrayList<>();

    public LiveConfigurationEntity() {
        this.uuid = UUID.randomUUID().toString();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public PublishProfileEntity getProfile() {
        return profile;
    }

    /**
     * Keeps `profileID` equal to the profile's id; a null profile throws at `getId()`.
     */
    public void setProfile(PublishProfileEntity profile) {
        this.profile = profile;
        this.profileID = profile.getId();
    }

    public long getProfileID() {
        return profileID;
    }

    public ModelContextEntity getModelContext() {
        return modelContext;
    }

    /**
     * Keeps `modelContextID` equal to the context's id; a null argument throws at `getId()`.
     */
    public void setModelContext(ModelContextEntity modelContext) {
        this.modelContext = modelContext;
        this.modelContextID = modelContext.getId();
    }

    public long getModelContextID() {
        return modelContextID;
    }

    public SnapshotEntity getSnapshot() {
        return snapshot;
    }

    /**
     * For a snapshot with id 42, `getSnapshotID` returns 42 at once, before any flush; a null
     * snapshot throws.
     */
    public void setSnapshot(SnapshotEntity snapshot) {
        this.snapshot = snapshot;
        this.snapshotID = snapshot.getId();
    }

    public long getSnapshotID() {
        return snapshotID;
    }

    public String getContextRoot() {
        return contextRoot;
    }

    public void setContextRoot(String contextRoot) {
        this.contextRoot = contextRoot;
    }

    public Collection<LiveAccessControlEntity> getAccessControls() {
        return accessControls;
    }

    /**
     * Replaces the whole collection; each element's own `liveConfiguration` still decides its
     * stored link.
     */
    public void setAccessControls(Collection<LiveAccessControlEntity> accessControls) {
        this.accessControls = accessControls;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only for the same class with matching `id` and `uuid`; `hashCode` combines the
        // same two fields.
        if (o == null || getClass() != o.getClass()) return false;
        LiveConfigurationEntity that = (LiveConfigurationEntity) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(uuid, that.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, uuid);
    }
}
