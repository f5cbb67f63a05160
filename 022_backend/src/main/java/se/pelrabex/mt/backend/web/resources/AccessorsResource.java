/*
 * Serves a repository's accessors as a REST collection under
 * repositories/{repositoryId}/accessors, with list, get, create, partial update and delete. An
 * accessor row points either at a user id or at a group. The constructor registers the attributes
 * the query framework maps from RepositoryAccessEntity to JSON fields: uuid, a derived type, user,
 * group and privileges. The two GET methods pass a path string and the caller's selection, paging,
 * sort and filter options to QueryBean, along with the injected security context and servlet
 * request. The write methods validate the body first and call AccessBean only on success, so a bad
 * body gets a 400 and never reaches AccessBean.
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
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.Map;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbAccessorDto;
import se.pelrabex.mt.backend.dto.enums.AccessorType;
import se.pelrabex.mt.backend.ejb.Privileges;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity_;
import se.pelrabex.mt.backend.web.db.entities.RepositoryAccessEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryAccessEntity_;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * The class-level RolesAllowed admits only the admin and application roles to every endpoint here;
 * the method-level annotations below repeat the same two roles. The framework base class is typed
 * to RepositoryAccessEntity, so every attribute registered in the constructor must start from that
 * entity or from a relation of it.
 */
@ApiNode("accessors")
@Path("repositories/{repositoryId}/accessors")
@RolesAllowed({ "admin", "application" })
public class AccessorsResource extends AbstractApiResource<RepositoryAccessEntity> {

    // The link from an accessor row to the repository that owns it, handed to the base class as
    // the parent relation. These two attributes are static because the constructor passes them to
    // super(...), and Java does not allow instance fields to be used in that call.
    private static final SingularAttribute<RepositoryAccessEntity, ?> parentRelationAttribute = RepositoryAccessEntity_.repositoryEntity;
    // The accessor's own uuid column, marked mandatory. It is both the base class's identifier
    // attribute and the first attribute added in the constructor, so it is always selected along
    // with whatever fields a caller asks for.
    private static final ResourceSingularAttribute<RepositoryAccessEntity, String> uuidAttribute = AttributeFactory.create(RepositoryAccessEntity_.uuid)
            .withMandatory(true).build();

    // Filled per request by JAX-RS and passed unchanged to QueryBean by both GET methods, so
    // QueryBean sees the caller's principal and roles.
    @Context
    private SecurityContext securityContext;
    // The servlet request, passed to QueryBean next to the security context on both read paths.
    @Inject
    private HttpServletRequest httpRequest;
    // Runs the generic list and single-item queries. It is handed the path string, not an entity,
    // so the path format built in the GET methods must match what QueryBean expects.
    @Inject
    private QueryBean queryBean;
    // Does every write: create, update and delete. This class checks only the shape of the body
    // and leaves existence and ownership checks to AccessBean.
    @Inject
    private AccessBean accessBean;

