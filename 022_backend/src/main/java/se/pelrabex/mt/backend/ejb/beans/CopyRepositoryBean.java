/*
 * Copies a template repository's content into an already created repository as a background job.
 * One call runs three TemplateBean steps in order: initializeRepository, copyRepositoryData, and
 * finalizeRepository. The last step always runs and is told whether the copy succeeded. The
 * singleton's write lock with no access timeout makes calls run one at a time, with later callers
 * waiting indefinitely.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.annotation.Resource;
import jakarta.ejb.AccessTimeout;
import jakarta.ejb.AsyncResult;
import jakarta.ejb.Asynchronous;
import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.Lock;
import jakarta.ejb.LockType;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;

@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
@Singleton
public class CopyRepositoryBean {

  @PersistenceContext(unitName = "mt-backend")
  private EntityManager entityManager;

  @Resource(mappedName = "jdbc/mt-server")
  private DataSource dataSource;

  @Inject private TemplateBean templateBean;

  /**
   * Asynchronous, so the caller gets the Future at once while the copy runs on a container thread;
   * the Future yields the success flag.
   */
  @Asynchronous
  @Lock(LockType.WRITE)
  @AccessTimeout(value = -1)
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public Future<Boolean> copyFromTemplate(
      RepositoryEntity template, long repositoryId, long defaultLanguageId) {
    long startTime = System.currentTimeMillis();
    Logger.getLogger(this.getClass().getName())
        .log(Level.INFO, String.format("Clone template to '%s': started.", template.getName()));

    boolean success = true;
    try {
      Logger.getLogger(this.getClass().getName())
          .log(
              Level.INFO,
              String.format("Starting copy of template to repository '%s'", template.getName()));

      templateBean.initializeRepository(repositoryId);

      // Stays null when the template has a null or empty language list, and is then passed to
      // copyRepositoryData as null rather than as an empty set.
      Set<Long> languageIds = null;
      if (template.getLanguages() != null && !template.getLanguages().isEmpty()) {
        languageIds =
            template.getLanguages().stream().map(LanguageEntity::getId).collect(Collectors.toSet());
      }
      templateBean.copyRepositoryData(template, repositoryId, languageIds, defaultLanguageId);

    } catch (Exception ex) {
      success = false;
      Logger.getLogger(this.getClass().getName())
          .log(Level.SEVERE, "Failed to copy repository from template.", ex);
    } finally {
      // Runs on success and failure alike, so the repository is always finalized with the outcome.
      templateBean.finalizeRepository(repositoryId, success);
    }

    // Example: 125300 ms gives 2 minutes and 125 - 120 = 5 seconds, which is logged as "02 min, 05
    // sec".
    long elapsedTime = System.currentTimeMillis() - startTime;
    Logger.getLogger(this.getClass().getName())
        .log(
            Level.INFO,
            String.format(
                "%02d min, %02d sec elapsed.",
                TimeUnit.MILLISECONDS.toMinutes(elapsedTime),
                TimeUnit.MILLISECONDS.toSeconds(elapsedTime)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime))));

    if (success) {
      Logger.getLogger(this.getClass().getName())
          .log(
              Level.INFO,
              String.format("Clone template to '%s': completed successfully.", template.getName()));
    } else {
      Logger.getLogger(this.getClass().getName())
          .log(
              Level.INFO,
              String.format("Clone template to '%s': completed with errors.", template.getName()));
    }

    // Reloaded by id after finalization only to log the status the repository ended up with.
    RepositoryEntity repositoryEntity = entityManager.find(RepositoryEntity.class, repositoryId);
    Logger.getLogger(this.getClass().getName())
        .log(
            Level.INFO,
            String.format("Repository status is now: %s", repositoryEntity.getStatus().toString()));

    return new AsyncResult<>(success);
  }
}
