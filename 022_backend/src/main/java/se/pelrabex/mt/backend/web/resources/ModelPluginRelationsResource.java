/*
 * Serves REST endpoints that list, read, create, patch and delete the relations held by one plugin
 * data item of a model in a repository. Each handler takes the repository, model and plugin data
 * UUIDs from the path, plus the relation UUID on single-item routes, and passes them to the
 * injected PluginRelationBean, which returns DTOs or a page of them. The constructor registers the
 * relation entity's attributes with the generic superclass. The three writing handlers first ask
 * AccessBean about the repository, then create and update validate the body through
 * PluginDataValidator, and only then is the bean called. The Swagger annotations only shape the
 * generated OpenAPI description.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.persistence.metamodel.SingularAttribute;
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
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.ResourceAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.mt.backend.dto.MtbPluginRelationDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.PluginRelationBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.mt.backend.web.db.entities.PluginDataEntity;
import se.pelrabex.mt.backend.web.db.entities.PluginDataEntity_;
import se.pelrabex.mt.backend.web.db.entities.PluginRelationEntity;
import se.pelrabex.mt.backend.web.db.entities.PluginRelationEntity_;
import se.pelrabex.mt.backend.web.utils.PluginDataValidator;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.PageDto;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Only callers in one of the three listed roles reach any handler here. The writing handlers add a
 * per-repository AccessBean check on top of this role gate.
 */
@RolesAllowed({"admin", "user", "application"})
@Path("repositories/{repositoryId}/models/{modelId}/plugin-data/{pluginDataId}/relations")
public class ModelPluginRelationsResource extends AbstractApiResource<PluginRelationEntity> {

    // JPA metamodel link from a relation to the plugin data entity that owns it. It is handed to
    // the superclass as the parent attribute, so relations are tied to their owning plugin data
    // rather than handled on their own.
    private static final SingularAttribute<PluginRelationEntity, PluginDataEntity> parentRelationAttribute = PluginRelationEntity_.parentEntity;
    // Built once and shared by every instance because it is static. The same object is passed to
    // the superclass as the identifying attribute and is also added to the exposed attribute list
    // in the constructor, so both uses refer to the one mandatory uuid definition.
    private static final ResourceSingularAttribute<PluginRelationEntity, String> uuidAttribute = AttributeFactory.create(
            PluginRelationEntity_.uuid).withMandatory(Boolean.TRUE).build();

    // Does the work for every endpoint. Each handler passes it the path UUIDs, and the request DTO
    // where there is one, and turns its result into the HTTP response.
    @Inject
    private PluginRelationBean pluginRelationBean;

    // Answers, per repository UUID, whether the current caller may change it. Only the POST, PATCH
    // and DELETE handlers consult it.
    @Inject
    private AccessBean accessBean;

    // Registration order here is the order the superclass receives the attributes. Changing the
    // set changes which relation fields the generic machinery knows about.
    public ModelPluginRelationsResource() {
        // Gives the superclass the entity type, the identifying attribute and the parent link
        // before any attribute is added, since addAttribute is a method inherited from it.
        super(PluginRelationEntity.class, uuidAttribute, parentRelationAttribute);
        this.addAttribute(uuidAttribute);
        this.addAttribute(AttributeFactory.create(PluginRelationEntity_.relationType).build());
        // The related plugin data entity is not exposed whole. Only its uuid is registered, as a
        // nested attribute renamed to "target", which matches the "target" field in the documented
        // JSON examples. Renaming it here would break clients that send or read "target".
        this.addAttribute(AttributeFactory.create(PluginRelationEntity_.childEntity).withAttributes(new ResourceAttribute[]{
                AttributeFactory.create(PluginDataEntity_.uuid).withName("target").build()}).build());
        this.addAttribute(AttributeFactory.create(PluginRelationEntity_.strong).build());
        this.addAttribute(AttributeFactory.create(PluginRelationEntity_.position).build());
    }

