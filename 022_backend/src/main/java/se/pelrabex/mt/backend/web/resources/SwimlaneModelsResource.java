/*
 * Exposes swimlane models as a queryable REST resource over chart model data, built on the JPA
 * query framework's AbstractApiResource. The constructor registers which attributes can be
 * returned or filtered, renames several for the API and attaches result transformations, for
 * example integer flags to booleans. Three custom query parameters are handled by callbacks that
 * receive the raw parameter values, a map of restrictions keyed by attribute, and a
 * QueryDataBuilder whose query restrictions and joins they may extend. Excluding deleted models
 * reads the repository UUID from the request path and asks a ModelBean, looked up lazily through
 * CDI, for the deleted model UUIDs.
 */
package se.pelrabex.mt.backend.web.resources;

import jakarta.enterprise.inject.spi.CDI;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.QueryDataBuilder;
import se.pelrabex.jpaqueryframework.ejb.QueryRestriction;
import se.pelrabex.jpaqueryframework.ejb.QueryUtils;
import se.pelrabex.jpaqueryframework.ejb.QueryValidationResult;
import se.pelrabex.jpaqueryframework.ejb.QueryValidator;
import se.pelrabex.jpaqueryframework.ejb.ResourcePluralAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingleAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.mt.backend.ejb.beans.ModelBean;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity_;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocLinkEntity_;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity_;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity_;
import se.pelrabex.mt.backend.web.db.entities.ModelContextEntity;
import se.pelrabex.mt.backend.web.db.entities.ModelContextEntity_;
import se.pelrabex.mt.backend.web.db.entities.ModelLanguageEntity_;
import se.pelrabex.mt.backend.web.db.entities.SwimlaneModelEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity_;
import se.pelrabex.mt.backend.web.utils.Transforms;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Declared final. Every attribute, alias, custom parameter and projection is registered once in
 * the constructor, so the resource's API shape is fixed after construction.
 */
public final class SwimlaneModelsResource extends AbstractApiResource<SwimlaneModelEntity> {

	/**
	 * Passed to the superclass as the relation linking a chart model to its parent repository
	 * entity.
	 */
	private static final SingularAttribute<ChartModelEntity, ?> parentRelationAttribute =
			ChartModelEntity_.repositoryEntity;

	/**
	 * Mandatory identifier attribute. It is both handed to the superclass and used in the notIn
	 * restriction that filters out deleted models, so it is static.
	 */
	private static final ResourceSingularAttribute<ChartModelEntity, String> modelUuidAttribute = AttributeFactory.create(
			ChartModelEntity_.uuid).withMandatory(true).build();

	/**
	 * Kept as fields, unlike most attributes, because customVersionVerification refers to version
	 * and versionLocked when it adds restrictions. The locked flag is read as an integer and
	 * returned as a boolean under the name versionLocked.
	 */
	private final ResourceSingularAttribute<ChartModelEntity, Boolean> versionLocked = AttributeFactory.create(ChartModelEntity_.revisionLocked)
			.withName("versionLocked").withResultTransformation(Transforms::transformIntegerToBoolean).build();
	private final ResourceSingularAttribute<ChartModelEntity, Integer> version = AttributeFactory.create(ChartModelEntity_.revision)
			.withName("version")
			.build();

	/**
	 * The six permission flags (owner, group and all, each read and write) are converted from
	 * integers to booleans in results.
	 */
	private final ResourceSingularAttribute<ChartModelEntity, Boolean> ownerReadAttribute = AttributeFactory.create(ChartModelEntity_.ownerRead)
			.withResultTransformation(Transforms::transformIntegerToBoolean).build();

	private final ResourceSingularAttribute<ChartModelEntity, Boolean> ownerWriteAttribute = AttributeFactory.create(ChartModelEntity_.ownerWrite)
			.withResultTransformation(Transforms::transformIntegerToBoolean).build();

