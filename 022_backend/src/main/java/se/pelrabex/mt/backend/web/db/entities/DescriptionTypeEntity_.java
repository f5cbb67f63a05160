/*
 * Static JPA metamodel for DescriptionTypeEntity. The provider sets these attributes at startup,
 * so Criteria queries can filter, sort and join on its fields by typed attribute.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(DescriptionTypeEntity.class)
public class DescriptionTypeEntity_ {

	public static volatile SingularAttribute<DescriptionTypeEntity, String> historyPath;
	public static volatile CollectionAttribute<DescriptionTypeEntity, DescriptionTypeLanguageEntity> languages;
	public static volatile SingularAttribute<DescriptionTypeEntity, String> dataType;
	public static volatile SingularAttribute<DescriptionTypeEntity, String> icon;
	public static volatile SingularAttribute<DescriptionTypeEntity, RepositoryEntity> repositoryEntity;
	public static volatile SingularAttribute<DescriptionTypeEntity, String> uuid;
	public static volatile SingularAttribute<DescriptionTypeEntity, Boolean> historyEdited;
	/**
	 * Collection attributes such as descriptions, entries and languages allow joins from a type to
	 * its child rows in a Criteria query.
	 */
	public static volatile CollectionAttribute<DescriptionTypeEntity, DescriptionEntity> descriptions;
	public static volatile CollectionAttribute<DescriptionTypeEntity, DescriptionTypeEntryEntity> entries;
	/**
	 * repositoryID maps the read-only fk_repository column, so a query can filter by repository id
	 * without joining repositoryEntity.
	 */
	public static volatile SingularAttribute<DescriptionTypeEntity, Long> repositoryID;
	public static volatile SingularAttribute<DescriptionTypeEntity, String> inputType;
	public static volatile SingularAttribute<DescriptionTypeEntity, Long> id;
	public static volatile SingularAttribute<DescriptionTypeEntity, Instant> lastModified;
}
