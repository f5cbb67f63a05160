/*
 * Serves the plugin data records that belong to one model in one repository over REST, with list,
 * single read, create, partial update and delete. The constructor registers with the
 * AbstractApiResource base class the attributes a caller can select, a handler for the version
 * query parameter and a transform that drops model metadata from rows. Both read methods hand
 * QueryBean a path string built from the UUIDs in the URL, along with the caller's projection,
 * field, paging, sort and filter choices. The write methods check repository access through
 * AccessBean, validate the DTO with PluginDataValidator and then call PluginDataBean. ModelBean is
 * looked up through CDI on first use and kept in a field.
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
import jakarta.enterprise.inject.spi.CDI;
import jakarta.inject.Inject;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.QueryDataBuilder;
import se.pelrabex.jpaqueryframework.ejb.QueryUtils;
import se.pelrabex.jpaqueryframework.ejb.ResourceAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingleAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbPluginDataDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.ModelBean;
import se.pelrabex.mt.backend.ejb.beans.PluginDataBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity_;
import se.pelrabex.mt.backend.web.db.entities.PluginDataEntity;
import se.pelrabex.mt.backend.web.db.entities.PluginDataEntity_;
import se.pelrabex.mt.backend.web.db.entities.PluginRelationEntity_;
import se.pelrabex.mt.backend.web.utils.PluginDataValidator;
import se.pelrabex.mt.backend.web.utils.Transforms;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * The three roles are declared for the whole class, so each endpoint carries the same role list.
 * The create, update and delete methods add a per-repository access check of their own; the two
 * read methods make no such call here.
 */
@RolesAllowed({"admin", "user", "application"})
@Path("repositories/{repositoryId}/models/{modelId}/plugin-data")
@ApiNode("plugin-data")
public class ModelPluginDataResource extends AbstractApiResource<PluginDataEntity> {
    // The attribute that links a plugin data row to its owning model. It is passed to the base
    // constructor as the parent relation and is static, so every instance shares it.
    private static final SingularAttribute<PluginDataEntity, ?> parentRelationAttribute = PluginDataEntity_.modelEntity;
    // Identifier attribute for plugin data, marked mandatory through the builder. The same
    // instance is handed to the base constructor as the id attribute and is also registered as a
    // selectable attribute, so both uses stay in step.
    private static final ResourceSingularAttribute<PluginDataEntity, String> uuidAttribute = AttributeFactory.create(PluginDataEntity_.uuid)
            .withMandatory(true)
            .build();

    // Filled by JAX-RS for the current request and passed unchanged to QueryBean by both read
    // methods.
    @Context
    private SecurityContext securityContext;

    // Injected servlet request; like securityContext, it is only forwarded to QueryBean in the
    // read methods.
    @Inject
    private HttpServletRequest httpRequest;

    // Runs the list and single-resource reads for the path strings built in getPluginDatas and
    // getPluginData.
    @Inject
    private QueryBean queryBean;
    // Carries out every change to stored plugin data: create, update and delete.
    @Inject
    private PluginDataBean pluginDataBean;
    // Asked before each write whether the caller may reach the repository named in the path; a
    // false answer ends the request with 403.
    @Inject
    private AccessBean accessBean;

    // Not injected. The field stays null until modelBean() fills it, which happens the first time
    // customVersionVerification runs.
    private ModelBean modelBean;

    // The model's revision, exposed under the name "version" inside the nested "model" attribute.
    // customVersionVerification adds restrictions keyed by this same instance, so a restriction
    // added there refers to the attribute registered in the constructor.
    private final ResourceSingularAttribute<ChartModelEntity, Integer> modelVersionAttribute = AttributeFactory.create(ChartModelEntity_.revision)
            .withName("version")
            .build();
    // The model's revisionLocked flag, exposed as "versionLocked". customVersionVerification
    // restricts it to "true" when the caller asks for the approved version.
    private final ResourceSingularAttribute<ChartModelEntity, Boolean> modelVersionLockedAttribute = AttributeFactory.create(ChartModelEntity_.revisionLocked)
            .withName("versionLocked")
            .build();

