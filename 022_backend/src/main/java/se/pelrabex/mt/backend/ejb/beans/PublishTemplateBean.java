/*
 * Looks up one publish template entity by its UUID string through a named query, inside a
 * container-managed transaction.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import se.pelrabex.mt.backend.web.db.entities.PublishTemplateEntity;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class PublishTemplateBean {

    @PersistenceContext(unitName = "mt-backend")
    EntityManager entityManager;

    /**
     * The UUID arrives as a string and is bound unchanged. A missing template yields null rather
     * than an exception, so callers must check for null.
     */
    public PublishTemplateEntity getPublishTemplateByUuid(String uuid) {
        try {
             return entityManager
                .createNamedQuery("QueryService.publishTemplateByUuid", PublishTemplateEntity.class)
                .setParameter("uuid", uuid)
                .getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }
}
