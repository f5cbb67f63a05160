/*
 * Maps a repository row with its name, status, timestamps, owner and flags, plus the languages,
 * description types, access grants, permission groups and snapshots that point back to it. Each
 * collection is the inverse side of a mapping held by the child entity, so membership is stored
 * through the child's reference. Removing a repository also removes its languages, and persisting
 * it persists the snapshots in its collection. The constructor gives each new object a random uuid
 * and ONLINE status, and equality needs both the generated id and the uuid to match.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import se.pelrabex.mt.server.RepositoryStatus;

@Entity
@Table(name = "repository")
public class RepositoryEntity implements Serializable {

    /**
     * Values are drawn from the id_gen table row keyed REPOSITORY. The field stays 0 until
     * assigned.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Repository", table = "id_gen", pkColumnName = "table_id",
            valueColumnName = "id", pkColumnValue = "REPOSITORY", initialValue = 0)
    @GeneratedValue(generator = "Repository")
    private long id;
    @Column(name = "name")
    private String name = "";
    /**
     * The constructor replaces this empty default. A loaded row then overwrites the field with the
     * stored value.
     */
    @Column(name = "uuid")
    private String uuid = "";
    /**
     * The column stores the enum constant's name, so renaming a RepositoryStatus constant leaves
     * existing rows unreadable.
     */
    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private RepositoryStatus status;
    /**
     * Both dates start at construction time and change only through their setters.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "creation_date")
    private Date creationDate = new Date();
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_modified_date")
    private Date lastModifiedDate = new Date();
    /**
     * Only this collection cascades removal; the other collections have no remove cascade.
     */
    @OneToMany(mappedBy = "repositoryEntity", cascade = CascadeType.REMOVE)
    private Collection<LanguageEntity> languages = new ArrayList<>();
    @OneToMany(mappedBy = "repositoryEntity", fetch = FetchType.LAZY)
    private Collection<DescriptionTypeEntity> descriptionTypes = new ArrayList<>();
    /**
     * Holds the RepositoryAccessEntity grants, which cover groups as well as users.
     */
    @OneToMany(mappedBy = "repositoryEntity")
    private Collection<RepositoryAccessEntity> users = new ArrayList<>();
    @OneToMany(mappedBy = "repositoryEntity")
    private Collection<PermissionGroupEntity> permissionGroups = new ArrayList<>();
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_owner")
    private UserEntity owner;
    /**
     * This is a plain id column with no mapped relation. The boxed type lets it be null.
     */
    @Column(name = "fk_server_directory")
    private Long directoryID;
    @Column(name = "fk_color_scheme")
    private Long colorSchemeID;
    /**
     * Persisting the repository also persists new snapshots added here. Each snapshot must still
     * point back through its repository field for the key to be written.
     */
    @OneToMany(mappedBy = "repository", cascade = CascadeType.PERSIST)
    private Collection<SnapshotEntity> snapshots = new ArrayList<>();
    @Column(name = "admin_lock")
    private short lockID;
    @Column(name = "template")
    private boolean template;
    @Column(name = "enable_permissions")
    private boolean enablePermissions;
    /**
     * The column is mapped not-null, and new objects start as false.
     */
    @Column(name = "draft", nullable = false)
    private boolean draft = false;

    /**
     * The uuid set here overrides the empty field default. A fresh repository starts ONLINE.
     */
    public RepositoryEntity() {
        uuid = UUID.randomUUID().toString();
        status = RepositoryStatus.ONLINE;
    }

    public Long getColorSchemeID() {
        return colorSchemeID;
    }

    public void setColorSchemeID(Long colorSchemeID) {
        this.colorSchemeID = colorSchemeID;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Collection<LanguageEntity> getLanguages() {
        return languages;
    }

    public void setLanguages(Collection<LanguageEntity> languages) {
        this.languages = languages;
    }

    /**
     * Returns the first language whose isDefaultLanguage is true, in the collection's iteration
     * order. If none matches, orElseThrow throws NoSuchElementException.
     */
    public LanguageEntity getDefaultLanguage() {
        return languages.stream()
                .filter(language -> language.isDefaultLanguage())
                .findFirst()
                .orElseThrow();
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public short getLockId() {
        return lockID;
    }

    public void setLockId(short locked) {
        this.lockID = locked;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Collection<SnapshotEntity> getSnapshots() {
        return snapshots;
    }

    public void setSnapshots(Collection<SnapshotEntity> snapshots) {
        this.snapshots = snapshots;
    }

    public Collection<RepositoryAccessEntity> getUsers() {
        return users;
    }

    public void setUsers(Collection<RepositoryAccessEntity> users) {
        this.users = users;
    }

    public Collection<PermissionGroupEntity> getPermissionGroups() {
        return permissionGroups;
    }

    public void setPermissionGroups(Collection<PermissionGroupEntity> permissionGroups) {
        this.permissionGroups = permissionGroups;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public RepositoryStatus getStatus() {
        return status;
    }

    public void setStatus(RepositoryStatus status) {
        this.status = status;
    }

    public UserEntity getOwner() {
        return owner;
    }

    public void setOwner(UserEntity owner) {
        this.owner = owner;
    }

    public Long getDirectoryID() {
        return directoryID;
    }

    public void setDirectoryID(Long directoryID) {
        this.directoryID = directoryID;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public boolean isEnablePermissions() {
        return enablePermissions;
    }

    public void setEnablePermissions(boolean enablePermissions) {
        this.enablePermissions = enablePermissions;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public Collection<DescriptionTypeEntity> getDescriptionTypes() {
        return descriptionTypes;
    }

    public void setDescriptionTypes(Collection<DescriptionTypeEntity> descriptionTypes) {
        this.descriptionTypes = descriptionTypes;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }
        if(getClass() != obj.getClass()) {
            return false;
        }
        final RepositoryEntity other = (RepositoryEntity) obj;
        // Both the id and the uuid must match, so an object with a changed uuid no longer equals
        // the row it came from.
        if(this.id != other.id) {
            return false;
        }
        // A null uuid equals only another null uuid.
        if((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // XOR of the high and low halves folds the 64-bit id into 32 bits. For example, id 5 gives
        // 13*3+5 = 44 before the uuid term is added.
        hash = 13 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 13 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }
}
