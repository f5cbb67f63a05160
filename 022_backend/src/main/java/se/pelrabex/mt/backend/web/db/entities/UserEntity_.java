/*
 * Static JPA metamodel for UserEntity, filled by the persistence provider at startup. Criteria
 * queries use these fields to filter on columns such as lastSeen or disabled and to join relations
 * without string attribute names.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UserEntity.class)
public class UserEntity_ {
    public static volatile SingularAttribute<UserEntity, String> lastName;
    /**
     * The primitive long and boolean fields show up here as Long and Boolean attributes.
     */
    public static volatile SingularAttribute<UserEntity, Long> privileges;
    public static volatile SingularAttribute<UserEntity, UserSubscriberEntity> subscriber;
    public static volatile SingularAttribute<UserEntity, ApiKeyEntity> apiKey;
    public static volatile SingularAttribute<UserEntity, String> globalID;
    /**
     * Collections are typed to match the entity fields: sets become SetAttribute and lists become
     * ListAttribute, which decides the join method a query uses.
     */
    public static volatile SetAttribute<UserEntity, GroupEntity> groups;
    public static volatile SingularAttribute<UserEntity, String> userId;
    public static volatile SingularAttribute<UserEntity, String> firstName;
    /**
     * The entity has no getter for installedPluginEntities, so this attribute is the way queries
     * reach that relation.
     */
    public static volatile SetAttribute<UserEntity, InstalledPluginEntity> installedPluginEntities;
    public static volatile SingularAttribute<UserEntity, Boolean> administrator;
    public static volatile SingularAttribute<UserEntity, Long> lastSeen;
    public static volatile ListAttribute<UserEntity, UserPropertiesEntity> userSettings;
    public static volatile ListAttribute<UserEntity, RepositoryAccessEntity> repositories;
    public static volatile SingularAttribute<UserEntity, Boolean> disabled;
    public static volatile SingularAttribute<UserEntity, String> avatar24;
}
