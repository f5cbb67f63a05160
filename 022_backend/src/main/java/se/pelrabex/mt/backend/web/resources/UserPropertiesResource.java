/*
 * Serves the properties stored under one user through the path
 * users/{userId}/properties/{providerId}: a paged list, and get, create, partial update and delete
 * of a single key. The list goes to the generic QueryBean, which works from the attributes and
 * projection the constructor registers with the framework base class. The four single-key methods
 * hand their path values straight to UserBean. Only the list method checks who is calling. The
 * single-key methods each turn the cause of an EJBException into an HTTP status through
 * ApiErrorResponse, and any other exception into 500. Each of them logs only the exception
 * message.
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
import jakarta.ejb.EJBException;
import jakarta.inject.Inject;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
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

import java.util.UUID;
import java.util.logging.Logger;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbPropertiesDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.UserBean;
import se.pelrabex.mt.backend.web.db.entities.UserPropertiesEntity;
import se.pelrabex.mt.backend.web.db.entities.UserPropertiesEntity_;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

@ApiNode("properties")
@Path("users/{userId}/properties/{providerId}")
@RolesAllowed({"admin", "user", "application"})
public final class UserPropertiesResource extends AbstractApiResource<UserPropertiesEntity> {

    // Ties each property row to its owning user entity. It is passed to the base constructor as
    // the relation to the parent node, so list queries are scoped by the user segment of the path.
    private static final SingularAttribute<UserPropertiesEntity, ?> parentRelationAttribute = UserPropertiesEntity_.userEntity;

    // The key is the identifying attribute: it is passed to the base constructor as the id and is
    // marked mandatory. The same instance is also registered as a readable attribute in the
    // constructor.
    private static final ResourceSingularAttribute<UserPropertiesEntity, String> keyAttribute = AttributeFactory.create(
                    UserPropertiesEntity_.key)
            .withMandatory(true)
            .build();
    // Per-request security data injected through @Context. It is used only by the list method,
    // which forwards it and httpRequest to QueryBean.
    @Context
    private SecurityContext securityContext;

    @Inject
    private HttpServletRequest httpRequest;

    @Inject
    private QueryBean queryBean;

    @Inject
    private UserBean userBean;

    // Supplies the caller's user id and admin flag for the access check in the list method.
    @Inject
    private AccessBean accessBean;

    @Inject
    private Logger logger;

    // Registers two readable attributes, key and value, with the base class. The SIMPLE projection
    // returns just those two fields, as in the list example. The super call has to come first, so
    // the entity class, id attribute and parent relation are set before any attribute is added.
    public UserPropertiesResource() {
        super(UserPropertiesEntity.class, keyAttribute, parentRelationAttribute);
        addAttribute(keyAttribute);
        addAttribute(AttributeFactory.create(UserPropertiesEntity_.value).build());

        addProjection(Projection.SIMPLE, UserPropertiesEntity_.key, UserPropertiesEntity_.value);
    }

    // Lists the user's properties as a page with startAt, maxResults, total and data. Projection,
    // field selection, paging, sorting and filtering all come from the two @BeanParam groups and
    // are passed to QueryBean unchanged.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getUserProperty",
            tags = {"Users"},
            summary = "List properties for a user",
            description = "Retrieve the user's properties. The provider path segment is required, but this list operation currently does not filter by provider.",
            parameters = {
                    @Parameter(
                            name = "providerId",
                            in = ParameterIn.PATH,
                            required = true,
                            description = "Required provider segment. The list currently does not filter by this value.",
                            example = "mt-server",
                            schema = @Schema(type = "string")
                    )
            },
            responses = {
                    @ApiResponse(responseCode = "200",
                    description = "A list of resource objects is returned.",
                    content = @Content(schema = @Schema(ref = "#/components/schemas/PropertyPage"),
                            mediaType = MediaType.APPLICATION_JSON,
                            examples = {
                                    @ExampleObject("""
                                            {
                                                "startAt": 0,
                                                "maxResults": 10,
                                                "total": 1,
                                                "data": [
                                                    {
                                                        "key": "e9f89bbd-034e-4589-bf77-f5291ee93bf2",
                                                        "value": "setting-values"
                                                    }
                                                ]
                                            }
                                            """)
                            })),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials. This endpoint also returns 401 when the caller is neither the requested user nor an administrator."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
            }
    )
    public Response getUserProperty(
            @Parameter(
                    description = "The UUID of the user.",
                    example = "d46070f8-4e55-4c4b-bd61-8e6b5b45e94b",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("userId") UUID userUuid,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @BeanParam ResourceListParameters listParameters,
            @Context UriInfo uriInfo) {
        // The caller passes if their own id string equals the path UUID in its toString form, or
        // if they have admin access. For example, user d46070f8-… may list
        // users/d46070f8-…/properties, while any other non-admin user gets the else branch.
        if (accessBean.getUserId().equals(userUuid.toString()) || accessBean.isAdminAccess()) {
            // The query path is built from the user UUID alone, for example
            // "users/d46070f8-4e55-4c4b-bd61-8e6b5b45e94b/properties". It has no provider segment,
            // which is why providerId never reaches the query. If no projection or field list is
            // given, null is passed for each, and QueryBean chooses the defaults.
            return queryBean.getResources("users/%s/properties".formatted(userUuid),
                    selectionParameters.getProjection().map(Enum::name).orElse(null),
                    selectionParameters.getFields().orElse(null),
                    listParameters.getStartAt(), listParameters.getMaxResults(),
                    listParameters.getSortBy(), listParameters.getAscending(),
                    listParameters.getFilter(), listParameters.getFilterFields(),
                    uriInfo, securityContext, httpRequest);
        } else {
            // A denied caller gets 401 from RequestValidation rather than 403, and QueryBean is
            // never called.
            return RequestValidation.failed(Response.Status.UNAUTHORIZED).response();
        }
    }

    // The key here is a plain string, so any text matches the route. PATCH and DELETE instead take
    // a UUID key.
    @GET
    @Path("{key}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getUserPropertyByKey",
            tags = {"Users"},
            summary = "Get a property for a user",
            description = "Retrieve a specific property for a user",
            responses = {
                    @ApiResponse(responseCode = "200",
                    description = "A resource object is returned.",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(
                            implementation = MtbPropertiesDto.class))),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404",
                            description = "Resource not found"),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
            }
    )
    public Response getUserProperty(
            @Parameter(
                    description = "The UUID of the user.",
                    example = "d46070f8-4e55-4c4b-bd61-8e6b5b45e94b",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("userId") UUID userUuid,
            @Parameter(
                    description = "The property provider identifier (a string, not necessarily a UUID).",
                    example = "mt-server",
                    schema = @Schema(type = "string")
            )
            @PathParam("providerId") String providerId,
            @Parameter(
                    description = "The property key.",
                    example = "c34c84a3-c361-4de9-855d-fcda148d3a7f.preferredGroup"
            )
            @PathParam("key") String key) {
        // Returns the object from UserBean as the 200 body. EJBException is caught before the
        // general Exception, so the container-wrapped cause can be inspected first.
        try {
            var entity = userBean.getUserPropertyByKey(userUuid, providerId, key);
            return Response.ok(entity).build();
        } catch (EJBException e) {
            // Logs only the exception message. No stack trace is written, so the cause's details
            // show up only through the branches below.
            logger.severe("Error fetching UserProperty: " + e.getMessage());
            // Only ForbiddenException and NotFoundException causes are mapped here. An
            // IllegalArgumentException cause falls through to 500, unlike the create, update and
            // delete methods, which map it to 400.
            if (e.getCause() instanceof ForbiddenException) {
                return ApiErrorResponse.forbidden();
            } else if (e.getCause() instanceof NotFoundException) {
                // The 404 body carries the cause's own message.
                return ApiErrorResponse.notFound(e.getCause().getMessage());
            }
            return ApiErrorResponse.internalServerError();
        } catch (Exception e) {
            logger.severe("Error fetching UserProperty: " + e.getMessage());
            return ApiErrorResponse.internalServerError();
        }
    }

    // Creates a property from the JSON body for the path's user and provider. On success it
    // answers 201 with the created object.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "createUserProperty",
            tags = {"Users"},
            summary = "Create a user property",
            description = "Create a property for a user and provider",
            requestBody = @RequestBody(
                    description = "The user property to create",
                    required = true,
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbPropertiesDto.class),
                            examples = @ExampleObject(
                                    name = "Default",
                                    summary = "Create user property",
                                    description = "Full payload with property key and value for creation.",
                                    value = """
                                            {
                                                "key": "54ba5bfa-1c3c-4e2b-9c90-d1ef35b5aee5",
                                                "value": "test-value"
                                            }
                                            """
                            )
                    )
            ),
            responses = {
                    @ApiResponse(responseCode = "201",
                    description = "Created. Request has been successfully created",
                    content = @Content(schema = @Schema(implementation = MtbPropertiesDto.class),
                            mediaType = MediaType.APPLICATION_JSON,
                            examples = {
                            @ExampleObject("""
                                    {
                                        "key": "54ba5bfa-1c3c-4e2b-9c90-d1ef35b5aee5",
                                        "value": "test-value"
                                    }
                                    """)
                    })),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
            }
    )
    public Response createUserProperty(
            @Parameter(
                    description = "The UUID of the user.",
                    example = "d46070f8-4e55-4c4b-bd61-8e6b5b45e94b",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("userId") UUID userUuid,
            @Parameter(
                    description = "The property provider identifier (a string, not necessarily a UUID).",
                    schema = @Schema(type = "string")
            )
            @PathParam("providerId") String providerId,
            @Context UriInfo uriInfo, MtbPropertiesDto dto) {
        try {
            // UserBean receives the DTO first, then the user UUID and the provider id. This order
            // differs from updateProperty and deleteProperty, which take the user id as a string
            // first.
            var createdEntity = userBean.createProperty(dto, userUuid, providerId);
            // The created response is built from the request URI plus an id taken from the created
            // object's key. The key is read through a supplier that calls toString on it.
            return CreatedResponse.entity(createdEntity).uriInfo(uriInfo)
                    .id(() -> createdEntity.getKey().toString())
                    .build();
        } catch (EJBException e) {
            logger.severe("Error creating UserProperty: " + e.getMessage());
            // The cause is checked against three exception types that do not overlap:
            // IllegalArgumentException gives 400 with its message, ForbiddenException gives 403,
            // and NotFoundException gives 404 with its message. Because no cause can match more
            // than one, the order of the checks does not change the result.
            if (e.getCause() instanceof IllegalArgumentException) {
                return ApiErrorResponse.badRequest(e.getCause().getMessage());
            } else if (e.getCause() instanceof ForbiddenException) {
                return ApiErrorResponse.forbidden();
            } else if (e.getCause() instanceof NotFoundException) {
                return ApiErrorResponse.notFound(e.getCause().getMessage());
            }
            return ApiErrorResponse.internalServerError();
        } catch (Exception e) {
            logger.severe("Error creating UserProperty: " + e.getMessage());
            return ApiErrorResponse.internalServerError();
        }
    }

    // The key path parameter is typed UUID. Under JAX-RS, a path value that cannot be converted to
    // a UUID is answered with 404 before this method runs. With no @Produces, success is an empty
    // 200.
    @PATCH
    @Path("{key}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(operationId = "updateUserProperty",
            tags = {"Users"},
            summary = "Update an existing user property partially",
            description = "Applies a partial update to an existing user property. Only fields provided in the request body will be updated.",
            requestBody = @RequestBody(
                    description = "User property data to update. Only non-null fields will be applied.",
                    required = true,
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbPropertiesDto.class),
                            examples = @ExampleObject(
                                    name = "Update value",
                                    summary = "Update only the value field",
                                    description = "Minimal PATCH payload for changing the property value.",
                                    value = """
                                            {
                                                "value": "updated-value"
                                            }
                                            """
                            )
                    )
            ),
            responses = {
                    @ApiResponse(responseCode = "200",
                    description = "A resource object is returned."),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404",
                            description = "Resource not found"),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
    })
    public Response updateUserProperty(
            @Parameter(
                    description = "The UUID of the user.",
                    example = "d46070f8-4e55-4c4b-bd61-8e6b5b45e94b",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("userId") UUID userUuid,
            @Parameter(
                    description = "The property provider identifier (a string, not necessarily a UUID).",
                    example = "mt-server",
                    schema = @Schema(type = "string")
            )
            @PathParam("providerId") String providerId,
            @Parameter(
                    description = "The property key. This endpoint currently requires a UUID-formatted key.",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("key") UUID key, MtbPropertiesDto dto) {
        // An empty body arrives as a null DTO. It is rejected with 400 before any bean call.
        if (dto == null) {
            return ApiErrorResponse.badRequest("Properties DTO cannot be null");
        }
        // The path key is copied into the DTO only when the body leaves key out. A body that names
        // its own key keeps it, so updateProperty sees the body's key and not the path's. For
        // example, path key e5cb… with body {"key":"abc"} sends "abc".
        if (dto.getKey() == null) {
            dto.setKey(key.toString());
        }
        try {
            // The user UUID is passed as a string, with the DTO second and the provider id last.
            userBean.updateProperty(userUuid.toString(), dto, providerId);
            return Response.ok().build();
        } catch (EJBException e) {
            logger.severe("Error Updating UserProperty: " + e.getMessage());
            if (e.getCause() instanceof IllegalArgumentException) {
                return ApiErrorResponse.badRequest(e.getCause().getMessage());
            } else if (e.getCause() instanceof ForbiddenException) {
                return ApiErrorResponse.forbidden();
            } else if (e.getCause() instanceof NotFoundException) {
                return ApiErrorResponse.notFound(e.getCause().getMessage());
            }
            return ApiErrorResponse.internalServerError();
        } catch (Exception e) {
            logger.severe("Error Updating UserProperty: " + e.getMessage());
            return ApiErrorResponse.internalServerError();
        }
    }

    // Deletes one property and answers 204 with no body on success. Here too the key must be a
    // UUID, or JAX-RS answers 404 before this method runs.
    @DELETE
    @Path("{key}")
    @Operation(operationId = "deleteUserProperty",
            tags = {"Users"},
            summary = "Delete a user property",
            description = "Deletes a specific user property for a user.",
            responses = {
                    @ApiResponse(responseCode = "204",
                    description = "No Content. Server successfully processed the request but returned no content."),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404",
                            description = "Resource not found"),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
            }
    )
    public Response deleteUserProperty(
            @Parameter(
                    description = "The UUID of the user.",
                    example = "d46070f8-4e55-4c4b-bd61-8e6b5b45e94b",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("userId") UUID userUuid,
            @Parameter(
                    description = "The property provider identifier (a string, not necessarily a UUID).",
                    schema = @Schema(type = "string")
            )
            @PathParam("providerId") String providerId,
            @Parameter(
                    description = "The property key. This endpoint currently requires a UUID-formatted key.",
                    example = "e5cbac72-b6b4-4193-a421-a61033e474b3",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("key") UUID key) {
        try {
            // Both UUIDs are passed to UserBean as strings, in the order user, key, provider.
            userBean.deleteProperty(userUuid.toString(), key.toString(), providerId);
            return Response.noContent().build();
        } catch (EJBException e) {
            logger.severe("Error deleting UserProperty: " + e.getMessage());
            // Maps the cause the same way as create and update: IllegalArgumentException gives
            // 400, ForbiddenException gives 403, NotFoundException gives 404, and anything else
            // gives 500.
            if (e.getCause() instanceof IllegalArgumentException) {
                return ApiErrorResponse.badRequest(e.getCause().getMessage());
            } else if (e.getCause() instanceof ForbiddenException) {
                return ApiErrorResponse.forbidden();
            } else if (e.getCause() instanceof NotFoundException) {
                return ApiErrorResponse.notFound(e.getCause().getMessage());
            }
            return ApiErrorResponse.internalServerError();
        } catch (Exception e) {
            logger.severe("Error Updating UserProperty: " + e.getMessage());
            return ApiErrorResponse.internalServerError();
        }
    }

}
