package se.pelrabex.mt.backend.web.db.entities;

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

/**
 * Read and write flags for one group on one repository. The "All users" group is never stored as a
 * relation; a null groupEntity stands for it.
 */
@Entity
@Table(name = "permission_group")
public class PermissionGroupEntity implements Serializable {
        
    /**
     * IDs come from the PERMISSION_GROUP row of the shared id_gen table, not from the database's
     * own key generation.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "PermissionGroup",
            table = "id_gen",
            pkColumnName = "table_id",
            valueColumnName = "id",
            pkColumnValue = "PERMISSION_GROUP",
            initialValue = 0)
    @GeneratedValue(generator = "PermissionGroup")
    private Long id;
    
    @Column(name = "uuid")
    private String uuid;
    
    @Column(name = "fk_repository")
    private long repositoryID;
    
    /**
     * This scalar is what writes fk_group. groupEntity maps the same column read-only, so this
     * field must be kept in step with it.
     */
    @Column(name = "fk_group")
    private long groupID;    
    
    /**
     * This relation is read-only (insertable/updatable false). Assigning it changes nothing in the
     * database unless groupID is set as well.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_group", insertable = false, updatable = false)
    private GroupEntity groupEntity;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository", insertable = false, updatable = false)    
    private RepositoryEntity repositoryEntity;
    
    /**
     * The defaults give owner and group read/write and everyone read, but not everyone write. As a
     * mask that is 1+2+4+8+16 = 31.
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
     * Bit values used by getPermissions/setPermissions. Changing them changes the meaning of every
     * mask callers already hold.
     */
    private static final int OWNER_READ_BIT = 1;
    
    private static final int OWNER_WRITE_BIT = 2;
    
    private static final int GROUP_READ_BIT = 4;
    
    private static final int GROUP_WRITE_BIT = 8;
    
    private static final int ALL_READ_BIT = 16;
    
    private static final int ALL_WRITE_BIT = 32;
    
    private static final String DEFAULT_GROUP_ID = "8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb";    
    
    private static final String DEFAULT_GROUP_NAME = "All users";

    /**
     * Creates an empty permission group.
     */
    public PermissionGroupEntity() {
        // Every instance gets a random uuid, including ones the provider creates while loading.
        // For those, the stored value then replaces it.
        this.uuid = UUID.randomUUID().toString();
    }
    
    /**
     * Creates a new permission group with the requested properties.
     * 
     * @param group the group associated with the permission.
     * @param repository the repository associated with the permission.
     */
    public PermissionGroupEntity(GroupEntity group, RepositoryEntity repository) {
        // this() runs first so the uuid is set before the relations are assigned.
        this();
        this.setGroupEntity(group);
        this.setRepositoryEntity(repository);
    }
    
    /**
     * Ensure that the internal ID for the group and repository entity are set
     * when the object is persisted/stored.
     */
    @PrePersist @PreUpdate
    void updateIDs() {
        // Runs before every insert and update, so the written FKs follow the relations when set.
        // groupEntity stays null when the default group was assigned, and groupID is then kept.
        if (repositoryEntity != null) {
            this.repositoryID = repositoryEntity.getId();
        }
        if (groupEntity != null) {
            this.groupID = groupEntity.getId();
        }
    }
    
    public String getUuid() {
        return uuid;
    }

    /**
     * Sets the new UUID of the permission group.
     * 
     * @param uuid the UUID to set.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Returns the group entity associated with this permission.
     * 
     * @return the group entity associated with this permission.
     */
    public GroupEntity getGroupEntity() {
        // A null relation means the default "All users" group, so callers never see null.
        return this.groupEntity == null ? GroupEntity.getDefault() : this.groupEntity;
    }

    /**
     * Sets the group entity associated with this permission. Note, that the "all users"
     * group must have no ID so we must make sure that we do not associate this permission
     * with that group.
     * 
     * @param group 
     */
    public void setGroupEntity(GroupEntity group) {        
        // group must be non-null. For the default group the relation is cleared and groupID is
        // left as it was.
        if (group.getUuid().equals(this.getDefaultGroupId())) {
            this.groupEntity = null;
        } else {
            this.groupEntity = group;            
            // Needed because the fk_group column is written only from this scalar.
            this.groupID = group.getId();
        }
    }

    /**
     * Returns true if it is allowed to read if it has the "owner read" permission.
     * 
     * @return true if the "owner can read" right is set, false otherwise.
     */
    public boolean isOwnerRead() {
        return ownerRead;
    }

    /**
     * Sets if the related user can read objects associated with this permission group.
     * 
     * @param ownerRead is the related user allowed to read, false otherwise.
     */
    public void setOwnerRead(boolean ownerRead) {
        this.ownerRead = ownerRead;
    }

    /**
     * Returns true if it is allowed to write if it has the "owner write" permission.
     * 
     * @return true if the "owner can write" right is set, false otherwise.
     */
    public boolean isOwnerWrite() {
        return ownerWrite;
    }

    /**
     * Sets if the related user can modify objects associated with this permission group.
     * 
     * @param ownerWrite is the related user allowed to write, false otherwise.
     */
    public void setOwnerWrite(boolean ownerWrite) {
        this.ownerWrite = ownerWrite;
    }

    /**
     * Returns true if it is allowed to read if it has the "group read" permission.
     * 
     * @return true if the "group can read" right is set, false otherwise.
     */
    public boolean isGroupRead() {
        return groupRead;
    }

