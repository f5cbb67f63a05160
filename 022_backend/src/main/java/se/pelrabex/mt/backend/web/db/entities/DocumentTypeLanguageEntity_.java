/*
 * Static JPA metamodel for DocumentTypeLanguageEntity, filled by the persistence provider for
 * typed criteria queries. Its documentTypeEntity attribute is the back-reference named by mappedBy
 * on DocumentTypeEntity.languages, and documentTypeID and languageID give the raw foreign key
 * values.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Metadata model static class for the jakarta.persistence metamodel.
 * This class is needed for the criteria api.
 *
 */
@StaticMetamodel(DocumentTypeLanguageEntity.class)
public class DocumentTypeLanguageEntity_  {

    public static volatile SingularAttribute<DocumentTypeLanguageEntity, LanguageEntity> languageEntity;
    public static volatile SingularAttribute<DocumentTypeLanguageEntity, Long> documentTypeID;
    public static volatile SingularAttribute<DocumentTypeLanguageEntity, Long> languageID;
    public static volatile SingularAttribute<DocumentTypeLanguageEntity, Long> id;
    public static volatile SingularAttribute<DocumentTypeLanguageEntity, Boolean> translated;
    public static volatile SingularAttribute<DocumentTypeLanguageEntity, String> title;
    public static volatile SingularAttribute<DocumentTypeLanguageEntity, String> uuid;
    public static volatile SingularAttribute<DocumentTypeLanguageEntity, DocumentTypeEntity> documentTypeEntity;

}
