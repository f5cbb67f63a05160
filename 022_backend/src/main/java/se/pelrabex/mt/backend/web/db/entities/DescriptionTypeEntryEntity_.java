/*
 * Static JPA metamodel for DescriptionTypeEntryEntity, letting Criteria queries refer to its id,
 * position, hidden and objectType, and to its link to the owning DescriptionTypeEntity, by typed
 * attribute rather than string name.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DescriptionTypeEntryEntity.class)
public class DescriptionTypeEntryEntity_ {

	public static volatile SingularAttribute<DescriptionTypeEntryEntity, DescriptionTypeEntity> descriptionTypeEntity;
	public static volatile SingularAttribute<DescriptionTypeEntryEntity, String> hidden;
	public static volatile SingularAttribute<DescriptionTypeEntryEntity, Long> id;
	public static volatile SingularAttribute<DescriptionTypeEntryEntity, Integer> position;
	public static volatile SingularAttribute<DescriptionTypeEntryEntity, String> objectType;
	public static volatile SingularAttribute<DescriptionTypeEntryEntity, Long> descriptionTypeID;
}
