/*
 * JPA entity for table model_removal_history, with one row per pair of model id and uuid plus a
 * history path string. The composite key is declared through @IdClass with the nested
 * ModelRemovalHistoryID, whose fields repeat the two @Id fields by name and type. No values are
 * generated, so callers supply both key parts through the constructor or setters.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

@Entity
@Table(name = "model_removal_history")
@IdClass(ModelRemovalHistoryEntity.ModelRemovalHistoryID.class)
public class ModelRemovalHistoryEntity implements Serializable {

    /**
     * A primitive long, so it is 0 when unset and never null.
     */
    @Id
    @Column(name = "fk_model")
    private long modelID;

    @Id
    @Column(name = "uuid")
    private String uuid;

    @Column(name = "history_path")
    private String historyPath;

    public ModelRemovalHistoryEntity() {
    }

    public ModelRemovalHistoryEntity(final long modelID,
        final String uuid, final String historyPath) {
        this.modelID = modelID;
        this.uuid = uuid;
        this.historyPath = historyPath;
    }

    public String getHistoryPath() {
        return historyPath;
    }

    public void setHistoryPath(String historyPath) {
        this.historyPath = historyPath;
    }

    public long getModelID() {
        return modelID;
    }

    public void setModelID(long modelID) {
        this.modelID = modelID;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ModelRemovalHistoryEntity other = (ModelRemovalHistoryEntity) obj;
        // Two instances with the same modelID and a null uuid are equal, because Objects.equals
        // treats two nulls as equal.
        if (this.modelID != other.modelID) {
            return false;
        }
        return Objects.equals(this.uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Example with modelID 5 and uuid null: 37 * 7 + 5 = 264, then 264 * 37 = 9768.
        hash = 37 * hash + Long.hashCode(this.modelID);
        hash = 37 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    public static class ModelRemovalHistoryID implements Serializable {

        private long modelID;

        private String uuid;

        public ModelRemovalHistoryID() {
        }

        public ModelRemovalHistoryID(long modelID, String uuid) {
            this.modelID = modelID;
            this.uuid = uuid;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ModelRemovalHistoryID other = (ModelRemovalHistoryID) obj;
            // Unlike the entity's equals, a key with a null uuid compares unequal to every key,
            // itself included.
            return this.modelID == other.modelID && this.uuid != null && this.uuid.equals(other.uuid);
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // Folds the high 32 bits into the low 32 bits. For modelID 1L << 32 the term is 1 ^ 0
            // = 1.
            hash = 31 * hash + (int) (this.modelID ^ (this.modelID >>> 32));
            hash = 31 * hash + (this.uuid == null ? 0 : this.uuid.hashCode());
            return hash;
        }
    }
}
