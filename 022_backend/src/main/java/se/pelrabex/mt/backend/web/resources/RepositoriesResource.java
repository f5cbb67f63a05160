/*
 * Serves repositories over REST. The two read endpoints hand their parameters to a shared query
 * bean. Create, partial update and delete go through a permission check and then the repository
 * bean; create and update also run request validation between the two, so no change starts until
 * both pass. The constructor declares which entity fields appear in responses and under what
 * names. The two security overrides give the query framework the joins and conditions that tie a
 * repository to its access entries by user or group. Create and update share one validator, which
 * also writes a cleaned name back into the incoming DTO, so the bean gets that cleaned value.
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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestrictionFactory;
import se.pelrabex.mt.backend.dto.MtbRepositoryDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.live.MtbLiveLanguageDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.mt.backend.web.db.entities.ColorSchemeEntity_;
import se.pelrabex.mt.backend.web.db.entities.DirectoryEntity_;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity_;
import se.pelrabex.mt.backend.web.db.entities.RepositoryAccessEntity_;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity_;
import se.pelrabex.mt.backend.web.db.entities.UserEntity_;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Registered under the node name repositories, the same string the list endpoint passes to the
 * query bean. Only callers in the admin, user or application role reach any method here. Finer
 * limits come from the permission checks in each write method and from the security restrictions
 * below.
 */
@ApiNode("repositories")
@Path("repositories")
@RolesAllowed({"admin", "user", "application"})
public final class RepositoriesResource extends AbstractApiResource<RepositoryEntity> {

    // Identifying attribute handed to the base class. It maps the entity's uuid and is marked
    // mandatory. Because it is static it already exists when the constructor passes it to super,
    // which an instance field could not do.
    private static final ResourceSingularAttribute<RepositoryEntity, String> repositoryUuidAttribute = AttributeFactory.create(RepositoryEntity_.uuid)
            .withMandatory(true)
            .build();

    // Injected per request by JAX-RS and passed, together with httpRequest, to every query bean
    // call made by the two read endpoints.
    @Context
    private SecurityContext securityContext;

    @Inject
    private HttpServletRequest httpRequest;

    // Used only during create validation, to allow an explicit owner for admin access alone.
    @Inject
    private AccessBean accessBean;

    // Handles the permission checks and the persistence calls for create, update and delete; the
    // read endpoints never call it.
    @Inject
    private RepositoryBean repositoryBean;

    // Serves both read endpoints, which hand it the node path, selection, paging and the request's
    // security context.
    @Inject
    private QueryBean queryBean;

    // Registers the exposed attributes. Relations such as owner, directory and colorScheme expose
    // one field of the related entity renamed to the relation name, so a response carries the
    // owner's userId as a plain value under owner, as the example JSON shows. Other entries only
    // rename columns: enablePermissions becomes permissions.
    public RepositoriesResource() {
        super(RepositoryEntity.class, repositoryUuidAttribute);
        // uuid is also registered as a visible attribute, marked mandatory like the identifying
        // one passed to super.
        addAttribute(AttributeFactory.create(RepositoryEntity_.uuid).withMandatory(true).build());
        addAttribute(AttributeFactory.create(RepositoryEntity_.name).build());
        addAttribute(AttributeFactory.create(RepositoryEntity_.status).build());
        // owner shows only the related user's userId. The create validator lets only callers with
        // admin access set this field explicitly.
        addAttribute(AttributeFactory.create(RepositoryEntity_.owner).withAttributes(AttributeFactory.create(UserEntity_.userId).withName("owner").build()).build());
        addAttribute(AttributeFactory.create(RepositoryEntity_.directory).withAttributes(AttributeFactory.create(DirectoryEntity_.uuid).withName("directory").build()).build());
        addAttribute(AttributeFactory.create(RepositoryEntity_.colorScheme).withAttributes(AttributeFactory.create(ColorSchemeEntity_.uuid).withName("colorScheme").build()).build());
        // lockID is never returned raw. transformIsLocked turns it into a boolean exposed as
        // locked, so the column value reaching it must be a non-null short.
        addAttribute(AttributeFactory.create(RepositoryEntity_.lockID).withResultTransformation(this::transformIsLocked).withName("locked").build());
        addAttribute(AttributeFactory.create(RepositoryEntity_.template).build());
        addAttribute(AttributeFactory.create(RepositoryEntity_.enablePermissions).withName("permissions").build());
        addAttribute(AttributeFactory.create(RepositoryEntity_.draft).build());
        addAttribute(AttributeFactory.create(RepositoryEntity_.creationDate).withName("created").build());
        // The two timestamps are renamed, so responses show created and lastModified rather than
        // the entity field names.
        addAttribute(AttributeFactory.create(RepositoryEntity_.lastModifiedDate).withName("lastModified").build());

        // The SIMPLE projection limits each result to uuid and name, so a request that selects it
        // gets only those two fields.
        addProjection(Projection.SIMPLE,
                RepositoryEntity_.uuid,
                RepositoryEntity_.name);
    }

