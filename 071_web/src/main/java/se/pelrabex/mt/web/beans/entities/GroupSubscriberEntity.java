/*
 * Maps a group_subscriber row to a named subscriber group that stands in wherever a
 * SubscriberEntity is used. Its email and first name are answered with its UUID and its group
 * name. Membership is held as GroupSubscriberMemberEntity rows, each pointing to an email
 * subscriber or a user subscriber. getMembers and setMembers convert between those rows and plain
 * subscribers, and because the rows cascade with orphan removal, replacing or detaching a row
 * deletes it on flush.
 */
package se.pelrabex.mt.web.beans.entities;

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

  public GroupSubscriberEntity() {}

  public GroupSubscriberEntity(String groupName, String uuid) {
    this.groupName = groupName;
    this.uuid = uuid;
  }

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  /**
   * The group has no real address, so the UUID is returned in the email slot, for example to tell
   * group entries apart.
   */
  @Override
  public String getEmail() {
    return getUuid();
  }

  @Override
  public String getFirstName() {
    return getGroupName();
  }

  @Override
  public Collection<ChartModelEntity> getModels() {
    return models;
  }

  public void setModels(Collection<ChartModelEntity> models) {
    this.models = models;
  }

  /**
   * Builds a new set on each call, so changing the result does not change membership. A member row
   * holding both references adds both, and a subscriber referenced by several rows appears once if
   * its equals says so.
   */
  public Collection<SubscriberEntity> getMembers() {
    Set<SubscriberEntity> members = new HashSet<>();
    groupSubscriberMembers.forEach(
        memberEntity -> {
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
   * Clears every existing row, which orphan removal deletes, then creates one row per email or
   * user subscriber. Other subscriber types are skipped, and a null collection or element throws.
   */
  public void setMembers(Collection<SubscriberEntity> members) {
    groupSubscriberMembers.clear();
    members.forEach(
        subscriberEntity -> {
          if (subscriberEntity instanceof EmailSubscriberEntity emailSubscriberEntity) {
            groupSubscriberMembers.add(
                new GroupSubscriberMemberEntity(this, emailSubscriberEntity));
          } else if (subscriberEntity instanceof UserSubscriberEntity userSubscriber) {
            groupSubscriberMembers.add(new GroupSubscriberMemberEntity(this, userSubscriber));
          }
        });
  }

  /**
   * Updates both sides at once, because the member row's groupSubscriber field is what stores the
   * foreign key.
   */
  public void addGroupSubscriberMember(GroupSubscriberMemberEntity member) {
    this.groupSubscriberMembers.add(member);
    member.setGroupSubscriber(this);
  }

  /**
   * Clearing the back reference together with removal from the orphan-removal collection makes the
   * row deleted on flush.
   */
  public void removeGroupSubscriberMember(GroupSubscriberMemberEntity member) {
    this.groupSubscriberMembers.remove(member);
    member.setGroupSubscriber(null);
  }

  @Column(name = "group_name")
  private String groupName = null;

  @Column(name = "uuid")
  private String uuid = null;

  /**
   * Inverse side of ChartModelEntity.groupSubscribers; only changes made on that side are stored.
   */
  @ManyToMany(mappedBy = "groupSubscribers")
  private Collection<ChartModelEntity> models = new ArrayList<>();

  @OneToMany(
      mappedBy = "groupSubscriber",
      cascade = CascadeType.ALL,
      orphanRemoval = true,
      fetch = FetchType.LAZY)
  private Collection<GroupSubscriberMemberEntity> groupSubscriberMembers = new ArrayList<>();
}
