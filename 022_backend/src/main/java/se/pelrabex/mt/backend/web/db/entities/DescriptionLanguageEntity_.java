/*
 * Static JPA metamodel for DescriptionLanguageEntity, which the provider fills so Criteria queries
 * can refer to its text, flag and links by typed attribute.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DescriptionLanguageEntity.class)
public class DescriptionLanguageEntity_ {

	public static volatile SingularAttribute<DescriptionLanguageEntity, DescriptionEntity> descriptionEntity;
	public static volatile SingularAttribute<DescriptionLanguageEntity, Long> descriptionID;
	public static volatile SingularAttribute<DescriptionLanguageEntity, LanguageEntity> languageEntity;
	/**
	 * descriptionID and languageID map the read-only foreign key columns, letting a query select
	 * rows for one description or language without a join.
	 */
	public static volatile SingularAttribute<DescriptionLanguageEntity, Long> languageID;
	public static volatile SingularAttribute<DescriptionLanguageEntity, Long> id;
	public static volatile SingularAttribute<DescriptionLanguageEntity, String> text;
	public static volatile SingularAttribute<DescriptionLanguageEntity, Boolean> translated;
	public static volatile SingularAttribute<DescriptionLanguageEntity, String> uuid;
}