    // Lists repositories through the generic query path. Rows are not filtered here; the method
    // only translates the request parameters and forwards them.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getRepositories",
            tags = "Repositories",
            summary = "List repositories",
            description = "Retrieve all repositories.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A list of resource objects is returned.",
                            content = @Content(
                                    schema = @Schema(ref ="#/components/schemas/RepositoryPage"),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject("""
                                                {
                                                     "startAt": 0,
                                                     "maxResults": 10,
                                                     "total": 2,
                                                     "data": [
                                                         {
                                                             "uuid": "603055e8-4734-461e-bf42-d4456afe7bb7",
                                                             "name": "MTB_301",
                                                             "status": "ONLINE",
                                                             "owner": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                                             "directory": null,
                                                             "colorScheme": null,
                                                             "locked": false,
                                                             "template": false,
                                                             "permissions": false,
                                                             "draft": false,
                                                             "created": "2026-02-11T07:45:20Z",
                                                             "lastModified": "2026-02-20T10:14:07Z"
                                                         },
                                                         {
                                                             "uuid": "9d4ac3a7-f224-4a21-9b1f-9e84da2bc6ea",
                                                             "name": "MTB_301_2",
                                                             "status": "ONLINE",
                                                             "owner": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                                             "directory": null,
                                                             "colorScheme": null,
                                                             "locked": false,
                                                             "template": false,
                                                             "permissions": false,
                                                             "draft": false,
                                                             "created": "2026-02-16T04:06:27Z",
                                                             "lastModified": "2026-02-16T04:06:30Z"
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
                        description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service."
                )
            }
    )
    public Response getRepositories(@BeanParam AttributeSelectionParameters selectionParameters,
                                                   @BeanParam ResourceListParameters listParameters,
                                                   @Context UriInfo uriInfo) {

        // The optional projection is turned into its enum name and the optional field list into a
        // plain value, each null when absent. Paging, sorting and filter values are passed through
        // unchanged. The node name matches the @ApiNode value of this class.
        return queryBean.getResources("repositories",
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

    // The path pattern only admits exactly 36 hex digits and hyphens, so other ids never reach
    // this method. A matching string must still parse as a UUID for repositoryUuid to bind.
    @GET
    @Path("{repositoryId:[0-9a-fA-F\\-]{36}}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getRepository",
            tags = "Repositories",
            summary = "Get a repository",
            description = "Retrieve a specific repository.",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A resource object is returned.",
                            content = @Content(
                                    schema = @Schema(ref ="#/components/schemas/RepositoryView"),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject("""
                                                {
                                                     "uuid": "603055e8-4734-461e-bf42-d4456afe7bb7",
                                                     "name": "MTB_301",
                                                     "status": "ONLINE",
                                                     "owner": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                                     "directory": null,
                                                     "colorScheme": null,
                                                     "locked": false,
                                                     "template": false,
                                                     "permissions": false,
                                                     "draft": false,
                                                     "created": "2026-02-11T07:45:20Z",
                                                     "lastModified": "2026-02-20T10:14:07Z"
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
                            description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service."
                    )
            }
    )
    public Response getRepository(@Parameter(description = "The UUID of the repository.",
                                         example = "2d95b328-703a-4a78-a23c-faffb9c342a1",
                                         schema = @Schema(
                                                 type = "string",
                                                 format ="uuid"
                                         )
                                 ) @PathParam("repositoryId") final UUID repositoryUuid,
                                  @BeanParam AttributeSelectionParameters selectionParameters,
                                  @Context UriInfo uriInfo) {

        // The node path is built from UUID.toString, which always gives lowercase hex. An id sent
        // in uppercase in the request path therefore reaches the query bean in lowercase.
        return queryBean.getSingleResource("repositories/%s".formatted(repositoryUuid),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                uriInfo, securityContext, httpRequest);
    }

