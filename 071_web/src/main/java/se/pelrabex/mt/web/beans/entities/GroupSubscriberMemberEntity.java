/*
 * Maps one group_subscriber_member row, linking a GroupSubscriberEntity to one member that is
 * either an email subscriber or a user subscriber. The two-argument constructors set the group and
 * exactly one member reference and leave the other null. They do not add the row to the group's
 * collection; GroupSubscriberEntity.setMembers and addGroupSubscriberMember do that.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.UUID;

@Entity
@Table(name = "group_subscriber_member")
public class GroupSubscriberMemberEntity implements Serializable {

  public GroupSubscriberMemberEntity() {
    super();
  }

  public GroupSubscriberMemberEntity(GroupSubscriberEntity groupSubscriberEntity) {
    this();
    this.groupSubscriber = groupSubscriberEntity;
  }

  public GroupSubscriberMemberEntity(
      GroupSubscriberEntity groupSubscriberEntity, EmailSubscriberEntity emailSubscriber) {
    this(groupSubscriberEntity);
    this.emailSubscriberMember = emailSubscriber;
  }

  public GroupSubscriberMemberEntity(
      GroupSubscriberEntity groupSubscriberEntity, UserSubscriberEntity userSubscriber) {
    this(groupSubscriberEntity);
    this.userSubscriberMember = userSubscriber;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  public GroupSubscriberEntity getGroupSubscriber() {
    return groupSubscriber;
  }

  public void setGroupSubscriber(GroupSubscriberEntity groupSubscriber) {
    this.groupSubscriber = groupSubscriber;
  }

  public UserSubscriberEntity getUserSubscriberMember() {
    return userSubscriberMember;
  }

  public void setUserSubscriberMember(UserSubscriberEntity userSubscriberMember) {
    this.userSubscriberMember = userSubscriberMember;
  }

  public EmailSubscriberEntity getEmailSubscriberMember() {
    return emailSubscriberMember;
  }

  public void setEmailSubscriberMember(EmailSubscriberEntity emailSubscriberMember) {
    this.emailSubscriberMember = emailSubscriberMember;
  }

  @Id
  @Column(name = "id", nullable = false)
  @TableGenerator(
      name = "GroupSubscriberMember",
      table = "id_gen",
      pkColumnName = "table_id",
      valueColumnName = "id",
      pkColumnValue = "GROUP_SUBSCRIBER_MEMBER",
      initialValue = 0)
  @GeneratedValue(generator = "GroupSubscriberMember")
  private Long id;
  /**
   * Assigned a random value at construction; the column is unique, required and never updated
   * after insert.
   */
  @Column(name = "uuid", unique = true, nullable = false, updatable = false)
  private String uuid = UUID.randomUUID().toString();
  /**
   * This side owns the fk_group foreign key, so the group link is stored from this field.
   */
  @ManyToOne
  @JoinColumn(name = "fk_group")
  private GroupSubscriberEntity groupSubscriber;
  /**
   * Left eager by JPA's default for many-to-one, while the email member below is loaded lazily.
   */
  @ManyToOne
  @JoinColumn(name = "fk_user_subscriber_member")
  private UserSubscriberEntity userSubscriberMember;
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fk_email_subscriber_member")
  private EmailSubscriberEntity emailSubscriberMember;
}
