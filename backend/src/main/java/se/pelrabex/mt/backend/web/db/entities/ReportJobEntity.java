/*
 * Maps one row of report_job, which tracks a report's status, export format and output file path
 * for a repository, model and language. The constructor gives each new instance a random uuid, and
 * the persistence callbacks stamp createdAt and updatedAt. Relationships are set through
 * setRepository, setModel and setLanguage, while the matching ID fields only read the foreign-key
 * columns back.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.UUID;

/**
 * A report generation job and the file it produced.
 */
@Entity
@Table(name = "report_job")
public class ReportJobEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "ReportJob", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id",
        pkColumnValue = "REPORT_JOB", initialValue = 0)
    @GeneratedValue(generator = "ReportJob")
    private Long id;

    @Column(name = "uuid")
    private String uuid;

    /**
     * Stored by constant name, so reordering Status constants does not matter. Renaming one leaves
     * existing rows holding a name that no longer maps to any constant.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private Status status;

    @Column(name = "export_format")
    private String exportFormat;

    @Column(name = "file_path")
    private String filePath;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository")
    private RepositoryEntity repositoryEntity;

    /**
     * This field, modelID and languageID are read-only copies of the foreign-key columns.
     * setRepository, setModel and setLanguage do not update them, so on a new job they stay null
     * until the row is loaded again.
     */
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_model")
    private ChartModelEntity modelEntity;

    @Column(name = "fk_model", insertable = false, updatable = false)
    private Long modelID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;

    @Column(name = "fk_language", insertable = false, updatable = false)
    private String languageID;

    /**
     * Each instance gets a fresh random uuid; when the provider loads a row, the stored uuid
     * replaces it.
     */
    public ReportJobEntity() {
        uuid = UUID.randomUUID().toString();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getExportFormat() {
        return exportFormat;
    }

    public void setExportFormat(String exportFormat) {
        this.exportFormat = exportFormat;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public RepositoryEntity getRepositoryEntity() {
        return repositoryEntity;
    }

    public Long getRepositoryID() {
        return repositoryID;
    }

    public ChartModelEntity getModelEntity() {
        return modelEntity;
    }

    public Long getModelID() {
        return modelID;
    }

    public LanguageEntity getLanguageEntity() {
        return languageEntity;
    }

    public String getLanguageID() {
        return languageID;
    }

    public void setRepository(RepositoryEntity repositoryEntity) {
        this.repositoryEntity = repositoryEntity;
    }

    public void setModel(ChartModelEntity modelEntity) {
        this.modelEntity = modelEntity;
    }

    public void setLanguage(LanguageEntity languageEntity) {
        this.languageEntity = languageEntity;
    }

    @PrePersist
    void beforePersist() {
        // Runs on the first persist and overwrites any createdAt the caller set, so updatedAt
        // starts equal to it. Both come from LocalDateTime.now(), the local time of the system
        // default zone, with no zone stored.
        createdAt = LocalDateTime.now();
        updatedAt = createdAt;
    }

    @PreUpdate
    void beforeUpdate() {
        // Runs only when the provider writes an update for a changed job, so updatedAt moves
        // forward on each saved change, for example after setStatus moves a job from PENDING to
        // PROCESSING.
        updatedAt = LocalDateTime.now();
    }

    public enum Status {
        PENDING,
        PROCESSING,
        SUCCESS,
        FAILED
    }
}
