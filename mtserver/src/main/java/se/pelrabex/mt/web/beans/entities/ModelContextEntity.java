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
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Groups chart models under one repository. Equality and hashCode use uuid only, so the hash of a
 * new instance stays the same once its id is generated.
 */
@Entity
@Table(name = "model_context")
@NamedNativeQueries({
    @NamedNativeQuery(name = "api.context.addModelToContext",
            query = "INSERT INTO model_context_entry (fk_context, fk_model) VALUES (?1, ?2)"),
    @NamedNativeQuery(name = "api.context.contextModels",
            query = "SELECT e.fk_model FROM model_context_entry e WHERE e.fk_context = ?1"),
    @NamedNativeQuery(name = "api.context.contexts",
            query = "SELECT c.id FROM model_context c ORDER BY c.id")
})
public class ModelContextEntity implements Serializable {

    /**
     * Ids come from the id_gen table row whose table_id is MODEL_CONTEXT, read from its id column.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "ModelContext", table = "id_gen",
        pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "MODEL_CONTEXT", initialValue = 0)
    @GeneratedValue(generator = "ModelContext")
    private Long id;

    @Column(name = "uuid")
    private String uuid;

    /**
     * Owning side of the link. Rows live in model_context_entry, with fk_context pointing here and
     * fk_model pointing at the chart model.
     */
    @ManyToMany
    @JoinTable(name = "model_context_entry",
        joinColumns = @JoinColumn(name = "fk_context"),
        inverseJoinColumns = @JoinColumn(name = "fk_model"))
    private Set<ChartModelEntity> models = new HashSet<>();

    /**
     * Required. A context built with the no-argument constructor needs setRepositoryEntity before
     * it is persisted.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "fk_repository", nullable = false)
    private RepositoryEntity repositoryEntity;

    /**
     * Read-only mirror of fk_repository. It is written through repositoryEntity and stays null on
     * a new instance until the row is read back.
     */
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;

    public ModelContextEntity() {
        uuid = UUID.randomUUID().toString();
    }

    public ModelContextEntity(RepositoryEntity repositoryEntity) {
        uuid = UUID.randomUUID().toString();
        this.repositoryEntity = repositoryEntity;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Replaces a null left by setModels(null) with an empty set, so this never returns null.
     */
    public Set<ChartModelEntity> getModels() {
        if (models == null) {
            models = new HashSet<>();
        }
        return models;
    }

    public RepositoryEntity getRepositoryEntity() {
        return repositoryEntity;
    }

    public Long getRepositoryID() {
        return repositoryID;
    }

    public void setRepositoryEntity(RepositoryEntity repositoryEntity) {
        this.repositoryEntity = repositoryEntity;
    }

    public void setModels(Set<ChartModelEntity> models) {
        this.models = models;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 29 * hash + Objects.hashCode(this.uuid);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ModelContextEntity other = (ModelContextEntity) obj;
        return Objects.equals(uuid, other.uuid);
    }
}
