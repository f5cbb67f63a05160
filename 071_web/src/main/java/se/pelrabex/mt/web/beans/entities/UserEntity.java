/*
 * JPA entity for the users table, keyed by a string userId that the no-argument constructor fills
 * with a random UUID. It holds names, administrator and disabled flags, a privilege bitmask read
 * by canCreateRepository and canImportDrafts, and a last-seen time in epoch milliseconds that the
 * static isLoggedIn checks. It also links repository access rows, an optional subscriber record
 * and groups joined through group_membership. Equality depends on userId alone.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.mt.web.beans.EmptyString;

@Entity
@Table(name = "users")
public class UserEntity implements Serializable {
    @Id
    @Column(name = "user_id")
    private String userId;

    /**
     * Counts a user as logged in when lastSeen, in epoch milliseconds, falls strictly within the
     * last 60 seconds; with now at 1,000,000 a lastSeen of 940,001 gives true, while 940,000 or
     * null gives false.
     */
    public static boolean isLoggedIn(Long lastSeen) {
        return lastSeen != null && lastSeen > (new Date().getTime() - 60 * 1000);
    }

    /**
     * Names default to empty strings, but the five-argument constructor and the setters can store
     * null; only getLastName passes its value through EmptyString.value.
     */
    @Column(name = "first_name")
    private String firstName = "";

    @Column(name = "last_name")
    private String lastName = "";

    @Column(name = "administrator")
    private boolean administrator;

    /**
     * Bitmask tested against CREATE_REPOSITORY and ACCEPT_DRAFTS.
     */
    @Column(name = "privilege")
    private long privilege;

    @Column(name = "disabled")
    private boolean disabled;

    @Column(name = "last_seen")
    private Long lastSeen;

    /**
     * Inverse side; RepositoryAccessEntity.userEntity owns the foreign key.
     */
    @OneToMany(mappedBy = "userEntity", fetch = FetchType.LAZY)
    private Collection<RepositoryAccessEntity> repositories = new ArrayList<>();

    /**
     * Inverse side of the one-to-one owned by UserSubscriberEntity.user; null when no subscriber
     * row points here.
     */
    @OneToOne(mappedBy = "user", fetch = FetchType.LAZY)
    private UserSubscriberEntity subscriber;

    @Column(name = "global_id")
    private String globalID;

    /**
     * Mapped to the avatar column.
     */
    @Column(name = "avatar")
    private String avatar24;
    
    /**
     * This side owns the group_membership join table, so adding or removing a group here is what
     * gets written, with fk_user and fk_group as its columns.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "group_membership", joinColumns = @JoinColumn(name = "fk_user"), inverseJoinColumns = @JoinColumn(name = "fk_group"))
    private Set<GroupEntity> groups = new HashSet<>();

    /**
     * Bit values for privilege: a privilege of 3 allows both actions, 2 only draft import and 0
     * neither.
     */
    private static final long CREATE_REPOSITORY = 1;
    private static final long ACCEPT_DRAFTS = 2;

    public UserEntity() {
        this.userId = UUID.randomUUID().toString();
    }

    /**
     * The caller supplies the key; privilege stays 0, so canCreateRepository and canImportDrafts
     * both return false until setPrivilege is called.
     */
    public UserEntity(String userId, String firstName, String lastName, boolean admin, boolean disabled) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.administrator = admin;
        this.disabled = disabled;
    }

    public String getGlobalID() {
        return globalID;
    }

    public void setGlobalID(String globalID) {
        this.globalID = globalID;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return EmptyString.value(lastName);
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isAdministrator() {
        return administrator;
    }

    public void setAdministrator(boolean administrator) {
        this.administrator = administrator;
    }

    public boolean canCreateRepository() {
        return (privilege & CREATE_REPOSITORY) > 0;
    }

    public boolean canImportDrafts() {
        return (privilege & ACCEPT_DRAFTS) > 0;
    }

    public long getPrivilege() {
        return privilege;
    }

    public void setPrivilege(long privilege) {
        this.privilege = privilege;
    }

    public Long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public Collection<RepositoryAccessEntity> getRepositories() {
        return repositories;
    }

    public void setRepositories(Collection<RepositoryAccessEntity> privileges) {
        this.repositories = privileges;
    }

    public UserSubscriberEntity getSubscriber() {
        return subscriber;
    }

    public void setSubscriber(UserSubscriberEntity subscriber) {
        this.subscriber = subscriber;
    }

    public String getAvatar24() {
        return this.avatar24;
    }

    public void setAvatar24(String avatar24) {
        this.avatar24 = avatar24;
    }

    public Set<GroupEntity> getGroups() {
        return this.groups;
    }

    public void setGroups(Set<GroupEntity> groupEntities) {
        this.groups = groupEntities;
    }

    /**
     * Compares only userId, so two instances for the same user are equal whatever their other
     * fields hold.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final UserEntity other = (UserEntity) obj;
        if ((this.userId == null) ? (other.userId != null) : !this.userId.equals(other.userId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 19 * hash + (this.userId != null ? this.userId.hashCode() : 0);
        return hash;
    }
}
