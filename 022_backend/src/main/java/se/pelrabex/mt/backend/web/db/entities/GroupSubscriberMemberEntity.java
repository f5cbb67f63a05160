/*
 * Maps one row of group_subscriber_member, which links a GroupSubscriberEntity to a single member
 * that is either a UserSubscriberEntity or an EmailSubscriberEntity. This side owns all three
 * foreign keys, so fk_group and the member column are written from these fields. Constructing a
 * row does not add it to the group's collection; GroupSubscriberEntity.setMembers or
 * addGroupSubscriberMember does that.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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

    @Id
    @Column(name = "id")
    @TableGenerator(name = "GroupSubscriberMember", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id",
            pkColumnValue = "GROUP_SUBSCRIBER_MEMBER", initialValue = 0)
    @GeneratedValue(generator = "GroupSubscriberMember")
    private Long id;

    /**
     * The uuid is fixed at construction. The column is unique and not null, updatable is false and
     * no setter exists, so the value is not written again after insert.
     */
    @Column(name = "uuid", unique = true, nullable = false, updatable = false)
    private String uuid = UUID.randomUUID().toString();

    /**
     * No fetch type is given, so these many-to-one references use the JPA default of eager
     * loading.
     */
    @ManyToOne
    @JoinColumn(name = "fk_group")
    private GroupSubscriberEntity groupSubscriber;

    @ManyToOne
    @JoinColumn(name = "fk_user_subscriber_member")
    private UserSubscriberEntity userSubscriberMember;

    @ManyToOne
    @JoinColumn(name = "fk_email_subscriber_member")
    private EmailSubscriberEntity emailSubscriberMember;

    public GroupSubscriberMemberEntity() {
    }

    /**
     * Leaves both member references null. Such a row adds nothing to
     * GroupSubscriberEntity.getMembers until a member is set.
     */
    public GroupSubscriberMemberEntity(GroupSubscriberEntity groupSubscriberEntity) {
        this();
        this.groupSubscriber = groupSubscriberEntity;
    }

    public GroupSubscriberMemberEntity(GroupSubscriberEntity groupSubscriberEntity, EmailSubscriberEntity emailSubscriber) {
        this(groupSubscriberEntity);
        this.emailSubscriberMember = emailSubscriber;
    }

    public GroupSubscriberMemberEntity(GroupSubscriberEntity groupSubscriberEntity, UserSubscriberEntity userSubscriber) {
        this(groupSubscriberEntity);
        this.userSubscriberMember = userSubscriber;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return this.uuid;
    }

    public GroupSubscriberEntity getGroupSubscriber() {
        return this.groupSubscriber;
    }

    public void setGroupSubscriber(GroupSubscriberEntity groupSubscriber) {
        this.groupSubscriber = groupSubscriber;
    }

    public UserSubscriberEntity getUserSubscriberMember() {
        return this.userSubscriberMember;
    }

    /**
     * Setting a user member does not clear the email member, and setting an email member does not
     * clear the user member. If both are set, getMembers returns both.
     */
    public void setUserSubscriberMember(UserSubscriberEntity userSubscriberMember) {
        this.userSubscriberMember = userSubscriberMember;
    }

    public EmailSubscriberEntity getEmailSubscriberMember() {
        return this.emailSubscriberMember;
    }

    public void setEmailSubscriberMember(EmailSubscriberEntity emailSubscriberMember) {
        this.emailSubscriberMember = emailSubscriberMember;
    }
}
