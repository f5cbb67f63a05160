/*
 * Represents a named group as a subscriber. It answers getEmail with its uuid and getFirstName
 * with its group name, so code that reads subscribers generically sees those values. Membership is
 * stored as GroupSubscriberMemberEntity rows, and each row points back to this group through
 * fk_group and to one email or user subscriber. getMembers and setMembers translate between those
 * rows and plain subscribers, while the add and remove methods keep both sides of each link in
 * step.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

@Entity
@Table(name = "group_subscriber")
public class GroupSubscriberEntity extends SubscriberEntity {

    @Column(name = "group_name")
    private String groupName = null;

    @Column(name = "uuid")
    private String uuid = null;

    /**
     * This is the inverse side of the groupSubscribers mapping on ChartModelEntity, so changes
     * made only to this collection are not written. The cascade persists new models added here.
     */
    @ManyToMany(mappedBy = "groupSubscribers", cascade = CascadeType.PERSIST)
    private Collection<ChartModelEntity> models = new ArrayList<>();

    /**
     * Cascade ALL carries persist, merge and remove from the group to its member rows. The
     * fk_group value itself is written from each row's groupSubscriber field.
     */
    @OneToMany(mappedBy = "groupSubscriber", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private Collection<GroupSubscriberMemberEntity> groupSubscriberMembers = new ArrayList<>();

    public GroupSubscriberEntity() {
    }

    public GroupSubscriberEntity(String groupName, String uuid) {
        this.groupName = groupName;
        this.uuid = uuid;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getEmail() {
        return this.getUuid();
    }

    @Override
    public String getFirstName() {
        return this.getGroupName();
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
     * Builds a new set on each call, so changing the result does not touch the group. A row with
     * both references set contributes both, and duplicates are dropped according to
     * SubscriberEntity equality.
     */
    public Collection<SubscriberEntity> getMembers() {
        Set<SubscriberEntity> members = new HashSet<>();
        this.groupSubscriberMembers.forEach((memberEntity) -> {
            if (memberEntity.getEmailSubscriberMember() != null) {
                members.add(memberEntity.getEmailSubscriberMember());
            }
            if (memberEntity.getUserSubscriberMember() != null) {
                members.add(memberEntity.getUserSubscriberMember());
            }
        });
        return members;
    }

    /**
     * Appends one new row per email or user subscriber without clearing existing rows. Subscribers
     * of any other type are skipped, and a null argument throws NullPointerException.
     */
    public void setMembers(Collection<SubscriberEntity> members) {
        members.forEach((subscriberEntity) -> {
            if (subscriberEntity instanceof EmailSubscriberEntity) {
                EmailSubscriberEntity emailSubscriberEntity = (EmailSubscriberEntity) subscriberEntity;
                this.groupSubscriberMembers.add(new GroupSubscriberMemberEntity(this, emailSubscriberEntity));
            }
            if (subscriberEntity instanceof UserSubscriberEntity) {
                UserSubscriberEntity userSubscriber = (UserSubscriberEntity) subscriberEntity;
                this.groupSubscriberMembers.add(new GroupSubscriberMemberEntity(this, userSubscriber));
            }
        });
    }

    /**
     * The back-reference is required because the member row owns fk_group.
     */
    public void addGroupSubscriberMember(GroupSubscriberMemberEntity member) {
        this.groupSubscriberMembers.add(member);
        member.setGroupSubscriber(this);
    }

    /**
     * No orphan removal is configured, so this does not delete the member row.
     */
    public void removeGroupSubscriberMember(GroupSubscriberMemberEntity member) {
        // Clears both sides so that the owning fk_group column no longer points to this group.
        this.groupSubscriberMembers.remove(member);
        member.setGroupSubscriber(null);
    }
}
