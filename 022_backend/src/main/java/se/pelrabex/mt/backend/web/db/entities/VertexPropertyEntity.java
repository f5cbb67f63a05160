/*
 * Stores one named property value for a vertex, keyed by vertex, plugin UUID and property name in
 * a composite VertexPropertyId. The vertex part of the key is tied to the vertexEntity link
 * through MapsId, and setVertexEntity keeps it in step. The plugin and name parts are set once
 * through the constructor. The plugin_uuid and property_name columns are also mapped read-only, so
 * the getters use them once loaded and otherwise fall back to the key.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapsId;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

@Entity
@Table(name = "vertex_property")
public class VertexPropertyEntity implements Serializable
{
    
    @EmbeddedId
    private VertexPropertyId id;

    /**
     * MapsId makes the fkVertex part of the embedded key come from this relationship, so fk_vertex
     * is written through it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @MapsId("fkVertex")
    @JoinColumn(name = "fk_vertex")
    private VertexEntity vertexEntity;
    
    @Column(name = "plugin_uuid", insertable = false, updatable = false)
    private String providerId;
    
    @Column(name = "property_name", insertable = false, updatable = false)
    private String propertyName;
    
    @Column(name = "property_value")
    private String propertyValue;

    /**
     * Starts with an empty key so that setVertexEntity can fill in its vertex part.
     */
    public VertexPropertyEntity() {
        id = new VertexPropertyId();
    }

    /**
     * vertexEntity must not be null; if it has no id yet, the key's vertex part starts null and is
     * derived through MapsId.
     */
    public VertexPropertyEntity(VertexEntity vertexEntity, String pluginUuid, String propertyName) {
        this.vertexEntity = vertexEntity;
        this.id = new VertexPropertyId(vertexEntity.getId(), pluginUuid, propertyName);
    }

    public VertexPropertyId getId() {
        return id;
    }

    public void setId(VertexPropertyId id) {
        this.id = id;
    }

    public VertexEntity getVertexEntity() {
        return vertexEntity;
    }

    public void setVertexEntity(VertexEntity vertexEntity) {
        this.vertexEntity = vertexEntity;
        if (id == null) {
            id = new VertexPropertyId();
        }
        id.setFkVertex(vertexEntity != null ? vertexEntity.getId() : null);
    }

    /**
     * For an entity built with a plugin UUID of "p" and not yet loaded, the providerId field is
     * null, so "p" comes back from the key.
     */
    public String getProviderId() {
        if (providerId != null) {
            return providerId;
        }
        return id != null ? id.getProviderId() : null;
    }

    public String getPropertyName() {
        if (propertyName != null) {
            return propertyName;
        }
        return id != null ? id.getPropertyName() : null;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    /**
     * Equality rests on the key alone and ignores propertyValue, so two entities for the same
     * vertex, plugin and name are equal whatever values they hold.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VertexPropertyEntity that = (VertexPropertyEntity) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
