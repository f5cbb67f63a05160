/*
 * Serves the REST endpoints that list, read, create, patch and delete the relations of one plugin
 * data item inside a repository. Every handler first asks AccessBean whether the caller may use
 * the repository in the path, and returns 403 if not. The write handlers then check the body with
 * PluginDataValidator and hand the work to PluginRelationBean. They turn an
 * IllegalArgumentException into a 400 carrying its message, and any other exception into a logged
 * 500. The constructor registers the relation entity's attributes with the AbstractApiResource
 * base, but the shown handlers get their data only from the bean and its DTOs.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.persistence.metamodel.SingularAttribute;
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

import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.mt.backend.dto.MtbPluginRelationDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.PluginRelationBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.mt.backend.web.db.entities.PluginDataEntity_;
import se.pelrabex.mt.backend.web.db.entities.PluginRelationEntity;
import se.pelrabex.mt.backend.web.db.entities.PluginRelationEntity_;
import se.pelrabex.mt.backend.web.utils.PluginDataValidator;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

@Path("repositories/{repositoryId}/plugin-data/{pluginDataId}/relations")
@RolesAllowed({ "admin", "user", "application" })
public class PluginRelationResource extends AbstractApiResource<PluginRelationEntity> {
    // The relation entity's parentEntity attribute, passed to the base constructor as the parent
    // link for relations nested under a plugin data item in the path.
    private static final SingularAttribute<PluginRelationEntity, ?> parentRelationAttribute = PluginRelationEntity_.parentEntity;
    // The uuid attribute is built once and marked mandatory. The same instance goes to the base
    // constructor as the identifier and to addAttribute, so both refer to one attribute
    // definition.
    private static final ResourceSingularAttribute<PluginRelationEntity, String> uuidAttribute = AttributeFactory.create(PluginRelationEntity_.uuid)
        .withMandatory( true )
        .build();

    // Gives the per-repository yes/no answer that gates every handler before any other work is
    // done.
    @Inject
    private AccessBean accessBean;

    // Does the lookups and persistence for all five handlers. An IllegalArgumentException from its
    // create, update or delete calls is reported to the client as a 400.
    @Inject
    private PluginRelationBean pluginRelationBean;

    // Used only in the generic exception branches of the write handlers, just before a 500 is
    // returned.
    @Inject
    private Logger logger;

    // The super call must come first, with the entity class, the identifier and the parent
    // attribute. The attributes are then registered in the order uuid, relationType, position,
    // strong and target.
    public PluginRelationResource() {
        super( PluginRelationEntity.class, uuidAttribute, parentRelationAttribute );
        // Registers uuid as an exposed attribute as well as the identifier, so it appears among
        // the relation's fields like the others.
        addAttribute( uuidAttribute );
        // relationType is a plain attribute with no mandatory flag, unlike uuid.
        addAttribute( AttributeFactory.create( PluginRelationEntity_.relationType )
            .build() );

        // position is registered without options. The examples show it as a number, such as 1.
        addAttribute( AttributeFactory.create( PluginRelationEntity_.position )
            .build() );

        // strong is a boolean flag. The examples show both true and false.
        addAttribute( AttributeFactory.create( PluginRelationEntity_.strong )
            .build() );

        // the related child entity is exposed as "target", identified by its uuid
        addAttribute( AttributeFactory.create( PluginRelationEntity_.childEntity )
            .withName("target")
            .withAttributes( AttributeFactory.create( PluginDataEntity_.uuid )
                .build() )
            .build() );

    }

    // OpenAPI metadata only. The JSON example lists two relations whose target is a bare UUID
    // string, which matches the nested uuid-only target attribute built in the constructor.
    @Operation(operationId = "getPluginDataRelations", tags = "Plugin relations", summary = "Get plugin data relations", description = "Retrieves a list of relations for a specific plugin data item.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "A resource object is returned.",
                            content = @Content( array = @ArraySchema(schema = @Schema(implementation = MtbPluginRelationDto.class)), mediaType =  "application/json",
                                    examples = @ExampleObject(
                                            """
                                                    [
                                                        {
                                                            "uuid": "2866e1c3-c2fe-4c41-8084-2c763ef749aa",
                                                            "target": "f966b208-201a-4f6d-bc7e-4017b454e305",
                                                            "relationType": "test-relation",
                                                            "position": 1,
                                                            "strong": false
                                                        },
                                                        {
                                                            "uuid": "0fd06dd3-bd40-4374-8d00-b1c3c644c3a4",
                                                            "target": "c1190753-cc55-4247-b1f0-be5ad9fe86fd",
                                                            "relationType": "custom-relation",
                                                            "position": 1,
                                                            "strong": true
                                                        }
                                                    ]
                                                """) ) ),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.")})
    @GET
    @Produces( MediaType.APPLICATION_JSON )
    public Response getRelations(@Parameter(description = "The UUID of the repository.", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
                                 @Parameter(description = "The UUID of the plugin data.", schema = @Schema(type = "string", format = "uuid")) @PathParam("pluginDataId") UUID pluginDataUuid ) {
        // The access check runs before the bean is called. A caller without access gets 403 even
        // if the plugin data UUID does not exist.
        if ( !accessBean.isAllowedAccessTo( repositoryUuid ) ) {
            return ApiErrorResponse.forbidden();
        }

        // The list is returned as a JSON array with 200. If the bean returns an empty list, the
        // body is []. No exceptions are caught here, unlike in the write handlers.
        List<MtbPluginRelationDto> dtos = pluginRelationBean.getPluginRelations(repositoryUuid, pluginDataUuid);
        return Response.ok( dtos ).build();
    }

    // OpenAPI metadata for fetching a single relation. The example body has the same shape as one
    // element of the list endpoint.
    @Operation(operationId = "getPluginDataRelation", tags = "Plugin relations", summary = "Get a single relation", description = "Retrieves a specific relation by its UUID.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "A resource object is returned.",
                            content = @Content( schema = @Schema(implementation = MtbPluginRelationDto.class), mediaType =  "application/json",
                                    examples = @ExampleObject(
                                            """
                                                    {
                                                        "uuid": "2866e1c3-c2fe-4c41-8084-2c763ef749aa",
                                                        "target": "f966b208-201a-4f6d-bc7e-4017b454e305",
                                                        "relationType": "test-relation",
                                                        "position": 1,
                                                        "strong": false
                                                    }
                                                """) ) ),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.")})
    @GET
    @Path("{pluginRelationId}")
    @Produces( MediaType.APPLICATION_JSON )
    public Response getRelation(@Parameter(description = "The UUID of the repository.", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
                                @Parameter(description = "The UUID of the plugin data.", schema = @Schema(type = "string", format = "uuid")) @PathParam("pluginDataId") UUID pluginDataUuid,
                                @Parameter(description = "The UUID of the plugin relation.", schema = @Schema(type = "string", format = "uuid")) @PathParam("pluginRelationId") UUID relationUuid ) {
        // Same gate as in the list handler: repository access is checked on the repository UUID
        // alone, before the relation is looked up.
        if ( !accessBean.isAllowedAccessTo( repositoryUuid ) ) {
            return ApiErrorResponse.forbidden();
        }

        // Whatever the bean returns is wrapped in a 200. Any handling of an unknown relation UUID
        // happens inside the bean, since nothing is checked or caught here.
        MtbPluginRelationDto dto = pluginRelationBean.getPluginRelation(repositoryUuid, pluginDataUuid, relationUuid);
        return Response.ok( dto ).build();
    }

    // OpenAPI metadata for creation. The documented success code is 201, and the example shows the
    // server-assigned uuid in the returned relation.
    @Operation(operationId = "createPluginDataRelation", tags = "Plugin relations", summary = "Create a relation", description = "Creates a new relation for a specific plugin data item.",
            responses = {
                    @ApiResponse(responseCode = "201", description = "Created. Request has been successfully created",
                            content = @Content( schema = @Schema(implementation = MtbPluginRelationDto.class), mediaType =  "application/json",
                                    examples = @ExampleObject(
                                            """
                                                    {
                                                        "uuid": "299aa6b8-d730-4baf-bc8f-5890d51407dd",
                                                        "target": "c1190753-cc55-4247-b1f0-be5ad9fe86fd",
                                                        "relationType": "custom-relation",
                                                        "position": 1,
                                                        "strong": true
                                                    }
                                                """) ) ),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.")})
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces( MediaType.APPLICATION_JSON )
    public Response createRelation(@Parameter(description = "The UUID of the repository.") @PathParam("repositoryId") UUID repositoryUuid,
                                   @Parameter(description = "The UUID of the plugin data.") @PathParam("pluginDataId") UUID pluginDataUuid,
                                   MtbPluginRelationDto dto,
                                   @Context UriInfo uriInfo) {
        // Access is checked before validation. An unauthorised caller with a malformed body
        // therefore gets 403, not 400.
        if ( !accessBean.isAllowedAccessTo( repositoryUuid ) ) {
            return ApiErrorResponse.forbidden();
        }

        // Uses the create-specific rules of PluginDataValidator. When they fail, the validator's
        // own prepared response is returned and the bean is never called.
        RequestValidation validation = PluginDataValidator.validateCreatePluginRelation(dto);
        if (validation.failed())
            return validation.response();

        try {
            // The bean gets both path UUIDs plus the validated body, and returns the stored
            // relation as a DTO that includes its uuid.
            MtbPluginRelationDto createdRelation = pluginRelationBean.createPluginRelation(repositoryUuid, pluginDataUuid, dto);
            // Builds the 201 response from the created DTO and the request's UriInfo. The resource
            // id is supplied by reading getUuid from the created relation through
            // DtoUtils.idSupplier.
            return CreatedResponse.entity(createdRelation).uriInfo(uriInfo).id( DtoUtils.idSupplier(createdRelation, MtbPluginRelationDto::getUuid)).build();
        } catch (IllegalArgumentException e) {
            // The exception message goes back to the client unchanged in the 400 body. This catch
            // must stay before the Exception catch, because the reverse order would not compile.
            return ApiErrorResponse.badRequest(e.getMessage());
        } catch (Exception e) {
            // Only the exception message is logged, at severe level. The client gets a generic 500
            // with no details.
            logger.severe("Error creating plugin relation: " + e.getMessage());
            return ApiErrorResponse.internalServerError();
        }
    }

    // OpenAPI metadata for PATCH. The example body carries only position, which shows that a
    // partial DTO is accepted as input.
    @Operation(operationId = "updatePluginDataRelation", tags = "Plugin relations", summary = "Update a relation", description = "Updates an existing relation for a specific plugin data item.",
            requestBody = @RequestBody(description = "The relation data to update.",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON, examples = @ExampleObject(
                            name = "Default",
                            value = """
                                {
                                   "position" : 2
                                }
                            """))),
            responses = {
                    @ApiResponse(responseCode = "200", description = "No Content. Server successfully processed the request but returned no content."),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.")})
    @PATCH
    @Path("{pluginRelationId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateRelation(@Parameter(description = "The UUID of the repository.", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
                                   @Parameter(description = "The UUID of the plugin data.", schema = @Schema(type = "string", format = "uuid")) @PathParam("pluginDataId") UUID pluginDataUuid,
                                   @Parameter(description = "The UUID of the plugin relation.", schema = @Schema(type = "string", format = "uuid")) @PathParam("pluginRelationId") UUID relationUuid,
                                   MtbPluginRelationDto dto) {
        // The access check comes first here too, before the update-specific validation and before
        // the relation is looked up.
        if ( !accessBean.isAllowedAccessTo( repositoryUuid ) ) {
            return ApiErrorResponse.forbidden();
        }

        // Uses validateUpdatePluginRelation rather than the create rules, so a body that is valid
        // for update need not be valid for create.
        RequestValidation validation = PluginDataValidator.validateUpdatePluginRelation(dto);
        if (validation.failed())
            return validation.response();

        try {
            // The bean applies the changes to the relation found by the three UUIDs. It returns
            // nothing, so the response carries no body.
            pluginRelationBean.updatePluginRelation(repositoryUuid, pluginDataUuid, relationUuid, dto);
            return Response.ok().build();
        } catch (IllegalArgumentException e) {
            // As in create, an IllegalArgumentException from the bean becomes a 400 whose message
            // is the exception text.
            return ApiErrorResponse.badRequest(e.getMessage());
        } catch (Exception e) {
            // Any other failure is logged by its message only and answered with a generic 500.
            logger.severe("Error updating plugin relation: " + e.getMessage());
            return ApiErrorResponse.internalServerError();
        }
    }

    // OpenAPI metadata for deletion. Success is documented as 204 with no content.
    @Operation(operationId = "deletePluginDataRelation", tags = "Plugin relations", summary = "Delete a relation",
            responses = {
                    @ApiResponse(responseCode = "204", description = "No Content. Server successfully processed the request but returned no content."),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.")})
    @DELETE
    @Path("{pluginRelationId}")
    public Response deleteRelation(@Parameter(description = "The UUID of the repository.", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
                                   @Parameter(description = "The UUID of the plugin data.", schema = @Schema(type = "string", format = "uuid")) @PathParam("pluginDataId") UUID pluginDataUuid,
                                   @Parameter(description = "The UUID of the plugin relation.", schema = @Schema(type = "string", format = "uuid")) @PathParam("pluginRelationId") UUID relationUuid) {
        // The repository access check happens before any attempt to find or remove the relation.
        if ( !accessBean.isAllowedAccessTo( repositoryUuid ) ) {
            return ApiErrorResponse.forbidden();
        }

        try {
            // The bean removes the relation identified by the repository, plugin data and relation
            // UUIDs together.
            pluginRelationBean.deleteRelation(repositoryUuid, pluginDataUuid, relationUuid);
            // Deletion returns 204 with no entity, unlike update, which returns 200.
            return Response.noContent().build();
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised during deletion is sent back as a 400 with its
            // message.
            return ApiErrorResponse.badRequest(e.getMessage());
        } catch (Exception e) {
            // Unexpected failures are logged by message and reported as a 500 with no details.
            logger.severe("Error deleting plugin relation: " + e.getMessage());
            return ApiErrorResponse.internalServerError();
        }
    }
}
