/*
 * Copies template repositories. Each public method runs in its own new transaction, so its changes
 * commit independently of the caller. copyRepository clones a template's repository row as a new
 * queued repository owned by the given user and returns its id. copyRepositoryData then copies the
 * template's dependent table rows into that repository over a JDBC connection and reports
 * progress. initializeRepository and finalizeRepository set the status to CLONING and then to
 * ONLINE or FAILED, each pushing an update message through the client call when one is given.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.annotation.Resource;
import jakarta.annotation.security.DeclareRoles;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import se.pelrabex.db.DbSchema;
import se.pelrabex.db.GraphOperations;
import se.pelrabex.db.MtServerIdGenerator;
import se.pelrabex.db.Table;
import se.pelrabex.db.TableGraph;
import se.pelrabex.mt.server.RepositoryStatus;
import se.pelrabex.mt.web.beans.entities.RepositoryAccessEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;
import se.pelrabex.mt.web.beans.pojos.Repository;

@Stateless
@DeclareRoles({"USER", "ADMIN"})
@RolesAllowed({"USER", "ADMIN"})
public class MTTemplateBean {

    @PersistenceContext(unitName = "modeling-tool-PU")
    private EntityManager em;
    @Resource(mappedName = "jdbc/mt-server")
    private DataSource dataSource;

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void initializeRepository(Long repositoryId, ClientCall clientCall) {
        // The repository must exist: em.find returns null for an unknown id, and setStatus then
        // throws.
        RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, repositoryId);
        repositoryEntity.setStatus(RepositoryStatus.CLONING);
        if (clientCall != null) {
            // The message has the form {type=update, id="42", status=CLONING}; a send failure is
            // only logged, so the status change still commits.
            Map<String, Object> result = new HashMap<>();
            result.put("type", "update");
            result.put("id", Long.toString(repositoryEntity.getId()));
            result.put("status", repositoryEntity.getStatus().name());
            try {
                clientCall.send(result);
            } catch (Exception ex) {
                Logger.getLogger(MTTemplateBean.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "ClientCall = NULL");
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void finalizeRepository(Long repositoryId, boolean success, ClientCall clientCall) {
        RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, repositoryId);
        // success picks ONLINE, otherwise FAILED; the client gets the same update message shape as
        // in initializeRepository.
        if (success) {
            repositoryEntity.setStatus(RepositoryStatus.ONLINE);
        } else {
            repositoryEntity.setStatus(RepositoryStatus.FAILED);
        }
        if (clientCall != null) {
            Map<String, Object> result = new HashMap<>();
            result.put("type", "update");
            result.put("id", Long.toString(repositoryEntity.getId()));
            result.put("status", repositoryEntity.getStatus().name());
            try {
                clientCall.send(result);
            } catch (Exception ex) {
                Logger.getLogger(MTTemplateBean.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "ClientCall = NULL");
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public long copyRepository(String name, Long parentId, long templateId, String username, ClientCall clientCall) {
        RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, templateId);
        Logger.getLogger(getClass().getName()).log(Level.INFO, String.format("Clone template from '%s' to '%s': added to queue.", repositoryEntity.getName(), name));
        UserEntity owner = em.find(UserEntity.class, username);
        // Detaching first keeps the edits below off the template row; with the id reset to 0 and a
        // new uuid, persist then inserts a separate repository.
        em.detach(repositoryEntity);
        repositoryEntity.setId(0l);
        repositoryEntity.setUuid(UUID.randomUUID().toString());
        repositoryEntity.setStatus(RepositoryStatus.QUEUED);
        repositoryEntity.setName(name);
        Date date = new Date();
        repositoryEntity.setCreationDate(date);
        repositoryEntity.setLastModifiedDate(date);
        repositoryEntity.setOwner(owner);
        // The copy is an ordinary repository under parentId with fresh, empty snapshot and user
        // lists, so none of the template's lists are shared.
        repositoryEntity.setTemplate(false);
        repositoryEntity.setDirectoryID(parentId);
        repositoryEntity.setSnapshots(new ArrayList<>());
        repositoryEntity.setUsers(new ArrayList<>());
        em.persist(repositoryEntity);

        // Create access for owner
        RepositoryAccessEntity accessEntity = new RepositoryAccessEntity(owner, repositoryEntity);
        accessEntity.setPrivilege(127L);
        em.persist(accessEntity);
        // Adds the access row to both sides of the relationship so the in-memory entities match
        // what is persisted.
        repositoryEntity.getUsers().add(accessEntity);
        owner.getRepositories().add(accessEntity);
        return repositoryEntity.getId(); // return new repository ID
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void copyRepositoryData(Repository template, long repositoryId, Collection<Long> sourceLanguages, long sourceDefaultLanguage, ClientCall clientCall) {
        // Rows are copied over a connection taken from the data source, while the default-language
        // fix-up at the end goes through the entity manager.
        try (Connection conn = dataSource.getConnection()) {
            DbSchema schema = new DbSchema(conn);
            Table root = schema.getTable("repository");
            Set<String> skippedTables = Set.of("repository_access", "publication", "permission_group", "live_configuration", "maintainers", "model_context", "model_context_entry", "model_subscriber", "repository_timestamp");

            TableGraph tableGraph = new TableGraph(schema, root, skippedTables);
            GraphOperations copyOps = new GraphOperations(tableGraph, template.getTemplateId(), repositoryId);
            copyOps.getTableOperations("object_link").ifPresent(ops -> ops.addIgnoredForeignKey("fk_doc"));
            copyOps.getTableOperations("plugin_relation").ifPresent(ops -> ops.addIgnoredForeignKey("fk_child"));
            // The copy filter is sourceLanguages::contains, so only a non-empty selection narrows
            // user_language; a null or empty selection copies it unfiltered.
            if (sourceLanguages != null && !sourceLanguages.isEmpty()) { // Copy only the selected languages
                copyOps.getTableOperations("user_language").ifPresent(ops -> ops.setCopyFilter(sourceLanguages::contains));
            }

            // totalCount is a double so that count / totalCount is a floating division: a count of
            // 250 with a total of 1000 sends progress "0.25" rather than 0.
            double totalCount = copyOps.getTotalCount();
            // A null clientCall makes the callback do nothing, and a send failure is logged while
            // the copy goes on.
            BiConsumer<String, Long> callback = (t, count) -> {
                if (clientCall != null) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("type", "progress");
                    result.put("id", Long.toString(repositoryId));
                    result.put("progress", Double.toString(count / totalCount));
                    try {
                        clientCall.send(result);
                    } catch (Exception ex) {
                        Logger.getLogger(MTTemplateBean.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            };
            copyOps.copyTables(MtServerIdGenerator.create(), callback);

            // The template's default language id is translated to its copy's id. All flags of the
            // new repository are cleared before that one row is set, which leaves it as the only
            // default. If that language was not copied, the flags stay as copied.
            if (copyOps.getCopySupport().hasId("user_language", sourceDefaultLanguage)) {
                long newId = copyOps.getCopySupport().getId("user_language", sourceDefaultLanguage);
                em.createNativeQuery("update user_language set is_default = 0 where fk_repository = " + repositoryId).executeUpdate();
                em.createNativeQuery("update user_language set is_default = 1 where id = " + newId).executeUpdate();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
