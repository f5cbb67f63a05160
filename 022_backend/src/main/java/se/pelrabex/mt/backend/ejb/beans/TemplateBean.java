package se.pelrabex.mt.backend.ejb.beans;

import jakarta.annotation.Resource;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.sql.Connection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import se.pelrabex.db.DbSchema;
import se.pelrabex.db.GraphOperations;
import se.pelrabex.db.MtServerIdGenerator;
import se.pelrabex.db.TableGraph;
import se.pelrabex.mt.backend.web.db.RepositoryStatus;
import se.pelrabex.mt.backend.web.db.entities.DirectoryEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryAccessEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;

/**
 * Bean implementation for template handling.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class TemplateBean {

    @PersistenceContext(unitName = "mt-backend")
    private EntityManager entityManager;

    @Resource(mappedName = "jdbc/mt-server")
    private DataSource dataSource;

    /**
     * Initializes the repository with the provided repositoryId, setting its status to CLONING.
     * 
     * @param repositoryId The ID of the repository to be initialized.
     * @throws IllegalStateException If the repository with the given ID is not found.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void initializeRepository(Long repositoryId) {

        // Runs in its own transaction, so the CLONING status is committed when this method
        // returns, independent of the caller's transaction.
        var repositoryEntity = entityManager.find(RepositoryEntity.class, repositoryId);

        if (repositoryEntity == null) {
            throw new IllegalStateException("Repository with id %s not found during initialization".formatted(repositoryId));
        }

        repositoryEntity.setStatus(RepositoryStatus.CLONING);
    }

    /**
     * Sets the operation status to online if successfull, otherwise set to failed.
     * 
     * @param repositoryId
     * @param success      of the operation
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void finalizeRepository(Long repositoryId, boolean success) {

        // Runs in its own transaction, so ONLINE or FAILED is committed here even if the caller's
        // transaction later rolls back.
        var repositoryEntity = entityManager.find(RepositoryEntity.class, repositoryId);

        if (success) {
            repositoryEntity.setStatus(RepositoryStatus.ONLINE);
        } else {
            repositoryEntity.setStatus(RepositoryStatus.FAILED);

        }
    }

    /**
     * Creates the new repository entry from template.
     *
     * @param name       of the new repository
     * @param directory  parent directory of the repository
     * @param templateId of the source template
     * @param username   of the user creating the new repository
     * @return the id of the new repository
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public long copyRepository(String name, DirectoryEntity directory, long templateId, String username) {

        var source = entityManager.find(RepositoryEntity.class, templateId);
        Logger.getLogger(this.getClass().getName()).log(Level.INFO,
                String.format("Clone template from '%s' to '%s': added to queue.", source.getName(), name));

        var user = entityManager.find(UserEntity.class, username);
        // Detaching first means the setters below change only this in-memory copy and leave the
        // template row as it is. Persist then inserts the copy as a new repository.
        entityManager.detach(source);

        // The id is reset so persist inserts a new row instead of reusing the template's id.
        source.setId(0L);
        source.setUuid(UUID.randomUUID().toString());
        source.setStatus(RepositoryStatus.QUEUED);
        source.setName(name);
        source.setCreationDate(Instant.now());
        source.setLastModifiedDate(Instant.now());
        source.setOwner(user);
        source.setTemplate(false);
        source.setDirectory(directory);
        // Fresh lists keep the copy from sharing the template's snapshot and access collections.
        source.setSnapshots(new ArrayList<>());
        source.setRepositoryAccess(new ArrayList<>());

        entityManager.persist(source);
        
        // Create repository access entry for the creator
        var access = new RepositoryAccessEntity(user, source);
        // 127 is binary 1111111, so the seven lowest bits are set for the creator.
        access.setPrivilege(127L);
        entityManager.persist(access);
        
        // Add the repository access entry to the owner and the repository
        source.getRepositoryAccess().add(access);
        user.getRepositories().add(access);
        
        return source.getId();
    }

    /**
     * Copies the data of the given RepositoryEntity to a new repository specified by
     * the targetRepoId.
     * 
     * @param source                  The RepositoryEntity containing the data to be
     *                                copied.
     * @param targetRepoId            The ID of the target repository where the data
     *                                will be copied.
     * @param userLanguages           language IDs to be copied
     * @param sourceDefaultLanguageId id of the default language in the source
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @SuppressWarnings("java:S1192")
    public void copyRepositoryData(RepositoryEntity source, long targetRepoId, Collection<Long> userLanguages,
            long sourceDefaultLanguageId) {
        try (Connection conn = dataSource.getConnection()) {

            var schema = new DbSchema(conn);
            var repositoryTable = schema.getTable("repository");

            var tableGraph = new TableGraph(schema, repositoryTable, Set.of(
                    "repository_access",
                    "publication",
                    "permission_group",
                    "live_configuration",
                    "maintainers",
                    "model_context",
                    "model_context_entry",
                    "notification_model",
                    "model_subscriber",
                    "repository_timestamp"));

            var ops = new GraphOperations(tableGraph, source.getId(), targetRepoId);
            // foreign keys skipped while copying
            ops.getTableOperations("object_link").ifPresent(tableOps -> {
                tableOps.addIgnoredForeignKey("fk_doc");
            });
            ops.getTableOperations("plugin_relation").ifPresent(tableOps -> {
                tableOps.addIgnoredForeignKey("fk_parent");
                tableOps.addIgnoredForeignKey("fk_child");
            });
            // With null or empty userLanguages, no copy filter is set on user_language.
            if (userLanguages != null && !userLanguages.isEmpty()) {
                ops.getTableOperations("user_language")
                        .ifPresent(tableOps -> tableOps.setCopyFilter(userLanguages::contains));
            }
            // This consumer is a no-op, so the per-table counts are discarded.
            BiConsumer<String, Long> countConsumer = (tableName, count) -> { };
            ops.copyTables(MtServerIdGenerator.create(), countConsumer);
            // update default language of the repository
            if (ops.getCopySupport().hasId("user_language", sourceDefaultLanguageId)) {
                // Maps the source language id to the id it received in the target. All flags are
                // cleared before one is set, so exactly one default row remains.
                var targetDefaultLanguageId = ops.getCopySupport().getId("user_language", sourceDefaultLanguageId);

                // reset all language entries for target repository
                entityManager
                        .createNativeQuery("update user_language set is_default = 0 where fk_repository = " + targetRepoId)
                        .executeUpdate();
                // set default language for the target repository
                entityManager.createNativeQuery("update user_language set is_default = 1 where id = " + targetDefaultLanguageId)
                        .executeUpdate();
            }

        } catch (Exception e) {
            // Any failure, including SQLException, is rethrown unchecked. A RuntimeException
            // leaving an EJB method marks its transaction for rollback.
            throw new RuntimeException("Failed to copy repository data from template " + source.getId()
                    + " to repository " + targetRepoId, e);
        }
    }

}
