/*
 * Maps one row of layer, which binds a ChartModelEntity to a LayerTypeEntity through two required
 * lazy many-to-one associations. The foreign keys are mirrored as read-only primitive longs that
 * the named queries filter on. The id comes from the id_gen table generator and the uuid is drawn
 * at construction; equals and hashCode use both. Layers sort by their layer type.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

@Entity
@Table(name = "layer")
@NamedQueries({
    // layerOfTypeInModel filters on both mirrored keys, layersInModel and layersOfType on one
    // each, and layersByIds binds a collection to :idList.
    @NamedQuery(name = "LayerService.layerOfTypeInModel",
            query = "SELECT l FROM LayerEntity l WHERE l.modelID = :modelID AND l.layerTypeID = "
                    + ":layerTypeID"),
    @NamedQuery(name = "LayerService.layersByIds",
            query = "SELECT l FROM LayerEntity l WHERE l.id IN :idList"),
    @NamedQuery(name = "LayerService.layersInModel",
            query = "SELECT l FROM LayerEntity l WHERE l.modelID = :modelID"),
    @NamedQuery(name = "LayerService.layersOfType",
            query = "SELECT l FROM LayerEntity l WHERE l.layerTypeID = :layerTypeID")
})
public class LayerEntity implements Serializable, Comparable<LayerEntity> {

    // Drawn from the id_gen row keyed LAYER, starting at 0; the field is null until persist.
    @Id
    @Column(name = "id", nullable = false)
    @TableGenerator(name = "Layer", table = "id_gen", pkColumnName = "table_id",
        valueColumnName = "id", pkColumnValue = "LAYER", initialValue = 0)
    @GeneratedValue(generator = "Layer")
    private Long id = null;

    @Column(name = "uuid", nullable = false)
    private String uuid = UUID.randomUUID().toString();

    // optional = false marks the model as required for the provider, so a layer cannot be saved
    // without one.
    @JoinColumn(name = "fk_model")
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    private ChartModelEntity model;
    
    // A primitive long, so before the row is loaded it reads 0 rather than null; it is written
    // only through model.
    @Column(name = "fk_model", insertable = false, updatable = false)
    private long modelID;

    @JoinColumn(name = "fk_layer_type")
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    private LayerTypeEntity layerType;
    
    // Also primitive and read-only, so it is 0 until loaded; the column is written through
    // layerType.
    @Column(name = "fk_layer_type", insertable = false, updatable = false)
    private long layerTypeID;

    
    public LayerEntity() {
    }
    
    // Both associations are required, so passing null for either leaves an entity that will not
    // persist.
    public LayerEntity(ChartModelEntity model, LayerTypeEntity layerType) {
        this();
        this.model = model;
        this.layerType = layerType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public LayerTypeEntity getLayerType() {
        return layerType;
    }

    public void setLayerType(LayerTypeEntity layerType) {
        this.layerType = layerType;
    }

    public ChartModelEntity getModel() {
        return model;
    }

    public void setModel(ChartModelEntity model) {
        this.model = model;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final LayerEntity other = (LayerEntity) obj;
        if (!Objects.equals(this.id, other.id))
            return false;
        return Objects.equals(this.uuid, other.uuid);
    }

    // Objects.hashCode gives 0 for a null id, so with both fields null the result is 29 * (29 * 3)
    // = 2523.
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 29 * hash + Objects.hashCode(this.id);
        hash = 29 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    // Delegates to LayerTypeEntity.compareTo and throws NullPointerException if either layer has
    // no type; layers of different models whose types compare equal return 0, so a sorted set
    // keeps only one of them.
    @Override
    public int compareTo(LayerEntity o) {
        return getLayerType().compareTo(o.getLayerType());
    }
}
