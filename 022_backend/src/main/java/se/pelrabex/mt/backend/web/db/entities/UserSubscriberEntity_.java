/*
 * Static JPA metamodel for UserSubscriberEntity. It extends SubscriberEntity_ so that the parent's
 * attributes are inherited, and it adds the subscriber-specific relations as CollectionAttribute
 * to match the Collection fields.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UserSubscriberEntity.class)
public class UserSubscriberEntity_ extends SubscriberEntity_ {
    public static volatile CollectionAttribute<UserSubscriberEntity, ChartModelEntity> models;
    public static volatile CollectionAttribute<UserSubscriberEntity, GroupSubscriberMemberEntity> groupSubscriberMembers;
    public static volatile SingularAttribute<UserSubscriberEntity, String> uuid;
    public static volatile SingularAttribute<UserSubscriberEntity, UserEntity> user;
    /**
     * userId lets queries compare the fk_user value directly without joining user.
     */
    public static volatile SingularAttribute<UserSubscriberEntity, String> userId;
}
