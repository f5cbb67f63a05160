/*
 * Exposes a repository's timestamps for reading through a generic query framework rather than
 * hand-written lookups. The constructor gives the superclass the entity class, its identifying
 * uuid attribute and the link to the parent repository, then adds the attributes a caller may
 * select. The two GET handlers each rebuild the request path as a string and pass it to the
 * injected QueryBean. Along with the path they pass the raw list or selection parameters, the
 * caller's security context and the servlet request, then return the bean's Response unchanged.
 * Because that setup runs in the constructor, it is complete before either handler can be invoked.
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
import jakarta.persistence.metamodel.SingularAttribute;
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
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.web.db.entities.TimestampEntity;
import se.pelrabex.mt.backend.web.db.entities.TimestampEntity_;

/**
 * The ApiNode value matches the last segment of the class path, and both handlers build path
 * strings ending in that same segment. The role list applies to each handler.
 */
@ApiNode(value = "timestamps")
@Path("repositories/{repositoryId}/timestamps")
@RolesAllowed({"admin", "user", "application"})
public class TimestampsResource extends AbstractApiResource<TimestampEntity> {
    // This attribute links each timestamp to its owning repository and is passed to the superclass
    // constructor as the parent relation. Being static, it is shared by every instance.
    private static final SingularAttribute<TimestampEntity, ?> parentRelationAttribute = TimestampEntity_.repositoryEntity;
    // Built once as a mandatory uuid attribute and passed to the superclass as the identifier. It
    // is a separate object from the uuid attribute added in the constructor body, even though both
    // are built with the same calls.
    private static final ResourceSingularAttribute<TimestampEntity, String> UuidAttribute =
        AttributeFactory.create(TimestampEntity_.uuid)
            .withMandatory(true)
            .build();

    // JAX-RS injects the security context for the current request. It is only forwarded to the
    // query bean, together with the servlet request below.
    @Context
    private SecurityContext securityContext;
    @Inject
    private HttpServletRequest httpRequest;
    // The query bean does all the querying. Both handlers return its Response as is, so the status
    // code and body a caller sees are whatever this bean builds.
    @Inject
    private QueryBean queryBean;

    // Runs for every instance, so the attribute setup repeats on each construction. The super call
    // must come first, as Java requires, and hands over the entity type with its identifier and
    // parent link before any selectable attribute is added.
    public TimestampsResource() {
        super(TimestampEntity.class, UuidAttribute, parentRelationAttribute);

        // Adds uuid as a selectable attribute marked mandatory, built afresh rather than reusing
        // UuidAttribute.
        addAttribute(AttributeFactory.create(TimestampEntity_.uuid)
                         .withMandatory(true).build());
        // The remaining three attributes, type, title and time, are added without withMandatory,
        // so they keep whatever setting the factory gives by default.
        addAttribute(AttributeFactory.create(TimestampEntity_.type).build());
        addAttribute(AttributeFactory.create(TimestampEntity_.title).build());
        addAttribute(AttributeFactory.create(TimestampEntity_.time).build());
    }

    // Lists the repository's timestamps. Unlike the single-item handler, this one binds
    // repositoryId as a String, so no UUID conversion happens. Any segment text, valid UUID or
    // not, goes into the path string unchanged.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getTimestamps",
            tags = {"Timestamps"},
            summary = "List timestamps",
            description = "Retrieve all timestamps for a repository",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A list of resource objects is returned.",
                            content = {
                                    @Content(
                                            schema = @Schema(ref = "#/components/schemas/TimestampPage"),
                                            examples = @ExampleObject(value = """
                                                {
                                                     "startAt": 0,
                                                     "maxResults": 10,
                                                     "total": 1,
                                                     "data": [
                                                         {
                                                             "uuid": "6864cfe3-8003-4567-85df-4d84a8734379",
                                                             "type": "mt-exp-imp",
                                                             "title": "Auto-import: 2/11/26 1:15 PM",
                                                             "time": "2026-02-11T07:45:21Z"
                                                         }
                                                     ]
                                                 }
                                            """
                                            ),
                                            mediaType = MediaType.APPLICATION_JSON
                                    )
                            }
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
                            description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."
                    )
            })
    public Response getTimestamps(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId")
            String repositoryUuid,
            @BeanParam
            AttributeSelectionParameters selectionParameters,
            @BeanParam
            ResourceListParameters listParameters,
            @Context UriInfo uriInfo
    ) {
        // The path is rebuilt from the raw segment; for example, repositoryId abc gives
        // repositories/abc/timestamps. Projection is an Optional enum mapped to its constant's
        // name, or null when absent, and fields likewise becomes null when missing. Paging, sort
        // and filter values are passed through unparsed, leaving defaults and validation to the
        // query bean. The descriptions list, by contrast, parses startAt and maxResults itself.
        return queryBean.getResources(
                "repositories/%s/timestamps".formatted(repositoryUuid),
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

    // Fetches one timestamp of the repository by its own UUID. Both path segments are typed UUID,
    // so a malformed value fails conversion before the method runs. Under the JAX-RS rules for
    // path parameters, that failure yields 404.
    @GET
    @Path("{timestampId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getTimestamp",
            tags = {"Timestamps"},
            summary = "Get a timestamp",
            description = "Retrieve a specific timestamp for a repository",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A resource object is returned.",
                            content = {
                                    @Content(
                                            schema = @Schema(ref = "#/components/schemas/TimestampView"),
                                            examples = @ExampleObject(value = """
                                                {
                                                    "uuid": "6864cfe3-8003-4567-85df-4d84a8734379",
                                                    "type": "mt-exp-imp",
                                                    "title": "Auto-import: 2/11/26 1:15 PM",
                                                    "time": "2026-02-11T07:45:21Z"
                                                }
                                            """
                                            ),
                                            mediaType = MediaType.APPLICATION_JSON
                                    )
                            }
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
                            description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."
                    )
            })
    public Response getTimestamp(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId")
            UUID repositoryUuid,
            @Parameter(
                    description = "The UUID of the timestamp.",
                    example = "74903c04-6c07-4d2e-bcf4-c0ad9e3335a5",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("timestampId")
            UUID timestampUuid,
            @BeanParam
            AttributeSelectionParameters selectionParameters,
            @Context UriInfo uriInfo
    ) {
        // Formatting goes through UUID.toString, which writes canonical lowercase hex. A segment
        // sent in upper case, such as ABCDEF01-..., is therefore rebuilt as abcdef01-... in the
        // path handed to the bean. Only projection and fields are taken from the selection
        // parameters, and no list parameters are bound for this endpoint at all.
        return queryBean.getSingleResource(
                "repositories/%s/timestamps/%s".formatted(repositoryUuid, timestampUuid),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                uriInfo,
                securityContext,
                httpRequest
        );
    }
}
