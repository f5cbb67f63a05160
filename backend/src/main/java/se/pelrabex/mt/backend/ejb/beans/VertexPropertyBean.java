package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.UUID;

import se.pelrabex.mt.backend.web.db.entities.VertexPropertyEntity;
import se.pelrabex.mt.backend.web.db.entities.VertexPropertyId;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class VertexPropertyBean {

    @PersistenceContext(unitName = "mt-backend")
    EntityManager entityManager;

    /**
     * The vertex, the provider and the key make up the id of a vertex property. Returns null when
     * the vertex has no such property.
     */
    public VertexPropertyEntity getVertexPropertyByProviderIdAndKey(Long vertexId, UUID providerId, String key) {
        return entityManager.find(VertexPropertyEntity.class,
                new VertexPropertyId(vertexId, providerId.toString(), key));
    }
}
