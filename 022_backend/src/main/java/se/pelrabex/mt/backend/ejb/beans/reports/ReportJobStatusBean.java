/*
 * Owns the report job rows: it creates them, moves them through their statuses, finds old ones for
 * cleanup and answers status and file lookups scoped to a repository and model. Writers use
 * REQUIRES_NEW, so each change commits when the call returns, independent of the caller. Readers
 * use SUPPORTS and join a caller's transaction only if one exists. Writers look jobs up by uuid
 * alone and do nothing when none matches.
 */
package se.pelrabex.mt.backend.ejb.beans.reports;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.mt.backend.ejb.beans.LanguageBean;
import se.pelrabex.mt.backend.ejb.beans.ModelBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.ReportJobEntity;
import se.pelrabex.reportgenerator.api.ExportFormat;

@Stateless
public class ReportJobStatusBean {

    @PersistenceContext
    EntityManager em;

    @Inject
    private RepositoryBean repositoryBean;

    @Inject
    private ModelBean modelBean;

    @Inject
    private LanguageBean languageBean;

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public String createJob(UUID repositoryUuid, UUID modelUuid, UUID languageUuid, ExportFormat format) {
        ReportJobEntity job = new ReportJobEntity();
        LanguageEntity language = Optional.ofNullable(languageUuid)
                .map(uuid -> languageBean.getLanguageByUuid(uuid, repositoryUuid))
                .orElseGet(() -> languageBean.getDefaultLanguageInRepository(repositoryUuid));
        job.setRepository(repositoryBean.validateAndGetRepository(repositoryUuid));
        job.setModel(modelBean.validateAndGetModel(modelUuid, repositoryUuid));
        job.setLanguage(language);
        job.setExportFormat(format.name());
        job.setStatus(ReportJobEntity.Status.PENDING);

        em.persist(job);
        // Flushing runs the SQL inside this call, so a constraint error surfaces here rather than
        // at commit.
        em.flush(); // <- force the INSERT to be written

        return job.getUuid();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateStatusByUuid(String jobUuid, ReportJobEntity.Status status) {
        findByUuid(jobUuid).ifPresent(job -> job.setStatus(status));
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateStatusSuccessByUuid(String jobUuid, ReportJobEntity.Status status, String filePath) {
        findByUuid(jobUuid).ifPresent(job -> {
            job.setStatus(status);
            job.setFilePath(filePath);
        });
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteJobRecord(String jobUuid) {
        findByUuid(jobUuid).ifPresent(job -> em.remove(job));
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<ReportJobEntity> findJobsOlderThan(Instant cutoff) {
        TypedQuery<ReportJobEntity> query = em.createQuery(
                "SELECT r FROM ReportJobEntity r WHERE r.createdAt < :cutoff AND r.status NOT IN :statuses",
                ReportJobEntity.class);

        // createdAt is compared as a local timestamp, so the instant is first turned into
        // server-local time. With the zone at UTC+1, 12:00Z becomes 13:00.
        LocalDateTime localCutoff = LocalDateTime.ofInstant(cutoff, ZoneId.systemDefault());
        Collection<ReportJobEntity.Status> statuses = Set.of(ReportJobEntity.Status.PENDING, ReportJobEntity.Status.PROCESSING);
        query.setParameter("cutoff", localCutoff);
        query.setParameter("statuses", statuses);

        return query.getResultList();
    }

    /**
     * Returns null when no job of this model in this repository has this uuid.
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public ReportJobEntity.Status getJobStatus(String jobUuid, UUID repositoryUuid, UUID modelUuid) {
        return findByUuid(jobUuid, repositoryUuid, modelUuid)
                .map(ReportJobEntity::getStatus)
                .orElse(null);
    }

    private Optional<ReportJobEntity> findByUuid(String jobUuid) {
        TypedQuery<se.pelrabex.mt.backend.web.db.entities.ReportJobEntity> query = em.createQuery(
                "SELECT r FROM ReportJobEntity r WHERE r.uuid = :uuid",
                ReportJobEntity.class);
        query.setParameter("uuid", jobUuid);

        // findFirst returns one row even if several share the uuid, and an empty Optional when
        // none does.
        return query.getResultStream().findFirst();
    }

    /**
     * The job with this uuid, only when it was made for this model in this repository.
     */
    private Optional<ReportJobEntity> findByUuid(String jobUuid, UUID repositoryUuid, UUID modelUuid) {
        TypedQuery<ReportJobEntity> query = em.createQuery(
                "SELECT r FROM ReportJobEntity r WHERE r.uuid = :uuid AND r.repositoryEntity.uuid = :repositoryUuid"
                        + " AND r.modelEntity.uuid = :modelUuid",
                ReportJobEntity.class);
        query.setParameter("uuid", jobUuid);
        // Uuids are compared in their string form. A null repository or model uuid throws here.
        query.setParameter("repositoryUuid", repositoryUuid.toString());
        query.setParameter("modelUuid", modelUuid.toString());
        return query.getResultStream().findFirst();
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public String getJobFilePath(String jobUuid, UUID repositoryUuid, UUID modelUuid) {
        // Null either when the job is unknown for this model and repository or when no file has
        // been recorded yet.
        return findByUuid(jobUuid, repositoryUuid, modelUuid).map(ReportJobEntity::getFilePath).orElse(null);
    }
}
