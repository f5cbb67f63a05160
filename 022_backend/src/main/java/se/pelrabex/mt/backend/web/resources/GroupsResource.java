/*
 * Serves read-only group data over two GET routes: a paged list and a single group addressed by
 * UUID. The constructor registers the group's uuid and name as attributes and a default projection
 * containing both. Each handler only unwraps its request parameters and passes them, with the
 * injected security context and servlet request, to QueryBean. It names the resource with the path
 * string "groups" or "groups/{uuid}". Calls are limited by RolesAllowed to the admin, user and
 * application roles.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity_;

import static se.pelrabex.jpaqueryframework.ejb.AttributeFactory.create;

/**
 * The node name "groups" is the same string the handlers pass to QueryBean as the resource path.
 */
@ApiNode(value = "groups")
@Path(value = "groups")
@RolesAllowed({"admin", "user", "application"})
public final class GroupsResource extends AbstractApiResource<GroupEntity> {
    // Mandatory uuid attribute, given to the base constructor as the identifier and also
    // registered below as a selectable output field.
    private static final ResourceSingularAttribute<GroupEntity, String> groupUuidAttribute = create(GroupEntity_.uuid)
            .withMandatory(true)
            .build();

    // Filled by JAX-RS through @Context and handed to QueryBean on both routes.
    @Context
    private SecurityContext securityContext;

    // Injected servlet request, forwarded to QueryBean together with securityContext on both
    // routes.
    @Inject
    private HttpServletRequest httpRequest;

    // Does all query work for both handlers; this class holds no query or filtering logic of its
    // own.
    @Inject
    private QueryBean queryBean;

    // The base class first learns the entity type and identifier; then uuid and name are
    // registered as selectable fields and grouped into the default projection.
    public GroupsResource() {
        super(GroupEntity.class, groupUuidAttribute);
        addAttribute(groupUuidAttribute);
        addAttribute(create(GroupEntity_.name).build());
        // The DEFAULT projection holds uuid and name, the same two keys shown in the OpenAPI
        // examples below.
        addProjection(Projection.DEFAULT, GroupEntity_.uuid, GroupEntity_.name);
    }

    // Lists groups. The Operation and ApiResponse annotations only feed the generated OpenAPI
    // document. Paging, sorting and filtering values come from the ResourceListParameters bean and
    // are passed on without any checks here.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getGroups",
            tags = "Groups",
            summary = "List groups",
            description = "Retrieve all groups.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A list of resource objects is returned.",
                            content = @Content(
                                    schema = @Schema(ref = "#/components/schemas/GroupPage"),
                                    mediaType = "application/json",
                                    examples = @ExampleObject(
                                            """
                                                    {
                                                        "startAt": 0,
                                                        "maxResults": 10,
                                                        "total": 1,
                                                        "data": [
                                                            {
                                                                "uuid": "3ae4026c-a61e-4f22-9493-71d64e8c5a00",
                                                                "name": "GRP_MTB_301"
                                                            }
                                                        ]
                                                    }
                                                    """
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
                    ),
                    @ApiResponse(
                            responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
                    )
            }
    )
    public Response getGroups(@BeanParam final AttributeSelectionParameters selectionParameters,
                              @BeanParam final ResourceListParameters listParameters,
                              @Context final UriInfo uriInfo) {
        // An absent projection or field selection becomes null rather than an empty value, and a
        // chosen projection is passed as the string returned by its name accessor. startAt,
        // maxResults, sortBy, ascending, filter and filterFields go through exactly as bound.
        return queryBean.getResources("groups",
                selectionParameters.getProjection().map(Projection::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                listParameters.getStartAt(), listParameters.getMaxResults(),
                listParameters.getSortBy(), listParameters.getAscending(),
                listParameters.getFilter(), listParameters.getFilterFields(),
                uriInfo, securityContext, httpRequest);
    }

    // Returns one group. JAX-RS converts the groupId path segment to a UUID before the method
    // runs, so a malformed id never reaches QueryBean.
    @GET
    @Path(value = "{groupId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getGroup",
            tags = "Groups",
            summary = "Get a group",
            description = "Retrieve a specific group.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A resource object is returned.",
                            content = @Content(
                                    schema = @Schema(ref = "#/components/schemas/GroupView"),
                                    mediaType = "application/json",
                                    examples = @ExampleObject(
                                            """
                                                    {
                                                        "uuid": "3ae4026c-a61e-4f22-9493-71d64e8c5a00",
                                                        "name": "GRP_MTB_301"
                                                    }
                                                    """
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
                    ),
                    @ApiResponse(
                            responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Resource not found"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
                    )
            }
    )
    public Response getGroup(@Parameter(description = "The UUID of the group.",
                                                 example = "bc251c04-9a18-412f-bd8d-1525d164a1b3",
                                                 schema = @Schema(type = "string", format = "uuid")) @PathParam(value = "groupId") final UUID groupUuid,
                             @BeanParam final AttributeSelectionParameters selectionParameters,
                             @Context final UriInfo uriInfo) {
        // The path is rebuilt from the parsed UUID, so it takes UUID.toString's lowercase
        // hyphenated form, e.g. "groups/3ae4026c-a61e-4f22-9493-71d64e8c5a00". No paging or
        // sorting parameters exist on this route.
        return queryBean.getSingleResource("groups/%s".formatted(groupUuid),
                selectionParameters.getProjection().map(Projection::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                uriInfo, securityContext, httpRequest);
    }
}
