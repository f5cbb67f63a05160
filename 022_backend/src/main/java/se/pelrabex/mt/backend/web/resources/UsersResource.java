/*
 * Serves read-only JSON views of user records through the query framework, under the node and path
 * name "users". The constructor registers which UserEntity attributes clients can get and under
 * what public names, plus two named projections that list some of those names. getUsers and
 * getUser do no querying themselves: they turn the request's projection, field, paging, sort and
 * filter parameters into plain values and pass them to QueryBean. QueryBean also receives a
 * resource path ("users" or "users/<uuid>"), the injected security context and the servlet
 * request. When results are built, the stored privileges value goes through
 * transformUserPrivileges, which turns a bit mask into a list of names.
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
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingleAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.web.db.entities.RepositoryAccessEntity_;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity_;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity_;

@ApiNode("users")
@Path("users")
@RolesAllowed({"admin", "user", "application"})
public final class UsersResource extends AbstractApiResource<UserEntity> {

    // Injected per request by JAX-RS. This class never reads it; it is handed unchanged to
    // QueryBean in both endpoints.
    @Context
    private SecurityContext securityContext;
    // Also passed straight through to QueryBean together with the security context.
    @Inject
    private HttpServletRequest httpRequest;
    // Runs the actual query for both endpoints, whose Response they return as is.
    @Inject
    private QueryBean queryBean;

    // Maps UserEntity.userId to the public name "uuid" and marks it mandatory. It is given to the
    // superclass constructor as the identifying attribute, and its name opens both projections.
    private static final ResourceSingularAttribute<UserEntity, String> userUuidAttribute = AttributeFactory
            .create(UserEntity_.userId)
            .withName("uuid")
            .withMandatory(true)
            .build();

    // Exposes the globalID column under the public name "email". Its getName() result is used to
    // list it in both projections, so the projections follow the name set here.
    private static final ResourceSingleAttribute<UserEntity, String> userEmailAttribute = AttributeFactory
            .create(UserEntity_.globalID)
            .withName("email")
            .build();
    
    // Attributes are registered first, and the projections after them name those attributes by
    // their public names. Renaming an attribute here (for example "avatar") changes the field name
    // clients must use.
    public UsersResource() {
        // Passes the entity class and the identifying uuid attribute to AbstractApiResource; the
        // same attribute is then also added to the attribute list below.
        super(UserEntity.class, userUuidAttribute);
        addAttribute(userUuidAttribute);
        addAttribute(userEmailAttribute);
        // An attribute built without withName keeps its metamodel name, so this one appears as
        // "firstName", as in the response examples.
        addAttribute(AttributeFactory.create(UserEntity_.firstName).build());
        addAttribute(AttributeFactory.create(UserEntity_.lastName).build());
        addAttribute(AttributeFactory.create(UserEntity_.administrator).build());
        addAttribute(AttributeFactory.create(UserEntity_.lastSeen).build());
        addAttribute(AttributeFactory.create(UserEntity_.disabled).build());
        // The raw stored value goes through transformUserPrivileges, so a stored 3 is returned as
        // ["CREATE_REPOSITORY", "ACCEPT_DRAFTS"] instead of a number.
        addAttribute(
                AttributeFactory.create(UserEntity_.privileges)
                        .withResultTransformation(this::transformUserPrivileges)
                        .build()
        );
        // The avatar24 column is published under the shorter name "avatar".
        addAttribute(AttributeFactory.create(UserEntity_.avatar24).withName("avatar").build());
        // A nested attribute: it goes from a user to its RepositoryAccessEntity rows, whose
        // userEntity side points back to the user. From each row it goes on to the linked
        // repositoryEntity, of which only uuid is exposed.
        addAttribute(
                AttributeFactory.create(UserEntity_.repositories, RepositoryAccessEntity_.userEntity)
                    .withAttributes(
                            AttributeFactory.create(RepositoryAccessEntity_.repositoryEntity)
                                    .withAttributes(
                                            AttributeFactory.create(RepositoryEntity_.uuid).build()
                                    ).build()

                        )
                    .build()
        );

        // DEFAULT projection: uuid, email, first and last name, and the administrator flag. The
        // firstName, lastName and administrator names come from the metamodel, which is correct
        // only because those attributes were not renamed above.
        addProjection(Projection.DEFAULT,
                userUuidAttribute.getName(),
                userEmailAttribute.getName(),
                UserEntity_.firstName.getName(),
                UserEntity_.lastName.getName(),
                UserEntity_.administrator.getName()
        );

        // SIMPLE projection: only the identifier and email.
        addProjection(Projection.SIMPLE,
                userUuidAttribute.getName(),
                userEmailAttribute.getName()
        );
    }
    
    // Lists users. Parameter binding by JAX-RS fills the two @BeanParam objects from the query
    // string, and the method converts their Optional values to nullable ones before delegating.
    @GET
    @Produces("application/json")
    @Operation(
            operationId = "getUsers",
            tags = {"Users"},
            summary = "List users",
            description = "Retrieve all users.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A list of resource objects is returned.",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(ref = "#/components/schemas/UserPage"),
                                    examples = @ExampleObject("""
                                        {
                                            "startAt": 0,
                                            "maxResults": 10,
                                            "total": 1,
                                            "data": [
                                                {
                                                    "uuid": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                                    "email": "john.doe@example.com",
                                                    "firstName": "John",
                                                    "lastName": "Doe",
                                                    "administrator": true,
                                                    "lastSeen": 1713896743511,
                                                    "disabled": false,
                                                    "privileges": [
                                                        "CREATE_REPOSITORY"
                                                    ],
                                                    "avatar": "/me.jpg",
                                                    "repositories": [
                                                        {
                                                            "uuid": "603055e8-4734-461e-bf42-d4456afe7bb7"
                                                        }
                                                    ]
                                                }
                                            ]
                                        }
                                    """)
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
                            description = "An internal server error occurred. Please check the server logs or contact Examplesoft Support if you "
                                    +
                                    "are using a hosted service."
                    )

            }
    )
    public Response getUsers(@BeanParam AttributeSelectionParameters selectionParameters,
                             @BeanParam ResourceListParameters listParameters,
                             @Context UriInfo uriInfo) {
        // A request with neither projection nor fields passes null for both. A given projection is
        // passed by its enum name, for example "SIMPLE". Paging, sorting and filter values are
        // passed as bound.
        return queryBean.getResources("users",
                selectionParameters.getProjection().map(Projection::name).orElse(null),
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

    // Returns one user. JAX-RS converts the userId path segment to a UUID, so a segment that is
    // not a valid UUID never reaches this method.
    @GET
    @Path("{userId}")
    @Produces("application/json")
    @Operation(
            operationId = "getUser",
            tags = {"Users"},
            summary = "Get a user",
            description = "Retrieve a specific user.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A resource object is returned.",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(
                                            ref = "#/components/schemas/UserView"
                                    ),
                                    examples = @ExampleObject("""
                                        {
                                            "uuid": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                            "email": "john.doe@example.com",
                                            "firstName": "John",
                                            "lastName": "Doe",
                                            "administrator": true,
                                            "lastSeen": 1713896743511,
                                            "disabled": false,
                                            "privileges": [
                                                "CREATE_REPOSITORY"
                                            ],
                                            "avatar": "/me.jpg",
                                            "repositories": [
                                                {
                                                    "uuid": "603055e8-4734-461e-bf42-d4456afe7bb7"
                                                }
                                            ]
                                        }
                                    """)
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
                            description = "An internal server error occurred. Please check the server logs or contact Examplesoft Support if you "
                                    +
                                    "are using a hosted service."
                    )

            }
    )
    public Response getUser(
            @Parameter(
                    description = "The UUID of the user.",
                    schema = @Schema(
                            type = "string",
                            format = "uuid"
                    ),
                    example = "0b2d7f07-6f4f-410e-82a6-69b97faf9c86"
            )
            @PathParam("userId") UUID userUuid,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @Context UriInfo uriInfo
    ) {
        // The resource path is "users/" plus the UUID's string form, for example
        // "users/0b2d7f07-6f4f-410e-82a6-69b97faf9c86". No paging or filter parameters apply to a
        // single resource.
        return queryBean.getSingleResource("users/%s".formatted(userUuid),
                selectionParameters.getProjection().map(Projection::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                uriInfo,
                securityContext,
                httpRequest
        );
    }

    // Turns the stored privileges value, received as Object and cast to Long, into names in a
    // fixed order. Bit value 1 gives CREATE_REPOSITORY and bit value 2 gives ACCEPT_DRAFTS. For
    // example, 2 gives ["ACCEPT_DRAFTS"], 0 gives an empty list, and 4 also gives an empty list,
    // because no other bit is mapped.
    private List<String> transformUserPrivileges(Object privilegesBitMap) {
        // Each shift is done as an int and widened to long, giving masks 1 and 2.
        final long CREATE_REPOSITORY = 1 << 0;
        final long ACCEPT_DRAFTS = 1 << 1;
        
        var privileges = new ArrayList<String>();
        // A bit is set when the AND result is non-zero; comparing with > 0 is enough because both
        // masks are small positive values.
        if ((((Long)privilegesBitMap) & CREATE_REPOSITORY) > 0) {
            privileges.add("CREATE_REPOSITORY");
        }
        
        if ((((Long)privilegesBitMap) & ACCEPT_DRAFTS) > 0) {
            privileges.add("ACCEPT_DRAFTS");
        }
        
        return privileges;
    }
}