    // Runs once per resource instance and defines the whole shape of a plugin data row: which
    // attributes exist, how nested ones are built and which hooks run on queries and results.
    public ModelPluginDataResource() {
        // The base class receives the entity type, the identifier attribute and the parent
        // relation before any attribute is added, since addAttribute and the other registrations
        // below are calls on the base class.
        super(PluginDataEntity.class, uuidAttribute, parentRelationAttribute);

        // The identifier is registered as a normal attribute as well, so callers can select uuid
        // like any other field.
        addAttribute(uuidAttribute);
        addAttribute(AttributeFactory.create(PluginDataEntity_.plugin).build());
        addAttribute(AttributeFactory.create(PluginDataEntity_.key).build());
        addAttribute(AttributeFactory.create(PluginDataEntity_.root).build());
        // Reaches the child relations through the children collection, joined on
        // PluginRelationEntity.parentEntity, and names the result "relations". Each relation
        // exposes the child's plugin plus strong, relationType and position.
        // Transforms.transformRelations then reshapes the collected relation values before they
        // reach the caller.
        addAttribute(AttributeFactory.create(PluginDataEntity_.children, PluginRelationEntity_.parentEntity)
                .withName("relations")
                .withResultTransformation(Transforms::transformRelations)
                .withAttributes(
                        AttributeFactory.create(PluginRelationEntity_.childEntity)
                                .withAttributes(
                                        AttributeFactory.create(PluginDataEntity_.plugin).build()
                                )
                                .build(),
                        AttributeFactory.create(PluginRelationEntity_.strong).build(),
                        AttributeFactory.create(PluginRelationEntity_.relationType).build(),
                        AttributeFactory.create(PluginRelationEntity_.position).build()
                )
                .build());
        // Content is passed through Transforms.base64Encode on the way out; the create example
        // shows content sent as a string.
        addAttribute(AttributeFactory.create(PluginDataEntity_.content)
                .withResultTransformation(Transforms::base64Encode)
                .build());
        // The text form of the content is returned without any transformation.
        addAttribute(AttributeFactory.create(PluginDataEntity_.textContent).build());
        // Nests the owning model under "model" without flattening and exposes only version and
        // versionLocked. The version query parameter restricts on these two attributes, and
        // stripModelMetadata later removes the "model" key from list rows.
        addAttribute(AttributeFactory.create(PluginDataEntity_.modelEntity)
                .withName("model")
                .withFlatten(false)
                .withAttributes(modelVersionAttribute, modelVersionLockedAttribute)
                .build());

        // Registers customVersionVerification as the handler for the query parameter key
        // "modelVersion|version". The lambda forwards the values, the restriction map and the
        // query data builder unchanged, and the handler's RequestValidation decides whether the
        // query goes ahead.
        addCustomQueryParam("modelVersion|version", (
                        (versions, restrictions, dataBuilder) -> customVersionVerification(versions, restrictions, dataBuilder)));

        // Registers the row transform that removes the nested model block from list results.
        addTransform(this::stripModelMetadata);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getPluginDatas",
            summary = "List plugin data",
            description = "Retrieve all plugin data for a repository",
            tags = {"Plugin data"},
            responses = {
                    @ApiResponse(
                            responseCode = "200", description = "A list of resource objects is returned.",
                            content = @Content(schema = @Schema(ref = "#/components/schemas/AttachedPluginDataPage"),
                            mediaType = MediaType.APPLICATION_JSON, examples = {
                            @ExampleObject("""
                                    {
                                        "startAt": 0,
                                        "maxResults": 10,
                                        "total": 1,
                                        "data": [
                                            {
                                                "uuid": "cd9f36c2-e49b-4806-af21-14df9d8d8ab9",
                                                "plugin": "4a904697-31a0-4d57-8a37-2d0bd0990e78",
                                                "key": "key-01",
                                                "root": false,
                                                "relations": [
                                                    {}
                                                ],
                                                "content": null,
                                                "textContent": null
                                            }
                                        ]
                                    }
                                    """)
                            })),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
            })
    public Response getPluginDatas(
            @Parameter(description = "The UUID of the repository.", schema = @Schema(type = "string", format = "uuid"), example = "5bda3e9f-ff66-45df-8c58-33a70df059df")
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The UUID of the model.", schema = @Schema(type = "string", format = "uuid"), example = "6ceb4f10-ff66-46ab-9d69-22b81ef169e0")
            @PathParam("modelId") UUID modelUuid,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @BeanParam ResourceListParameters listParameters,
            @Context UriInfo uriInfo) {

        // The path string repeats the class path with the two UUIDs filled in. A missing
        // projection becomes its enum name or null, and missing fields become null. Paging, sort
        // and filter values from ResourceListParameters are passed straight through, so QueryBean
        // applies their defaults and limits.
        return queryBean.getResources(
                "repositories/%s/models/%s/plugin-data".formatted(repositoryUuid, modelUuid),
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
                httpRequest
        );
    }


