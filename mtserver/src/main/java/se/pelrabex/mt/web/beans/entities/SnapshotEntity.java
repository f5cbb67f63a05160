package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedNativeQueries;
import jakarta.persistence.NamedNativeQuery;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import se.pelrabex.mt.web.beans.EmptyString;

/**
 * Saved snapshots of charts/publications.
 */
@Entity
@Table(name = "snapshot")
@NamedQueries({
    @NamedQuery(name = "RepositoryService.childSnapshots",
            query = "SELECT s FROM SnapshotEntity s WHERE s.parentID = :snapshotID ORDER BY "
                    + "s.creationDate"),
    @NamedQuery(name = "RepositoryService.snapshotsInRepository",
            query = "SELECT s FROM SnapshotEntity s WHERE s.repositoryID = :repositoryID ORDER BY "
                    + "s.creationDate")
})
@NamedNativeQueries({
    @NamedNativeQuery(name = "HistoryService.addModelToSnapshot",
            query = "INSERT INTO snapshot_model (fk_snapshot, fk_model, model_uuid) VALUES (?1, ?2, ?3)"),
    @NamedNativeQuery(name = "HistoryService.addSymbolToSnapshot",
            query = "INSERT INTO snapshot_symbol (fk_snapshot, fk_symbol, symbol_uuid) VALUES (?1, ?2, "
                    + "?3)"),
    @NamedNativeQuery(name = "ModelService.removeFromSnapshot",
            query = "DELETE FROM snapshot_model WHERE fk_snapshot = ?1 AND fk_model = ?2"),
    @NamedNativeQuery(name = "RepositoryService.clearSnapshotModels",
            query = "DELETE FROM snapshot_model WHERE fk_snapshot = ?1"),
    @NamedNativeQuery(name = "RepositoryService.clearSnapshotSymbols",
            query = "DELETE FROM snapshot_symbol WHERE fk_snapshot = ?1"),
    @NamedNativeQuery(name = "RevisionService.copySnapshotModels",
            query = "INSERT INTO snapshot_model (fk_snapshot, fk_model, model_uuid) SELECT ?1, fk_model, "
                    + "model_uuid FROM snapshot_model WHERE fk_snapshot = ?2"),
    @NamedNativeQuery(name = "RevisionService.copySnapshotSymbols",
            query = "INSERT INTO snapshot_symbol (fk_snapshot, fk_symbol, symbol_uuid) SELECT ?1, "
                    + "fk_symbol, symbol_uuid FROM snapshot_symbol WHERE fk_snapshot = ?2"),
    @NamedNativeQuery(name = "SymbolService.removeFromSnapshot",
            query = "DELETE FROM snapshot_symbol WHERE fk_snapshot = ?1 AND fk_symbol = ?2")
})
public class SnapshotEntity implements Serializable {

    /**
     * Ids come from the SNAPSHOT row of the shared id_gen table, starting from 0.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Snapshot",
            table = "id_gen",
            pkColumnName = "table_id",
            valueColumnName = "id",
            pkColumnValue = "SNAPSHOT", initialValue = 0)
    @GeneratedValue(generator = "Snapshot")
    private Long id;

    /**
     * Title of the snapshot
     */
    @Column(name = "title ")
    private String title = "New snapshot";

    /**
     * Stored creation date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "creation_date")
    private Date creationDate = new Date();

    @Column(name = "locked")
    private boolean locked = false;

    @Column(name = "active")
    private boolean active = true;

    /**
     * Optional configuration; an empty value is treated as absent.
     */
    @Column(name = "config")
    private String config;

    /**
     * This is the owning side of the parent link, so fk_parent is written from this field.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_parent")
    private SnapshotEntity parent;

    /**
     * Read-only copy of fk_parent for queries. Assigning it is never persisted, so set parent
     * instead.
     */
    @Column(name = "fk_parent", insertable = false, updatable = false)
    private Long parentID;

    /**
     * This is the inverse side, so adding a child here alone stores nothing. The child's parent
     * must be set too.
     */
    @OneToMany(mappedBy = "parent")
    private Collection<SnapshotEntity> children = new ArrayList<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository")
    private RepositoryEntity repository;

    /**
     * Read-only copy of fk_repository. Change repository to move the snapshot.
     */
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;

    /**
     * This side owns the snapshot_model join table, so edits to this collection are persisted.
     */
    @ManyToMany
    @JoinTable(name = "snapshot_model", joinColumns = {
        @JoinColumn(name = "fk_snapshot")
    }, inverseJoinColumns = {
        @JoinColumn(name = "fk_model")})
    private Collection<ChartModelEntity> models = new ArrayList<>();

    /**
     * Owns the snapshot_symbol join table in the same way as models.
     */
    @ManyToMany
    @JoinTable(name = "snapshot_symbol", joinColumns = {
        @JoinColumn(name = "fk_snapshot")
    }, inverseJoinColumns = {
        @JoinColumn(name = "fk_symbol")})
    private Collection<SymbolEntity> symbols = new ArrayList<>();

    /**
     * Not initialised, so this is null on a new instance until it is set or loaded.
     */
    @OneToMany(mappedBy = "snapshot", fetch = FetchType.LAZY)
    private Collection<PublicationEntity> publications;

    public SnapshotEntity() {
        //NOP
    }

    public SnapshotEntity(String title) {
        this.title = title;
    }

    /**
     * Set at construction with the sub-second part dropped, e.g. 10:15:30.734Z is kept as
     * 10:15:30Z.
     */
    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Null and empty both come back as null, so callers only need to test for null.
     */
    public String getConfig() {
        return config == null ? null : (config.isEmpty() ? null : config);
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getTitle() {
        return EmptyString.value(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Collection<SnapshotEntity> getChildren() {
        return children;
    }

    public void setChildren(Collection<SnapshotEntity> children) {
        this.children = children;
    }

    public SnapshotEntity getParent() {
        return parent;
    }

    public void setParent(SnapshotEntity parent) {
        this.parent = parent;
    }

    public RepositoryEntity getRepository() {
        return repository;
    }

    public void setRepository(RepositoryEntity repository) {
        this.repository = repository;
    }

    public Long getRepositoryID() {
        return repositoryID;
    }

    public Collection<ChartModelEntity> getModels() {
        return models;
    }

    public void setModels(Collection<ChartModelEntity> models) {
        this.models = models;
    }

    public Collection<SymbolEntity> getSymbols() {
        return symbols;
    }

    public void setSymbols(Collection<SymbolEntity> symbols) {
        this.symbols = symbols;
    }

    public Collection<PublicationEntity> getPublications() {
        return this.publications;
    }

    public void setPublications(Collection<PublicationEntity> publication) {
        this.publications = publication;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so an instance of a subclass is never equal.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final SnapshotEntity other = (SnapshotEntity) obj;

        return Objects.equals(this.id,
                other.id);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 13 * hash + Objects.hashCode(this.id);

        return hash;
    }
}
