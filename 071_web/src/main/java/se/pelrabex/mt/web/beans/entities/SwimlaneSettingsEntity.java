/*
 * JPA entity for the swimlane_settings table. It holds an object type string, a required lazy link
 * to a SwimlaneModelEntity through the fk_model column, and a list of SwimlaneRelationEntity
 * children whose persistence operations cascade from this row. equals and hashCode compare the
 * object type and the model, not the generated id.
 */
package se.pelrabex.mt.web.beans.entities;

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

@Entity
@Table(name = "swimlane_settings")
public class SwimlaneSettingsEntity implements Serializable {

    /**
     * The key is drawn from the id_gen table, from the row whose table_id is SWIMLANE_SETTINGS;
     * until the entity is persisted the field stays 0 unless a constructor or setId sets it.
     */
    @Id
    @Column(name = "id", nullable = false)
    @TableGenerator(
            name = "SwimlaneSettings",
            table = "id_gen",
            pkColumnName = "table_id",
            valueColumnName = "id",
            pkColumnValue = "SWIMLANE_SETTINGS",
            initialValue = 0)
    @GeneratedValue(generator = "SwimlaneSettings")
    private long id;

    @Column(name = "object_type", nullable = false)
    private String objectType;

    @JoinColumn(name = "fk_model", referencedColumnName = "model_id", nullable = false)
    @ManyToOne(fetch = FetchType.LAZY)
    private SwimlaneModelEntity modelEntity;

    /**
     * Read-only mirror of the fk_model column; it is not insertable or updatable, so only
     * modelEntity writes the column and the two mappings never disagree on insert.
     */
    @Column(name = "fk_model", insertable = false, updatable = false)
    private Long modelID;

    /**
     * The relation side owns the foreign key through its settingsEntity field, so a relation added
     * to this list is stored only if it also points back here; persist, merge and remove on this
     * entity carry on to the list.
     */
    @OneToMany(mappedBy = "settingsEntity", cascade = CascadeType.ALL)
    private Collection<SwimlaneRelationEntity> swimlaneRelations = new ArrayList<>();

    /**
     * The no-argument constructor makes "ROLE" the default object type.
     */
    public SwimlaneSettingsEntity() {
        this.objectType = "ROLE";
    }

    public SwimlaneSettingsEntity(String objectType) {
        this.objectType = objectType;
    }

    /**
     * Delegates to the one-argument constructor for the type, then sets the id directly, bypassing
     * the generator.
     */
    public SwimlaneSettingsEntity(long id, String objectType) {
        this(objectType);
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getObjectType() {
        return this.objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public SwimlaneModelEntity getModelEntity() {
        return this.modelEntity;
    }

    public void setModelEntity(SwimlaneModelEntity modelEntity) {
        this.modelEntity = modelEntity;
    }

    public Collection<SwimlaneRelationEntity> getSwimlaneRelations() {
        return this.swimlaneRelations;
    }

    public void setSwimlaneRelations(Collection<SwimlaneRelationEntity> swimlaneRelations) {
        this.swimlaneRelations = swimlaneRelations;
    }

    /**
     * Two settings are equal when object type and model match, whatever their ids, so two unsaved
     * settings of the same type for the same model count as one in a set.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final SwimlaneSettingsEntity other = (SwimlaneSettingsEntity) obj;
        if ((this.objectType == null) ? (other.objectType != null) : !this.objectType.equals(other.objectType)) {
            return false;
        }
        // The reference check covers both fields being null; otherwise a null model on this side
        // returns false, and a non-null one defers to SwimlaneModelEntity.equals.
        if (this.modelEntity != other.modelEntity && (this.modelEntity == null || !this.modelEntity.equals(other.modelEntity))) {
            return false;
        }
        return true;
    }

    /**
     * Built from the same two fields as equals, so changing objectType or modelEntity while the
     * entity sits in a hash-based collection leaves it under the wrong hash.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 41 * hash + (this.objectType != null ? this.objectType.hashCode() : 0);
        hash = 41 * hash + (this.modelEntity != null ? this.modelEntity.hashCode() : 0);
        return hash;
    }
}
