/*
 * Resolves a group from its UUID string, giving the built-in default group for a null id or the
 * default group id and querying the database otherwise.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.util.Optional;

import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.PermissionGroupEntity;

@Stateless
@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
public class GroupBean {

  @PersistenceContext(unitName = "mt-backend")
  EntityManager entityManager;

  public Optional<GroupEntity> getGroupBy(String groupUuid) {
    // Neither null nor the default group id reaches the database; both yield
    // GroupEntity.getDefault().
    if (groupUuid == null || groupUuid.equals(PermissionGroupEntity.getDefaultGroupId())) {
      return Optional.of(GroupEntity.getDefault());
    }

    // No matching row gives Optional.empty; several matches make getSingleResult throw
    // NonUniqueResultException, which is not caught here.
    try {
      return Optional.of(
        entityManager.createNamedQuery("CustomerGroupEntity.byGroupUuid", GroupEntity.class)
          .setParameter("groupUuid", groupUuid)
          .getSingleResult());
    } catch (NoResultException e) {
      //not a problem
      return Optional.empty();
    }
  }
}
