/*
 * Looks up one publish profile entity by its UUID through a named query, inside a
 * container-managed transaction.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.UUID;

import se.pelrabex.mt.backend.web.db.entities.PublishProfileEntity;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class PublishProfileBean {

    @PersistenceContext(unitName = "mt-backend")
    EntityManager em;

    /**
     * The UUID object itself is bound as the parameter. getSingleResult throws NoResultException
     * when nothing matches, and that exception reaches the caller because nothing here catches it.
     */
    public PublishProfileEntity getPublishProfileByUuid(UUID publishProfileUuid) {
        return em
                .createNamedQuery("QueryService.publishProfileByUuid", PublishProfileEntity.class)
                .setParameter("uuid", publishProfileUuid)
                .getSingleResult();
    }
}