    // Builds the field catalogue the query framework uses to project RepositoryAccessEntity rows
    // into JSON. The order of addAttribute calls sets the registration order, and the example
    // responses list uuid, type, user and privileges in that same order.
    public AccessorsResource() {
        // Sends the entity class, the mandatory uuid attribute and the parent relation to the base
        // class before any attribute is added.
        super(RepositoryAccessEntity.class, uuidAttribute, parentRelationAttribute);


        // Exposes the userID column under the name "user". Null is excluded, so in the example
        // responses a user accessor shows a "user" key. This attribute is reused below as a
        // condition in the type cases and is also registered as its own field.
        final ResourceSingularAttribute<RepositoryAccessEntity, String> userAttribute = AttributeFactory.create(RepositoryAccessEntity_.userID)
                .withName("user")
                .withIncludeNull(false)
                .build();

        // Reads the uuid of the linked GroupEntity and names it "group". Like "user", it is built
        // with includeNull set to false. It is rooted at GroupEntity, not at the accessor, so it
        // can only be reached through the relation attribute built next.
        final ResourceSingularAttribute<GroupEntity, String> groupEntityGroupAttribute = AttributeFactory.create(GroupEntity_.uuid)
                .withName("group")
                .withIncludeNull(false)
                .build();

        // Wraps the groupEntity relation and nests the group-uuid attribute inside it. A group
        // accessor therefore shows the group's uuid, reached through the join, rather than a whole
        // GroupEntity.
        final ResourceSingularAttribute<RepositoryAccessEntity, GroupEntity> groupEntityAttribute = AttributeFactory.create(RepositoryAccessEntity_.groupEntity)
                .withAttributes(groupEntityGroupAttribute)
                .build();

        // Registered first so the identifier is in place before any derived or nested attribute.
        addAttribute(uuidAttribute);

        // Builds the derived "type" string from two not-null cases. The first copies the user
        // attribute with the constant "user"; the second copies the group-uuid attribute with the
        // constant "group". The copies are needed so the constants do not change the plain "user"
        // and "group" attributes registered next. For example, a row whose userID is set comes out
        // as "type": "user", which matches the example responses.
        addAttribute(AttributeFactory.createCases("type", RepositoryAccessEntity.class, String.class)
                .withCaseIsNotNull(AttributeFactory.createCopyBuilder(userAttribute)
                        .withConstantValue("user")
                        .build())
                .withCaseIsNotNull(AttributeFactory.createCopyBuilder(groupEntityGroupAttribute)
                        .withConstantValue("group")
                        .build())
                .build());
        // The same user attribute used as a type condition above, registered here as a field
        // callers can select.
        addAttribute(userAttribute);
        // Adds the group relation together with its nested uuid attribute, so a "group" field is
        // available for group accessors.
        addAttribute(groupEntityAttribute);
        // Exposes the privilege column as "privileges". Each value read is passed through
        // transformRepositoryPrivileges, so the JSON carries a map of privilege names to booleans,
        // as in the examples, instead of the stored number.
        addAttribute(AttributeFactory.create(RepositoryAccessEntity_.privilege)
                .withName("privileges")
                .withResultTransformation(this::transformRepositoryPrivileges)
                .build());
    }