    // Creates a repository. It answers 202 with the returned DTO when a template repository was
    // named, and 201 through CreatedResponse otherwise.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "createRepository",
            tags = "Repositories",
            summary = "Create a repository",
            description = "Create a repository.",
            requestBody = @RequestBody(
                    required = true,
                    description = "MtbRepositoryDto object",
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbRepositoryDto.class),
                            examples = {
                                    @ExampleObject(
                                            name = "Minimal",
                                            value = """
                                                    {
                                                        "name": "Repository 1",
                                                        "template": false,
                                                        "languages": [
                                                            {
                                                                "name": "English",
                                                                "locale": "en_GB",
                                                                "default": true
                                                            }
                                                        ]
                                                    }
                                                    """
                                    ),
                                    @ExampleObject(
                                            name = "With additional optional fields",
                                            value = """
                                                        {
                                                            "name": "Repository 2",
                                                            "owner": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                                            "directory": "92742b5b-7603-4661-bf08-1b73396203ce",
                                                            "colorScheme": "0260e58f-0dae-4126-b3ee-11a1228231c0",
                                                            "template": false,
                                                            "languages": [
                                                                {
                                                                    "name": "English",
                                                                    "locale": "en_GB",
                                                                    "default": true
                                                                },
                                                                {
                                                                    "name": "Swedish",
                                                                    "locale": "sv_SE",
                                                                    "default": false
                                                                }
                                                            ]
                                            }"""
                                    )
                            }
                    )
            ),
            responses = {
                    @ApiResponse(
                            responseCode = "201",
                            description = "Created. Request has been successfully created",
                            content = @Content(schema = @Schema(implementation = MtbRepositoryDto.class),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject("""
                                                {
                                                    "uuid": "d7effeb5-46b1-43a4-bcd7-b79846a943ff",
                                                    "name": "New repository 2",
                                                    "owner": "anonymous",
                                                    "directory": "92742b5b-7603-4661-bf08-1b73396203ce",
                                                    "colorScheme": "0260e58f-0dae-4126-b3ee-11a1228231c0",
                                                    "template": false,
                                                    "templateRepository" : "a662e60b-6818-4a0a-a291-4c307e47c5e8"
                                                }
                                            """)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "202",
                            description = "Accepted. Request has been accepted for processing",
                            content = @Content(schema = @Schema(implementation = MtbRepositoryDto.class),
                                    mediaType = MediaType.APPLICATION_JSON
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
                            description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service."
                    )
            }
    )
    public Response createRepository(MtbRepositoryDto repositoryDto,
                                     @Context UriInfo uriInfo) {

        // Permission is checked before the body is examined, so a caller without create rights
        // gets 403 even when the body is also invalid.
        if(repositoryBean.createRepositoryForbidden()) {
            return ApiErrorResponse.forbidden();
        }

        // Validation can replace the DTO's name with a cleaned form, so it must run before the DTO
        // is handed to createRepository.
        RequestValidation validation = validateCreateRepository(repositoryDto);
        if (validation.failed()) {
            return validation.response();
        }

        // Read from the request DTO before the create call. A template counts only when a value is
        // provided, so a body without templateRepository takes the 201 path.
        boolean fromTemplate = repositoryDto.getTemplateRepository().isValueProvided();

        MtbRepositoryDto updatedRepositoryDto = repositoryBean.createRepository(repositoryDto);

        // A template-based create answers 202 Accepted, with the DTO the bean returned as body. A
        // plain create goes through CreatedResponse, which receives the request's UriInfo and a
        // supplier for the new uuid.
        if(fromTemplate) {
            return Response.accepted().entity(updatedRepositoryDto).build();
        } else {
            // The id supplier reads the uuid from the DTO returned by createRepository, not from
            // the incoming request.
            return CreatedResponse.entity(updatedRepositoryDto)
                    .uriInfo(uriInfo)
                    .id(DtoUtils.idSupplier(updatedRepositoryDto, MtbRepositoryDto::getUuid))
                    .build();
        }
    }

    // Partial update in three steps: the permission check, then the common validation, then the
    // bean call. It answers 200 without a body.
    @PATCH
    @Path("{repositoryId:[0-9a-fA-F\\-]{36}}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "updateRepository",
            tags = "Repositories",
            summary = "Partially update a repository",
            description = "Update part of a repository.",
            requestBody = @RequestBody(
                    required = true,
                    description = "MtbRepositoryDto object",
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbRepositoryDto.class),
                            examples = {
                                    @ExampleObject(
                                            name = "Update repository name",
                                            value = """
                                                    {
                                                       "name": "New repository name"
                                                    }
                                                    """
                                    ),
                                    @ExampleObject(
                                            name = "Update repository owner",
                                            value = """
                                                    {
                                                      "owner" : "454f032c-2b91-482f-834f-abe08bbb8d52"
                                                    }
                                                    """
                                    ),
                                    @ExampleObject(
                                            name = "Update repository template field",
                                            value = """
                                                    {
                                                       "template" : true
                                                    }
                                                    """
                                    ),
                                    @ExampleObject(
                                            name = "Update repository color scheme",
                                            value = """
                                                    {
                                                       "colorScheme" : "0260e58f-0dae-4126-b3ee-11a1228231c0"
                                                    }
                                                    """
                                    ),
                                    @ExampleObject(
                                            name = "Update repository directory",
                                            value = """
                                                    {
                                                       "directory" : "ca3aa5b1-d094-4cf6-84ab-e446091be3ff"
                                                    }
                                                    """
                                    )
                            }
                    )
            ),
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A success message."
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
                            description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service."
                    )
            }
    )
    public Response updateRepository(@Parameter(description = "The UUID of the repository.",
                                         example = "c8114124-03ff-476a-a2dd-220431be4097",
                                         schema = @Schema(
                                                 type = "string",
                                                 format ="uuid"
                                         )
                                 ) @PathParam("repositoryId") UUID uuid,
                                     MtbRepositoryDto repositoryDto) {

        // Same permission check as delete, keyed by the path uuid. It runs before validation, so a
        // forbidden caller gets 403 whatever the body holds.
        if(repositoryBean.updateOrDeleteRepositoryForbidden(uuid)) {
            return ApiErrorResponse.forbidden();
        }

        // Only the common rules apply here. Unlike create, name is not required and neither the
        // owner nor the language rules run, so a body holding only colorScheme passes validation.
        RequestValidation validation = validateCommonPropertyRestrictions(repositoryDto);
        if (validation.failed()) {
            return validation.response();
        }

        // If a name was provided, the DTO passed on already holds its cleaned form from
        // validation.
        repositoryBean.updateRepository(uuid, repositoryDto);

        return Response.ok().build();
    }

    // Deletes the repository named in the path. No request body is read, and success answers 204.
    @DELETE
    @Path("{repositoryId:[0-9a-fA-F\\-]{36}}")
    @Operation(
            operationId = "deleteRepository",
            tags = "Repositories",
            summary = "Delete a repository",
            description = "Delete the repository with the provided uuid.",
            responses = {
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
                            description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service."
                    )
            }
    )
    public Response deleteRepository(@Parameter(description = "The UUID of the repository.",
                                         example = "c8114124-03ff-476a-a2dd-220431be4097",
                                         schema = @Schema(
                                                 type = "string",
                                                 format ="uuid"
                                         )
                                     ) @PathParam("repositoryId") final UUID uuid) {

        // A caller who may not change this repository gets 403 before anything is marked or
        // removed.
        if(repositoryBean.updateOrDeleteRepositoryForbidden(uuid)) {
            return ApiErrorResponse.forbidden();
        }

        // The repository is marked as deleted first; deleteRepository is called only after the
        // mark, so the two calls must stay in this order.
        repositoryBean.markRepositoryAsDeleted(uuid);

        repositoryBean.deleteRepository(uuid);

        // Success carries no body.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    // Returns an OR of one or two conditions. The first matches an access entry whose user id
    // equals userId; the second, added only when groups is non-empty, matches an access entry
    // whose group uuid is in groups. For userId u1 and groups [g1, g2] this gives user u1 OR group
    // in (g1, g2); with no groups only the user condition remains. groups must not be null, since
    // isEmpty is called on it.
    @Override
    public SecurityRestriction getSecurityRestrictions(String userId, List<String> groups) {
        List<SecurityRestriction> securityRestrictions = new ArrayList<>();

        // The path walks from this node through repositoryAccess to the user entity and then to
        // its userId. Its NODE_ and SECURITY_ segments must match the join paths built in
        // getSecurityJoins.
        securityRestrictions.add(SecurityRestrictionFactory.create(AttributeFactory.create(UserEntity_.userId)
                .withPath(List.of("NODE_" + getName(), "SECURITY_" + RepositoryEntity_.repositoryAccess.getName(), "SECURITY_" + RepositoryAccessEntity_.userEntity.getName(), UserEntity_.userId.getName()))
                .build())
                .withValues(userId)
                .build());

        // Leaving out the group condition for an empty list avoids a restriction built with no
        // values.
        if(!groups.isEmpty()) {
            securityRestrictions.add(SecurityRestrictionFactory.create(AttributeFactory.create(GroupEntity_.uuid)
                    .withPath(List.of("NODE_" + getName(), "SECURITY_" + RepositoryEntity_.repositoryAccess.getName(), "SECURITY_" + RepositoryAccessEntity_.groupEntity.getName(), GroupEntity_.uuid.getName()))
                    .build())
                    .withValues(groups)
                    .build());
        }

        // Joined with or, so an access entry matching either the user or one of the groups is
        // enough.
        return SecurityRestrictionFactory.create()
                .or(securityRestrictions)
                .build();
    }

    // Supplies the joins that the restriction paths navigate: from the repository to its access
    // entries, then from each access entry to its user, and to its group only when useGroups is
    // set. Each path repeats the prefixes used in getSecurityRestrictions, so renaming a segment
    // in one method requires the same change in the other.
    @Override
    public List<ResourceAttribute<?,?>> getSecurityJoins(boolean useGroups) {
        List<ResourceAttribute<?,?>> joins = new ArrayList<>();
        // The first join pairs repositoryAccess with its back reference repositoryEntity. Its path
        // is the parent of both later join paths.
        joins.add(AttributeFactory.create(RepositoryEntity_.repositoryAccess, RepositoryAccessEntity_.repositoryEntity)
                .withPath(List.of("NODE_" + getName(), "SECURITY_" + RepositoryEntity_.repositoryAccess.getName()))
                .build());
        // The user join extends the access path by one SECURITY_ segment. The user restriction
        // then appends userId to this same path.
        joins.add(AttributeFactory.create(RepositoryAccessEntity_.userEntity)
                .withPath(List.of("NODE_" + getName(), "SECURITY_" + RepositoryEntity_.repositoryAccess.getName(), "SECURITY_" + RepositoryAccessEntity_.userEntity.getName()))
                .build());

        // The group join is added only on request, in the same way the group restriction is added
        // only for a non-empty group list.
        if(useGroups) {
            joins.add(AttributeFactory.create(RepositoryAccessEntity_.groupEntity)
                    .withPath(List.of("NODE_" + getName(), "SECURITY_" + RepositoryEntity_.repositoryAccess.getName(), "SECURITY_" + RepositoryAccessEntity_.groupEntity.getName()))
                    .build());
        }

        return joins;
    }

    // Maps the lockID column to the locked flag: 0 gives false, and any other value, for example 7
    // or -1, gives true. The cast unboxes a Short, so a null or a value of another type throws at
    // runtime.
    private boolean transformIsLocked(Object lockId) {
        return ((short) lockId) != 0;
    }

    // --- helpers ---------------------------------------------------------------------------------

    private RequestValidation validateCreateRepository(MtbRepositoryDto repositoryDto) {
        // The common checks run first and also replace the name with its cleaned form. The
        // mandatory-name check below therefore sees the cleaned value, and the first failing check
        // decides the response.
        RequestValidation validation = validateCommonPropertyRestrictions(repositoryDto);
        if (validation.failed()) {
            return validation;
        }

        // Unlike PATCH, a create must name the repository; a body without a name fails here.
        if(repositoryDto.getName().isNotProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Repository name is mandatory but missing.");
        }
        if(repositoryDto.getName().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Repository name is mandatory but cannot be null.");
        }

        // Only admin access may set an owner explicitly. A non-admin caller that sends one gets
        // 400, not 403, and an omitted owner is accepted.
        if(repositoryDto.getOwner().isValueProvided()) {
            if(!accessBean.isAdminAccess()) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Explicitly setting an owner is only allowed with admin access.");
            }
        }

        // A null language list skips all the language checks. A one-element list whose entry is
        // not marked default gets this more specific message before the general count check below.
        if (repositoryDto.getLanguages() != null && repositoryDto.getLanguages().size() == 1 && !repositoryDto.getLanguages().getFirst().isDefaultLanguage()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "A single provided language must have default set to true.");
        }
        // Counts the default languages, and anything but exactly one fails. An empty list gives 0,
        // and English and Swedish both marked default gives 2, so both are rejected.
        if (repositoryDto.getLanguages() != null && repositoryDto.getLanguages().stream().filter(MtbLiveLanguageDto::isDefaultLanguage).count() != 1) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Exactly one language must be the default language.");
        }
        // Each entry is checked for a name and then a locale, and the loop stops at the first
        // entry that lacks either.
        if (repositoryDto.getLanguages() != null) {
            for (MtbLiveLanguageDto language : repositoryDto.getLanguages()) {
                if(language.getName() == null) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Each language must have a name.");
                }
                if (language.getLocale() == null) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Each language must have a locale.");
                }
            }
        }

        return RequestValidation.ok();
    }

    // Rules shared by create and update. Each field can be absent, explicitly null or given a
    // value. Name, template and owner may be absent but never explicitly null, and a given name
    // must not be blank. A given name is also replaced in the DTO by its cleaned form, so callers
    // must run this before handing the DTO on.
    private RequestValidation validateCommonPropertyRestrictions(MtbRepositoryDto repositoryDto) {
        // Each explicit null gets its own message, and the first one found decides the response.
        // Absent fields pass all four checks.
        if (repositoryDto.getName().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Repository name can not be null.");
        }
        // A provided name of only whitespace, such as three spaces, fails here before any
        // characters are stripped.
        if (repositoryDto.getName().isValueProvided() && repositoryDto.getName().getValue().isBlank()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Repository name can not be blank.");
        }
        if (repositoryDto.getTemplate().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Repository template can not be null.");
        }
        if (repositoryDto.getOwner().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Owner is not allowed to be null.");
        }

        if(repositoryDto.getName().isValueProvided()) {
            // Stripping can remove characters, so the result is checked again. A name made only of
            // characters the stripper removes, or a null result, is rejected as blank.
            final String cleanName = StringUtil.stripInvalidXMLCharacters(repositoryDto.getName().getValue());
            if (cleanName == null || cleanName.isBlank()) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Repository name can not be blank after removing invalid characters.");
            }
            // Writes the cleaned name back as a provided value, so the later create checks and the
            // repository bean see it in place of the raw input.
            repositoryDto.setName(InputField.provided(cleanName));
        }

        return RequestValidation.ok();
    }
}
