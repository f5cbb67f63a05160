/*
 * Maps one grant of privileges on a repository to either a user or a group, stored in table
 * repository_access. The foreign-key columns are written from the plain id fields; the three lazy
 * references only read those same columns. The user and repository setters copy ids at once, and
 * the updateIDs callback copies all three again before each insert or update. Privileges live in
 * one long bit mask handled by isFlag and setFlag, with three flags stored inverted so that a zero
 * mask grants them.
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

@jakarta.persistence.Entity
@jakarta.persistence.Table(name = "repository_access")
public class RepositoryAccessEntity implements Serializable {

    /**
     * Values are drawn from the id_gen table row keyed REPOSITORY_ACCESS.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "RepositoryAccess", table = "id_gen", pkColumnName = "table_id",
            valueColumnName = "id", pkColumnValue = "REPOSITORY_ACCESS", initialValue = 0)
    @GeneratedValue(generator = "RepositoryAccess")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    @Column(name = "fk_repository")
    private long repositoryID;
    /**
     * Holds the user's string id rather than a numeric key. It becomes null for a group grant once
     * updateIDs has run.
     */
    @Column(name = "fk_user")
    private String userID;
    /**
     * The boxed type lets the column be null when the grant is for a user.
     */
    @Column(name = "fk_group")
    private Long groupID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_user", insertable = false, updatable = false)
    private UserEntity userEntity;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_group", insertable = false, updatable = false)
    private GroupEntity groupEntity;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository", insertable = false, updatable = false)
    private RepositoryEntity repositoryEntity;
    /**
     * A mask of 0 leaves every plain flag off, while export data, publish and manage fields read
     * as granted.
     */
    @Column(name = "privilege")
    private long privilege = 0;
    // Behörighetsflaggor; EXPORT_DATA, PUBLISH och MANAGE_FIELDS lagras inverterade
    private final static long THROW_OUT = 1;
    private final static long SNAPSHOT_LOCK = (THROW_OUT << 1);
    private final static long LANGUAGE_EDIT = (THROW_OUT << 2);
    private final static long SNAPSHOT_CREATE = (THROW_OUT << 3);
    private final static long MANAGE_USERS = (THROW_OUT << 4);
    private final static long MANAGE_LAYERS = (THROW_OUT << 5);
    private final static long MANAGE_LISTS = (THROW_OUT << 6);
    /**
     * For bits 7 to 9 (128, 256 and 512), a set bit means the right is denied. Their getters and
     * setters negate the value.
     */
    private final static long EXPORT_DATA = (THROW_OUT << 7);
    private final static long PUBLISH = (THROW_OUT << 8);
    private final static long MANAGE_FIELDS = (THROW_OUT << 9);
    private final static long LOCK_PREFIX = (THROW_OUT << 10);
    
    public RepositoryAccessEntity() {
        uuid = UUID.randomUUID().toString();
    }

    /**
     * The arguments must be non-null, because the setters call getUserId and getId right away.
     */
    public RepositoryAccessEntity(UserEntity user, RepositoryEntity repository) {
        this();
        setUserEntity(user);
        setRepositoryEntity(repository);
    }

    /**
     * No user is set, so userID stays null. groupID is filled only when updateIDs runs.
     */
    public RepositoryAccessEntity(GroupEntity group, RepositoryEntity repository) {
        this();
        setGroupEntity(group);
        setRepositoryEntity(repository);
    }

    /**
     * Updaterar user-id och group-id. Måste köras innan persist/update
     */
    @PrePersist
    @PreUpdate
    void updateIDs() {
        // This runs before insert and update, so repositoryEntity must be set by then or a
        // NullPointerException follows. Because the relation fields are read-only, these copies
        // are the values actually written, and a missing user or group becomes a null column.
        repositoryID = repositoryEntity.getId();
        userID = (userEntity == null ? null : userEntity.getUserId());
        groupID = (groupEntity == null ? null : groupEntity.getId());
    }

    public GroupEntity getGroupEntity() {
        return groupEntity;
    }

    public void setGroupEntity(GroupEntity group) {
        this.groupEntity = group;
    }

    public long getPrivilege() {
        return privilege;
    }

    public void setPrivilege(long privilege) {
        this.privilege = privilege;
    }

    public boolean isThrowOut() {
        return isFlag(THROW_OUT);
    }

    public boolean isSnaptshotLock() {
        return isFlag(SNAPSHOT_LOCK);
    }

    public boolean isLanguageEdit() {
        return isFlag(LANGUAGE_EDIT);
    }

    public boolean isSnapshotCreate() {
        return isFlag(SNAPSHOT_CREATE);
    }

    public boolean isManageUsers() {
        return isFlag(MANAGE_USERS);
    }

    public boolean isManageLayers() {
        return isFlag(MANAGE_LAYERS);
    }

    public boolean isManageLists() {
        return isFlag(MANAGE_LISTS);
    }

    public boolean isExportData() {
        // The flag is inverted, so a clear bit means granted and the default mask of 0 returns
        // true.
        return ! isFlag(EXPORT_DATA);
    }

    public boolean isPublish() {
        return ! isFlag(PUBLISH);
    }

    public boolean isManageFields() {
        return ! isFlag(MANAGE_FIELDS);
    }

    public boolean isLockPrefix() {
        return isFlag(LOCK_PREFIX);
    }

    public void setThrowOut(boolean enabled) {
        setFlag(THROW_OUT, enabled);
    }

    public void setSnaptshotLock(boolean enabled) {
        setFlag(SNAPSHOT_LOCK, enabled);
    }

    public void setLanguageEdit(boolean enabled) {
        setFlag(LANGUAGE_EDIT, enabled);
    }

    public void setSnapshotCreate(boolean enabled) {
        setFlag(SNAPSHOT_CREATE, enabled);
    }

    public void setManageUsers(boolean enabled) {
        setFlag(MANAGE_USERS, enabled);
    }

    public void setManageLayers(boolean enabled) {
        setFlag(MANAGE_LAYERS, enabled);
    }

    public void setManageLists(boolean enabled) {
        setFlag(MANAGE_LISTS, enabled);
    }

    public void setExportData(boolean enabled) {
        // Example: on a mask of 0, setExportData(false) sets bit 128, giving 128, after which
        // isExportData returns false.
        setFlag(EXPORT_DATA, ! enabled);
    }

    public void setPublish(boolean enabled) {
        setFlag(PUBLISH, ! enabled);
    }

    public void setManageFields(boolean enabled) {
        setFlag(MANAGE_FIELDS, ! enabled);
    }

    public void setLockPrefix(boolean enabled) {
        setFlag(LOCK_PREFIX, enabled);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public long getRepositoryID() {
        return repositoryID;
    }

    public RepositoryEntity getRepositoryEntity() {
        return repositoryEntity;
    }

    public final void setRepositoryEntity(
            RepositoryEntity repositoryEntity) {
        this.repositoryEntity = repositoryEntity;
        // Copying the id now keeps getRepositoryID current before persist. A null argument throws
        // NullPointerException here.
        this.repositoryID = repositoryEntity.getId();
    }

    public UserEntity getUserEntity() {
        return userEntity;
    }

    public final void setUserEntity(UserEntity userEntity) {
        this.userEntity = userEntity;
        // Only the user and repository sides copy the id eagerly. setGroupEntity leaves groupID
        // alone until updateIDs.
        this.userID = userEntity.getUserId();
    }

    private void setFlag(long flag, boolean enabled) {
        if(enabled) {
            privilege |= flag;
        } else {
            // The complement clears only that bit; for example, clearing 2 from 7 gives 7 & ~2 =
            // 5.
            privilege &= (~ flag);
        }
    }

    private boolean isFlag(long flag) {
        // Each flag has one bit, so this is true exactly when that bit is set in the mask.
        return (privilege & flag) == flag;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if((o == null) || (getClass() != o.getClass())) return false;
        RepositoryAccessEntity that = (RepositoryAccessEntity) o;
        // Only the generated ids are compared; privileges and references do not count.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
