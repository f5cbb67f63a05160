/*
 * Gives type-safe Criteria API references to SymbolEntity's persistent attributes, one static
 * field for each field of the entity. The persistence provider fills these fields when it starts
 * up; until then they are null, so queries must not use them earlier. Single-valued fields and
 * to-one relations use SingularAttribute, and the collection relations use CollectionAttribute,
 * matching the entity's Collection types. The field names must match the entity's field names
 * exactly, including _group and the read-only key mirrors such as ownerID. The volatile modifier
 * lets values written once by the provider be seen by every thread.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(SymbolEntity.class)
public class SymbolEntity_ {
    /**
     * The boolean attributes are typed Boolean here because the metamodel uses wrapper types for
     * primitive fields.
     */
    public static volatile SingularAttribute<SymbolEntity, Boolean> allWrite;
    public static volatile SingularAttribute<SymbolEntity, String> alternativeSymbol;
    /**
     * Collection attributes are joined in criteria queries, for example to filter symbols by their
     * vertices or languages.
     */
    public static volatile CollectionAttribute<SymbolEntity, VertexEntity> vertices;
    public static volatile SingularAttribute<SymbolEntity, Integer> parentRevision;
    public static volatile SingularAttribute<SymbolEntity, String> prefix;
    public static volatile CollectionAttribute<SymbolEntity, BreakDownEntity> breakdowns;
    public static volatile CollectionAttribute<SymbolEntity, RevisionLogEntity> revisionLog;
    public static volatile SingularAttribute<SymbolEntity, RepositoryEntity> repositoryEntity;
    public static volatile SingularAttribute<SymbolEntity, String> uuid;
    public static volatile SingularAttribute<SymbolEntity, Boolean> historyEdited;
    public static volatile SingularAttribute<SymbolEntity, String> referenceId;
    public static volatile SingularAttribute<SymbolEntity, String> objectType;
    public static volatile CollectionAttribute<SymbolEntity, ExternalDocLinkEntity> externalDocLinks;
    public static volatile SingularAttribute<SymbolEntity, String> lockedBy;
    /**
     * Paths to read-only mirror columns such as this one let queries filter on the raw key without
     * joining the related entity.
     */
    public static volatile SingularAttribute<SymbolEntity, Long> repositoryID;
    public static volatile CollectionAttribute<SymbolEntity, PluginDataEntity> pluginData;
    public static volatile SingularAttribute<SymbolEntity, Long> id;
    public static volatile SingularAttribute<SymbolEntity, Instant> locked;
    public static volatile SingularAttribute<SymbolEntity, Boolean> groupWrite;
    public static volatile SingularAttribute<SymbolEntity, UserEntity> owner;
    public static volatile SingularAttribute<SymbolEntity, String> historyPath;
    public static volatile CollectionAttribute<SymbolEntity, SymbolLanguageEntity> languages;
    public static volatile SingularAttribute<SymbolEntity, Boolean> ownerRead;
    public static volatile SingularAttribute<SymbolEntity, Instant> created;
    public static volatile SingularAttribute<SymbolEntity, Long> groupID;
    public static volatile SingularAttribute<SymbolEntity, UserEntity> lastModifiedBy;
    public static volatile SingularAttribute<SymbolEntity, Boolean> ownerWrite;
    public static volatile SingularAttribute<SymbolEntity, String> ownerID;
    public static volatile SingularAttribute<SymbolEntity, Boolean> prefixLocked;
    public static volatile SingularAttribute<SymbolEntity, Boolean> groupRead;
    public static volatile SingularAttribute<SymbolEntity, Integer> revision;
    public static volatile CollectionAttribute<SymbolEntity, SnapshotEntity> snapshots;
    public static volatile SingularAttribute<SymbolEntity, UserEntity> createdBy;
    public static volatile SingularAttribute<SymbolEntity, String> lastModifiedByID;
    public static volatile SingularAttribute<SymbolEntity, Boolean> allRead;
    public static volatile SingularAttribute<SymbolEntity, Boolean> revisionLocked;
    public static volatile CollectionAttribute<SymbolEntity, DescriptionEntity> attributes;
    public static volatile SingularAttribute<SymbolEntity, Instant> lastModified;
    /**
     * The name keeps the entity's leading underscore, because attribute lookup goes by field name.
     */
    public static volatile SingularAttribute<SymbolEntity, GroupEntity> _group;
    public static volatile SingularAttribute<SymbolEntity, String> createdByID;
}
