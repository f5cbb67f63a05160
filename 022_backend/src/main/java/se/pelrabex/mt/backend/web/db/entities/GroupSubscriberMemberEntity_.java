/*
 * Typed static handles for GroupSubscriberMemberEntity attributes. The persistence provider fills
 * them in for use in Criteria queries.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(GroupSubscriberMemberEntity.class)
public class GroupSubscriberMemberEntity_ {

    public static volatile SingularAttribute<GroupSubscriberMemberEntity, GroupSubscriberEntity> groupSubscriber;
    /**
     * userSubscriberMember and emailSubscriberMember let a query join the group link to either
     * member type.
     */
    public static volatile SingularAttribute<GroupSubscriberMemberEntity, UserSubscriberEntity> userSubscriberMember;
    public static volatile SingularAttribute<GroupSubscriberMemberEntity, EmailSubscriberEntity> emailSubscriberMember;
    public static volatile SingularAttribute<GroupSubscriberMemberEntity, Long> id;
    public static volatile SingularAttribute<GroupSubscriberMemberEntity, String> uuid;
}
