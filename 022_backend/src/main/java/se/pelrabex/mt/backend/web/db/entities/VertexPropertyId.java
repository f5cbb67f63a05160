/*
 * Composite primary key embedded in a JPA entity. It is made of a vertex foreign key, a provider
 * id stored in the plugin_uuid column, and a property name. JPA needs the public no-argument
 * constructor and Serializable for id classes. It compares and hashes keys through equals and
 * hashCode, which use all three fields, so two instances holding the same values count as the same
 * row.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

@Embeddable
public class VertexPropertyId implements Serializable {

    @Column(name = "fk_vertex")
    private Long fkVertex;

    @Column(name = "plugin_uuid")
    private String providerId;

    @Column(name = "property_name")
    private String propertyName;

    /**
     * Left empty for the persistence provider, which instantiates the key first and sets its
     * fields afterwards.
     */
    public VertexPropertyId() { }

    public VertexPropertyId(Long fkVertex, String providerId, String propertyName) {
        this.fkVertex = fkVertex;
        this.providerId = providerId;
        this.propertyName = propertyName;
    }

    public Long getFkVertex() {
        return fkVertex;
    }

    public void setFkVertex(Long fkVertex) {
        this.fkVertex = fkVertex;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VertexPropertyId that = (VertexPropertyId) o;
        // Objects.equals treats two null fields as equal, so keys that are only partly filled
        // still compare consistently.
        return Objects.equals(fkVertex, that.fkVertex) && Objects.equals(providerId, that.providerId) && Objects.equals(propertyName, that.propertyName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fkVertex, providerId, propertyName);
    }
}
