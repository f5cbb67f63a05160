/*
 * Serves the REST endpoints that list, read, create and update the versions of a model in a
 * repository, where each version is assembled from revision-log rows. The constructor registers
 * which log-entity attributes appear in responses, then hooks in a restriction modifier and a
 * result transform. The GET handlers build a query path ending in the "model-versions" node and
 * hand it, with paging and selection options, to QueryBean. For a single-version path,
 * restrictOnModelVersion turns the trailing number into a filter on the model's revision, and
 * transformToModelVersions groups the flat rows into one entry per version. POST and PATCH
 * validate the body's field presence first, then delegate to ModelVersionBean and route EJB
 * exceptions through EjbExceptionUtils.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJBException;
import jakarta.inject.Inject;
import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.QueryDataBuilder;
import se.pelrabex.jpaqueryframework.ejb.QueryPathData;
import se.pelrabex.jpaqueryframework.ejb.QueryRestriction;
import se.pelrabex.jpaqueryframework.ejb.QueryUtils;
import se.pelrabex.jpaqueryframework.ejb.ResourceAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.SimpleApiResource;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbModelVersionChangeDto;
import se.pelrabex.mt.backend.dto.MtbWorkflowState;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.ejb.beans.ModelVersionBean;
import se.pelrabex.mt.backend.utils.EjbExceptionUtils;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity_;
import se.pelrabex.mt.backend.web.db.entities.RevisionLogEntity;
import se.pelrabex.mt.backend.web.db.entities.RevisionLogEntity_;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity_;
import se.pelrabex.mt.backend.web.db.entities.UserEntity_;
import se.pelrabex.mt.backend.web.utils.Validator;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * The node name "model-versions" is the same string the GET handlers put in their query paths and
 * that restrictOnModelVersion searches for, so all three must change together. The repositoryId
 * template accepts exactly 36 hex digits or dashes, the length of a textual UUID.
 */
@ApiNode(value = "model-versions")
@Path("repositories/{repositoryId:[0-9a-fA-F\\-]{36}}/models/{modelId}/versions")
@RolesAllowed({ "admin", "user", "application" })
public class ModelVersionsResource extends AbstractApiResource<RevisionLogEntity> {

	// Used as the output name of the model revision, as the grouping key in
	// transformToModelVersions and as the key of each grouped entry, so changing it changes the
	// JSON shape in several places at once.
	private static final String VERSION_STRING = "version";

	// Relation from a log row to its model, passed to the superclass as the parent link of this
	// resource.
	private static final SingularAttribute<RevisionLogEntity, ?> modelVersionParentRelationAttribute = RevisionLogEntity_.model;
	// Id attribute of the log entity, built as not mandatory and passed to the superclass as this
	// resource's identifier.
	private static final ResourceSingularAttribute<RevisionLogEntity, Long> revisionLogUuidAttribute =
			AttributeFactory.create(RevisionLogEntity_.id).withMandatory(false).build();

	// The security context and servlet request are not used directly here, only forwarded to
	// QueryBean on each read.
	@Context
	private SecurityContext securityContext;
	@Inject
	private QueryBean queryBean;
	@Inject
	private HttpServletRequest httpRequest;
	@Inject
	private ModelVersionBean modelVersionBean;

