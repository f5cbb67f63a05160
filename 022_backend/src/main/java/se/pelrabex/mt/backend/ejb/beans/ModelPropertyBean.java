/*
 * Fetches one model property by model ID, provider ID and property name through a named query,
 * returning null when none exists.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

import se.pelrabex.mt.backend.web.db.entities.ModelPropertyEntity;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class ModelPropertyBean {

    @PersistenceContext(unitName = "mt-backend")
    EntityManager entityManager;

    public ModelPropertyEntity getModelPropertyByPluginUuidAndKey(long modelId, String providerId, String key) {
        // A blank providerId is rejected before the query runs; key is not checked.
        if (providerId == null || providerId.isBlank()) {
            throw new IllegalArgumentException("providerId cannot be null or empty");
        }
        List<ModelPropertyEntity> modelProperties = entityManager.createNamedQuery(
                        "model.findModelPropertyByModelAndPropertyName", ModelPropertyEntity.class)
                .setParameter("modelId", modelId)
                .setParameter("providerId", providerId)
                .setParameter("propertyName", key)
                .getResultList();
        // getResultList is used instead of getSingleResult, so zero rows gives null rather than an
        // exception and several rows give the first in query order.
        return modelProperties.isEmpty() ? null : modelProperties.getFirst();
    }

}
