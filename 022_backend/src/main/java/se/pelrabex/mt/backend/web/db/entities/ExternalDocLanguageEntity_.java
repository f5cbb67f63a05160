/*
 * Typed static handles for the persistent attributes of ExternalDocLanguageEntity. The persistence
 * provider fills them at startup for use in Criteria queries.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ExternalDocLanguageEntity.class)
public class ExternalDocLanguageEntity_ {
    
    public static volatile SingularAttribute<ExternalDocLanguageEntity, LanguageEntity> languageEntity;
    public static volatile SingularAttribute<ExternalDocLanguageEntity, Long> languageID;
    public static volatile SingularAttribute<ExternalDocLanguageEntity, Long> id;
    public static volatile SingularAttribute<ExternalDocLanguageEntity, Boolean> translated;
    public static volatile SingularAttribute<ExternalDocLanguageEntity, String> title;
    public static volatile SingularAttribute<ExternalDocLanguageEntity, String> uuid;
    public static volatile SingularAttribute<ExternalDocLanguageEntity, ExternalDocEntity> externalDocEntity;
    /**
     * externalDocID and languageID let a query filter on the raw foreign keys without joining
     * externalDocEntity or languageEntity.
     */
    public static volatile SingularAttribute<ExternalDocLanguageEntity, Long> externalDocID;
    public static volatile SingularAttribute<ExternalDocLanguageEntity, String> xmlData;

}