    /**
     * Sets if the related user group can read objects associated with this permission 
     * group.
     * 
     * @param groupRead is the related user group allowed to read, false otherwise.
     */
    public void setGroupRead(boolean groupRead) {
        this.groupRead = groupRead;
    }

    /**
     * Returns true if it is allowed to write if it has the "group write" permission.
     * 
     * @return true if the "group can write" right is set, false otherwise.
     */
    public boolean isGroupWrite() {
        return groupWrite;
    }

    /**
     * Sets if the related user group can modify objects associated with this permission 
     * group.
     * 
     * @param groupWrite is the related user group allowed to write, false otherwise.
     */
    public void setGroupWrite(boolean groupWrite) {
        this.groupWrite = groupWrite;
    }

    /**
     * Returns true if it is allowed to read if it has the  "all read" permission.
     * 
     * @return true if the "all can read" right is set, false otherwise.
     */
    public boolean isAllRead() {
        return allRead;
    }

    /**
     * Sets if all users can read objects associated with this permission group.
     * 
     * @param allRead is all users allowed to read, false otherwise.
     */
    public void setAllRead(boolean allRead) {
        this.allRead = allRead;
    }

    /**
     * Returns true if it is allowed to write if it has the  "all write" permission.
     * 
     * @return true if the "all can write" right is set, false otherwise.
     */
    public boolean isAllWrite() {
        return allWrite;
    }

    /**
     * Sets if all users can write objects to this permission group. Note, that then all
     * users are allowed to write.
     * 
     * @param allWrite is all users allowed to write, false otherwise.
     */
    public void setAllWrite(boolean allWrite) {
        this.allWrite = allWrite;
    }
    
    /**
     * Gets the permissions associated to this permission group as a bit mask.
     * 
     * @return the permissions associated to this permission group.
     */
    public int getPermissions() {
        // Example: the default flags give 1|2|4|8|16 = 31; adding allWrite gives 63.
        int permissions = 0;
        if (ownerRead) {
            permissions |= OWNER_READ_BIT;
        }
        
        if (ownerWrite) {
            permissions |= OWNER_WRITE_BIT;
        }
        
        if (groupRead) {
            permissions |= GROUP_READ_BIT;
        }
        
        if (groupWrite) {
            permissions |= GROUP_WRITE_BIT;
        }
        
        if (allRead) {
            permissions |= ALL_READ_BIT;
        }
        
        if (allWrite) {
            permissions |= ALL_WRITE_BIT;
        }
        
        return permissions;
    }    
    
    /**
     * Sets the permission for this group as bitmask. This is an easier way to set 
     * permissions instead of calling multiple setter functions.
     * 
     * @param permissions the permissions to set.
     */
    public void setPermissions(int permissions) {
        // Every flag is overwritten, so bits missing from the mask clear their flag, and bits from
        // 64 upward are ignored. Example: 21 (1+4+16) sets ownerRead, groupRead and allRead only.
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
     * Sets the repository to which this permission group is associated.
     * 
     * @param repositoryEntity the repository to which the permission group is assigned.
     */
    public final void setRepositoryEntity(RepositoryEntity repositoryEntity) {
        this.repositoryEntity = repositoryEntity;
        // repositoryEntity must be non-null. The ID copied here is copied again by updateIDs
        // before writing.
        this.repositoryID = repositoryEntity.getId();
    }        

    @Override
    public boolean equals(Object o) {
        // Identity is the generated id alone. Two unsaved instances (both id null) are equal, and
        // the hash changes once persisting assigns an id.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PermissionGroupEntity that = (PermissionGroupEntity) o;
        return Objects.equals(id, that.id);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
    
    /**
     * Returns the default permission group associated with a repository.
     * 
     * @param repositoryID the repository ID to which the permission group is assigned.
     * @return the default permission group for a repository.
     */
    public static PermissionGroupEntity getDefault(long repositoryID) {
        // Builds a fresh, unpersisted instance on each call. Because they all share id -1, they
        // compare equal to one another.
        GroupEntity defaultGroup = GroupEntity.getDefault();
        
        PermissionGroupEntity defaultPermissionGroup = new PermissionGroupEntity();
        // A fixed id, so default instances are equal to each other under equals/hashCode.
        defaultPermissionGroup.id = -1L;
        // The uuid is the shared default ID, not a random one.
        defaultPermissionGroup.uuid = DEFAULT_GROUP_ID;
        defaultPermissionGroup.repositoryID = repositoryID;
        defaultPermissionGroup.ownerRead = true;
        defaultPermissionGroup.ownerWrite = true;
        defaultPermissionGroup.groupRead = true;
        defaultPermissionGroup.groupWrite = true;
        defaultPermissionGroup.allRead = true;
        defaultPermissionGroup.allWrite = false;
        // Called last, after the flags are set. If the default group's uuid is DEFAULT_GROUP_ID,
        // the relation stays null and groupID stays 0.
        defaultPermissionGroup.setGroupEntity(defaultGroup);
        
        return defaultPermissionGroup;
    }

    /**
     * Returns the default permission group ID.
     * 
     * @return the default permission group ID.
     */
    public static String getDefaultGroupId() {
        return DEFAULT_GROUP_ID;
    }
    
    /**
     * Returns the default permission group name.
     * 
     * @return the default permission group name.
     */
    public static String getDefaultGroupName() {
        return DEFAULT_GROUP_NAME;
    }
}
