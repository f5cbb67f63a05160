/*
 * Runs long repository jobs in the background: cloning a template into an existing repository id,
 * and deleting a repository's rows. Both job methods are asynchronous and take the singleton's
 * write lock with no access timeout, so the container runs at most one of them at a time and
 * further callers wait indefinitely. The copy hands its initialize, copy and finalize steps to the
 * template bean, then emails the outcome. Deletion walks the database table graph rooted at the
 * repository table over a plain JDBC connection.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.annotation.Resource;
import jakarta.ejb.AccessTimeout;
import jakarta.ejb.AsyncResult;
import jakarta.ejb.Asynchronous;
import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.EJB;
import jakarta.ejb.Lock;
import jakarta.ejb.LockType;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.sql.Connection;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import se.pelrabex.db.DbSchema;
import se.pelrabex.db.GraphOperations;
import se.pelrabex.db.Table;
import se.pelrabex.db.TableGraph;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;
import se.pelrabex.mt.web.beans.pojos.Language;
import se.pelrabex.mt.web.beans.pojos.Repository;
import se.pelrabex.mt.web.beans.pojos.User;

@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
@Singleton
public class CopyRepositoryBean {

    @EJB
    MTTemplateBean templateBean;

    @PersistenceContext(unitName = "modeling-tool-PU")
    private EntityManager em;

    @Resource(mappedName = "jdbc/mt-server")
    private DataSource dataSource;

    @EJB
    MTMailLocal mailBean;

    @Asynchronous
    @Lock(LockType.WRITE)
    @AccessTimeout(value = -1)
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Future<Boolean> copyFromTemplate(final Repository template, final long repositoryId,
        final long defaultLanguageId, final User owner, final String mail, final ClientCall clientCall) {

        final long startTime = System.currentTimeMillis();

        Logger.getLogger(getClass().getName()).log(Level.INFO, 
            String.format("Clone template to '%s': started.", template.getName()));

        boolean success = true;
        try {

            Logger.getLogger(getClass().getName()).log(Level.INFO, 
                    String.format("Starting copy of template to repository '%s'", template.getName()));

            // Initialization runs inside the try, so if it throws, finalizeRepository still runs
            // with success false.
            templateBean.initializeRepository(repositoryId, clientCall);

            // Stays null when the template lists no languages, so copyRepositoryData then receives
            // null rather than an empty set.
            Set<Long> languageIds = null;
            if (template.getLanguages() != null && !template.getLanguages().isEmpty()) {
                languageIds = template.getLanguages().stream()
                    .map(Language::getId)
                    .collect(Collectors.toSet());
            }

            templateBean.copyRepositoryData(template, repositoryId, languageIds, defaultLanguageId, clientCall);

        } catch (final Exception ex) {

            // Any failure is logged and turned into a false result instead of propagating out of
            // the asynchronous call.
            success = false;
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to copy repository from template.", ex);

        } finally {

            // Runs on every path and receives the final success flag.
            templateBean.finalizeRepository(repositoryId, success, clientCall);
        }

        // Logs minutes and leftover seconds: 125000 ms gives 2 min and 125 - 120 = 5 sec, logged
        // as 02 min, 05 sec.
        final long elapsedTime = System.currentTimeMillis() - startTime;
        Logger.getLogger(MTRepositoryBean.class.getName()).log(Level.INFO,
            String.format("%02d min, %02d sec elapsed.", 
            TimeUnit.MILLISECONDS.toMinutes(elapsedTime), 
            TimeUnit.MILLISECONDS.toSeconds(elapsedTime)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime))));

        // The explicit mail address is used when it is non-empty; otherwise the owner's global id
        // becomes the recipient.
        final String m = (mail != null && !mail.isEmpty()) ? mail : owner.getGlobalId();

        if (mailBean.isMailEnabled() && m != null && !m.isEmpty()) {
            // A mail failure is only logged; it does not change the returned success value.
            try {
                if (success) {
                    mailBean.sendMail(m, String.format("Repository '%s' is ready!", template.getName()),
                            String.format("Hello,\n\n" + "your repository '%s' is now ready to use.", template.getName()));
                } else {
                    mailBean.sendMail(m, String.format("Creating repository '%s' failed!", template.getName()),
                            String.format("Hello,\n\n" + "Something went wrong when creating the repository '%s'. "
                                    + "Please contact your administrator for further assistance.", template.getName()));
                }
            } catch (final Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to send mail about created repository.", ex);
            }
        }

        if (success) {
            Logger.getLogger(getClass().getName()).log(Level.INFO, 
                String.format("Clone template to '%s': completed successfully.", template.getName()));
        } else {
            Logger.getLogger(getClass().getName()).log(Level.INFO, 
                String.format("Clone template to '%s': completed with errors.", template.getName()));
        }

        // Reads the repository back through the entity manager to log the status it now has.
        final RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, repositoryId);
        Logger.getLogger(getClass().getName()).log(Level.INFO, 
           String.format("Repository status is now: %s", repositoryEntity.getStatus().toString()));

        // The container delivers this value through the Future returned to the caller.
        return new AsyncResult<Boolean>(success);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteStatusAndCategory(long repositoryId) {
        try {
            em.createNativeQuery("delete from data_object_status where fk_repository = " + repositoryId).executeUpdate();
            em.createNativeQuery("delete from data_object_category where fk_repository = " + repositoryId).executeUpdate();
        } catch (Exception ignore) {
        }
    }

    @Asynchronous
    @Lock(LockType.WRITE)
    @AccessTimeout(value = -1)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Future<Boolean> deleteRepository(final long repositoryId) {

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting deletion of repository: " + repositoryId);

        // The connection is closed by try-with-resources whether the deletion succeeds or fails.
        try (final Connection conn = dataSource.getConnection()) {
            final DbSchema schema = new DbSchema(conn);
            final Table root = schema.getTable("repository");

            // The table graph is built from the live schema with the repository table as its root,
            // and GraphOperations is scoped to this repository id.
            final TableGraph tableGraph = new TableGraph(schema, root);
            final GraphOperations copyOps = new GraphOperations(tableGraph, repositoryId);

            // Ignore certain foreign keys when traversing the table graph
            copyOps.getTableOperations("object_link")
                .ifPresent(ops -> ops.addIgnoredForeignKey("fk_doc"));
            copyOps.getTableOperations("plugin_relation")
                .ifPresent(ops -> ops.addIgnoredForeignKey("fk_child"));

            copyOps.deleteTables((table, count) -> { 

                double total = copyOps.getTotalCount();
                // Progress is the callback's count over getTotalCount() as a percentage truncated
                // to int; e.g. 50 of 200 gives 25.
                int progress = (int)( (count.longValue()/total)*100.0 );

                Logger.getLogger(getClass().getName())
                    .log(Level.INFO, "Deleted " + table + ": " + progress + "% complete.");
            });

            Logger.getLogger(getClass().getName()).log(Level.INFO, "Deleted repository: " + repositoryId);

            return new AsyncResult<Boolean>(true);

        } catch (final Exception ex) {

            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to remove repository with id " + repositoryId, ex);
            // Failures are logged and reported as false through the Future rather than thrown.
            return new AsyncResult<Boolean>(false);
        }
    }
}