	private final ResourceSingularAttribute<ChartModelEntity, Boolean> groupReadAttribute = AttributeFactory.create(ChartModelEntity_.groupRead)
			.withResultTransformation(Transforms::transformIntegerToBoolean).build();

	private final ResourceSingularAttribute<ChartModelEntity, Boolean> groupWriteAttribute = AttributeFactory.create(ChartModelEntity_.groupWrite)
			.withResultTransformation(Transforms::transformIntegerToBoolean).build();

	private final ResourceSingularAttribute<ChartModelEntity, Boolean> allReadAttribute = AttributeFactory.create(ChartModelEntity_.allRead)
			.withResultTransformation(Transforms::transformIntegerToBoolean).build();

	private final ResourceSingularAttribute<ChartModelEntity, Boolean> allWriteAttribute = AttributeFactory.create(ChartModelEntity_.allWrite)
			.withResultTransformation(Transforms::transformIntegerToBoolean).build();

	/**
	 * Not injected. It stays null until modelBean() first resolves it through CDI.
	 */
	private ModelBean modelBean;

	@SuppressWarnings("unchecked")
	public SwimlaneModelsResource() {
		// Registering modelUuidAttribute as the identifier does not add it to the result
		// attributes, so the next line adds it explicitly.
		super(SwimlaneModelEntity.class, modelUuidAttribute, parentRelationAttribute);
		this.addAttribute(modelUuidAttribute);

		// Joins the model's language rows back through ModelLanguageEntity_.modelEntity and
		// exposes them as titles. Each row has a title, a translated value and its language's uuid
		// and defaultLanguage, and transformLanguages reshapes the collected rows.
		this.addAttribute(
				AttributeFactory.create(ChartModelEntity_.languages, ModelLanguageEntity_.modelEntity)
						.withResultTransformation(Transforms::transformLanguages)
						.withName("titles")
						.withAttributes(
								AttributeFactory.create(ModelLanguageEntity_.title).build(),
								AttributeFactory.create(ModelLanguageEntity_.translated).build(),
								AttributeFactory.create(ModelLanguageEntity_.languageEntity)
										.withAttributes(AttributeFactory.create(LanguageEntity_.uuid).build())
										.withAttributes(AttributeFactory.create(LanguageEntity_.defaultLanguage).build())
										.build()
						)
						.build()
		);

		this.addAttribute(AttributeFactory.create(ChartModelEntity_.modelType).build());
		// API names differ from entity fields here and below: referenceID is exposed as
		// alternativeId and parentRevision as parentVersion.
		this.addAttribute(AttributeFactory.create(ChartModelEntity_.referenceID).withName("alternativeId").build());
		this.addAttribute(AttributeFactory.create(ChartModelEntity_.workflowState).build());
		this.addAttribute(AttributeFactory.create(ChartModelEntity_.parentRevision)
				.withName("parentVersion").build());
		this.addAttribute(version);
		this.addAttribute(versionLocked);
		this.addAttribute(AttributeFactory.create(ChartModelEntity_.prefix).build());
		this.addAttribute(AttributeFactory.create(ChartModelEntity_.prefixLocked)
				.withResultTransformation(Transforms::transformIntegerToBoolean).build());
		// External document links come back as documents, ordered by their position field, with
		// docId renamed to uuid.
		this.addAttribute(
				AttributeFactory.create(ChartModelEntity_.externalDocLinks, ExternalDocLinkEntity_.modelEntity)
						.withName("documents")
						.withSortBy(ExternalDocLinkEntity_.position.getName())
						.withAttributes(
								AttributeFactory.create(ExternalDocLinkEntity_.sourceId).build(),
								AttributeFactory.create(ExternalDocLinkEntity_.docId)
										.withName("uuid")
										.build()
						)
						.build()
		);

		// Owner, creator and last modifier are nested user relations, each flattened to the user's
		// userId under the outer attribute's own name.
		this.addAttribute(AttributeFactory.create(ChartModelEntity_.owner).withAttributes(
				AttributeFactory.create(UserEntity_.userId).withName("owner").build()
		).build());
		// The group's uuid goes through setDefaultGroup before it is returned.
		this.addAttribute(AttributeFactory.create(ChartModelEntity_._group).withAttributes(
				AttributeFactory.create(GroupEntity_.uuid)
						.withName("group")
						.withResultTransformation(Transforms::setDefaultGroup)
						.build()
		).build());

		this.addAttribute(ownerReadAttribute);
		this.addAttribute(ownerWriteAttribute);
		this.addAttribute(groupReadAttribute);
		this.addAttribute(groupWriteAttribute);
		this.addAttribute(allReadAttribute);
		this.addAttribute(allWriteAttribute);

		this.addAttribute(AttributeFactory.create(ChartModelEntity_.notify)
				.withResultTransformation(Transforms::transformIntegerToBoolean)
				.build()
		);
		this.addAttribute(AttributeFactory.create(ChartModelEntity_.locked).build());
		this.addAttribute(AttributeFactory.create(ChartModelEntity_.lockedBy).build());
		this.addAttribute(AttributeFactory.create(ChartModelEntity_.created).build());
		this.addAttribute(AttributeFactory.create(ChartModelEntity_.createdBy)
				.withAttributes(
						AttributeFactory.create(UserEntity_.userId).withName("createdBy").build())
				.build());

		this.addAttribute(AttributeFactory.create(ChartModelEntity_.lastModified).build());
		this.addAttribute(AttributeFactory.create(ChartModelEntity_.lastModifiedBy)
				.withAttributes(
						AttributeFactory.create(UserEntity_.userId).withName("lastModifiedBy").build())
				.build());

		this.addAttribute(AttributeFactory.create(ChartModelEntity_.historyEdited)
				.withResultTransformation(Transforms::transformIntegerToBoolean)
				.build());
		// The stored history path is split on the colon separator by transformSeparatedString.
		this.addAttribute(AttributeFactory.create(ChartModelEntity_.historyPath)
				.withResultTransformation(historyPath -> Transforms.transformSeparatedString(historyPath, ":"))
				.build());

		this.addCustomQueryParam("titles.languageEntity.uuid");
		// Lets clients filter titles with the short parameter name language instead of the full
		// nested path.
		this.addQueryAlias("language", "titles.languageEntity.uuid");

		// The key holds two pipe-separated names, and both route to the same version callback.
		this.addCustomQueryParam("modelVersion|version", this::customVersionVerification);
		this.addCustomQueryParam("modelContext", this::modelContextRestriction);
		this.addCustomQueryParam("includeDeleted", this::deletedRestriction);

		// The SIMPLE projection limits results to uuid and modelType.
		this.addProjection(Projection.SIMPLE, ChartModelEntity_.uuid, ChartModelEntity_.modelType);
	}