	public ModelVersionsResource() {

		// The wildcard-typed parent relation is cast to raw Attribute so it fits the superclass
		// constructor's parameter.
		super(RevisionLogEntity.class, revisionLogUuidAttribute, (Attribute) modelVersionParentRelationAttribute);

		addAttribute(AttributeFactory.create(RevisionLogEntity_.message).build());
		addAttribute(AttributeFactory.create(RevisionLogEntity_.reason).build());
		addAttribute(AttributeFactory.create(RevisionLogEntity_.workflowState).build());
		// Exposes the entity's newRevision flag under the public name "newVersion".
		addAttribute(AttributeFactory.create(RevisionLogEntity_.newRevision).withName("newVersion").build());

		// The user relation contributes only its userId, named "user"; the documented examples
		// show it as a plain string rather than a nested object.
		addAttribute(AttributeFactory.create(RevisionLogEntity_.user)
				.withAttributes(
						AttributeFactory.create(UserEntity_.userId).withName("user").build())
				.build());
		// Model revision exposed as "version"; this is the value transformToModelVersions groups
		// by, and its registered name "model.version" is what restrictOnModelVersion looks up.
		addAttribute(AttributeFactory.create(RevisionLogEntity_.model)
				.withAttributes(
						AttributeFactory.create(ChartModelEntity_.revision).withName(VERSION_STRING).build())
				.build());

		// The trigger is kept as a nested object (withFlatten(false)) holding a model part and a
		// symbol part. Each part carries a constant type ("model" or "symbol"), a uuid and a
		// version, and every piece has withIncludeNull(false), so the side that has no value is
		// left out of the output.
		addAttribute(AttributeFactory.create(RevisionLogEntity_.trigger).withFlatten(false)
				.withAttributes(
						AttributeFactory.create(RevisionLogEntity_.model)
								.withIncludeNull(false)
								.withAttributes(
										AttributeFactory.create(ChartModelEntity_.modelType).withName("type")
												.withConstantValue("model").withIncludeNull(false).build(),
										AttributeFactory.create(ChartModelEntity_.uuid).withName("uuid")
												.withIncludeNull(false).build(),
										AttributeFactory.create(ChartModelEntity_.revision).withName(VERSION_STRING)
												.withIncludeNull(false).build())
								.build(),
						AttributeFactory.create(RevisionLogEntity_.symbol)
								.withIncludeNull(false)
								.withAttributes(
										AttributeFactory.create(SymbolEntity_.objectType).withName("type")
												.withConstantValue("symbol").withIncludeNull(false).build(),
										AttributeFactory.create(SymbolEntity_.uuid).withName("uuid")
												.withIncludeNull(false).build(),
										AttributeFactory.create(SymbolEntity_.revision).withName(VERSION_STRING)
												.withIncludeNull(false).build())
								.build())
				.build());
		// The restriction modifier adjusts the query before it runs, and the transform reshapes
		// its result afterwards.
		addRestrictionModifier(this::restrictOnModelVersion);
		addTransform(this::transformToModelVersions);
	}

	// Only for a single-resource path, this takes the value of the "model-versions" path
	// restriction (the version number from the URL), removes that restriction, and adds an IN
	// restriction on the model's revision holding that one value. All log rows of that revision
	// then match, instead of a lookup by log id. For example, .../model-versions/3 carries the
	// values ["3"], and the query ends up filtered on revision IN ("3"). A missing restriction
	// throws InternalServerErrorException. An empty value list makes getFirst throw
	// NoSuchElementException. List requests pass through unchanged, and the method always returns
	// ok.
	private RequestValidation restrictOnModelVersion(QueryDataBuilder dataBuilder) {

		QueryPathData pathData = dataBuilder.getQueryData().getPathData();
		@SuppressWarnings("unchecked")
		SimpleApiResource<RevisionLogEntity> apiResource =
				(SimpleApiResource<RevisionLogEntity>) pathData.apiResource();

		if (pathData.isSingleResource()) {

			List<QueryRestriction<String>> pathRestrictions = pathData.pathRestrictions();

			QueryRestriction<String> queryRestriction =
					QueryUtils
							.findPathRestriction(pathRestrictions, "model-versions")
							.orElseThrow(() -> new InternalServerErrorException("Id restriction not found"));

			List<String> restrictionList = queryRestriction.values();
			String modelVersion = restrictionList.getFirst();
			// The original restriction is dropped before the new one is added, so the version
			// number no longer restricts this node's id attribute.
			pathRestrictions.remove(queryRestriction);

			// Starts from the registered "model.version" attribute, takes the entity type that
			// declares it, and fetches that type's "revision" attribute, so the filter targets the
			// model's revision column.
			ResourceSingularAttribute<?, ?> filterModelVersion =
					AttributeFactory
							.create(apiResource.getAttribute("model.version").getAttribute().getDeclaringType()
									.getSingularAttribute("revision"))
							.build();

			// Prefixes the filter's path with the "NODE_models" node, placing it under the models
			// part of the query path rather than on the log entity.
			filterModelVersion.addPathFirst("NODE_models");
			pathRestrictions.add(QueryRestriction.in(filterModelVersion, List.of(modelVersion)));
		}

		return RequestValidation.ok();
	}