    // Lists a repository's accessors as a paged result. The annotations only document the
    // response; the work is done by the single delegation at the end.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getRepositoryAccessors",
            tags = "Accessors",
            summary = "List accessors",
            description = "Retrieve all accessors for a repository. An accessor can be a user or a group.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A list of resource objects is returned.",
                            content = @Content(
                                    schema = @Schema(ref = "#/components/schemas/AccessorPage"),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = {@ExampleObject("""
                                    {
                                         "startAt": 0,
                                         "maxResults": 10,
                                         "total": 2,
                                         "data": [
                                             {
                                                 "uuid": "86403a1a-271a-432f-b866-434efaf9cd56",
                                                 "type": "user",
                                                 "user": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                                 "privileges": {
                                                     "throwOut": true,
                                                     "languageEdit": true,
                                                     "editApproved": false,
                                                     "lockPrefix": false,
                                                     "exportData": true,
                                                     "manageUsers": true,
                                                     "manageLayers": true,
                                                     "snapshotCreate": true,
                                                     "publish": true,
                                                     "manageWorkflow": true,
                                                     "snapshotLock": true,
                                                     "manageLists": true,
                                                     "None": false,
                                                     "manageFields": true
                                                 }
                                             },
                                             {
                                                 "uuid": "e8a0a93d-4093-44e5-9885-2e655186810a",
                                                 "type": "user",
                                                 "user": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                                 "privileges": {
                                                     "throwOut": false,
                                                     "languageEdit": true,
                                                     "editApproved": false,
                                                     "lockPrefix": false,
                                                     "exportData": true,
                                                     "manageUsers": true,
                                                     "manageLayers": true,
                                                     "snapshotCreate": false,
                                                     "publish": true,
                                                     "manageWorkflow": true,
                                                     "snapshotLock": true,
                                                     "manageLists": true,
                                                     "None": false,
                                                     "manageFields": true
                                                 }
                                             }
                                         ]
                                     }
                                    """)}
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
                            description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."
                    )
            }
    )
    public Response getRepositoryAccessors(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(
                            type = "string",
                            format = "uuid"
                    )
            )
            @PathParam("repositoryId")
            String repositoryUuid,
            @BeanParam()
            AttributeSelectionParameters selectionParameters,
            @BeanParam()
            ResourceListParameters listParameters,
            @jakarta.ws.rs.core.Context
            UriInfo uriInfo
    ) {
        // Builds the resource path from the repository id and passes it to QueryBean with the
        // selection and list options. An absent projection is passed as its enum name or null, and
        // absent fields as null, so QueryBean gets null rather than an empty Optional. Unlike the
        // other endpoints, the repository id here is a plain String, so it goes into the path
        // without UUID parsing.
        return queryBean.getResources(
                "repositories/%s/accessors".formatted(repositoryUuid),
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

    // Returns one accessor of a repository. Both ids are typed as UUID, so JAX-RS converts them
    // before the method runs; a segment that is not a valid UUID fails @PathParam conversion and
    // JAX-RS answers 404 without entering the method.
    @GET
    @Path("{accessorId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getRepositoryAccessor",
            tags = "Accessors",
            summary = "Get an accessor",
            description = "Retrieve a specific accessor for a repository. An accessor can be a user or a group.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A resource object is returned.",
                            content = @Content(
                                    schema = @Schema(ref = "#/components/schemas/AccessorView"),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject(
                                            name = "Example Response",
                                            summary = "An example response containing a list of accessors for a repository",
                                            value = """
                                                            {
                                                                        "uuid": "e8a0a93d-4093-44e5-9885-2e655186810a",
                                                                        "type": "user",
                                                                        "user": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                                                        "privileges": {
                                                                            "throwOut": false,
                                                                            "languageEdit": true,
                                                                            "editApproved": false,
                                                                            "lockPrefix": false,
                                                                            "exportData": true,
                                                                            "manageUsers": true,
                                                                            "manageLayers": true,
                                                                            "snapshotCreate": false,
                                                                            "publish": true,
                                                                            "manageWorkflow": true,
                                                                            "snapshotLock": true,
                                                                            "manageLists": true,
                                                                            "None": false,
                                                                            "manageFields": true
                                                                        }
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
                            description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."
                    )
            }
    )
    public Response getRepositoryAccessor(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(
                            type = "string",
                            format = "uuid"
                    )
            )
            @PathParam("repositoryId")
            UUID repositoryUuid,
            @Parameter(
                    description = "The UUID of the accessor.",
                    example = "b14c3315-ee5f-4d25-82a5-5a88551b071e",
                    schema = @Schema(
                            type = "string",
                            format = "uuid"
                    )
            )
            @PathParam("accessorId")
            UUID accessorUuid,
            @BeanParam()
            AttributeSelectionParameters selectionParameters,
            @jakarta.ws.rs.core.Context
            UriInfo uriInfo
    ) {

        // Same delegation as the list endpoint, with the accessor uuid appended to the path and no
        // paging, sort or filter arguments. Each UUID is formatted with its standard toString
        // form.
        return queryBean.getSingleResource(
                "repositories/%s/accessors/%s".formatted(repositoryUuid, accessorUuid),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                uriInfo,
                securityContext,
                httpRequest
        );
    }

    // Creates an accessor for a repository. The body must name its type, carry the matching user
    // or group id, and set every privilege flag explicitly; AccessBean returns the stored DTO,
    // which is echoed back.
    @RolesAllowed({ "admin", "application" })
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "createRepositoryAccessor",
            tags = "Accessors",
            summary = "Create an accessor",
            description = "Create a new accessor for a repository. An accessor can be a user or a group.",
            requestBody = @RequestBody(
                    required = true,
                    description = "MtbAccessorDto object",
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(
                                    implementation = MtbAccessorDto.class
                            ),
                            examples = @ExampleObject(
                                    name = "Default",
                                    summary = "Create repository accessor",
                                    description = "Full payload for creating a USER accessor with privileges.",
                                    value = """
                                            {
                                                      "type": "user",
                                                      "user": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                                      "privileges": {
                                                          "throwOut": false,
                                                          "snapshotLock": true,
                                                          "languageEdit": true,
                                                          "snapshotCreate": false,
                                                          "manageUsers": true,
                                                          "manageLayers": true,
                                                          "manageLists": true,
                                                          "exportData": true,
                                                          "publish": true,
                                                          "manageFields": true,
                                                          "lockPrefix": false,
                                                          "manageWorkflow": true,
                                                          "editApproved": false
                                                      }
                                                  }
                                            """
                            )
                    )
            ),
            responses = {
                    @ApiResponse(
                            responseCode = "201",
                            description = "Created. Request has been successfully created",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = MtbAccessorDto.class
                                    ),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject(
                                            value = """
                                                            {
                                                                      "uuid": "e8a0a93d-4093-44e5-9885-2e655186810a",
                                                                      "type": "user",
                                                                      "user": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                                                      "privileges": {
                                                                          "throwOut": false,
                                                                          "snapshotLock": true,
                                                                          "languageEdit": true,
                                                                          "snapshotCreate": false,
                                                                          "manageUsers": true,
                                                                          "manageLayers": true,
                                                                          "manageLists": true,
                                                                          "exportData": true,
                                                                          "publish": true,
                                                                          "manageFields": true,
                                                                          "lockPrefix": false,
                                                                          "manageWorkflow": true,
                                                                          "editApproved": false
                                                                      }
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
                            description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."
                    )
            }
    )
    public Response createAccessor(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(
                            type = "string",
                            format = "uuid"
                    )
            )
            @PathParam("repositoryId")
            UUID repositoryUuid,
            MtbAccessorDto mtbAccessorDto,
            @jakarta.ws.rs.core.Context
            UriInfo uriInfo
    ) {

        // Validation runs before anything else, so a malformed body never reaches AccessBean and
        // no partial accessor is written.
        RequestValidation validation = validateCreateAccessorRequest(mtbAccessorDto);

        // On failure the validator already carries a ready 400 response and message, so it is
        // returned as is.
        if (validation.failed()) {
            return validation.response();
        }

        // AccessBean gets the parsed repository UUID and the validated DTO. Its returned DTO, not
        // the request body, is what the response uses, because only the stored copy holds the
        // generated uuid.
        MtbAccessorDto createdMtbAccessorDto = accessBean.createRepositoryAccessor(
                repositoryUuid,
                mtbAccessorDto
        );

        // Builds the create reply from the stored DTO, the request's UriInfo and an id supplier
        // that reads the new accessor's uuid from that DTO.
        return CreatedResponse.entity(createdMtbAccessorDto)
                .uriInfo(uriInfo)
                .id(DtoUtils.idSupplier(createdMtbAccessorDto, MtbAccessorDto::getUuid))
                .build();
    }

    // Partially updates an accessor's privileges. Unlike create, the body may set just some of the
    // flags; the validator requires at least one.
    @RolesAllowed({ "admin", "application" })
    @PATCH
    @Path("{accessorId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "updateRepositoryAccessor",
            tags = "Accessors",
            summary = "Update an accessor",
            description = "Update an existing accessor for a repository. An accessor can be a user or a group.",
            requestBody = @RequestBody(
                    required = true,
                    description = "MtbAccessorDto object",
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(
                                    implementation = MtbAccessorDto.class
                            ),
                            examples = @ExampleObject(
                                    name = "Default",
                                    value = """
                                            {
                                                      "privileges": {
                                                          "throwOut": false,
                                                          "snapshotLock": true,
                                                          "languageEdit": true,
                                                          "snapshotCreate": false,
                                                          "manageUsers": true,
                                                          "manageLayers": true,
                                                          "manageLists": true,
                                                          "exportData": true,
                                                          "publish": true,
                                                          "manageFields": true,
                                                          "lockPrefix": false,
                                                          "manageWorkflow": true,
                                                          "editApproved": false
                                                      }
                                                  }
                                            """
                            )
                    )
            ),
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A resource object is returned."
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
            }
    )
    public Response updateAccessor(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(
                            type = "string",
                            format = "uuid"
                    )
            )
            @PathParam("repositoryId")
            UUID repositoryUuid,
            @Parameter(
                    description = "The UUID of the accessor.",
                    example = "b14c3315-ee5f-4d25-82a5-5a88551b071e",
                    schema = @Schema(
                            type = "string",
                            format = "uuid"
                    )
            )
            @PathParam("accessorId")
            UUID accessorUuid,
            MtbAccessorDto mtbAccessorDto,
            @jakarta.ws.rs.core.Context
            UriInfo uriInfo
    ) {
        // Update has its own validator because its rule is looser than create's: create needs all
        // thirteen flags, update needs at least one.
        RequestValidation requestValidation = validateUpdateAccessorRequest(mtbAccessorDto);

        // A failed check returns the validator's 400 response at once, and AccessBean is not
        // called.
        if (requestValidation.failed()) {
            return requestValidation.response();
        }

        // AccessBean gets both ids and the DTO as it was sent, so telling provided flags from
        // absent ones is left to it and to the DTO's field wrappers. Whether the accessor exists
        // in this repository is not checked here.
        accessBean.updateRepositoryAccessor(repositoryUuid, accessorUuid, mtbAccessorDto);

        // Success returns 200 with no body, so a client that needs the new state must call the
        // single-item GET.
        return Response.ok().build();
    }

    // Deletes an accessor. No body is read, so there is nothing to validate; both path ids must
    // still parse as UUIDs before the method runs.
    @RolesAllowed({ "admin", "application" })
    @DELETE
    @Path("{accessorId}")
    @Operation(
            operationId = "deleteRepositoryAccessor",
            tags = "Accessors",
            summary = "Delete an accessor",
            description = "Delete an existing accessor for a repository. An accessor can be a user or a group.",
            responses = {
                    @ApiResponse(
                            responseCode = "204",
                            description = "No Content. Server successfully processed the request but returned no content."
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
            }
    )
    public Response deleteRepositoryAccessor(
            @Parameter(
                    description = "The UUID of the repository.",
                    schema = @Schema(
                            type = "string",
                            format = "uuid"
                    )
            )
            @PathParam("repositoryId")
            UUID repositoryUuid,
            @Parameter(
                    description = "The UUID of the accessor.",
                    schema = @Schema(
                            type = "string",
                            format = "uuid"
                    )
            )
            @PathParam("accessorId")
            UUID accessorUuid
    ) {

        // All checks for a missing accessor or repository happen inside AccessBean; this method
        // only passes both ids along.
        accessBean.deleteAccessor(
                repositoryUuid,
                accessorUuid
        );

        // Answers 204 No Content on success, matching the documented response.
        return Response.noContent().build();
    }

    // Used as the result transformation for the "privileges" attribute. The framework hands over
    // the raw column value as Object, and it is cast to Long because Privileges is built from a
    // Long. A value of any other type would throw ClassCastException here.
    private Map<String, Boolean> transformRepositoryPrivileges(Object privilegesBitMap) {
        // Privileges turns the number into the name-to-boolean map that is serialized. In the
        // examples that map has fourteen keys, one more than the thirteen flags the validators
        // check.
        return new Privileges((Long) privilegesBitMap).toMap();
    }

    // Accepts a body that changes any subset of the thirteen privilege flags, as long as at least
    // one is present. Type, user and group are not checked, since update only touches privileges.
    private RequestValidation validateUpdateAccessorRequest(MtbAccessorDto mtbAccessorDto) {

        // A request with no JSON body reaches the method as null, so that case is handled before
        // any getter is called.
        if (mtbAccessorDto == null) return RequestValidation.failed(Response.Status.BAD_REQUEST, "Request body is missing");
        // Without a privileges object there is nothing to update, so the request is rejected
        // before the per-flag checks dereference it.
        if (mtbAccessorDto.getPrivileges() == null) return RequestValidation.failed(Response.Status.BAD_REQUEST, "Privileges can not be null");
        // The condition is true only when none of the thirteen flags reports a provided value. For
        // example, {"privileges": {"publish": false}} makes the publish term false, the whole
        // conjunction false, and the request passes. An empty {"privileges": {}} leaves every term
        // true and is rejected.
        if (
                !mtbAccessorDto.getPrivileges().getThrowOut().isValueProvided()
                && !mtbAccessorDto.getPrivileges().getSnapshotLock().isValueProvided()
                && !mtbAccessorDto.getPrivileges().getLanguageEdit().isValueProvided()
                && !mtbAccessorDto.getPrivileges().getSnapshotCreate().isValueProvided()
                && !mtbAccessorDto.getPrivileges().getManageUsers().isValueProvided()
                && !mtbAccessorDto.getPrivileges().getManageLayers().isValueProvided()
                && !mtbAccessorDto.getPrivileges().getManageLists().isValueProvided()
                && !mtbAccessorDto.getPrivileges().getExportData().isValueProvided()
                && !mtbAccessorDto.getPrivileges().getPublish().isValueProvided()
                && !mtbAccessorDto.getPrivileges().getManageFields().isValueProvided()
                && !mtbAccessorDto.getPrivileges().getLockPrefix().isValueProvided()
                && !mtbAccessorDto.getPrivileges().getManageWorkflow().isValueProvided()
                && !mtbAccessorDto.getPrivileges().getEditApproved().isValueProvided()
        ) {
            // Reached when the privileges object is present but sets none of the thirteen flags.
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "At least one privilege field must be provided");
        }

        // Reached when the body, its privileges object and at least one flag value are present.
        return RequestValidation.ok();
    }

    // Checks a create body from the outside in: body, type, the id that the type needs, the
    // privileges object, then each of the thirteen flags. The first failing check decides the 400
    // message.
    private RequestValidation validateCreateAccessorRequest(MtbAccessorDto mtbAccessorDto) {
        // A request sent without a body arrives as null, so it is rejected before getType is
        // called.
        if (mtbAccessorDto == null) return RequestValidation.failed(Response.Status.BAD_REQUEST, "Request body is missing");

        // Type is checked before user and group, because which of those two ids is required
        // depends on it.
        if (mtbAccessorDto.getType() == null) return RequestValidation.failed(Response.Status.BAD_REQUEST, "Type can not be null");
        // A USER accessor needs a user id. The equals call is made on the constant, so a non-null
        // type of any other value just skips this check.
        if (AccessorType.USER.equals(mtbAccessorDto.getType()) && mtbAccessorDto.getUser() == null) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "User can not be null for user accessor");
        }
        // A GROUP accessor needs a group id, checked the same way as the user case.
        if (AccessorType.GROUP.equals(mtbAccessorDto.getType()) && mtbAccessorDto.getGroup() == null) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Group can not be null for group accessor");
        }
        // The privileges object must exist before the flag loop-by-hand below can read its
        // getters.
        if (mtbAccessorDto.getPrivileges() == null) return RequestValidation.failed(Response.Status.BAD_REQUEST, "Privileges can not be null");
        // For each of the thirteen flags, three tests come in order: the wrapper is null, the
        // value was not provided, or it was sent as an explicit JSON null. Because ||
        // short-circuits, the null test always runs before the methods are called on that wrapper.
        // For example, omitting "publish" makes getPublish().isNotProvided() true and rejects the
        // request, and "publish": null is caught by isExplicitNull.
        if (
                mtbAccessorDto.getPrivileges().getThrowOut() == null ||
                mtbAccessorDto.getPrivileges().getThrowOut().isNotProvided() ||
                mtbAccessorDto.getPrivileges().getThrowOut().isExplicitNull()
                || mtbAccessorDto.getPrivileges().getSnapshotLock() == null
                || mtbAccessorDto.getPrivileges().getSnapshotLock().isNotProvided()
                || mtbAccessorDto.getPrivileges().getSnapshotLock().isExplicitNull()
                || mtbAccessorDto.getPrivileges().getLanguageEdit() == null
                || mtbAccessorDto.getPrivileges().getLanguageEdit().isNotProvided()
                || mtbAccessorDto.getPrivileges().getLanguageEdit().isExplicitNull()
                || mtbAccessorDto.getPrivileges().getSnapshotCreate() == null
                || mtbAccessorDto.getPrivileges().getSnapshotCreate().isNotProvided()
                || mtbAccessorDto.getPrivileges().getSnapshotCreate().isExplicitNull()
                || mtbAccessorDto.getPrivileges().getManageUsers() == null
                || mtbAccessorDto.getPrivileges().getManageUsers().isNotProvided()
                || mtbAccessorDto.getPrivileges().getManageUsers().isExplicitNull()
                || mtbAccessorDto.getPrivileges().getManageLayers() == null
                || mtbAccessorDto.getPrivileges().getManageLayers().isNotProvided()
                || mtbAccessorDto.getPrivileges().getManageLayers().isExplicitNull()
                || mtbAccessorDto.getPrivileges().getManageLists() == null
                || mtbAccessorDto.getPrivileges().getManageLists().isNotProvided()
                || mtbAccessorDto.getPrivileges().getManageLists().isExplicitNull()
                || mtbAccessorDto.getPrivileges().getExportData() == null
                || mtbAccessorDto.getPrivileges().getExportData().isNotProvided()
                || mtbAccessorDto.getPrivileges().getExportData().isExplicitNull()
                || mtbAccessorDto.getPrivileges().getPublish() == null
                || mtbAccessorDto.getPrivileges().getPublish().isNotProvided()
                || mtbAccessorDto.getPrivileges().getPublish().isExplicitNull()
                || mtbAccessorDto.getPrivileges().getManageFields() == null
                || mtbAccessorDto.getPrivileges().getManageFields().isNotProvided()
                || mtbAccessorDto.getPrivileges().getManageFields().isExplicitNull()
                || mtbAccessorDto.getPrivileges().getLockPrefix() == null
                || mtbAccessorDto.getPrivileges().getLockPrefix().isNotProvided()
                || mtbAccessorDto.getPrivileges().getLockPrefix().isExplicitNull()
                || mtbAccessorDto.getPrivileges().getManageWorkflow() == null
                || mtbAccessorDto.getPrivileges().getManageWorkflow().isNotProvided()
                || mtbAccessorDto.getPrivileges().getManageWorkflow().isExplicitNull()
                || mtbAccessorDto.getPrivileges().getEditApproved() == null
                || mtbAccessorDto.getPrivileges().getEditApproved().isNotProvided()
                || mtbAccessorDto.getPrivileges().getEditApproved().isExplicitNull()
        ) {
            // One message covers every missing, absent or explicitly null flag, so it does not say
            // which flag failed.
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "All privilege fields must be provided");
        }
        // Reached only when type, the id that the type needs and all thirteen flags passed their
        // checks.
        return RequestValidation.ok();
    }
}
