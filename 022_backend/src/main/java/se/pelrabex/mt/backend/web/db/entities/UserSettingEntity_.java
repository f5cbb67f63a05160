/*
 * Static JPA metamodel for UserSettingEntity; the persistence provider fills these fields at
 * startup, and UserSettingsResource uses userEntity as its parent relation, settingId as its key
 * and value as a field.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UserSettingEntity.class)
public class UserSettingEntity_ {
  public static volatile SingularAttribute<UserSettingEntity, UserEntity> userEntity;
  public static volatile SingularAttribute<UserSettingEntity, String> userId;
  public static volatile SingularAttribute<UserSettingEntity, String> value;
  public static volatile SingularAttribute<UserSettingEntity, String> settingId;
}