    // The four list query parameters are marked hidden, so they are left out of the generated
    // OpenAPI description. The @BeanParam below still binds whatever ResourceListParameters
    // declares, so hiding them here changes only the docs, not what the endpoint accepts.
    @Operation(parameters = {
            @Parameter(name = "sortBy", in = ParameterIn.QUERY, hidden = true),
            @Parameter(name = "ascending", in = ParameterIn.QUERY, hidden = true),
            @Parameter(name = "filter", in = ParameterIn.QUERY, hidden = true),
            @Parameter(name = "filterFields", in = ParameterIn.QUERY, hidden = true)
    }, operationId = "getModelPluginRelations", tags = {"Plugin relations"}, summary = "List plugin relations", description =
            "Retrieve a paginated list of plugin relations for a repository for a model",
            responses = {
                    @ApiResponse(responseCode = "200", description = "A list of resource objects is returned.",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "#/components/schemas/MtbPluginRelationDtoPage"),
                                    examples = @ExampleObject(
                                            """
                                            {
                                                "startAt": 0,
                                                "maxResults": 10,
                                                "total": 1,
                                                "data": [
                                                    {
                                                        "uuid": "2866e1c3-c2fe-4c41-8084-2c763ef749aa",
                                                        "target": "f966b208-201a-4f6d-bc7e-4017b454e305",
                                                        "relationType": "test-relation",
                                                        "position": 1,
                                                        "strong": false
                                                    }
                                                ]
                                            }
                                            """
                                    ))),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleCorp Support if you are using a hosted service.")
            }

    )
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPluginRelations(
            @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The UUID of the model.", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid,
            @Parameter(description = "The UUID of the plugin data.", example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34", schema = @Schema(type = "string", format = "uuid")) @PathParam("pluginDataId") UUID pluginDataUuid,
            @BeanParam ResourceListParameters listParameters) {
        // The bean receives the path UUIDs and the list parameters unchanged and returns a
        // finished page. This handler adds no checks of its own beyond the class-level role gate.
        final PageDto<MtbPluginRelationDto> page = pluginRelationBean.getModelPluginRelations(repositoryUuid, modelUuid, pluginDataUuid,
                listParameters);
        // Wraps the page in a 200 response. The page carries startAt, maxResults, total and data,
        // as in the documented example.
        return Response.ok(page).build();
    }

    // The documented response for one relation lists uuid, target, relationType, position and
    // strong. These are the names registered in the constructor, with target standing for the
    // related plugin data's uuid.
    @Operation(operationId = "getModelPluginRelation", tags = {"Plugin relations"}, summary = "Get a plugin relation",
            description =
                    "Retrieve a specific plugin relation for a model in a repository",
            responses = {
                    @ApiResponse(responseCode = "200", description = "A resource object is returned.",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = MtbPluginRelationDto.class),
                                    examples = @ExampleObject(
                                            """
                                                    {
                                                        "uuid": "2866e1c3-c2fe-4c41-8084-2c763ef749aa",
                                                        "target": "f966b208-201a-4f6d-bc7e-4017b454e305",
                                                        "relationType": "test-relation",
                                                        "position": 1,
                                                        "strong": false
                                                    }
                                            """)
                            )),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleCorp Support if you are using a hosted service.")
            }
    )
    @GET
    @Path("{pluginRelationId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPluginRelation(
            @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The UUID of the model.", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid,
            @Parameter(description = "The UUID of the plugin data.", example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34", schema = @Schema(type = "string", format = "uuid")) @PathParam("pluginDataId") UUID pluginDataUuid,
            @Parameter(description = "The UUID of the plugin relation.", example = "fc9777a5-6b09-494b-a113-ebbea6a72d9a", schema = @Schema(type = "string", format = "uuid")) @PathParam("pluginRelationId") UUID pluginRelationUuid) {
        // The bean gets all four UUIDs, so the relation is looked up within the given repository,
        // model and plugin data. This handler does no access or validation step before the call.
        final MtbPluginRelationDto dto = pluginRelationBean.getModelPluginRelation(repositoryUuid, modelUuid, pluginDataUuid,
                pluginRelationUuid);
        // Returns the DTO with status 200. Nothing here handles a missing relation, so a not-found
        // result depends entirely on the bean.
        return Response.ok(dto).build();
    }

    // The documented request body carries no uuid. The new relation's uuid shows up only in the
    // 201 response example, so clients should not expect to choose it.
    @Operation(operationId = "createModelPluginRelation", tags = {"Plugin relations"}, summary = "Create plugin relation for a model",
            description =
                    "Create a specific plugin relation for a model in a repository",
            requestBody = @RequestBody(required = true, description = "MtbPluginRelationDto",
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbPluginRelationDto.class),
                            examples = @ExampleObject(name = "Default",
                                    value =
                                            """
                                                {
                                                    "target": "c1190753-cc55-4247-b1f0-be5ad9fe86fd",
                                                    "relationType": "custom-relation-01",
                                                    "position": 1,
                                                    "strong": true
                                                }
                                            """
                            ))),
            responses = {
                    @ApiResponse(responseCode = "201", description = "Created. Request has been successfully created",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = MtbPluginRelationDto.class),
                                    examples = @ExampleObject(
                                            """
                                                    {
                                                        "uuid": "bea544e9-38af-4c4a-8827-331fdc505a65",
                                                        "target": "c1190753-cc55-4247-b1f0-be5ad9fe86fd",
                                                        "relationType": "custom-relation-01",
                                                        "position": 1,
                                                        "strong": true
                                                    }
                                            """)
                            )),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleCorp Support if you are using a hosted service.")
            }
    )
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response createModelPluginRelation(MtbPluginRelationDto dto,
                                              @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
                                              @Parameter(description = "The UUID of the model.", example = "6ceb4f10-ff66-46ab-9d69-22b81ef169e0", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid,
                                              @Parameter(description = "The UUID of the plugin data.", example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34", schema = @Schema(type = "string", format = "uuid")) @PathParam("pluginDataId") UUID pluginDataUuid,
                                              @Context UriInfo uriInfo) {
        // The access check comes first, before the body is validated. A caller without access to
        // the repository therefore always gets 403, even when the body is malformed, and never
        // sees validation details.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }
        // Create validation is separate from update validation. For example, the create example
        // sends target, relationType, position and strong, while the update example sends only
        // position. Which fields are required is decided inside PluginDataValidator.
        final RequestValidation validation = PluginDataValidator.validateCreatePluginRelation(dto);
        // When validation fails, the validator supplies the ready-made error response, and the
        // bean is never called. This means an invalid request cannot create a relation.
        if (validation.failed()) {
            return validation.response();
        }
        // The bean call happens only after both checks pass. The DTO it returns, not the request
        // DTO, is used to build the response, so server-assigned values such as the uuid reach the
        // client.
        final MtbPluginRelationDto responseDto = pluginRelationBean.createModelPluginDataRelation(repositoryUuid,
                modelUuid,
                pluginDataUuid, dto);
        // Builds the created response from the returned DTO, the request's URI info and a supplier
        // of the new relation's uuid taken through getUuid. This matches the documented 201
        // response carrying the full relation.
        return CreatedResponse.entity(responseDto).uriInfo(uriInfo).id(DtoUtils.idSupplier(responseDto, MtbPluginRelationDto::getUuid)).build();
    }

    // The update example sends only position. This handler passes the body through as given, so
    // how fields left out are treated is decided by the validator and the bean.
    @Operation(operationId = "updateModelPluginRelation", tags = {"Plugin relations"}, summary = "Update plugin relation for a model",
            description =
                    "Update a specific plugin relation for a model in a repository",
            requestBody = @RequestBody(required = true, description = "MtbPluginRelationDto",
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbPluginRelationDto.class),
                            examples = @ExampleObject(name = "Default",
                                    value =
                                            """
                                            {
                                                "position" : 2
                                            }
                                            """
                            ))),
            responses = {
                    @ApiResponse(responseCode = "200", description = "A resource object is returned."),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleCorp Support if you are using a hosted service.")
            })
    @PATCH
    @Path("{pluginRelationId}")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response updateModelPluginRelation(MtbPluginRelationDto dto,
                                              @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
                                              @Parameter(description = "The UUID of the model.", example = "6ceb4f10-ff66-46ab-9d69-22b81ef169e0", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid,
                                              @Parameter(description = "The UUID of the plugin data.", example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34", schema = @Schema(type = "string", format = "uuid")) @PathParam("pluginDataId") UUID pluginDataUuid,
                                              @Parameter(description = "The UUID of the plugin relation.", example = "fc9777a5-6b09-494b-a113-ebbea6a72d9a", schema = @Schema(type = "string", format = "uuid")) @PathParam("pluginRelationId") UUID pluginRelationUuid) {
        // Checked in the same order as create: repository access first, then body validation, so
        // an unauthorized caller is refused before the body is looked at.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }
        // Uses the update-specific validator rather than the create one, so a partial body such as
        // {"position": 2} can pass here even though it would not be enough to create a relation.
        final RequestValidation validation = PluginDataValidator.validateUpdatePluginRelation(dto);
        if (validation.failed()) {
            return validation.response();
        }
        // Unlike create, the bean's result, if any, is not used. The relation is addressed by all
        // four path UUIDs, and the DTO carries only the changes.
        pluginRelationBean.updateModelPluginRelation(repositoryUuid,
                modelUuid,
                pluginDataUuid,
                pluginRelationUuid,
                dto);
        // Replies 200 with no entity body, so a client that needs the updated state must GET the
        // relation again.
        return Response.ok().build();
    }

    // DELETE takes no request body, so this endpoint has no validation step. The only guards are
    // the role gate and the repository access check.
    @Operation(operationId = "deleteModelPluginRelation", tags = {"Plugin relations"}, summary = "Delete plugin relation for a model",
            description =
                    "Delete a specific plugin relation for a model in a repository",
            responses = {
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleCorp Support if you are using a hosted service.")
            })
    @DELETE
    @Path("{pluginRelationId}")
    public Response deleteModelPluginRelation(
            @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The UUID of the model.", example = "6ceb4f10-ff66-46ab-9d69-22b81ef169e0", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid,
            @Parameter(description = "The UUID of the plugin data.", example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34", schema = @Schema(type = "string", format = "uuid")) @PathParam("pluginDataId") UUID pluginDataUuid,
            @Parameter(description = "The UUID of the plugin relation.", example = "fc9777a5-6b09-494b-a113-ebbea6a72d9a", schema = @Schema(type = "string", format = "uuid")) @PathParam("pluginRelationId") UUID pluginRelationUuid) {
        // The access check is the only gate before deletion, and it runs before the bean is
        // touched, so a forbidden caller changes nothing.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }
        // The relation is identified by the full chain of repository, model, plugin data and
        // relation UUIDs. Whatever the bean does when that relation does not exist decides what
        // the client sees.
        pluginRelationBean.deleteModelPluginRelation(repositoryUuid,
                modelUuid,
                pluginDataUuid,
                pluginRelationUuid);
        // Replies 204 No Content with an empty body once the bean returns without error.
        return Response.status(Response.Status.NO_CONTENT).build();
    }
}
