/*
 * Declares the JPA static metamodel for ChartModelEntity, with a typed attribute for each
 * persistent field, so Criteria queries can name fields without strings. The persistence provider
 * fills these fields when it initializes. Singular attributes cover basic and to-one fields, list
 * attributes cover the List-typed associations, and collection attributes cover the
 * Collection-typed ones.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

/**
 * The annotation ties this holder to ChartModelEntity. Each field name must match the entity's
 * field name for the provider to fill it.
 */
@StaticMetamodel(ChartModelEntity.class)
public class ChartModelEntity_ {

	/**
	 * Typed as a list because vertexEntities is declared as a List; edgeEntities and
	 * brokenDownFromEntities follow the same rule.
	 */
	public static volatile ListAttribute<ChartModelEntity, VertexEntity> vertexEntities;
	/**
	 * Boolean wrapper types stand for the entity's primitive boolean flags.
	 */
	public static volatile SingularAttribute<ChartModelEntity, Boolean> allWrite;
	/**
	 * Each subscriber type has its own attribute, so a query must join all three to reach every
	 * subscriber of a model.
	 */
	public static volatile CollectionAttribute<ChartModelEntity, EmailSubscriberEntity> emailSubscribers;
	public static volatile SingularAttribute<ChartModelEntity, String> prefix;
	public static volatile SingularAttribute<ChartModelEntity, Integer> parentRevision;
	public static volatile CollectionAttribute<ChartModelEntity, RevisionLogEntity> revisionLog;
	public static volatile SingularAttribute<ChartModelEntity, RepositoryEntity> repositoryEntity;
	public static volatile SingularAttribute<ChartModelEntity, String> uuid;
	public static volatile SingularAttribute<ChartModelEntity, Boolean> historyEdited;
	public static volatile CollectionAttribute<ChartModelEntity, UserSubscriberEntity> userSubscribers;
	public static volatile CollectionAttribute<ChartModelEntity, GroupSubscriberEntity> groupSubscribers;
	public static volatile SingularAttribute<ChartModelEntity, Boolean> notify;
	public static volatile CollectionAttribute<ChartModelEntity, ExternalDocLinkEntity> externalDocLinks;
	public static volatile SingularAttribute<ChartModelEntity, String> lockedBy;
	/**
	 * Read-only mirror of fk_repository; a query can filter on the repository id through it
	 * without joining repositoryEntity. The same holds for ownerID, groupID, createdByID and
	 * lastModifiedByID.
	 */
	public static volatile SingularAttribute<ChartModelEntity, Long> repositoryID;
	public static volatile CollectionAttribute<ChartModelEntity, LayerEntity> layers;
	public static volatile ListAttribute<ChartModelEntity, EdgeEntity> edgeEntities;
	/**
	 * Like every field here, this is static and volatile and stays null until the provider
	 * initializes the metamodel.
	 */
	public static volatile SingularAttribute<ChartModelEntity, Long> id;
	public static volatile SingularAttribute<ChartModelEntity, Instant> locked;
	public static volatile SingularAttribute<ChartModelEntity, Boolean> groupWrite;
	public static volatile SingularAttribute<ChartModelEntity, String> historyPath;
	public static volatile SingularAttribute<ChartModelEntity, UserEntity> owner;
	public static volatile CollectionAttribute<ChartModelEntity, ModelLanguageEntity> languages;
	public static volatile SingularAttribute<ChartModelEntity, Boolean> ownerRead;
	public static volatile CollectionAttribute<ChartModelEntity, ModelContextEntity> modelContexts;
	public static volatile SingularAttribute<ChartModelEntity, Instant> created;
	public static volatile SingularAttribute<ChartModelEntity, Long> groupID;
	public static volatile SingularAttribute<ChartModelEntity, UserEntity> lastModifiedBy;
	public static volatile SingularAttribute<ChartModelEntity, Boolean> ownerWrite;
	public static volatile SingularAttribute<ChartModelEntity, String> modelType;
	public static volatile SingularAttribute<ChartModelEntity, String> ownerID;
	public static volatile SingularAttribute<ChartModelEntity, Boolean> prefixLocked;
	public static volatile SingularAttribute<ChartModelEntity, String> referenceID;
	public static volatile SingularAttribute<ChartModelEntity, Boolean> groupRead;
	public static volatile SingularAttribute<ChartModelEntity, Integer> revision;
	public static volatile CollectionAttribute<ChartModelEntity, SnapshotEntity> snapshots;
	public static volatile SingularAttribute<ChartModelEntity, UserEntity> createdBy;
	public static volatile SingularAttribute<ChartModelEntity, String> workflowState;
	public static volatile SingularAttribute<ChartModelEntity, String> lastModifiedByID;
	public static volatile SingularAttribute<ChartModelEntity, Boolean> allRead;
	public static volatile SingularAttribute<ChartModelEntity, Boolean> revisionLocked;
	public static volatile CollectionAttribute<ChartModelEntity, DescriptionEntity> attributes;
	public static volatile ListAttribute<ChartModelEntity, BreakDownEntity> brokenDownFromEntities;
	public static volatile SingularAttribute<ChartModelEntity, Instant> lastModified;
	/**
	 * Named _group to match the entity field; the getGroup accessor has no counterpart here.
	 */
	public static volatile SingularAttribute<ChartModelEntity, GroupEntity> _group;
	public static volatile SingularAttribute<ChartModelEntity, String> createdByID;

}