	// Regroups the flat query rows by their "version" value and writes the groups back into the
	// same list object, which is also returned. Each output entry has "version" and "logItems",
	// where logItems holds the original row maps of that version. For example, rows with versions
	// 0, 1, 0 become two entries: version 0 with rows one and three, and version 1 with row two.
	// An empty input stays empty. groupingBy rejects a null key with NullPointerException, so each
	// row needs a non-null version.
	private List<LinkedHashMap<String, Object>> transformToModelVersions(Object object) {

		@SuppressWarnings("unchecked")
		List<LinkedHashMap<String, Object>> linkedHashMaps = (List<LinkedHashMap<String, Object>>) object;

		// groupingBy collects into a HashMap, so the order of the output entries does not follow
		// the input row order.
		Map<Object, List<LinkedHashMap<String, Object>>> groupedList =
				linkedHashMaps.stream()
						.collect(Collectors
								.groupingBy(x -> x.get(VERSION_STRING)));

		// Safe to clear here because collect has already finished and the grouped lists hold their
		// own references to the row maps.
		linkedHashMaps.clear();
		Set<Object> versionKeys = groupedList.keySet();

		versionKeys.forEach((x) -> {
			// tempMap is a HashMap, so the LinkedHashMap copy keeps HashMap iteration order, not
			// insertion order, for the two keys.
			Map<String, Object> tempMap = new HashMap<>();
			tempMap.put(VERSION_STRING, x);
			tempMap.put("logItems", groupedList.get(x));
			linkedHashMaps.add(new LinkedHashMap<>(tempMap));
		});

		return linkedHashMaps;
	}

