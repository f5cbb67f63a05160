/*
 * Stores a subscriber keyed by a unique e-mail address, with optional first and last names. It
 * takes part in chart-model subscriptions through the inverse side of a many-to-many, and in group
 * subscriptions through membership rows that it cascades to. getGroups walks those membership rows
 * to reach the groups themselves. A random uuid is assigned in both constructors.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import se.pelrabex.mt.web.beans.EmptyString;

/**
 * A subscriber identified by an e-mail address rather than a user account.
 */
@Entity
@Table(name = "email_subscriber")
@NamedQueries({
    // emailSubscriberByEmail matches the unique e_mail column exactly; emailSubscribers returns
    // every subscriber sorted by address.
    @NamedQuery(name = "NotificationService.emailSubscriberByEmail",
            query = "SELECT s FROM EmailSubscriberEntity s WHERE s.email = :email"),
    @NamedQuery(name = "NotificationService.emailSubscribers",
            query = "SELECT s FROM EmailSubscriberEntity s ORDER BY s.email")
})
public class EmailSubscriberEntity extends SubscriberEntity {

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "e_mail", unique = true)
    private String email;

    @Column(name = "first_name")
    private String firstName = null;

    @Column(name = "last_name")
    private String lastName = null;

    // The owning side is the emailSubscribers collection on ChartModelEntity, so changing only
    // this list does not write the join table; only persist cascades to the models.
    @ManyToMany(mappedBy = "emailSubscribers", cascade = CascadeType.PERSIST)
    private Collection<ChartModelEntity> models = new ArrayList<>();

    // All operations cascade, so persisting, merging or removing the subscriber does the same to
    // its membership rows.
    @OneToMany(mappedBy = "emailSubscriberMember",
               cascade = {CascadeType.ALL})
    private Collection<GroupSubscriberMemberEntity> groupSubscriberMembers
            = new ArrayList<>();

    public EmailSubscriberEntity() {
        this.uuid = UUID.randomUUID().toString();
    }

    public EmailSubscriberEntity(String email,
                                 String firstName,
                                 String lastName) {
        this.uuid = UUID.randomUUID().toString();
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getFirstName() {
        // Names are kept as given, possibly null, and are read through EmptyString.value.
        return EmptyString.value(firstName);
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

    // Always throws IllegalStateException, whatever the argument.
    public void setUser(UserEntity userEntity) {
        throw new IllegalStateException(
                "Cannot set user for email subscriber");
    }

    @Override
    public Collection<ChartModelEntity> getModels() {
        return models;
    }

    public void setModels(Collection<ChartModelEntity> models) {
        this.models = models;
    }

    public Collection<GroupSubscriberMemberEntity> getGroupSubscriberMembers() {
        return groupSubscriberMembers;
    }

    public void setGroupSubscriberMembers(
            Collection<GroupSubscriberMemberEntity> groupSubscriberMembers) {
        this.groupSubscriberMembers = groupSubscriberMembers;
    }

    // Builds a new list on every call, one entry per membership row and in that row order, so
    // adding to the result leaves the memberships unchanged.
    public Collection<GroupSubscriberEntity> getGroups() {
        return getGroupSubscriberMembers()
                .stream()
                .map(GroupSubscriberMemberEntity::getGroupSubscriber)
                .collect(Collectors.toCollection(ArrayList::new));
    }

}
