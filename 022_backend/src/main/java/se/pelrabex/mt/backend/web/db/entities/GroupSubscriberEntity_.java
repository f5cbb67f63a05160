/*
 * Typed static handles for GroupSubscriberEntity attributes, set by the persistence provider for
 * Criteria queries.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Extending SubscriberEntity_ makes the inherited subscriber attributes available alongside these
 * group-specific ones.
 */
@StaticMetamodel(GroupSubscriberEntity.class)
public class GroupSubscriberEntity_ extends SubscriberEntity_ {

    public static volatile CollectionAttribute<GroupSubscriberEntity, ChartModelEntity> models;
    public static volatile SingularAttribute<GroupSubscriberEntity, String> groupName;
    public static volatile CollectionAttribute<GroupSubscriberEntity, GroupSubscriberMemberEntity> groupSubscriberMembers;
    public static volatile SingularAttribute<GroupSubscriberEntity, String> uuid;

}
