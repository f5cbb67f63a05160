/*
 * Static JPA metamodel for PublicationEntity, filled by the persistence provider and used by
 * Criteria queries to name its attributes with their Java types.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(PublicationEntity.class)
public class PublicationEntity_
{
	public static volatile SingularAttribute<PublicationEntity, String> baseUrl;
	public static volatile SingularAttribute<PublicationEntity, String> profileId;
	public static volatile SingularAttribute<PublicationEntity, Instant> publishDate;
	/**
	 * notificationModels is a ListAttribute, matching the List on the entity, so Criteria joins
	 * through it yield a ListJoin.
	 */
	public static volatile ListAttribute<PublicationEntity, NotificationModelEntity> notificationModels;
	public static volatile SingularAttribute<PublicationEntity, Long> id;
	public static volatile SingularAttribute<PublicationEntity, String> uuid;
	public static volatile SingularAttribute<PublicationEntity, SnapshotEntity> snapshot;
}
