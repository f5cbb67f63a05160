/*
 * JPA entity for one access rule in "live_access_control": a rule type stored as text plus a
 * free-form data string, belonging to one live configuration. The "fk_live_configuration" column
 * is mapped twice, as a writable lazy relation and as a read-only long. `setLiveConfiguration`
 * keeps the two in step, and `equals`/`hashCode` use `id` and `uuid` together.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

@Entity
@Table(name = "live_access_control")
public class LiveAccessControlEntity implements Serializable {

    /**
     * Starts at 0 rather than null until the "LIVE_ACCESS_CONTROL" row of "id_gen" supplies a
     * value.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(
            name = "LiveAccessControl",
            table = "id_gen",
            pkColumnName = "table_id",
            valueColumnName = "id",
            pkColumnValue = "LIVE_ACCESS_CONTROL",
            initialValue = 0
    )
    @GeneratedValue(generator = "LiveAccessControl")
    private Long id = 0L;

    @Column(name = "uuid")
    private String uuid = UUID.randomUUID().toString();

    /**
     * Stored by constant name, so renaming a `LiveAccessControlType` constant changes which stored
     * text it matches.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "access_type")
    private LiveAccessControlType accessType;

    @Column(name = "access_data")
    private String accessData;

    /**
     * The writable side of the foreign key; the long field below only mirrors it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_live_configuration")
    private LiveConfigurationEntity liveConfiguration;

    /**
     * Read-only copy of the same column, set in memory only through `setLiveConfiguration`.
     */
    @Column(name = "fk_live_configuration", insertable = false, updatable = false)
    private long liveConfigurationID;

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

    public LiveAccessControlType getAccessType() {
        return accessType;
    }

    public void setAccessType(LiveAccessControlType accessType) {
        this.accessType = accessType;
    }

    public String getAccessData() {
        return accessData;
    }

    public void setAccessData(String accessData) {
        this.accessData = accessData;
    }

    public LiveConfigurationEntity getLiveConfiguration() {
        return liveConfiguration;
    }

    /**
     * Copies the configuration's id into the mirror field. A configuration not yet persisted still
     * holds its default id of 0, so 0 is copied. Passing null throws at `getId()`.
     */
    public void setLiveConfiguration(LiveConfigurationEntity liveConfiguration) {
        this.liveConfiguration = liveConfiguration;
        this.liveConfigurationID = liveConfiguration.getId();
    }

    public long getLiveConfigurationID() {
        return liveConfigurationID;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only for the same class with matching `id` and `uuid`; `hashCode` hashes the same
        // two fields.
        if (o == null || getClass() != o.getClass()) return false;
        LiveAccessControlEntity that = (LiveAccessControlEntity) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(uuid, that.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, uuid);
    }
}
