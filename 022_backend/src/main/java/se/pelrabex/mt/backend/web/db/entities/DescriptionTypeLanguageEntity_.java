/*
 * Static JPA metamodel for DescriptionTypeLanguageEntity. The persistence provider fills these
 * static attributes at start-up, and criteria queries use them to name entity fields with type
 * checking instead of string names. Each attribute matches a mapped field of the entity, including
 * the read-only foreign key mirrors.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Metadata model static class for the jakarta.persistence metamodel.
 * This class is needed for the criteria api.
 * 
 */
@StaticMetamodel(DescriptionTypeLanguageEntity.class)
public class DescriptionTypeLanguageEntity_  {

    public static volatile SingularAttribute<DescriptionTypeLanguageEntity, String> summary;
    public static volatile SingularAttribute<DescriptionTypeLanguageEntity, DescriptionTypeEntity> descriptionTypeEntity;
    public static volatile SingularAttribute<DescriptionTypeLanguageEntity, LanguageEntity> languageEntity;
    /**
     * This attribute and descriptionTypeID refer to the read-only foreign key columns, so a query
     * can filter on the raw id without navigating the lazy relation.
     */
    public static volatile SingularAttribute<DescriptionTypeLanguageEntity, Long> languageID;
    public static volatile SingularAttribute<DescriptionTypeLanguageEntity, String> refinement;
    public static volatile SingularAttribute<DescriptionTypeLanguageEntity, Long> id;
    public static volatile SingularAttribute<DescriptionTypeLanguageEntity, Boolean> translated;
    public static volatile SingularAttribute<DescriptionTypeLanguageEntity, String> title;
    public static volatile SingularAttribute<DescriptionTypeLanguageEntity, String> uuid;
    public static volatile SingularAttribute<DescriptionTypeLanguageEntity, Long> descriptionTypeID;

}
