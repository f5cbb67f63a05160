/*
 * Exposes the typed metamodel attributes of PermissionGroupEntity for Criteria queries, set by the
 * persistence provider when the persistence unit starts; each of the six permission flags is a
 * Boolean attribute.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PermissionGroupEntity.class)
public class PermissionGroupEntity_ {

    public static volatile SingularAttribute<PermissionGroupEntity, Boolean> allWrite;
    public static volatile SingularAttribute<PermissionGroupEntity, Boolean> ownerRead;
    /**
     * groupID and groupEntity map the same fk_group column and the relation is neither insertable
     * nor updatable, so only groupID writes it; repositoryID and repositoryEntity share
     * fk_repository the same way.
     */
    public static volatile SingularAttribute<PermissionGroupEntity, Long> groupID;
    public static volatile SingularAttribute<PermissionGroupEntity, Boolean> allRead;
    public static volatile SingularAttribute<PermissionGroupEntity, GroupEntity> groupEntity;
    public static volatile SingularAttribute<PermissionGroupEntity, Long> repositoryID;
    public static volatile SingularAttribute<PermissionGroupEntity, Boolean> ownerWrite;
    public static volatile SingularAttribute<PermissionGroupEntity, RepositoryEntity> repositoryEntity;
    public static volatile SingularAttribute<PermissionGroupEntity, Long> id;
    public static volatile SingularAttribute<PermissionGroupEntity, String> uuid;
    public static volatile SingularAttribute<PermissionGroupEntity, Boolean> groupRead;
    public static volatile SingularAttribute<PermissionGroupEntity, Boolean> groupWrite;

}
