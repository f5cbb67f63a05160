package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.util.Optional;

import se.pelrabex.mt.backend.web.db.entities.ColorSchemeEntity;

/**
 * A helper class for handling communication with the database in regards to Color Schemes.
 *
 * @see ColorSchemeEntity
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class ColorSchemeBean {
  @PersistenceContext(unitName = "mt-backend")
  EntityManager entityManager;

  /**
   * Returns a Color Scheme with a specified UUID. If the Color Scheme could not be found the empty
   * Optional is returned.
   *
   * @param uuid the UUID of the color scheme to return
   * @return an Optional possibly containing the Color Scheme
   */
  public Optional<ColorSchemeEntity> getColorSchemeByUuid(String uuid) {
    // getSingleResult signals "not found" by throwing. That is mapped to an empty Optional, while
    // multiple matches still throw.
    try {
      return Optional.of(
          entityManager
              .createNamedQuery("colorScheme.byUuid", ColorSchemeEntity.class)
              .setParameter("uuid", uuid)
              .getSingleResult());
    } catch (NoResultException e) {
      return Optional.empty();
    }
  }

  /**
   * Returns the Default Color Scheme specified in the database. If no default color scheme exists
   * the empty Optional is returned.
   *
   * @return an Optional possibly containing the Color Scheme
   */
  public Optional<ColorSchemeEntity> getDefaultColorScheme() {
    // If several schemes are marked as default, this throws instead of choosing one.
    try {
      return Optional.of(
          entityManager
              .createNamedQuery("colorScheme.getDefault", ColorSchemeEntity.class)
              .getSingleResult());
    } catch (NoResultException e) {
      return Optional.empty();
    }
  }
}
