/*
 * Static JPA metamodel for UserPropertiesEntity. Its userEntity attribute is the owning side that
 * UserEntity.userSettings maps by, and key, value, providerId and userId can be filtered directly.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UserPropertiesEntity.class)
public class UserPropertiesEntity_ {
    public static volatile SingularAttribute<UserPropertiesEntity, UserEntity> userEntity;
    public static volatile SingularAttribute<UserPropertiesEntity, String> providerId;
    public static volatile SingularAttribute<UserPropertiesEntity, String> userId;
    public static volatile SingularAttribute<UserPropertiesEntity, String> value;
    public static volatile SingularAttribute<UserPropertiesEntity, String> key;
}
