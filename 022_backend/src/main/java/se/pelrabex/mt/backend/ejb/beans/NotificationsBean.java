/*
 * Fetches a notification by its UUID within a given model and repository, and reports both a
 * malformed UUID and a missing row as EntityNotFoundException.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.util.UUID;

import se.pelrabex.mt.backend.web.db.entities.NotificationModelEntity;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class NotificationsBean {
    @PersistenceContext
    EntityManager em;

    public NotificationModelEntity getNotificationByUuid(String uuid, String repositoryUuid, String modelUuid) {
        try {
            // UUID.fromString throws IllegalArgumentException for a malformed string, and the
            // catch below maps that to not found. The same catch also takes any
            // IllegalArgumentException thrown by JPA parameter binding, reporting it as an invalid
            // UUID format.
            return em.createNamedQuery("NotificationModelEntity.getNotificationByUuid", NotificationModelEntity.class)
                    .setParameter("uuid", UUID.fromString(uuid))
                    .setParameter("modelUuid", modelUuid)
                    .setParameter("repositoryUuid", repositoryUuid)
                    .getSingleResult();
        } catch (IllegalArgumentException e) {
            throw new EntityNotFoundException("Invalid UUID format: " + uuid);
        } catch (NoResultException e) {
            throw new EntityNotFoundException("Notification with UUID " + uuid + " not found");
        }
    }
}
