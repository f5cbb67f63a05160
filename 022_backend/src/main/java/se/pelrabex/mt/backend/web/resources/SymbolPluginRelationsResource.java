/*
 * Exposes REST endpoints under a repository, a symbol and one of its plugin-data entries to list,
 * read, create, update and delete the relations that link that plugin data to a target. Each
 * handler takes the three parent UUIDs from the path, plus the relation UUID for single-item
 * calls, and passes them to the injected PluginRelationBean, which returns DTOs or a page of them.
 * The write handlers first ask AccessBean whether the caller may use the repository. Create and
 * update then run PluginDataValidator on the body, and only after that call the bean. The
 * constructor registers the relation's exposed attributes with the AbstractApiResource base class,
 * and the handlers keep no request state in fields.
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

@Path("repositories/{repositoryId}/symbols/{symbolId}/plugin-data/{pluginDataId}/relations")
@RolesAllowed({"admin", "user", "application"})
public class SymbolPluginRelationsResource extends AbstractApiResource<PluginRelationEntity> {
    // JPA metamodel attribute from a relation to its owning plugin-data entity; it is given to the
    // base class constructor as the parent link and is not registered as an exposed attribute.
    private static final SingularAttribute<PluginRelationEntity, PluginDataEntity> parentRelationAttribute = PluginRelationEntity_.parentEntity;
    // The relation's uuid, built as mandatory; the same instance is passed to the base class as
    // the identifying attribute and is also registered in the constructor, so both roles share one
    // definition.
    private static final ResourceSingularAttribute<PluginRelationEntity, String> uuidAttribute = AttributeFactory.create(PluginRelationEntity_.uuid).withMandatory(true).build();

    // Container-injected bean that every handler calls for the lookup, create, update or delete;
    // the handlers only turn its results into HTTP responses.
    @Inject
    private PluginRelationBean pluginRelationBean;
    // Used only by the three write handlers to decide whether the caller may act on the given
    // repository.
    @Inject
    private AccessBean accessBean;

    // Registration happens in the constructor, so every instance the container creates rebuilds
    // the same attribute set; the registered names match the fields shown in the documented
    // example objects.
    public SymbolPluginRelationsResource() {
        // The base class needs the entity type, the identifying attribute and the link to the
        // parent plugin data before any attribute is added, which is why super is called with the
        // two static fields.
        super(PluginRelationEntity.class, uuidAttribute, parentRelationAttribute);
        // Registers the mandatory uuid so it is part of the exposed attribute set, not only the
        // identifier handed to the base class.
        addAttribute(uuidAttribute);
        addAttribute(AttributeFactory.create(PluginRelationEntity_.relationType).build());
        // The child entity is not exposed whole; only its uuid is nested under it and renamed to
        // "target", which is the field name that appears in the request and response examples.
        addAttribute(AttributeFactory.create(PluginRelationEntity_.childEntity)
                .withAttributes(new ResourceAttribute[]{AttributeFactory.create(PluginDataEntity_.uuid).withName("target").build()}).build());
        // strong and position are registered with default settings, without the mandatory flag
        // given to uuid.
        addAttribute(AttributeFactory.create(PluginRelationEntity_.strong).build());
        addAttribute(AttributeFactory.create(PluginRelationEntity_.position).build());
    }


    // Lists the relations of one plugin-data entry as a page. Paging, sorting and filtering come
    // from ResourceListParameters; the sortBy, ascending, filter and filterFields query parameters
    // are marked hidden, so they are left out of the generated OpenAPI description even though the
    // bean parameter may still read them. Path values that are not valid UUIDs fail JAX-RS
    // conversion and are answered with 404 before this method runs.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getSymbolPluginRelations", tags = {"Plugin relations"},
            summary = "List plugin relations",
            description = "Retrieve a paginated list of plugin relations for a repository for a symbol",
            parameters = {
                    @Parameter(name = "sortBy", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "ascending", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "filter", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "filterFields", in = ParameterIn.QUERY, hidden = true),
            },
            responses = {
                    @ApiResponse(responseCode = "200", description = "A list of resource objects is returned.",
                            content = @Content(
                                    schema = @Schema(ref = "#/components/schemas/MtbPluginRelationDtoPage"),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject("""
                                            {
                                                "startAt": 0,
                                                "maxResults": 10,
                                                "total": 1,
                                                "data": [
                                                    {
                                                        "uuid": "e446970d-d5e5-40cf-b328-ffff3feb6be5",
                                                        "target": "4691ac77-96d8-454c-a80e-c63f733e6cf1",
                                                        "relationType": "custom-relation",
                                                        "position": 1,
                                                        "strong": true
                                                    }
                                                ]
                                            }
                                            """)
                            )),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.")}
    )
    public Response getPluginRelations(
            @PathParam("repositoryId") @Parameter(
                    description = "The UUID of the repository.",
                    schema = @Schema(type = "string", format = "uuid"),
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df") UUID repositoryUuid,
            @PathParam("symbolId") @Parameter(
                    description = "The UUID of the symbol.",
                    schema = @Schema(type = "string", format = "uuid")) UUID symbolUuid,
            @PathParam("pluginDataId") @Parameter(
                    description = "The UUID of the plugin data.",
                    schema = @Schema(type = "string", format = "uuid"),
                    example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34") UUID pluginDataUuid,
            @BeanParam ResourceListParameters listParameters) {
        // The bean receives the list parameters unchanged and returns the page, which carries
        // startAt, maxResults, total and data as in the example response.
        PageDto<MtbPluginRelationDto> page = pluginRelationBean.getSymbolPluginRelations(repositoryUuid, symbolUuid, pluginDataUuid, listParameters);
        // The page DTO is serialized as the body with status 200; no extra headers are set.
        return Response.ok(page)
                .build();
    }

    // Returns one relation, addressed by its own UUID under the same three parent path segments.
    // Resolving the four UUIDs, and any error for an unknown one, is left to the bean.
    @GET
    @Path("{pluginRelationId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getSymbolPluginRelation",
            tags = {"Plugin relations"},
            summary = "Get a plugin relation",
            description = "Retrieve a specific plugin relation for a symbol in a repository",
            responses = {
                    @ApiResponse(responseCode = "200", description = "A resource object is returned.", content = @Content(
                            schema = @Schema(implementation = MtbPluginRelationDto.class),
                            mediaType = MediaType.APPLICATION_JSON,
                            examples = @ExampleObject("""
                                       {
                                           "uuid": "e446970d-d5e5-40cf-b328-ffff3feb6be5",
                                           "target": "4691ac77-96d8-454c-a80e-c63f733e6cf1",
                                           "relationType": "Custom relation ",
                                           "position": 1,
                                           "strong": true
                                       }
                                    """)
                    )),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.")
            }
    )
    public Response getPluginRelation(@PathParam("repositoryId") @Parameter(
            description = "The UUID of the repository.",
            schema = @Schema(type = "string", format = "uuid"),
            example = "5bda3e9f-ff66-45df-8c58-33a70df059df") UUID repositoryUuid,
                                      @PathParam("symbolId") @Parameter(
                                              description = "The UUID of the symbol.",
                                              schema = @Schema(type = "string", format = "uuid")) UUID symbolUuid,
                                      @PathParam("pluginDataId") @Parameter(
                                              description = "The UUID of the plugin data.",
                                              schema = @Schema(type = "string", format = "uuid"),
                                              example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34") UUID pluginDataUuid,
                                      @PathParam("pluginRelationId") @Parameter(
                                              description = "The UUID of the plugin relation.",
                                              schema = @Schema(type = "string", format = "uuid"),
                                              example = "fc9777a5-6b09-494b-a113-ebbea6a72d9a") UUID pluginRelationUuid) {
        // All four identifiers go to the bean in path order, repository first and relation last.
        MtbPluginRelationDto dto = pluginRelationBean.getSymbolPluginRelation(repositoryUuid, symbolUuid, pluginDataUuid, pluginRelationUuid);
        // The returned DTO is written as the body with status 200.
        return Response.ok(dto)
                .build();
    }

    // Creates a relation from a JSON body carrying relationType, target, strong and position; the
    // request example has no uuid, and the new uuid is read from the DTO the bean returns. The
    // steps run in a fixed order: repository access check, body validation, creation, then the 201
    // response.
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(operationId = "createSymbolPluginRelation", tags = {"Plugin relations"},
            summary = "Create plugin relation for a symbol",
            description = "Create a specific plugin relation for a symbol in a repository",
            responses = {
                    @ApiResponse(responseCode = "201", description = "Created. Request has been successfully created", content = @Content(
                            schema = @Schema(implementation = MtbPluginRelationDto.class),
                            mediaType = MediaType.APPLICATION_JSON,
                            examples = @ExampleObject("""
                                       {
                                           "uuid": "e446970d-d5e5-40cf-b328-ffff3feb6be5",
                                           "target": "4691ac77-96d8-454c-a80e-c63f733e6cf1",
                                           "relationType": "Custom relation ",
                                           "position": 1,
                                           "strong": true
                                       }
                                    """)
                    )),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.")}
    )
    public Response createSymbolPluginRelation(@RequestBody(required = true, description = "MtbPluginRelationDto", content = @Content(
            mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MtbPluginRelationDto.class), examples = @ExampleObject("""
            {
              "relationType": "relation type",
              "target": "60816c18-d629-4f5b-8b52-e43aca2594b5",
              "strong": true,
              "position": 1
            }
            """))) MtbPluginRelationDto dto,
                                               @PathParam("repositoryId") @Parameter(
                                                       description = "The UUID of the repository.",
                                                       schema = @Schema(type = "string", format = "uuid"),
                                                       example = "5bda3e9f-ff66-45df-8c58-33a70df059df") UUID repositoryUuid,
                                               @PathParam("symbolId") @Parameter(
                                                       description = "The UUID of the symbol.",
                                                       schema = @Schema(type = "string", format = "uuid"),
                                                       example = "674820b3-3317-4786-86f4-f8a8ea660a1a") UUID symbolUuid,
                                               @PathParam("pluginDataId") @Parameter(
                                                       description = "The UUID of the plugin data.",
                                                       schema = @Schema(type = "string", format = "uuid"),
                                                       example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34") UUID pluginDataUuid,
                                               @Context UriInfo uriInfo) {
        // Access is checked before the body is validated, so a caller without access to the
        // repository gets 403 even for an invalid body and never sees validation details.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            // ApiErrorResponse builds the 403 response, and returning it here means neither the
            // validator nor the bean runs.
            return ApiErrorResponse.forbidden();
        }
        // Validation sees only the DTO; the path UUIDs are not passed to the validator, so it
        // cannot check the body against the repository, symbol or plugin data.
        RequestValidation validation = PluginDataValidator.validateCreatePluginRelation(dto);
        // A failed validation returns the response built by RequestValidation itself, and the bean
        // is never called, so this method writes nothing.
        if (validation.failed()) {
            return validation.response();
        }

        // The bean returns the stored relation as a DTO, which is both the response body and the
        // source of its identifier.
        MtbPluginRelationDto responseDto = pluginRelationBean.createSymbolPluginDataRelation(repositoryUuid, symbolUuid, pluginDataUuid, dto);
        // CreatedResponse gets the created DTO, the request UriInfo and a supplier for the
        // relation's uuid taken from that DTO through getUuid; the documented result is status 201
        // with the DTO as body.
        return CreatedResponse.entity(responseDto)
                .uriInfo(uriInfo)
                .id(DtoUtils.idSupplier(responseDto, MtbPluginRelationDto::getUuid))
                .build();
    }

    // Partial update of one relation; the body may carry only the fields to change, as in the
    // example that sends just position. The request body is documented inside @Operation because
    // the dto parameter has no annotation, and JAX-RS binds an unannotated parameter as the
    // request entity.
    @PATCH
    @Path("{pluginRelationId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(operationId = "updateSymbolPluginRelation", tags = {"Plugin relations"},
            summary = "Update plugin relation for a symbol",
            description = "Update a specific plugin relation for a symbol in a repository",
            requestBody = @RequestBody(required = true, description = "MtbPluginRelationDto", content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = MtbPluginRelationDto.class),
                    examples = @ExampleObject(name = "Default", value = """
                                    {
                                        "position": 1
                                    }
                            """))),
            responses = {
                    @ApiResponse(responseCode = "200", description = "A resource object is returned."),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.")
            })
    public Response updateSymbolPluginRelation(MtbPluginRelationDto dto,
                                               @PathParam("repositoryId") @Parameter(
                                                       description = "The UUID of the repository.",
                                                       schema = @Schema(type = "string", format = "uuid"),
                                                       example = "5bda3e9f-ff66-45df-8c58-33a70df059df") UUID repositoryUuid,
                                               @PathParam("symbolId") @Parameter(
                                                       description = "The UUID of the symbol.",
                                                       example = "674820b3-3317-4786-86f4-f8a8ea660a1a",
                                                       schema = @Schema(type = "string", format = "uuid")) UUID symbolUuid,
                                               @PathParam("pluginDataId") @Parameter(
                                                       description = "The UUID of the plugin data.",
                                                       schema = @Schema(type = "string", format = "uuid"),
                                                       example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34") UUID pluginDataUuid,
                                               @PathParam("pluginRelationId") @Parameter(
                                                       description = "The UUID of the plugin relation.",
                                                       schema = @Schema(type = "string", format = "uuid"),
                                                       example = "fc9777a5-6b09-494b-a113-ebbea6a72d9a") UUID pluginRelationUuid) {
        // Same ordering as create: the access check comes first, so a forbidden caller never
        // reaches validation or the bean.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }
        // Update uses its own validator method instead of the create one, so the two sets of rules
        // can be changed independently.
        RequestValidation validation = PluginDataValidator.validateUpdatePluginRelation(dto);
        // On failure the validator's response is returned and the bean is not called, so the
        // stored relation stays as it was.
        if (validation.failed()) {
            return validation.response();
        }

        // The bean gets the relation UUID before the DTO; its return value, if any, is not used.
        pluginRelationBean.updateSymbolPluginRelation(repositoryUuid, symbolUuid, pluginDataUuid, pluginRelationUuid, dto);
        // Success is an empty 200 response; a client that needs the new state must read it back
        // with the single-relation GET.
        return Response.ok()
                .build();
    }

    // Deletes one relation after the repository access check; there is no body and no validation
    // step.
    @DELETE
    @Path("{pluginRelationId}")
    @Operation(operationId = "deleteSymbolPluginRelation", tags = {"Plugin relations"},
            summary = "Delete plugin relation for a symbol",
            description = "Delete a specific plugin relation for a symbol in a repository",
            responses = {
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.")
            })
    public Response deleteSymbolPluginRelation(@PathParam("repositoryId") @Parameter(
            description = "The UUID of the repository.",
            schema = @Schema(type = "string", format = "uuid"),
            example = "5bda3e9f-ff66-45df-8c58-33a70df059df") UUID repositoryUuid,
                                               @PathParam("symbolId") @Parameter(
                                                       description = "The UUID of the symbol.",
                                                       example = "674820b3-3317-4786-86f4-f8a8ea660a1a",
                                                       schema = @Schema(type = "string", format = "uuid")) UUID symbolUuid,
                                               @PathParam("pluginDataId") @Parameter(
                                                       description = "The UUID of the plugin data.",
                                                       example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34",
                                                       schema = @Schema(type = "string", format = "uuid")) UUID pluginDataUuid,
                                               @PathParam("pluginRelationId") @Parameter(
                                                       description = "The UUID of the plugin relation.",
                                                       example = "fc9777a5-6b09-494b-a113-ebbea6a72d9a",
                                                       schema = @Schema(type = "string", format = "uuid")) UUID pluginRelationUuid) {
        // Without repository access the method returns 403 before the bean is called, so nothing
        // is removed.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }
        // Whether the relation exists under the given repository, symbol and plugin data is
        // resolved in the bean; this method adds no check of its own.
        pluginRelationBean.deleteSymbolPluginRelation(repositoryUuid, symbolUuid, pluginDataUuid, pluginRelationUuid);

        // Success is answered with 204 No Content and an empty body.
        return Response.status(Response.Status.NO_CONTENT)
                .build();
    }
}
