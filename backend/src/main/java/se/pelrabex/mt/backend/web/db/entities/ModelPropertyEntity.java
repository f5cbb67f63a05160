/*
 * Maps one row of model_property and links it lazily and read-only to its ChartModelEntity. The
 * fk_model column is written only through modelId, which setModelEntity keeps in step with the
 * link. A property made with the three-argument constructor therefore has no model part in its key
 * until setModelEntity is given a model that already has an id.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * A string property on a model, keyed by model, provider and property name together.
 */
@NamedQueries({
        // The first query matches all three key fields, so it finds at most one row. The second
        // returns every property of one model.
        @NamedQuery(name = "model.findModelPropertyByModelAndPropertyName",
                query = "SELECT p "
                + "FROM ModelPropertyEntity p "
                + "WHERE p.modelId = :modelId "
                + "AND p.providerId = :providerId "
                + "AND p.propertyName = :propertyName"),
        @NamedQuery(name = "modelProperty.findByModelId",
                query = "SELECT p "
                + "FROM ModelPropertyEntity p "
                + "WHERE p.modelId = :modelId")
})
@Entity
@Table(name = "model_property")
@IdClass(ModelPropertyId.class)
public class ModelPropertyEntity implements Serializable {

    @Id
    @Column(name = "fk_model")
    private Long modelId;

    @Id
    @Column(name = "plugin_uuid")
    private String providerId;

    @Id
    @Column(name = "property_name")
    private String propertyName;

    @Column(name = "property_value")
    private String propertyValue;

    // Shares fk_model with modelId but is read-only, so assigning this field alone writes nothing
    // to the column.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_model", insertable = false, updatable = false)
    private ChartModelEntity modelEntity;

    public ModelPropertyEntity() {
    }

    public ModelPropertyEntity(String providerId, String propertyName, String propertyValue) {
        this.providerId = providerId;
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public ChartModelEntity getModelEntity() {
        return modelEntity;
    }

    /**
     * Also sets the model part of the key.
     */
    public void setModelEntity(ChartModelEntity modelEntity) {
        this.modelEntity = modelEntity;
        // A null model, or a model whose id is still null, leaves the model part of the key null.
        this.modelId = modelEntity != null ? modelEntity.getId() : null;
    }
}
