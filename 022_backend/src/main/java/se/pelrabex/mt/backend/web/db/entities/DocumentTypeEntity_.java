/*
 * Static JPA metamodel for DocumentTypeEntity, filled by the persistence provider at start-up for
 * use in typed criteria queries. The attribute kinds follow the declared field types: singular
 * values, the repository relation, and the two collections of language rows and external
 * documents.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

/**
 * Metadata model static class for the jakarta.persistence metamodel.
 * This class is needed for the criteria api.
 *
 */
@StaticMetamodel(DocumentTypeEntity.class)
public class DocumentTypeEntity_  {

    public static volatile SingularAttribute<DocumentTypeEntity, String> historyPath;
    /**
     * This is a CollectionAttribute because the field is declared as a Collection rather than a
     * List.
     */
    public static volatile CollectionAttribute<DocumentTypeEntity, DocumentTypeLanguageEntity> languages;
    public static volatile SingularAttribute<DocumentTypeEntity, Long> repositoryID;
    /**
     * This is a ListAttribute because docEntities is declared as a List.
     */
    public static volatile ListAttribute<DocumentTypeEntity, ExternalDocEntity> docEntities;
    public static volatile SingularAttribute<DocumentTypeEntity, Long> id;
    public static volatile SingularAttribute<DocumentTypeEntity, Instant> lastModified;
    public static volatile SingularAttribute<DocumentTypeEntity, RepositoryEntity> repositoryEntity;
    public static volatile SingularAttribute<DocumentTypeEntity, String> uuid;
    public static volatile SingularAttribute<DocumentTypeEntity, Boolean> historyEdited;

}
