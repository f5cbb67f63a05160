/*
 * Static JPA metamodel for DescriptionEntity, filled by the provider so Criteria queries can use
 * its attributes by type.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DescriptionEntity.class)
public class DescriptionEntity_ {

	/**
	 * The Long ID attributes map the read-only foreign key columns, so a query can compare
	 * symbolID, modelID, descriptionTypeID or repositoryID directly without joining the related
	 * entity.
	 */
	public static volatile SingularAttribute<DescriptionEntity, Long> symbolID;
	public static volatile SingularAttribute<DescriptionEntity, ChartModelEntity> modelEntity;
	public static volatile SingularAttribute<DescriptionEntity, DescriptionTypeEntity> descriptionTypeEntity;
	public static volatile CollectionAttribute<DescriptionEntity, DescriptionLanguageEntity> languages;
	public static volatile SingularAttribute<DescriptionEntity, Long> modelID;
	public static volatile SingularAttribute<DescriptionEntity, SymbolEntity> symbolEntity;
	public static volatile SingularAttribute<DescriptionEntity, Long> repositoryID;
	public static volatile SingularAttribute<DescriptionEntity, Long> id;
	public static volatile SingularAttribute<DescriptionEntity, RepositoryEntity> repositoryEntity;
	public static volatile SingularAttribute<DescriptionEntity, String> uuid;
	public static volatile SingularAttribute<DescriptionEntity, Long> descriptionTypeID;
}
