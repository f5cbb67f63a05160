/*
 * Maps one row of the users table and carries the account's flags, privilege bits, last activity
 * time and its links to repositories, settings, subscriber, API key, groups and plugins. Identity
 * rests only on the string userId. The no-argument constructor fills userId with a random UUID so
 * that a new user has a key before it is saved. Privileges are a bit mask that the can... methods
 * test, and login state is worked out from lastSeen by the static isLoggedIn.
 */
package se.pelrabex.mt.backend.web.db.entities;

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
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.mt.backend.web.utils.EmptyString;

@Entity
@Table(name = "users")
public class UserEntity implements Serializable {
    /**
     * Privilege flags are single bits in the privileges mask: this one is bit 0 (value 1) and the
     * next is bit 1 (value 2).
     */
    public static final long CREATE_REPOSITORY_PRIVILEGE = 1;
    public static final long ACCEPT_DRAFTS_PRIVILEGE = 1 << 1;
    /**
     * A user counts as logged in for 60 000 ms after the last recorded activity.
     */
    private static final long LOGIN_TIMEOUT_MS = 60 * 1000;
    
    /**
     * Compares lastSeen, in epoch milliseconds, against now minus the timeout. With now at 1 000
     * 000 and lastSeen at 950 000, 950 000 > 940 000 gives true. A null lastSeen always gives
     * false.
     */
    public static boolean isLoggedIn(Long lastSeen) {
        return lastSeen != null && lastSeen > ((new Date().getTime()) - LOGIN_TIMEOUT_MS);
    }

    @Id
    @Column(name = "user_id")
    private String userId;

    @Column(name = "first_name")
    private String firstName = "";

    @Column(name = "last_name")
    private String lastName = "";

    @Column(name = "administrator")
    private boolean administrator;

    /**
     * This is the column "privilege", read as a bit mask of the *_PRIVILEGE constants.
     */
    @Column(name = "privilege")
    private long privileges;

    @Column(name = "disabled")
    private boolean disabled;

    @Column(name = "last_seen")
    private Long lastSeen;

    /**
     * This list and userSettings are the inverse side, with userEntity owning them on the other
     * entity. Adding to these lists alone does not write a foreign key.
     */
    @OneToMany(mappedBy = "userEntity", fetch = FetchType.LAZY)
    private List<RepositoryAccessEntity> repositories = new ArrayList<>();

    @OneToMany(mappedBy = "userEntity", fetch = FetchType.LAZY)
    private List<UserPropertiesEntity> userSettings = new ArrayList<>();

    /**
     * The subscriber and the API key are inverse one-to-one sides that the other entity owns
     * through its user field.
     */
    @OneToOne(mappedBy = "user", fetch = FetchType.LAZY)
    private UserSubscriberEntity subscriber;

    @OneToOne(mappedBy = "user", fetch = FetchType.LAZY)
    private ApiKeyEntity apiKey;

    @Column(name = "global_id")
    private String globalID;

    @Column(name = "avatar")
    private String avatar24;

    /**
     * This entity owns the group link, so changes to this set are written as rows in
     * group_membership (fk_user, fk_group).
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "group_membership",
            joinColumns = @JoinColumn(name = "fk_user"),
            inverseJoinColumns = @JoinColumn(name = "fk_group"))
    private Set<GroupEntity> groups = new HashSet<>();

    /**
     * This is the inverse side of InstalledPluginEntity.users; the plugin side writes the join
     * rows.
     */
    @ManyToMany(mappedBy = "users")
    private Set<InstalledPluginEntity> installedPluginEntities = new HashSet<>();

    /**
     * When JPA loads a row, it replaces this random id with the stored user_id.
     */
    public UserEntity() {
        this.userId = UUID.randomUUID().toString();
    }

    /**
     * This constructor leaves privileges at 0 and lastSeen at null.
     */
    public UserEntity(String userId, String firstName, String lastName, boolean admin, boolean disabled) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.administrator = admin;
        this.disabled = disabled;
    }

    public String getGlobalID() {
        return this.globalID;
    }

    public void setGlobalID(String globalID) {
        this.globalID = globalID;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        // Unlike getFirstName, the last name passes through EmptyString.value.
        return EmptyString.value(this.lastName);
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean isDisabled() {
        return this.disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isAdministrator() {
        return this.administrator;
    }

    public void setAdministrator(boolean administrator) {
        this.administrator = administrator;
    }

    public boolean canCreateRepository() {
        // Each test masks one bit. With privileges 3 both tests pass; with 2 only canImportDrafts
        // passes.
        return (this.privileges & CREATE_REPOSITORY_PRIVILEGE) > 0;
    }

    public boolean canImportDrafts() {
        return (this.privileges & ACCEPT_DRAFTS_PRIVILEGE) > 0;
    }

    public long getPrivileges() {
        return this.privileges;
    }

    public void setPrivileges(long privilege) {
        this.privileges = privilege;
    }

    public Long getLastSeen() {
        return this.lastSeen;
    }

    public void setLastSeen(Long lastSeen) {
        this.lastSeen = lastSeen;
    }

    /**
     * The collection getters return the live field, so changes to the returned collection change
     * this entity's state.
     */
    public List<RepositoryAccessEntity> getRepositories() {
        return this.repositories;
    }

    public void setRepositories(List<RepositoryAccessEntity> privileges) {
        this.repositories = privileges;
    }

    public UserSubscriberEntity getSubscriber() {
        return this.subscriber;
    }

    public void setSubscriber(UserSubscriberEntity subscriber) {
        this.subscriber = subscriber;
    }

    public ApiKeyEntity getApiKey() {
        return this.apiKey;
    }

    public void setApiKey(ApiKeyEntity apiKey) {
        this.apiKey = apiKey;
    }

    public Set<GroupEntity> getGroups() {
        return this.groups;
    }

    public void setGroups(Set<GroupEntity> groupEntities) {
        this.groups = groupEntities;
    }

    public String getAvatar24() {
        return this.avatar24;
    }

    public void setAvatar24(String avatar24) {
        this.avatar24 = avatar24;
    }

    public List<UserPropertiesEntity> getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(List<UserPropertiesEntity> userSettings) {
        this.userSettings = userSettings;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final UserEntity other = (UserEntity) obj;
        // Only userId decides equality. Two users made with the no-argument constructor differ
        // because each gets its own UUID.
        return Objects.equals(this.userId, other.userId);
    }

    @Override
    public int hashCode() {
        // The hash is 19*3 plus the userId hash, or 57 when userId is null.
        int hash = 3;
        hash = 19 * hash + (this.userId != null ? this.userId.hashCode() : 0);
        return hash;
    }
}