	/**
	 * Turns version parameter values into restrictions. With no values, or the single value
	 * approved in any case, it restricts to the maximum version through maxEq. Only approved also
	 * requires versionLocked=true. Anything else is validated value by value, so ["2","3"] adds
	 * two version restrictions, and ["approved","2"] takes the else branch, where approved is
	 * validated as a version value.
	 */
	public RequestValidation customVersionVerification(List<String> version,
													   MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictions,
													   QueryDataBuilder dataBuilder) {
		if (version.isEmpty() || (version.size() == 1 && version.getFirst().equalsIgnoreCase("approved"))) {
			dataBuilder.getQueryData().getRestrictions().add(QueryRestriction.maxEq(this.version));
			// Distinguishes the approved case from the empty case, which share the maxEq
			// restriction but differ in the lock requirement.
			if (!version.isEmpty()) {
				restrictions.add(this.versionLocked, "true");
			}
		} else {
			for (String parameterValue : version) {
				final QueryValidationResult attributeValidation = this.validateRestrictionAttribute(this.version.getName(),
						parameterValue);
				// Stops at the first invalid value and returns BAD_REQUEST with the validator's
				// message. Restrictions already added for earlier values remain in the map.
				if (!attributeValidation.isSuccess())
					return RequestValidation.failed(Response.Status.BAD_REQUEST,
							QueryValidator.failedValidationToMessage(attributeValidation));
				// Skips values already present for this attribute, so ["2","2"] yields a single
				// restriction.
				if (restrictions.get(this.version) == null || !restrictions.get(this.version).contains(parameterValue)) {
					restrictions.add(this.version, parameterValue);
				}
			}
		}
		return RequestValidation.ok();
	}

