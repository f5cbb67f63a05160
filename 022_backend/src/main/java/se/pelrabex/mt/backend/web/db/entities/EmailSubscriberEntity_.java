/*
 * Static JPA metamodel for EmailSubscriberEntity that adds its own attributes to those inherited
 * from SubscriberEntity_. The provider fills these fields at startup so criteria queries can name
 * columns type-safely, and they stay null until then.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EmailSubscriberEntity.class)
public class EmailSubscriberEntity_ extends SubscriberEntity_  {

    public static volatile SingularAttribute<EmailSubscriberEntity, String> firstName;
    public static volatile SingularAttribute<EmailSubscriberEntity, String> lastName;
    public static volatile CollectionAttribute<EmailSubscriberEntity, ChartModelEntity> models;
    public static volatile CollectionAttribute<EmailSubscriberEntity, GroupSubscriberMemberEntity> groupSubscriberMembers;
    public static volatile SingularAttribute<EmailSubscriberEntity, String> uuid;
    public static volatile SingularAttribute<EmailSubscriberEntity, String> email;
}
