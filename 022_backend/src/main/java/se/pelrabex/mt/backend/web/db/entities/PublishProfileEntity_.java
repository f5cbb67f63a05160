/*
 * Static JPA metamodel for PublishProfileEntity; the provider assigns these attributes at startup
 * so Criteria queries can reference them by type.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.UUID;

@StaticMetamodel(PublishProfileEntity.class)
public class PublishProfileEntity_
{
	/**
	 * repositoryID and repositoryEntity are both declared, letting a query filter by key or join
	 * to the repository.
	 */
	public static volatile SingularAttribute<PublishProfileEntity, Long> repositoryID;
	public static volatile SingularAttribute<PublishProfileEntity, String> description;
	public static volatile SingularAttribute<PublishProfileEntity, Long> id;
	public static volatile SingularAttribute<PublishProfileEntity, RepositoryEntity> repositoryEntity;
	public static volatile SingularAttribute<PublishProfileEntity, String> type;
	public static volatile SingularAttribute<PublishProfileEntity, String> title;
	public static volatile SingularAttribute<PublishProfileEntity, byte[]> profileData;
	/**
	 * uuid is typed java.util.UUID here, while the other metamodels in this package type uuid as
	 * String.
	 */
	public static volatile SingularAttribute<PublishProfileEntity, UUID> uuid;
}
