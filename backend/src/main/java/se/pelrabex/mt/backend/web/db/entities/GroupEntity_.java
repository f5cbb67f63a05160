/*
 * Static metamodel of GroupEntity. The JPA provider fills these fields at startup, and criteria
 * queries use them to name its attributes in a type-safe way, so each field must match a
 * GroupEntity field by name and type.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for {@link GroupEntity}.
 */
@StaticMetamodel(GroupEntity.class)
public class GroupEntity_ {

    public static volatile SingularAttribute<GroupEntity, Long> id;
    public static volatile SingularAttribute<GroupEntity, String> uuid;
    public static volatile SingularAttribute<GroupEntity, String> name;
    public static volatile SetAttribute<GroupEntity, UserEntity> userEntities;
}