	/**
	 * Filters models by context. All values are joined with commas into one restriction, so
	 * ["a","b"] becomes "a,b", and a join to the model contexts is added so that restriction has a
	 * path to resolve against. With no values nothing changes.
	 */
	public RequestValidation modelContextRestriction(List<String> modelContextValues,
													 MultivaluedMap<ResourceSingleAttribute<?, ?>, String> resultRestrictions,
													 QueryDataBuilder dataBuilder) {
		if (!modelContextValues.isEmpty()) {
			// The join path starts at a node named after this resource and continues to the
			// modelContexts node. The uuid attribute below uses that same node name as its parent,
			// which ties the restriction to this join.
			ResourcePluralAttribute<ChartModelEntity, ModelContextEntity> modelContextAttribute =
					AttributeFactory.create(ChartModelEntity_.modelContexts, ModelContextEntity_.models)
							.withPath(List.of(
									"NODE_" + this.getName(),
									"NODE_" + ChartModelEntity_.modelContexts.getName()))
							.build();

			ResourceSingularAttribute<ModelContextEntity, String> modelContextIdAttribute = AttributeFactory.create(
							ModelContextEntity_.uuid)
					.withPath(List.of("NODE_" + ChartModelEntity_.modelContexts.getName(),
							ModelContextEntity_.uuid.getName()))
					.build();

			resultRestrictions.add(modelContextIdAttribute, String.join(",", modelContextValues));
			dataBuilder.getPathData().joins().add(modelContextAttribute);
		}

		return RequestValidation.ok();
	}

	/**
	 * Accepts includeDeleted as empty, false or true, case-insensitively. Exactly true returns
	 * without adding anything, so deleted models stay in the result. Empty or false excludes them.
	 * Any other value, or more than one value, fails with BAD_REQUEST.
	 */
	public RequestValidation deletedRestriction(List<String> includeDeleted,
												MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictions,
												QueryDataBuilder dataBuilder) {

		if (!includeDeleted.isEmpty() && (includeDeleted.size() != 1 || !includeDeleted.getFirst().equalsIgnoreCase("false"))) {
			if (includeDeleted.size() == 1 && includeDeleted.getFirst().equalsIgnoreCase("true"))
				return RequestValidation.ok();
			else
				return RequestValidation.failed(Response.Status.BAD_REQUEST,
						"Parameter 'includeDeleted' must be a single value that is either 'false' or 'true'");
		}

		// Exclusion needs the repository from the request path. Without it the request fails with
		// a server error, not a client error.
		String repositoryUuid = QueryUtils.findPathRestrictionValue(dataBuilder.getPathData().pathRestrictions(),
						"repositories")
				.orElseThrow(() -> new InternalServerErrorException("Missing repository UUID in path"));

		// UUID.fromString throws IllegalArgumentException if the path value is not a valid UUID.
		final List<String> deletedModelUuids = modelBean().getDeletedModelsIn(UUID.fromString(repositoryUuid));

		// Adds no notIn restriction when the list is empty, so nothing is filtered out when no
		// models are deleted.
		if (!deletedModelUuids.isEmpty())
			dataBuilder.getQueryData().getRestrictions().add(QueryRestriction.notIn(modelUuidAttribute, deletedModelUuids));

		return RequestValidation.ok();
	}

	/**
	 * Resolves the bean on first use and reuses it for later calls on this instance.
	 */
	private ModelBean modelBean() {
		if (modelBean == null) {
			modelBean = CDI.current().select(ModelBean.class).get();
		}
		return modelBean;
	}
}
