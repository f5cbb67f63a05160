/*
 * Static JPA metamodel for RepositoryAccessEntity, used by Criteria queries to reference its
 * attributes with types.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RepositoryAccessEntity.class)
public class RepositoryAccessEntity_
{
	/**
	 * Each entity attribute here shares its fk column with a scalar id attribute, so filtering on
	 * userID, groupID or repositoryID avoids a join.
	 */
	public static volatile SingularAttribute<RepositoryAccessEntity, UserEntity> userEntity;
	public static volatile SingularAttribute<RepositoryAccessEntity, Long> groupID;
	public static volatile SingularAttribute<RepositoryAccessEntity, GroupEntity> groupEntity;
	public static volatile SingularAttribute<RepositoryAccessEntity, Long> repositoryID;
	public static volatile SingularAttribute<RepositoryAccessEntity, RepositoryEntity> repositoryEntity;
	/**
	 * privilege holds the packed flag bits, so a query on one right must test a bit rather than
	 * compare the whole value.
	 */
	public static volatile SingularAttribute<RepositoryAccessEntity, Long> privilege;
	public static volatile SingularAttribute<RepositoryAccessEntity, Long> id;
	public static volatile SingularAttribute<RepositoryAccessEntity, String> uuid;
	public static volatile SingularAttribute<RepositoryAccessEntity, String> userID;
}
