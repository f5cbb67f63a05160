/*
 * Static JPA metamodel listing the id, uuid, value and key attributes of ServerSettingEntity. The
 * provider fills them at startup for type-checked criteria queries.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ServerSettingEntity.class)
public class ServerSettingEntity_ {

  public static volatile SingularAttribute<ServerSettingEntity, Long> id;
  public static volatile SingularAttribute<ServerSettingEntity, String> uuid;
  public static volatile SingularAttribute<ServerSettingEntity, String> value;
  public static volatile SingularAttribute<ServerSettingEntity, String> key;

}
