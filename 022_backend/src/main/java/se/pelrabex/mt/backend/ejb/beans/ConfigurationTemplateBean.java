package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.util.Optional;
import java.util.UUID;

import se.pelrabex.mt.backend.web.db.entities.ConfigurationTemplateEntity;

/**
 * Class for handling queries to the database regarding Repository Configurations.
 *
 * @see ConfigurationTemplateEntity
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class ConfigurationTemplateBean {
  @PersistenceContext(unitName = "mt-backend")
  private EntityManager entityManager;

  /**
   * @return an Optional containing the Repository Configuration corresponding to the provided UUID,
   *     or an empty Optional if none was found
   */
  public Optional<ConfigurationTemplateEntity> getConfigurationTemplate(UUID uuid) {
    // UUIDs are stored as strings, so the lookup compares against the canonical lowercase text
    // form. A null uuid fails before querying.
    try {
      return Optional.of(
          entityManager
              .createNamedQuery(
                  "RepositoryConfiguration.byUuid", ConfigurationTemplateEntity.class)
              .setParameter("uuid", uuid.toString())
              .getSingleResult());
    } catch (NoResultException e) {
      return Optional.empty();
    }
  }
}
