/*
 * Declares a typed, static handle for each persistent attribute of ExternalDocEntity, so JPA
 * Criteria queries can name attributes with compile-time checked types instead of strings. The
 * persistence provider fills these volatile static fields when the persistence unit starts, and
 * they stay null before that. Singular attributes serve as paths in predicates, and languages and
 * documentTypeEntities serve as plural attributes for joins.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

import se.pelrabex.mt.backend.web.db.InternalDocumentSource;

@StaticMetamodel(ExternalDocEntity.class)
public class ExternalDocEntity_ {

    public static volatile SingularAttribute<ExternalDocEntity, Boolean> allWrite;
    public static volatile SingularAttribute<ExternalDocEntity, String> prefix;
    public static volatile SingularAttribute<ExternalDocEntity, String> icon;
    public static volatile SingularAttribute<ExternalDocEntity, RepositoryEntity> repositoryEntity;
    public static volatile SingularAttribute<ExternalDocEntity, String> uuid;
    public static volatile SingularAttribute<ExternalDocEntity, Boolean> historyEdited;
    public static volatile SingularAttribute<ExternalDocEntity, SymbolEntity> responsible;
    /**
     * Several associations have a key attribute of their own (repositoryEntity with repositoryID,
     * owner with ownerID, responsible with responsibleID), so a predicate can compare the key
     * directly without joining the related entity.
     */
    public static volatile SingularAttribute<ExternalDocEntity, Long> repositoryID;
    /**
     * documentTypeEntities is a ListAttribute and languages is a CollectionAttribute, so joins on
     * them use the matching List or Collection join of the Criteria API.
     */
    public static volatile ListAttribute<ExternalDocEntity, DocumentTypeEntity> documentTypeEntities;
    public static volatile SingularAttribute<ExternalDocEntity, Long> id;
    public static volatile SingularAttribute<ExternalDocEntity, Boolean> groupWrite;
    public static volatile SingularAttribute<ExternalDocEntity, UserEntity> owner;
    public static volatile SingularAttribute<ExternalDocEntity, String> historyPath;
    public static volatile CollectionAttribute<ExternalDocEntity, ExternalDocLanguageEntity> languages;
    public static volatile SingularAttribute<ExternalDocEntity, Boolean> ownerRead;
    public static volatile SingularAttribute<ExternalDocEntity, Instant> created;
    public static volatile SingularAttribute<ExternalDocEntity, Long> groupID;
    public static volatile SingularAttribute<ExternalDocEntity, UserEntity> lastModifiedBy;
    public static volatile SingularAttribute<ExternalDocEntity, Boolean> ownerWrite;
    /**
     * The user-related keys ownerID, createdByID and lastModifiedByID are typed String, while
     * repositoryID, groupID and responsibleID are Long, so comparison values must use the matching
     * type.
     */
    public static volatile SingularAttribute<ExternalDocEntity, String> ownerID;
    public static volatile SingularAttribute<ExternalDocEntity, Boolean> prefixLocked;
    public static volatile SingularAttribute<ExternalDocEntity, InternalDocumentSource> documentSource;
    public static volatile SingularAttribute<ExternalDocEntity, Boolean> groupRead;
    public static volatile SingularAttribute<ExternalDocEntity, UserEntity> createdBy;
    public static volatile SingularAttribute<ExternalDocEntity, String> lastModifiedByID;
    public static volatile SingularAttribute<ExternalDocEntity, Boolean> allRead;
    public static volatile SingularAttribute<ExternalDocEntity, Boolean> showInPanel;
    public static volatile SingularAttribute<ExternalDocEntity, Long> responsibleID;
    public static volatile SingularAttribute<ExternalDocEntity, Instant> lastModified;
    public static volatile SingularAttribute<ExternalDocEntity, Boolean> copyOnPublish;
    public static volatile SingularAttribute<ExternalDocEntity, GroupEntity> _group;
    public static volatile SingularAttribute<ExternalDocEntity, String> createdByID;

}
