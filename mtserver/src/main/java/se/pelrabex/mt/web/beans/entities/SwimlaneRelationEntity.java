/*
 * Maps one row of swimlane_relation: an object type, edge type and direction tied to a swimlane
 * settings row through fk_settings. The id comes from the shared id_gen table under the key
 * SWIMLANE_RELATION. The owning settings are attached with setSettingsEntity. Equality rests on
 * the three strings plus the owning settings, not on the id.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.Objects;

/**
 * A relation (object type, edge type and direction) belonging to a swimlane
 * settings entry.
 */
@Entity
@Table(name = "swimlane_relation")
public class SwimlaneRelationEntity implements Serializable {

    @Id
    @Column(name = "id", nullable = false)
    @TableGenerator(name = "SwimlaneRelation",
            table = "id_gen",
            pkColumnName = "table_id",
            valueColumnName = "id",
            pkColumnValue = "SWIMLANE_RELATION", initialValue = 0)
    @GeneratedValue(generator = "SwimlaneRelation")
    private Long id;

    @Column(name = "object_type", nullable = false)
    private String objectType;

    @Column(name = "edge_type", nullable = false)
    private String edgeType;

    @Column(name = "direction", nullable = false)
    private String direction;

    // Bidirectional
    @JoinColumn(name = "fk_settings", referencedColumnName = "id", nullable = false)
    @ManyToOne(fetch = FetchType.LAZY)
    private SwimlaneSettingsEntity settingsEntity;

    /**
     * Second, read-only mapping of the fk_settings column already written by the join above;
     * inserts and updates reach that column only through settingsEntity, so this field just
     * mirrors the stored key.
     */
    @Column(name = "fk_settings", insertable = false, updatable = false)
    private Long settingsID;

    /**
     * Fills the object type and edge type with defaults; direction, id and the owning settings
     * stay null until set.
     */
    public SwimlaneRelationEntity() {
        this.objectType = "PROCEDURE";
        this.edgeType = "RACI_RESPONSIBLE";
    }

    /**
     * Leaves id and settingsEntity null, so the id is generated on persist unless the
     * four-argument form sets one.
     */
    public SwimlaneRelationEntity(String objectType, String edgeType,
            String direction) {
        this.objectType = objectType;
        this.edgeType = edgeType;
        this.direction = direction;
    }

    public SwimlaneRelationEntity(long id, String objectType, String edgeType,
            String direction) {
        this(objectType, edgeType, direction);
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getEdgeType() {
        return edgeType;
    }

    public void setEdgeType(String edgeType) {
        this.edgeType = edgeType;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public SwimlaneSettingsEntity getSettingsEntity() {
        return this.settingsEntity;
    }

    public void setSettingsEntity(SwimlaneSettingsEntity settingsEntity) {
        this.settingsEntity = settingsEntity;
    }

    /**
     * Two relations are equal when object type, edge type, direction and owning settings all
     * match, whatever their ids. The settings compare with SwimlaneSettingsEntity's own equals,
     * and the getClass test means an instance of a subclass never equals one of this class.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        final SwimlaneRelationEntity other = (SwimlaneRelationEntity) obj;

        if (!Objects.equals(this.objectType,
                other.objectType)) {
            return false;
        }
        if (!Objects.equals(this.edgeType,
                other.edgeType)) {
            return false;
        }
        if (!Objects.equals(this.direction,
                other.direction)) {
            return false;
        }
        return Objects.equals(this.settingsEntity,
                other.settingsEntity);
    }

    /**
     * Hashes a subset of the fields that equals compares (direction is left out), so equal
     * relations still hash alike. With all three fields null the result is 67 * (67 * (67 * 5)) =
     * 1503815.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 67 * hash + (this.objectType != null ? this.objectType.hashCode() : 0);
        hash = 67 * hash + (this.edgeType != null ? this.edgeType.hashCode() : 0);
        hash = 67 * hash + (this.settingsEntity != null ? this.settingsEntity.hashCode() : 0);
        return hash;
    }
}
