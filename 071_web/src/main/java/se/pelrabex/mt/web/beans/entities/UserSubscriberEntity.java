/*
 * Subscriber subtype whose person data comes from a linked UserEntity: email, first name and last
 * name are read through that user, and their setters always throw IllegalStateException. It keeps
 * its own random uuid and a user link via fk_user, with a read-only userId copy that the
 * constructor and setUser keep in step. It also holds chart models on the inverse side of a
 * many-to-many and group memberships that cascade, from which getGroups derives the list of
 * groups.
 */
package se.pelrabex.mt.web.beans.entities;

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

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_user")
    private UserEntity user;

    @Column(name = "uuid")
    private String uuid;

    /**
     * Copy of fk_user that the mapping never writes; the constructor and setUser copy the user's
     * id into it so it is filled before any reload.
     */
    @Column(name = "fk_user", insertable = false, updatable = false)
    private String userId;

    /**
     * Inverse side; ChartModelEntity.userSubscribers owns the join table.
     */
    @ManyToMany(mappedBy = "userSubscribers")
    private Collection<ChartModelEntity> models = new ArrayList<>();

    /**
     * The member rows own the link through userSubscriberMember, and every persistence operation
     * on this subscriber cascades to them.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "userSubscriberMember")
    private Collection<GroupSubscriberMemberEntity> groupSubscriberMembers = new ArrayList<>();

    public UserSubscriberEntity() {
        super();
        this.uuid = UUID.randomUUID().toString();
    }

    /**
     * user must not be null, because its id is read at once.
     */
    public UserSubscriberEntity(UserEntity user) {
        super();
        this.uuid = UUID.randomUUID().toString();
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
     * Always throws; the email comes only from the linked user's global id.
     */
    public void setEmail(String email) {
        throw new IllegalStateException("Cannot set email for subscriber that is user");
    }

    /**
     * Uses the user's globalID as the email, and returns null when there is no user or the id is
     * null or empty.
     */
    @Override
    public String getEmail() {
        if (this.user != null && this.user.getGlobalID() != null && !this.user.getGlobalID().isEmpty()) {
            return this.user.getGlobalID();
        } else {
             return null;
        }
    }

    @Override
    public String getFirstName() {
        if (this.user != null) {
            return this.user.getFirstName();
        } else {
            return null;
        }
    }

    public void setFirstName(String firstName) {
        throw new IllegalStateException("Cannot set first name for subscriber that is user");
    }

    /**
     * Passes on the user's getLastName, so a linked user never yields null here; null appears only
     * when no user is linked.
     */
    public String getLastName() {
        if (this.user != null) {
            return this.user.getLastName();
        } else {
            return null;
        }
    }

    public void setLastName(String lastName) {
        throw new IllegalStateException("Cannot set last name for subscriber that is user");
    }

    public UserEntity getUser() {
        return this.user;
    }

    /**
     * Passing null throws NullPointerException once user.getUserId() is called, after user is
     * already set to null.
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

    /**
     * Builds a new list on each call by mapping each membership to its group subscriber, in
     * membership order and with repeats if one group appears twice; adding to the result does not
     * change the memberships.
     */
    public Collection<GroupSubscriberEntity> getGroups() {
        return this
                .getGroupSubscriberMembers()
                .stream()
                .map(GroupSubscriberMemberEntity::getGroupSubscriber)
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
