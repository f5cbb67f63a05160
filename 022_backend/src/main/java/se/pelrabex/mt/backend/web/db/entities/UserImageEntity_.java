/*
 * Static JPA metamodel for UserImageEntity, filled by the persistence provider at startup. It
 * exposes the image name, the raw byte-array data, the uuid and both a repository id value and a
 * repository relation for type-checked criteria queries.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UserImageEntity.class)
public class UserImageEntity_ {
    public static volatile SingularAttribute<UserImageEntity, String> imageName;
    public static volatile SingularAttribute<UserImageEntity, byte[]> imageData;    
    public static volatile SingularAttribute<UserImageEntity, Long> repositoryID;
    public static volatile SingularAttribute<UserImageEntity, Long> id;
    public static volatile SingularAttribute<UserImageEntity, RepositoryEntity> repositoryEntity;
    public static volatile SingularAttribute<UserImageEntity, String> uuid;
}
