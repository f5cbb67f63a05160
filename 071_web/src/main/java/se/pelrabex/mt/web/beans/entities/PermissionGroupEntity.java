/*
 * Maps a permission_group row that grants read and write flags to the owner, the group and
 * everyone, for one group on one repository. Six boolean columns hold the flags, and
 * getPermissions and setPermissions convert them to and from a six-bit int mask. The group and
 * repository are held both as read-only lazy relations and as writable long foreign key fields.
 * The setters and a pre-persist/pre-update hook copy the ids from the relations into those fields,
 * so the stored keys follow the relations. Each new instance gets a random text uuid, and equality
 * uses the generated id.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
import java.util.Objects;
import java.util.UUID;

@Entity
@Table(name = "permission_group")
public class PermissionGroupEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "PermissionGroup", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "PERMISSION_GROUP", initialValue = 0)
    @GeneratedValue(generator = "PermissionGroup")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    /**
     * This long, not repositoryEntity, is what gets written to fk_repository, because the relation
     * below is marked insertable and updatable false. groupID works the same way for fk_group.
     */
    @Column(name = "fk_repository")
    private long repositoryID;
    @Column(name = "fk_group")
    private long groupID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_group", insertable = false, updatable = false)
    private GroupEntity groupEntity;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository", insertable = false, updatable = false)
    private RepositoryEntity repositoryEntity;
    /**
     * The defaults give owner and group full access and everyone read-only access, which is mask
     * 0x1F.
     */
    @Column(name = "owner_read")
    private boolean ownerRead = true;
    @Column(name = "owner_write")
    private boolean ownerWrite = true;
    @Column(name = "group_read")
    private boolean groupRead = true;
    @Column(name = "group_write")
    private boolean groupWrite = true;
    @Column(name = "all_read")
    private boolean allRead = true;
    @Column(name = "all_write")
    private boolean allWrite = false;
    
    /**
     * Bit positions used by getPermissions and setPermissions, one bit per flag column, from 0x1
     * up to 0x20.
     */
    private static final int OWNER_READ_BIT = 0x1;
    private static final int OWNER_WRITE_BIT = 0x2;
    private static final int GROUP_READ_BIT = 0x4;
    private static final int GROUP_WRITE_BIT = 0x8;
    private static final int ALL_READ_BIT = 0x10;
    private static final int ALL_WRITE_BIT = 0x20;

    public PermissionGroupEntity() {
        this.uuid = UUID.randomUUID().toString();
    }

    /**
     * Runs before every insert and update, so both relations must be non-null by then or this
     * throws NullPointerException. Because the ids are read again here, an id assigned to a
     * related entity after its setter ran still reaches the foreign key columns.
     */
    @PrePersist
    @PreUpdate
    void updateIDs() {
        this.repositoryID = this.repositoryEntity.getId();
        this.groupID = this.groupEntity.getId();
    }

    /**
     * Calls this() first so the uuid is set, then the two setters, which dereference both
     * arguments.
     */
    public PermissionGroupEntity(GroupEntity group, RepositoryEntity repository) {
        this();
        this.setGroupEntity(group);
        this.setRepositoryEntity(repository);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public GroupEntity getGroupEntity() {
        return groupEntity;
    }

    /**
     * Copies the group's current id into groupID; a null group throws NullPointerException.
     */
    public void setGroupEntity(GroupEntity group) {
        this.groupEntity = group;
        this.groupID = group.getId();
    }

    public boolean isOwnerRead() {
        return ownerRead;
    }

    public void setOwnerRead(boolean ownerRead) {
        this.ownerRead = ownerRead;
    }

    public boolean isOwnerWrite() {
        return ownerWrite;
    }

    public void setOwnerWrite(boolean ownerWrite) {
        this.ownerWrite = ownerWrite;
    }

    public boolean isGroupRead() {
        return groupRead;
    }

    public void setGroupRead(boolean groupRead) {
        this.groupRead = groupRead;
    }

    public boolean isGroupWrite() {
        return groupWrite;
    }

    public void setGroupWrite(boolean groupWrite) {
        this.groupWrite = groupWrite;
    }

    public boolean isAllRead() {
        return allRead;
    }

    public void setAllRead(boolean allRead) {
        this.allRead = allRead;
    }

    public boolean isAllWrite() {
        return allWrite;
    }

    public void setAllWrite(boolean allWrite) {
        this.allWrite = allWrite;
    }
    
    /**
     * With the defaults: 0x1|0x2|0x4|0x8|0x10 = 0x1F (31). With all six flags on the result is
     * 0x3F (63).
     */
    public int getPermissions(){
        int permissions = 0;
        if(ownerRead){
            permissions |= OWNER_READ_BIT;
        }
        if(ownerWrite){
            permissions |= OWNER_WRITE_BIT;
        }
        if(groupRead){
            permissions |= GROUP_READ_BIT;
        }
        if(groupWrite){
            permissions |= GROUP_WRITE_BIT;
        }
        if(allRead){
            permissions |= ALL_READ_BIT;
        }
        if(allWrite){
            permissions |= ALL_WRITE_BIT;
        }
        return permissions;
    }
    
    /**
     * Every flag is overwritten, not only those whose bits are set, and bits above 0x20 are
     * ignored. For 0x21 (33), only ownerRead and allWrite end up true.
     */
    public void setPermissions(int permissions){
        ownerRead = (permissions & OWNER_READ_BIT) != 0;
        ownerWrite = (permissions & OWNER_WRITE_BIT) != 0;
        groupRead = (permissions & GROUP_READ_BIT) != 0;
        groupWrite = (permissions & GROUP_WRITE_BIT) != 0;
        allRead = (permissions & ALL_READ_BIT) != 0;
        allWrite = (permissions & ALL_WRITE_BIT) != 0;
    }

    public RepositoryEntity getRepositoryEntity() {
        return repositoryEntity;
    }

    /**
     * Declared final, so the call from the constructor cannot be redirected by a subclass. A null
     * repository throws NullPointerException.
     */
    public final void setRepositoryEntity(RepositoryEntity repositoryEntity) {
        this.repositoryEntity = repositoryEntity;
        this.repositoryID = repositoryEntity.getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PermissionGroupEntity that = (PermissionGroupEntity) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
