/*
 * Maps one row of plugin_relation, a typed and ordered link from a parent PluginDataEntity to a
 * child, identified by the three columns parent, child and relation type. The IdClass
 * PluginRelationID carries that composite key, and equals and hashCode on both classes use the
 * same three values. The two lazy entity relations reuse the key columns read-only, so the key is
 * set only through the plain long fields.
 */
package se.pelrabex.mt.backend.web.db.entities;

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

@Entity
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
     * Each instance, including one the provider builds to load a row, starts with a random value,
     * which loading then replaces with the stored one; it is not part of the key or of equality.
     */
    @Column(name = "uuid")
    private String uuid = UUID.randomUUID().toString();
    
    /**
     * Read-only on fk_parent: setting parentEntity alone leaves parent at its default 0 for a new
     * object, so parent must be set for the row to point at the right data.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_parent", insertable = false, updatable = false)
    private PluginDataEntity parentEntity;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_child", insertable = false, updatable = false)
    private PluginDataEntity childEntity;
    
    /**
     * Being part of the key, relationType lets the same parent and child be linked more than once,
     * once per distinct type.
     */
    @Id
    @Column(name = "relation_type")
    private String relationType;
    
    /**
     * Defaults to 0 when never set.
     */
    @Column(name = "pos")
    private int position;
    
    @Column(name = "strong")
    private boolean strong;
    
    public PluginRelationEntity() {
        // Do nothing
    }
    
    /**
     * Delegates with strong set to false.
     */
    public PluginRelationEntity(long parent, long child, String relationType) {
        this(parent, child, relationType, false);
    }
    
    public PluginRelationEntity(long parent, long child, String relationType, boolean strong) {
        this();
        this.parent = parent;
        this.child = child;
        this.relationType = relationType;
        this.strong = strong;
    }

    /**
     * Builds a new key object from the current fields on each call, so two calls return equal but
     * distinct instances.
     */
    public PluginRelationID getId() {
        return new PluginRelationID(parent, child, relationType);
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

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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
    
    /**
     * Equality uses only the key fields, so uuid, position and strong are ignored, and an unsaved
     * instance equals a loaded one with the same key.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PluginRelationEntity other = (PluginRelationEntity) obj;
        if (this.parent != other.parent) {
            return false;
        }
        if (this.child != other.child) {
            return false;
        }
        return Objects.equals(this.relationType, other.relationType);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Long.hashCode gives the same fold as the ID class below; for parent 1, child 2 and a
        // null type, hash goes 7*83+1=582, then 582*83+2=48308, then 48308*83=4009564.
        hash = 83 * hash + Long.hashCode(this.parent);
        hash = 83 * hash + Long.hashCode(this.child);
        hash = 83 * hash + (this.relationType != null ? this.relationType.hashCode() : 0);
        return hash;
    }    
    
    /**
     * Key class named by the IdClass annotation; it needs a public no-arg constructor,
     * Serializable, and value-based equals and hashCode.
     */
    public static class PluginRelationID implements Serializable {
        private long parent;
        private long child;
        private String relationType;

        public PluginRelationID() {
            // Required by the persistence layer
        }

        public PluginRelationID(long parent, long child, String relationType) {
            this.parent = parent;
            this.child = child;
            this.relationType = relationType;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final PluginRelationID other = (PluginRelationID) obj;
            if (this.parent != other.parent) {
                return false;
            }
            if (this.child != other.child) {
                return false;
            }
            // A null relationType equals only another null one.
            if (this.relationType == null ? other.relationType != null : !this.relationType.equals(other.relationType)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // Folds the high 32 bits into the low ones; parent 1 and parent 4294967296 both give 1
            // here.
            hash = 37 * hash + (int) (this.parent ^ (this.parent >>> 32));
            hash = 37 * hash + (int) (this.child ^ (this.child >>> 32));
            hash = 37 * hash + (this.relationType != null ? this.relationType.hashCode() : 0);
            return hash;
        }
    }
}