    @Operation(
            operationId = "getModelPluginData",
            summary = "Get plugin data",
            description = "Retrieve a specific plugin data for a repository",
            tags = {"Plugin data"},
            responses = {
                    @ApiResponse(
                            responseCode = "200", description = "A resource object is returned.",
                            content = @Content(schema = @Schema(ref = "#/components/schemas/AttachedPluginDataView"),
                            mediaType = MediaType.APPLICATION_JSON, examples = {
                            @ExampleObject("""
                                    {
                                        "uuid": "cd9f36c2-e49b-4806-af21-14df9d8d8ab9",
                                        "plugin": "4a904697-31a0-4d57-8a37-2d0bd0990e78",
                                        "key": "key-01",
                                        "root": false,
                                        "relations": [
                                            {}
                                        ],
                                        "content": null,
                                        "textContent": null
                                    }
                                    """)
                            })),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
            })
    @GET
    @Path("{pluginDataId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPluginData(
            @Parameter(description = "The UUID of the repository.", schema = @Schema(type = "string", format = "uuid"), example = "5bda3e9f-ff66-45df-8c58-33a70df059df")
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The UUID of the model.", schema = @Schema(type = "string", format = "uuid"), example = "5c351ae6-d29c-4bd0-8a14-02401b663a1e")
            @PathParam("modelId") UUID modelUuid,
            @Parameter(description = "The UUID of the plugin data.", schema = @Schema(type = "string", format = "uuid"), example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34")
            @PathParam("pluginDataId") UUID pluginDataUuid,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @Context UriInfo uriInfo) {
        // Works like the list read, with the plugin data UUID appended to the path and no paging,
        // sort or filter arguments, since one record is addressed.
        return queryBean.getSingleResource(
                "repositories/%s/models/%s/plugin-data/%s".formatted(repositoryUuid, modelUuid, pluginDataUuid),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                uriInfo,
                securityContext,
                httpRequest
        );
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(operationId = "createModelPluginData",
            summary = "Create plugin data for a model",
            description = "Create a specific plugin data for a model in a repository",
            tags = {"Plugin data"},
            requestBody = @RequestBody(
                    required = true,
                    description = "Plugin data",
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(
                                    implementation = MtbPluginDataDto.class),
                            examples = {
                                    @ExampleObject(
                                            name = "Minimal",
                                            value = """
                                                            {
                                                                 "plugin": "4a904697-31a0-4d57-8a37-2d0bd0990e78",
                                                                 "key": "key-01",
                                                                 "root": false
                                                             }
                                                    """
                                    ),
                                    @ExampleObject(
                                            name = "With content",
                                            value = """
                                                            {
                                                                 "plugin": "4a904697-31a0-4d57-8a37-2d0bd0990e78",
                                                                 "key": "key-01",
                                                                 "content": "binary data",
                                                                 "textContent": "TEXT",
                                                                 "root": false
                                                             }
                                                    """
                                    )
                            }
                    )
            ),
            responses = {
                    @ApiResponse(responseCode = "201", description = "Created. Request has been successfully created",
                            content = @Content(
                                    schema = @Schema(implementation = MtbPluginDataDto.class),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = {
                                            @ExampleObject(
                                                    """
                                                    {
                                                        "uuid": "e81d00f2-d807-4aae-8d27-dab3abfff7ef",
                                                        "plugin": "4a904697-31a0-4d57-8a37-2d0bd0990e78",
                                                        "key": "key-01",
                                                        "content": null,
                                                        "textContent": null,
                                                        "root": false
                                                    }
                                                    """
                                            )
                                    }
                            )
                    ),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
            })
    public Response createModelPluginData(
            MtbPluginDataDto dto,
            @Parameter(description = "The UUID of the repository.", schema = @Schema(type = "string", format = "uuid"), example = "5bda3e9f-ff66-45df-8c58-33a70df059df")
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The UUID of the model.", schema = @Schema(type = "string", format = "uuid"), example = "6ceb4f10-ff66-46ab-9d69-22b81ef169e0")
            @PathParam("modelId") UUID modelUuid,
            @Context UriInfo uriInfo) {
        // Access is checked before the body is validated, so a caller without access to the
        // repository gets 403 even when the body is also invalid.
        if(!accessBean.isAllowedAccessTo(repositoryUuid)){
            return ApiErrorResponse.forbidden();
        }

        // Validation runs only after access is granted. A failed result carries its own error
        // response, which is returned as is and stops before anything is created.
        RequestValidation validation = PluginDataValidator.validateCreatePluginData(dto);
        if (validation.failed()) {
            return validation.response();
        }

        // PluginDataBean creates the record and returns a DTO. The 201 response is built from that
        // DTO, the request's UriInfo and an id supplier that reads the DTO's uuid.
        MtbPluginDataDto responseDto = pluginDataBean.createModelPluginData(repositoryUuid, modelUuid, dto);
        return CreatedResponse.entity(responseDto)
                .uriInfo(uriInfo)
                .id(DtoUtils.idSupplier(responseDto, MtbPluginDataDto::getUuid))
                .build();
    }

    @PATCH
    @Path("{pluginDataId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(operationId = "updateModelPluginData",
            summary = "Update plugin data for a model",
            description = "Update a specific plugin data for a model in a repository",
            tags = {"Plugin data"},
            requestBody = @RequestBody(
                    required = true,
                    description = "Plugin data",
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(
                                    implementation = MtbPluginDataDto.class),
                            examples =
                            @ExampleObject(
                                            name = "Default",
                                            value = """
                                                    {
                                                        "content": "binary data",
                                                        "textContent": "TEXT"
                                                    }
                                                    """))
                    ),
            responses = {
                    @ApiResponse(responseCode = "200", description = "A resource object is returned."),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
            })
    public Response updateModelPluginData(
        MtbPluginDataDto dto,
        @Parameter(description = "The UUID of the repository.", schema = @Schema(type = "string", format = "uuid"), example = "5bda3e9f-ff66-45df-8c58-33a70df059df")
        @PathParam("repositoryId") UUID repositoryUuid,
        @Parameter(description = "The UUID of the model.", schema = @Schema(type = "string", format = "uuid"), example = "6ceb4f10-ff66-46ab-9d69-22b81ef169e0")
        @PathParam("modelId") UUID modelUuid,
        @Parameter(description = "The UUID of the plugin data.", schema = @Schema(type = "string", format = "uuid"), example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34")
        @PathParam("pluginDataId") UUID pluginDataUuid) {
        // Same order as create: the repository access check first, then body validation, then the
        // change.
        if(!accessBean.isAllowedAccessTo(repositoryUuid)){
            return ApiErrorResponse.forbidden();
        }

        // Update uses a separate validation from create; the update example sends only content and
        // textContent.
        RequestValidation validation = PluginDataValidator.validateUpdatePluginData(dto);
        if (validation.failed()) {
            return validation.response();
        }

        // Any return value of the update call is not used. The caller gets an empty 200 whether or
        // not the body changed anything.
        pluginDataBean.updateModelPluginData(repositoryUuid, modelUuid, pluginDataUuid, dto);
        return Response.ok().build();
    }

    @DELETE
    @Path("{pluginDataId}")
    @Operation(operationId = "deleteModelPluginData",
            summary = "Delete plugin data for a model",
            description = "Delete a specific plugin data for a model in a repository",
            tags = {"Plugin data"},
            responses = {
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
            }
    )
    public Response deleteModelPluginData(
            @Parameter(description = "The UUID of the repository.", schema = @Schema(type = "string", format = "uuid"), example = "5bda3e9f-ff66-45df-8c58-33a70df059df")
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The UUID of the model.", schema = @Schema(type = "string", format = "uuid"), example = "6ceb4f10-ff66-46ab-9d69-22b81ef169e0")
            @PathParam("modelId") UUID modelUuid,
            @Parameter(description = "The UUID of the plugin data.", schema = @Schema(type = "string", format = "uuid"), example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34")
            @PathParam("pluginDataId") UUID pluginDataUuid) {
        // Delete takes no body, so the repository access check is its only check before the bean
        // is called.
        if(!accessBean.isAllowedAccessTo(repositoryUuid)){
            return ApiErrorResponse.forbidden();
        }

        pluginDataBean.deleteModelPluginData(repositoryUuid, modelUuid, pluginDataUuid);
        // A successful delete answers 204 with no body.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    // Turns the version query values into restrictions on the nested model attributes. Both UUIDs
    // are read from the path restrictions in the data builder; a missing one throws
    // IllegalStateException, and a malformed one makes UUID.fromString throw
    // IllegalArgumentException. The model is validated and loaded before the values are looked at,
    // so this check also runs when explicit versions are given.
    public RequestValidation customVersionVerification(List<String> versions, MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictions, QueryDataBuilder dataBuilder) {
        var repositoryUuid = UUID.fromString(QueryUtils.findPathRestrictionValue(
                        dataBuilder.getPathData().pathRestrictions(), "repositories")
                .orElseThrow(() -> new IllegalStateException("Missing repository UUID in path")));
        var modelUuid = UUID.fromString(QueryUtils.findPathRestrictionValue(
                        dataBuilder.getPathData().pathRestrictions(), "models")
                .orElseThrow(() -> new IllegalStateException("Missing model UUID in path")));

        // Loads the model for the path's model and repository. Its revision is used only when no
        // version values were sent.
        ChartModelEntity latestModel = modelBean().validateAndGetModel(modelUuid, repositoryUuid);
        // With no values the query is pinned to the latest revision: a model at revision 7 adds
        // the restriction version = "7".
        if (versions.isEmpty()) {
            var latestVersion = String.valueOf(latestModel.getRevision());
            restrictions.add(modelVersionAttribute,latestVersion);
            return RequestValidation.ok();
        }
        // Only a single value equal to "approved", in any letter case, takes this branch. A list
        // such as ["approved", "3"] falls through to the loop, where "approved" fails to parse and
        // the request gets 400.
        if(versions.size() == 1 && versions.getFirst().equalsIgnoreCase("approved")){
            // Throws IllegalStateException when the model has no locked revision, so in that case
            // no 400 validation result is returned.
            ChartModelEntity latestLockedModel = modelBean().findLatestLockedModelByUuidAndRepoUuid(modelUuid, repositoryUuid)
                    .orElseThrow(()-> new IllegalStateException("No approved model revision found for model %s in repository %s.".formatted(modelUuid,repositoryUuid)));

            // Restricts both the revision and the locked flag. With a latest locked revision of 4,
            // the query gets version = "4" and versionLocked = "true".
            restrictions.add(modelVersionAttribute,String.valueOf(latestLockedModel.getRevision()));
            restrictions.add(modelVersionLockedAttribute,"true");

            return RequestValidation.ok();
        }

        // Each value must parse as an int of zero or more: "-1" and "abc" both return 400 with the
        // same message. The loop returns on the first bad value, so values earlier in the list
        // stay in the restriction map; ["3", "x"] adds "3" and then fails.
        for (String version : versions) {
            try {
                int parsedVersion = Integer.parseInt(version);
                if (parsedVersion < 0) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST, "Version must be a non-negative integer or 'approved'.");
                }
            } catch (NumberFormatException e) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST, "Version must be a non-negative integer or 'approved'.");
            }

            // The raw string is stored, not the parsed number, so "03" and "3" count as two
            // different values, while ["3", "3"] adds "3" only once. A value already present in
            // the map under this attribute is also skipped.
            if(restrictions.get(modelVersionAttribute) == null ||
                    !restrictions.get(modelVersionAttribute).contains(version)) {
                restrictions.add(modelVersionAttribute, version);
            }
        }

        return RequestValidation.ok();
    }

    // Removes the "model" key from every row in place and returns the same list. Each element is
    // cast to LinkedHashMap, so a row of another type fails with ClassCastException. Input that is
    // not a List yields an empty, unmodifiable list.
    private List<LinkedHashMap<String, Object>> stripModelMetadata(Object object) {
        if (object instanceof List<?> data) {
            @SuppressWarnings("unchecked")
            var rows = (List<LinkedHashMap<String, Object>>) data;
            rows.forEach(row -> row.remove("model"));
            return rows;
        }
        return List.of();
    }

    // Looks ModelBean up through CDI.current() on the first call and caches it in the field, so
    // later calls reuse that instance.
    private ModelBean modelBean() {
        if (modelBean == null) {
            modelBean = CDI.current().select(ModelBean.class).get();
        }
        return modelBean;
    }
}
