/*
 * Maps one typed, ordered link between two plugin-data rows in table plugin_relation, keyed by the
 * triple of parent id, child id and relation type. The plain long fields carry the foreign keys
 * that get written. The two lazy PluginDataEntity references read the same columns but are never
 * inserted or updated through, so changing a link means changing the ids. Equality and hashing
 * follow the same triple as the nested key class, which the persistence provider uses to identify
 * rows by key.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

@jakarta.persistence.Entity
@Table(name = "plugin_relation")
@IdClass(PluginRelationEntity.PluginRelationID.class)
public class PluginRelationEntity implements Serializable {

    @Id
    @Column(name = "fk_parent")
    private long parent;
    @Id
    @Column(name = "fk_child")
    private long child;
    /**
     * Each new object gets a fresh random value. It is not part of the key or of equals, so two
     * objects for the same link can carry different uuids until one is loaded from the row.
     */
    @Column(name = "uuid")
    private UUID uuid = UUID.randomUUID();
    /**
     * This is a read-only view of fk_parent. Assigning it does not change which parent is stored;
     * setParent does.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="fk_parent", insertable=false, updatable=false)
    private PluginDataEntity parentEntity;
    /**
     * This is a read-only view of fk_child. Stored changes go through setChild.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="fk_child", insertable=false, updatable=false)
    private PluginDataEntity childEntity;
    @Id
    @Column(name = "relation_type")
    private String relationType;
    /**
     * It defaults to 0, since no constructor sets a position.
     */
    @Column(name = "pos")
    private int position;
    @Column(name = "strong")
    private boolean strong;

    public PluginRelationEntity() {
    }

    /**
     * Builds a link with strong set to false.
     */
    public PluginRelationEntity(long parent, long child, String relationType) {
        this(parent, child, relationType, false);
    }

    public PluginRelationEntity(long parent, long child,
            String relationType, boolean strong) {
        this.parent = parent;
        this.child = child;
        this.relationType = relationType;
        this.strong = strong;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public PluginDataEntity getParentEntity() {
        return parentEntity;
    }

    public void setParentEntity(PluginDataEntity parentEntity) {
        this.parentEntity = parentEntity;
    }

    public PluginDataEntity getChildEntity() {
        return childEntity;
    }

    public void setChildEntity(PluginDataEntity childEntity) {
        this.childEntity = childEntity;
    }

    public long getChild() {
        return child;
    }

    public void setChild(long child) {
        this.child = child;
    }

    public long getParent() {
        return parent;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public boolean isStrong() {
        return strong;
    }

    public void setStrong(boolean strong) {
        this.strong = strong;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the key triple is compared. The uuid, position, strong and the loaded references
        // are ignored, so two objects with the same key are equal even if their order or strength
        // differ.
        if(obj == null) return false;
        if(getClass() != obj.getClass()) return false;
        final PluginRelationEntity other = (PluginRelationEntity) obj;
        if(this.parent != other.parent) return false;
        if(this.child != other.child) return false;
        return Objects.equals(this.relationType, other.relationType);
    }

    @Override
    public int hashCode() {
        // For parent 1, child 2 and a null type: 83*7+1 = 582, then 83*582+2 = 48308, then
        // 83*48308+0 = 4009564.
        int hash = 7;
        hash = 83 * hash + Long.hashCode(this.parent);
        hash = 83 * hash + Long.hashCode(this.child);
        hash = 83 * hash + (this.relationType != null ? this.relationType.hashCode() : 0);
        return hash;
    }

    /**
     * Composite ID class
     */
    public static class PluginRelationID implements Serializable {
        private long parent;
        private long child;
        private String relationType;

        @Override
        public boolean equals(Object obj) {
            if(obj == null) return false;
            if(getClass() != obj.getClass()) return false;
            final PluginRelationID other = (PluginRelationID) obj;
            if(this.parent != other.parent) return false;
            if(this.child != other.child) return false;
            // This is a null-safe string comparison: two null types match, while a null and a
            // non-null do not.
            if((this.relationType == null) ? (other.relationType != null)
                    : !this.relationType.equals(other.relationType)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // XOR of the high and low 32 bits folds each long into an int, the same value
            // Long.hashCode gives, combined here with 37 as multiplier.
            hash = 37 * hash + (int) (this.parent ^ (this.parent >>> 32));
            hash = 37 * hash + (int) (this.child ^ (this.child >>> 32));
            hash = 37 * hash + (this.relationType != null
                    ? this.relationType.hashCode() : 0);
            return hash;
        }

    }
}
