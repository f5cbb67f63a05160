/*
 * Represents a subscriber who is a registered user. Names and email are not stored here but are
 * read through the linked UserEntity, and their setters throw IllegalStateException. The user
 * relation writes fk_user, and userId mirrors that column as a read-only field that the
 * constructor and setUser keep in step. Chart models and group memberships hang off this entity,
 * and getGroups turns the memberships into the groups themselves.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

@Entity
@Table(name = "user_subscriber")
public class UserSubscriberEntity extends SubscriberEntity {
    @Column(name = "uuid")    
    private String uuid;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_user")
    private UserEntity user;

    /**
     * This field is not insertable and not updatable, so JPA never writes it. The column is
     * written only through the user relation.
     */
    @Column(name = "fk_user", insertable = false, updatable = false)
    private String userId;

    /**
     * This is the inverse of ChartModelEntity.userSubscribers. PERSIST cascade means persisting
     * this subscriber also persists new models in the collection.
     */
    @ManyToMany(mappedBy = "userSubscribers", cascade = CascadeType.PERSIST)
    private Collection<ChartModelEntity> models = new ArrayList<>();

    /**
     * With ALL cascade, saving, merging or removing this subscriber does the same to its
     * membership rows.
     */
    @OneToMany(mappedBy = "userSubscriberMember", cascade = CascadeType.ALL)
    private Collection<GroupSubscriberMemberEntity> groupSubscriberMembers = new ArrayList<>();

    public UserSubscriberEntity() {
        this.uuid = UUID.randomUUID().toString();
    }

    /**
     * The user must not be null, because its id is read at once.
     */
    public UserSubscriberEntity(UserEntity user) {
        this();
        this.user = user;
        this.userId = user.getUserId();
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * This only changes the Java field. Because the column is read-only in the mapping, the stored
     * fk_user stays as the user relation set it.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setEmail(String email) {
        throw new IllegalStateException("Cannot set email for subscriber that is user");
    }

    @Override
    public String getEmail() {
        // The email is the user's globalID. A missing user, a null globalID or an empty one all
        // give null.
        if (this.user != null && this.user.getGlobalID() != null && !this.user.getGlobalID().isEmpty()) {
            return this.user.getGlobalID();
        }
        return null;
    }

    @Override
    public String getFirstName() {
        if (this.user != null) return this.user.getFirstName();
        return null;
    }

    public void setFirstName(String firstName) {
        throw new IllegalStateException("Cannot set first name for subscriber that is user");
    }

    /**
     * Delegates to UserEntity.getLastName, so the value goes through EmptyString.value there. With
     * no user linked it returns null.
     */
    public String getLastName() {
        if (this.user != null) return this.user.getLastName();
        return null;
    }

    public void setLastName(String lastName) {
        throw new IllegalStateException("Cannot set last name for subscriber that is user");
    }

    public String getUserId() {
        return this.userId;
    }

    public UserEntity getUser() {
        return this.user;
    }

    /**
     * Passing null throws NullPointerException when the user id is read.
     */
    public void setUser(UserEntity user) {
        this.user = user;
        this.userId = user.getUserId();
    }

    @Override
    public Collection<ChartModelEntity> getModels() {
        return this.models;
    }

    public void setModels(Collection<ChartModelEntity> models) {
        this.models = models;
    }

    public Collection<GroupSubscriberMemberEntity> getGroupSubscriberMembers() {
        return this.groupSubscriberMembers;
    }

    public void setGroupSubscriberMembers(Collection<GroupSubscriberMemberEntity> groupSubscriberMembers) {
        this.groupSubscriberMembers = groupSubscriberMembers;
    }

    public Collection<GroupSubscriberEntity> getGroups() {
        // Builds a fresh ArrayList on each call, so adding to or removing from the result leaves
        // the memberships unchanged.
        return getGroupSubscriberMembers().stream()
                .map(GroupSubscriberMemberEntity::getGroupSubscriber)
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
