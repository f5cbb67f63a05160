/*
 * Maps one row of model_removal_history, keyed jointly by a model id and a uuid, with a stored
 * history path. The nested ModelRemovalHistoryID class is the @IdClass form of that key and is
 * used when a row is looked up by its primary key. Its two fields carry the same names and types
 * as the two @Id fields, because JPA matches them by name.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;

@Entity
@Table(name = "model_removal_history")
@IdClass(ModelRemovalHistoryEntity.ModelRemovalHistoryID.class)
public class ModelRemovalHistoryEntity implements Serializable {

    /**
     * Together with uuid this forms the composite primary key; neither field alone identifies a
     * row.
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

    public ModelRemovalHistoryEntity(long modelID, String uuid, String historyPath) {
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

    /**
     * Only the two key fields are compared, so two instances with the same model id and uuid are
     * equal even if their history paths differ. A null uuid matches only another null uuid.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ModelRemovalHistoryEntity other = (ModelRemovalHistoryEntity) obj;
        if (this.modelID != other.modelID) {
            return false;
        }
        if ((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The long key is folded to an int by xoring its high and low 32 bits. For modelID 5 and a
        // null uuid: 37*7+5 = 264, then 37*264+0 = 9768.
        hash = 37 * hash + (int) (this.modelID ^ (this.modelID >>> 32));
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
            return this.modelID == other.modelID && uuid != null && uuid.equals(other.uuid);
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 31 * hash + (int) (this.modelID ^ (this.modelID >>> 32));
            hash = 31 * hash + (this.uuid == null ? 0 : this.uuid.hashCode());
            return hash;
        }
    }
}
