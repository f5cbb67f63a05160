/*
 * Maps one row of snapshot_removal_history, which stores a history path for a snapshot and UUID
 * pair, with the pair as composite key through the nested ID class. The entity and its key class
 * compare and hash on the same two fields, so lookups by key and set membership agree. One named
 * query reads raw path rows for a list of snapshots, and the other bulk-deletes every row of one
 * snapshot.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * History path stored per snapshot and UUID, keyed by both.
 */
@Entity
@Table(name = "snapshot_removal_history")
@IdClass(value = SnapshotRemovalHistoryEntity.SnapshotRemovalHistoryID.class)
@NamedQueries({
    // Returns Object[] rows of snapshot id, UUID and path, not managed entities. The DELETE below
    // is a bulk statement, so managed instances in the persistence context are not removed with
    // it.
    @NamedQuery(name = "HistoryService.snapshotRemovalHistories",
            query = "SELECT h.snapshotID, h.uuid, h.historyPath FROM SnapshotRemovalHistoryEntity h WHERE "
                    + "h.snapshotID IN :idList"),
    @NamedQuery(name = "RepositoryService.clearSnapshotRemovalHistory",
            query = "DELETE FROM SnapshotRemovalHistoryEntity h WHERE h.snapshotID = :snapshotID")
})
public class SnapshotRemovalHistoryEntity implements Serializable {

    /**
     * Forms the composite key together with uuid. Field names and types must match
     * SnapshotRemovalHistoryID.
     */
    @Id
    @Column(name = "fk_snapshot")
    private long snapshotID;

    @Id
    @Column(name = "uuid")
    private String uuid;

    // The only non-key column. Changing snapshotID or uuid on a managed entity alters its primary
    // key, which JPA does not support, so store a new row instead.
    @Column(name = "history_path")
    private String historyPath;

    public SnapshotRemovalHistoryEntity() {
        // NOP
    }

    public SnapshotRemovalHistoryEntity(long snapshotId, String uuid, String historyPath) {
        this.snapshotID = snapshotId;
        this.uuid = uuid;
        this.historyPath = historyPath;
    }

    public String getHistoryPath() {
        return historyPath;
    }

    public void setHistoryPath(String historyPath) {
        this.historyPath = historyPath;
    }

    public long getSnapshotID() {
        return snapshotID;
    }

    public void setSnapshotID(long snapshotID) {
        this.snapshotID = snapshotID;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object obj) {
        // Entries match only on the same snapshot ID and the same non-null UUID. The history path
        // is ignored.
        if (obj instanceof SnapshotRemovalHistoryEntity other) {
            return this.snapshotID == other.snapshotID && this.uuid != null && this.uuid.equals(other.uuid);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the high 32 bits into the low ones. For snapshot 0 with a null UUID
        // this gives 7 * 31 = 217, then 217 * 31 = 6727.
        int hash = 7;
        hash = 31 * hash + Long.hashCode(this.snapshotID);
        hash = 31 * hash + (uuid == null ? 0 : uuid.hashCode());
        return hash;
    }

    // JPA needs this key class to have a public no-arg constructor, to be Serializable and to have
    // fields named and typed like the entity's @Id fields.
    public static class SnapshotRemovalHistoryID implements Serializable {

        private long snapshotID;
        private String uuid;

        public SnapshotRemovalHistoryID() {
            // NOP
        }

        public SnapshotRemovalHistoryID(long snapshotID, String uuid) {
            this.snapshotID = snapshotID;
            this.uuid = uuid;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // Exact class match, so a subclass instance never equals a plain key.
            if (getClass() != obj.getClass()) {
                return false;
            }

            final SnapshotRemovalHistoryID other = (SnapshotRemovalHistoryID) obj;

            return this.snapshotID == other.snapshotID && this.uuid != null && this.uuid.equals(other.uuid);
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // This is the same as Long.hashCode, so the key and the entity hash alike: snapshot 5
            // with a null UUID gives 31 * (31 * 7 + 5) = 6882.
            hash = 31 * hash + (int) (this.snapshotID ^ (this.snapshotID >>> 32));
            hash = 31 * hash + (uuid == null ? 0 : uuid.hashCode());
            return hash;
        }
    }
}
