/*
 * Swimlane settings for one object type inside a SwimlaneModelEntity, stored in swimlane_settings.
 * The model link writes fk_model, which references the model's model_id column. The settings in
 * turn own their SwimlaneRelationEntity rows through a cascading collection that those relations
 * point back to via settingsEntity. Building a tree therefore needs both sides set: add each
 * relation to swimlaneRelations and set its settingsEntity, and likewise for the settings and
 * their model. Equality uses objectType and the model, so two settings with the same object type
 * in the same model are equal whatever their ids.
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

/**
 * Swimlane settings for an object type within a swimlane model, holding its
 * swimlane relations.
 */
@Entity
@Table(name = "swimlane_settings")
public class SwimlaneSettingsEntity implements Serializable {

    /**
     * The id comes from the SWIMLANE_SETTINGS row of id_gen.
     */
    @Id
    @Column(name = "id", nullable = false)
    @TableGenerator(name = "SwimlaneSettings",
            table = "id_gen",
            pkColumnName = "table_id",
            valueColumnName = "id",
            pkColumnValue = "SWIMLANE_SETTINGS", initialValue = 0)
    @GeneratedValue(generator = "SwimlaneSettings")
    private Long id;

    @Column(name = "object_type", nullable = false)
    private String objectType;

    /**
     * Owning side of the model link, loaded lazily. Because the column is non-null, it must be set
     * before the settings are flushed.
     */
    @JoinColumn(name = "fk_model", referencedColumnName = "model_id", nullable = false)
    @ManyToOne(fetch = FetchType.LAZY)
    private SwimlaneModelEntity modelEntity;

    /**
     * Read-only mirror of fk_model, updated only through modelEntity.
     */
    @Column(name = "fk_model", insertable = false, updatable = false)
    private Long modelID;

    /**
     * Cascade ALL means saving or removing the settings also saves or removes their relations.
     * Each relation must have its settingsEntity set to this instance.
     */
    @OneToMany(mappedBy = "settingsEntity", cascade = {CascadeType.ALL})
    private Collection<SwimlaneRelationEntity> swimlaneRelations = new ArrayList<>();

    public SwimlaneSettingsEntity() {
        // The no-arg constructor defaults the object type to ROLE.
        this.objectType = "ROLE";
    }

    public SwimlaneSettingsEntity(String objectType) {
        this.objectType = objectType;
    }

    public SwimlaneSettingsEntity(long id, String objectType) {
        this(objectType);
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

    public SwimlaneModelEntity getModelEntity() {
        return modelEntity;
    }

    public void setModelEntity(SwimlaneModelEntity modelEntity) {
        this.modelEntity = modelEntity;
    }

    public Collection<SwimlaneRelationEntity> getSwimlaneRelations() {
        return swimlaneRelations;
    }

    public void setSwimlaneRelations(
            Collection<SwimlaneRelationEntity> swimlaneRelations) {
        this.swimlaneRelations = swimlaneRelations;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        final SwimlaneSettingsEntity other = (SwimlaneSettingsEntity) obj;

        if (!Objects.equals(this.objectType,
                other.objectType)) {
            return false;
        }

        // Delegates to SwimlaneModelEntity.equals, which compares model ids.
        return Objects.equals(this.modelEntity,
                other.modelEntity);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // With objectType and modelEntity both null, the hash is 41*5 = 205 and then 41*205 =
        // 8405.
        hash = 41 * hash + (this.objectType != null ? this.objectType.hashCode() : 0);
        hash = 41 * hash + (this.modelEntity != null ? this.modelEntity.hashCode() : 0);
        return hash;
    }
}