	// Lists the versions of one model. The path segment "model-versions" selects this resource's
	// node, and the transform groups the rows so each element of data is one version with its log
	// items.
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(
			operationId = "getModelVersions",
			tags = "Models",
			summary = "List model versions",
			description = "Retrieve all versions for a model",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "A list of resource objects is returned.",
							content = @Content(schema = @Schema(ref = "#/components/schemas/VersionPage"),
									mediaType = MediaType.APPLICATION_JSON, examples = @ExampleObject(
											"    {\n" +
													"          \"startAt\": 0,\n" +
													"          \"maxResults\": 10,\n" +
													"          \"total\": 1,\n" +
													"          \"data\": [\n" +
													"              {\n" +
													"                  \"logItems\": [\n" +
													"                      {\n" +
													"                          \"message\": \"Model with id 6 removed from workspace with id 2\",\n" +
													"                          \"reason\": \"CHANGES_IN_REVISION\",\n" +
													"                          \"workflowState\": null,\n" +
													"                          \"newVersion\": false,\n" +
													"                          \"user\": \"454f032c-2b91-482f-834f-abe08bbb8d52\",\n" +
													"                          \"version\": 0\n" +
													"                      }\n" +
													"                  ],\n" +
													"                  \"version\": 0\n" +
													"              }\n" +
													"          ]\n" +
													"      }\n"))),
					@ApiResponse(
							responseCode = "400",
							description = "Bad Request. Something is wrong with the request provided, see response message for details."),
					@ApiResponse(
							responseCode = "401",
							description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
					@ApiResponse(
							responseCode = "403",
							description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
					@ApiResponse(
							responseCode = "500",
							description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.") })
	public Response getModelVersions(
			@Parameter(
					description = "The UUID of the repository.",
					example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
					schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") String repositoryUuid,
			@Parameter(
					description = "The UUID of the model.",
					example = "80c41767-0247-4f60-9d58-c5e925ff8585",
					schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") String modelUuid,
			@BeanParam AttributeSelectionParameters selectionParameters,
			@BeanParam ResourceListParameters listParameters,
			@Context UriInfo uriInfo) {

		// An absent projection or field selection is passed on as null. Paging, sort and filter
		// values go through unchanged from ResourceListParameters.
		return queryBean
				.getResources(
						"repositories/%s/models/%s/model-versions".formatted(repositoryUuid, modelUuid),
						selectionParameters.getProjection().map(Enum::name).orElse(null),
						selectionParameters.getFields().orElse(null),
						listParameters.getStartAt(),
						listParameters.getMaxResults(),
						listParameters.getSortBy(),
						listParameters.getAscending(),
						listParameters.getFilter(),
						listParameters.getFilterFields(),
						uriInfo,
						securityContext,
						httpRequest);
	}

	// Reads one version. The digits-only template keeps non-numeric segments from matching, and
	// the parsed number becomes the last segment of the query path. For versionNumber 2 the path
	// is repositories/R/models/M/model-versions/2, which restrictOnModelVersion turns into a
	// revision filter.
	@GET
	@Path("{versionNumber:[0-9]+}")
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(
			operationId = "getModelVersion",
			tags = "Models",
			summary = "Get a model version",
			description = "Retrieve a version for a model",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "A list of resource objects is returned.",
							content = @Content(schema = @Schema(ref = "#/components/schemas/VersionView"),
									mediaType = MediaType.APPLICATION_JSON, examples = @ExampleObject(
											"   {\n" +
													"         \"logItems\": [\n" +
													"             {\n" +
													"                 \"message\": \"Model with id 6 removed from workspace with id 2\",\n" +
													"                 \"reason\": \"CHANGES_IN_REVISION\",\n" +
													"                 \"workflowState\": null,\n" +
													"                 \"newVersion\": false,\n" +
													"                 \"user\": \"454f032c-2b91-482f-834f-abe08bbb8d52\",\n" +
													"                 \"version\": 0\n" +
													"             }\n" +
													"         ],\n" +
													"         \"version\": 0\n" +
													"     }\n"))),
					@ApiResponse(
							responseCode = "400",
							description = "Bad Request. Something is wrong with the request provided, see response message for details."),
					@ApiResponse(
							responseCode = "401",
							description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
					@ApiResponse(
							responseCode = "403",
							description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
					@ApiResponse(
							responseCode = "500",
							description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.") })
	public Response getModelVersion(
			@Parameter(
					description = "The UUID of the repository.",
					example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
					schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") String repositoryUuid,
			@Parameter(
					description = "The UUID of the model.",
					example = "60aaa77a-378d-4bec-be12-b8e16b37efec",
					schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid,
			@Parameter(
					description = "The model version number.",
					example = "1",
					schema = @Schema(type = "integer", format = "int64")) @PathParam("versionNumber") long versionNumber,
			@BeanParam AttributeSelectionParameters selectionParameters,
			@Context UriInfo uriInfo) {

		// Only projection and field selection are forwarded; this call takes no paging or filter
		// arguments.
		return queryBean
				.getSingleResource(
						"repositories/%s/models/%s/model-versions/%s".formatted(repositoryUuid, modelUuid,
								versionNumber),
						selectionParameters.getProjection().map(Enum::name).orElse(null),
						selectionParameters.getFields().orElse(null),
						uriInfo,
						securityContext,
						httpRequest);
	}

	// Creates the next version of the model. The body may carry only a message, checked by
	// validateCreate, before ModelVersionBean performs the creation. The response is 201 with a
	// Location header built from the request's absolute path plus the new version number; if the
	// bean returns 4, the Location ends in /versions/4.
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(
			operationId = "createModelVersion",
			tags = "Models",
			summary = "Create a new model version",
			description = """
					Create a new latest model version from the current latest version in the repository default snapshot.

					Creation is only allowed when the current latest version is both:
					- in workflow state APPROVED
					- revision locked

					The new version:
					- is created as the next latest version
					- uses the current latest version as parent
					- starts in workflow state EDITABLE

					Request rules:
					- message is optional
					- workflowState is not allowed in the request body
					""",
			responses = {
					@ApiResponse(
							responseCode = "201",
							description = "Created. Request has been successfully created"),
					@ApiResponse(
							responseCode = "400",
							description = "Bad Request. Something is wrong with the request provided, see response message for details."),
					@ApiResponse(
							responseCode = "401",
							description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
					@ApiResponse(
							responseCode = "403",
							description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
					@ApiResponse(
							responseCode = "404",
							description = "Model not found"),
					@ApiResponse(
							responseCode = "500",
							description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.") })
	public Response createModelVersion(
			@Parameter(
					description = "The UUID of the repository.",
					example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
					schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,

			@Parameter(
					description = "The UUID of the model.",
					example = "60aaa77a-378d-4bec-be12-b8e16b37efec",
					schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid,

			@RequestBody(
					required = true,
					description = """
							Request payload for creating a new model version.

							Only message is supported here.
							If provided, it is stored on the initial revision-log entry for the new version.
							workflowState must be omitted.
							""",
					content = @Content(
							mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation = MtbModelVersionChangeDto.class),
							examples = {
									@ExampleObject(
											name = "CreateVersionWithMessage",
											value = """
													{
													  "message": "Starting a new revision"
													}
													"""),
									@ExampleObject(
											name = "CreateVersionWithoutMessage",
											value = """
													{}
													""")
							})) MtbModelVersionChangeDto dto,

			@Context UriInfo uriInfo) {

		// A null body is rejected by validateNotNull; the field rules in validateCreate are
		// chained after it through and.
		RequestValidation validation =
				Validator
						.validateNotNull(dto)
						.and(prev -> validateCreate(dto));

		// On failure, the validation's own response is returned and the bean is never called.
		if (validation.failed()) {
			return validation.response();
		}

		try {
			int createdVersion = modelVersionBean.createModelVersion(repositoryUuid, modelUuid, dto);
			return Response
					.created(uriInfo.getAbsolutePathBuilder().path(Integer.toString(createdVersion)).build())
					.build();
		} catch (EJBException e) {
			// rethrowKnownCause may throw a different exception for a recognised cause. If it
			// returns normally, the original EJBException is rethrown unchanged.
			EjbExceptionUtils.rethrowKnownCause(e);
			throw e;
		}
	}

	// Changes the current latest version in place, adding a message, a workflow transition, or
	// both. It answers 200 with no body; the bean's result is not used.
	@PATCH
	@Consumes(MediaType.APPLICATION_JSON)
	@Operation(
			operationId = "updateModelVersion",
			tags = "Models",
			summary = "Update the latest model version",
			description = """
					Update the current latest model version in the repository default snapshot.

					This endpoint never creates a new version. It operates in-place on the current latest version and can be used to:
					- add a log message only
					- transition the latest version to a new workflow state
					- do both in the same request

					Request rules:
					- at least one of message or workflowState must be provided
					- explicit null is rejected for both fields
					- workflowState transitions are validated against the workflow rules and the caller's permissions
					""",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "A resource object is returned."),
					@ApiResponse(
							responseCode = "400",
							description = "Bad Request. Something is wrong with the request provided, see response message for details."),
					@ApiResponse(
							responseCode = "401",
							description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
					@ApiResponse(
							responseCode = "403",
							description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
					@ApiResponse(
							responseCode = "404",
							description = "Model not found"),
					@ApiResponse(
							responseCode = "500",
							description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.") })
	public Response updateModelVersion(
			@Parameter(
					description = "The UUID of the repository.",
					example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
					schema = @Schema(type = "string")) @PathParam("repositoryId") UUID repositoryUuid,

			@Parameter(
					description = "The UUID of the model.",
					example = "60aaa77a-378d-4bec-be12-b8e16b37efec",
					schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid,

			@RequestBody(
					required = true,
					description = """
							Request payload for updating the latest model version.

							Use message to append a revision-log entry.
							Use workflowState to request a workflow transition on the current latest version.
							Provide one or both.
							""",
					content = @Content(
							mediaType = MediaType.APPLICATION_JSON,
							schema = @Schema(implementation = MtbModelVersionChangeDto.class),
							examples = {
									@ExampleObject(
											name = "MessageOnly",
											value = """
													{
													  "message": "Clarified the calculations section"
													}
													"""),
									@ExampleObject(
											name = "WorkflowTransitionOnly",
											value = """
													{
													  "workflowState": "UNDER_REVIEW"
													}
													"""),
									@ExampleObject(
											name = "MessageAndWorkflowTransition",
											value = """
													{
													  "message": "Ready for review",
													  "workflowState": "UNDER_REVIEW"
													}
													""")
							})) MtbModelVersionChangeDto dto) {

		// Same validation chain as create, but with the PATCH rules from validatePatch.
		RequestValidation validation =
				Validator
						.validateNotNull(dto)
						.and(prev -> validatePatch(dto));

		if (validation.failed()) {
			return validation.response();
		}

		try {
			modelVersionBean.updateLatestModelVersion(repositoryUuid, modelUuid, dto);
			return Response.ok().build();
		} catch (EJBException e) {
			// Same exception handling as createModelVersion: a known cause may be rethrown in its
			// place, and otherwise the EJBException propagates.
			EjbExceptionUtils.rethrowKnownCause(e);
			throw e;
		}
	}

	// InputField has three presence states: not provided, explicit null, and a provided value.
	// workflowState must be entirely absent, so both a value and an explicit null fail. message
	// may be absent or carry a value, but an explicit null fails.
	private RequestValidation validateCreate(MtbModelVersionChangeDto dto) {
		if (dto.getWorkflowState().isValueProvided() || dto.getWorkflowState().isExplicitNull()) {
			return RequestValidation.failed(
					Response.Status.BAD_REQUEST.getStatusCode(),
					"workflowState is not allowed when creating a new model version.");
		}

		if (dto.getMessage().isExplicitNull()) {
			return RequestValidation.failed(
					Response.Status.BAD_REQUEST.getStatusCode(),
					"message cannot be null.");
		}

		return RequestValidation.ok();
	}

	// Checks run in a fixed order, and the first failure wins. A body of
	// {"message":null,"workflowState":null} reports the message error. A body of {} passes the
	// null checks and fails with the at-least-one rule. Once all three checks pass, the result
	// comes from validateWorkflowStateField.
	private RequestValidation validatePatch(MtbModelVersionChangeDto dto) {
		if (dto.getMessage().isExplicitNull()) {
			return RequestValidation.failed(
					Response.Status.BAD_REQUEST.getStatusCode(),
					"message cannot be null.");
		}

		if (dto.getWorkflowState().isExplicitNull()) {
			return RequestValidation.failed(
					Response.Status.BAD_REQUEST.getStatusCode(),
					"workflowState cannot be null.");
		}

		// A field that is present with a value counts as provided, so a body with only
		// workflowState passes this check.
		if (dto.getMessage().isNotProvided() && dto.getWorkflowState().isNotProvided()) {
			return RequestValidation.failed(
					Response.Status.BAD_REQUEST.getStatusCode(),
					"At least one of message or workflowState must be provided.");
		}

		return validateWorkflowStateField(dto.getWorkflowState());
	}

	// Returns ok for any workflowState field, so validatePatch succeeds whenever its three
	// presence checks pass.
	private RequestValidation validateWorkflowStateField(
			InputField<MtbWorkflowState> workflowState) {
		return RequestValidation.ok();
	}

}
