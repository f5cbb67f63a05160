/*
 * Exposes a repository's user images as a REST collection under
 * repositories/{repositoryId}/images, with list, fetch, create, patch and delete operations. Reads
 * go through queryBean with a path string built from the URL. The attributes registered in the
 * constructor shape what those reads return: the entity's uuid, its name as "title" and its image
 * bytes as base64 "content". Create and patch first check that the repository exists, then that
 * the caller may access it, then validate the body, and only then pass the DTO to userImageBean;
 * delete checks access only. Both validators run the shared restrictions first, and those may
 * rewrite the DTO's title before it is stored.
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
import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BadRequestException;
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

import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbUserImageDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.ejb.beans.UserImageBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.mt.backend.web.db.entities.UserImageEntity;
import se.pelrabex.mt.backend.web.db.entities.UserImageEntity_;
import se.pelrabex.mt.backend.web.utils.Transforms;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Any caller with one of the three roles passes the container check. Access to a specific
 * repository is checked separately by accessBean in the write methods.
 */
@ApiNode("images")
@RolesAllowed({"admin", "user", "application"})
@Path("repositories/{repositoryId}/images")
public class UserImagesResource extends AbstractApiResource<UserImageEntity>
{
    // Names the image-to-repository relation. The constructor passes it to the base class as the
    // parent link, so images are addressed beneath their repository.
    private static final SingularAttribute<UserImageEntity, ?> parentRelationAttribute = UserImageEntity_.repositoryEntity;

    // The uuid attribute is marked mandatory. It is used twice: as the identifier given to the
    // base class and as an exposed attribute registered in the constructor.
    private static final ResourceSingularAttribute<UserImageEntity, String> userImageUuidAttribute =
            AttributeFactory.create(UserImageEntity_.uuid).withMandatory(true).build();

    // Injected per request by JAX-RS and forwarded to queryBean on both read paths, so the query
    // layer sees the caller's identity.
    @Context
    private SecurityContext securityContext;

    // Forwarded to queryBean together with the security context on every read.
    @Inject
    private HttpServletRequest httpRequest;

    // Handles both GET endpoints. This class does no query building of its own.
    @Inject
    private QueryBean queryBean;

    // Used only by the create and patch paths to reject unknown repositories with 404.
    @Inject
    private RepositoryBean repositoryBean;

    // Decides whether the current caller may touch a given repository. All three write methods
    // consult it.
    @Inject
    private AccessBean accessBean;

    // Performs the actual create, update and delete, and also validates image content during
    // request validation.
    @Inject
    private UserImageBean userImageBean;

    // Sets up the attribute model the base class and query layer use to project UserImageEntity
    // rows into JSON fields.
    public UserImagesResource()
    {
        // The cast to the raw Attribute type lets the wildcard-typed parent attribute match the
        // base constructor's parameter.
        super(UserImageEntity.class, userImageUuidAttribute, (Attribute) parentRelationAttribute);

        // Registering the identifier as well makes "uuid" selectable and returned, as in the
        // examples in the endpoint docs.
        addAttribute(userImageUuidAttribute);
        // Exposes the entity's imageName under the public field name "title", matching the DTO
        // field used in POST and PATCH bodies.
        addAttribute(AttributeFactory.create(UserImageEntity_.imageName).withName("title").build());
        // The stored image bytes are returned as "content" only after Transforms.base64Encode,
        // which is why clients receive and send base64 text rather than raw bytes.
        addAttribute(AttributeFactory.create(UserImageEntity_.imageData).withName("content")
                .withResultTransformation(Transforms::base64Encode).build());
    }

    // Lists images of one repository. Unlike the other methods, the repository id arrives as a
    // String, so JAX-RS does no UUID parsing and the value is placed into the query path exactly
    // as sent.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getImages",
            tags = { "Images" },
            summary = "List images",
            description = "Retrieve all images for a repository",
            responses = { @ApiResponse(responseCode = "200",
                    description = "A list of resource objects is returned.",
                    content = @Content(schema = @Schema(ref = "#/components/schemas/ImagePage"),
                            mediaType = MediaType.APPLICATION_JSON,
                            examples = @ExampleObject("""
                                        {
                                             "startAt": 0,
                                             "maxResults": 10,
                                             "total": 1,
                                             "data": [
                                                 {
                                                     "uuid": "986bcf24-2d5b-409b-b9f2-d36886f0eb69",
                                                     "title": "example1",
                                                     "content": "Base64String"
                                                 }
                                             ]
                                         }
                                    """)
                    )
            ),

                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, " +
                                    "see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. " +
                                    "Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. " +
                                    "You are not allowed to access the resource, or some part of the resource. " +
                                    "See the response message for details."),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. " +
                                    "Please check the server logs or contact Acme Support if you are using a hosted " +
                                    "service.") })
    public Response getImages(
            @Parameter(description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("repositoryId") final String repositoryUuid,
            @BeanParam final AttributeSelectionParameters selectionParameters,
            @BeanParam final ResourceListParameters listParameters,
            @Context final UriInfo uriInfo)
    {
        // Builds an internal path such as
        // "repositories/5bda3e9f-ff66-45df-8c58-33a70df059df/images". An absent projection or
        // field selection becomes null, and paging, sorting and filtering come straight from the
        // query parameters. No repository or access check runs in this method itself.
        return queryBean.getResources("repositories/%s/images".formatted(repositoryUuid),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null), listParameters.getStartAt(),
                listParameters.getMaxResults(), listParameters.getSortBy(), listParameters.getAscending(),
                listParameters.getFilter(), listParameters.getFilterFields(), uriInfo, securityContext, httpRequest);
    }

    // Fetches one image. Both ids are declared as UUID, so JAX-RS converts them before the method
    // runs.
    @GET
    @Path("{imageId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getUserImageContent",
            tags = { "Images" },
            summary = "Get image content",
            description = "Get image content",
            responses = { @ApiResponse(responseCode = "200",
                    description = "A resource object is returned.",
                    content = @Content(schema = @Schema(ref = "#/components/schemas/ImageView"),
                            mediaType = MediaType.APPLICATION_JSON,
                            examples = @ExampleObject("""
                                        {
                                            "uuid": "986bcf24-2d5b-409b-b9f2-d36886f0eb69",
                                            "title": "example1",
                                            "content": "Base64String"
                                        }
                                    """)
                    )
            ),

                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, " +
                                    "see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. " +
                                    "Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. " +
                                    "You are not allowed to access the resource, or some part of the resource. " +
                                    "See the response message for details."),
                    @ApiResponse(responseCode = "404",
                            description = "Resource not found"),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. " +
                                    "Please check the server logs or contact Acme Support if you are using a hosted " +
                                    "service.") })
    public Response getImage(
            @Parameter(description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The UUID of the image.",
                    example = "2b089e13-167a-4a79-8880-c7d8fae5edaf",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("imageId") UUID imageUuid,
            @BeanParam final AttributeSelectionParameters selectionParameters,
            @Context final UriInfo uriInfo)
    {
        // The UUIDs are formatted back into their string form, giving a path like
        // "repositories/5bda…/images/2b08…", which queryBean resolves together with the selection
        // parameters.
        return queryBean.getSingleResource("repositories/%s/images/%s".formatted(repositoryUuid, imageUuid),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null), uriInfo, securityContext, httpRequest);
    }

    // Creates an image in the repository. The body must supply both title and content.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "postImage",
            tags = { "Images" },
            summary = "Create an image",
            description = "Create an image with the provided values",
            requestBody = @RequestBody(
                    required = true,
                    description = "MtbUserImageDto",
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbUserImageDto.class),
                            examples = {
                                    @ExampleObject(
                                            name = "Default",
                                            value = """
                                                    {
                                                        "title" : "example1",
                                                        "content" : "Base64EncodedImage"
                                                    }
                                                    """
                                    ),
                            }
                    )
            ),
            responses = {
                    @ApiResponse(
                            responseCode = "201",
                            description = "Created. Request has been successfully created",
                            content = @Content(
                                    schema = @Schema(implementation = MtbUserImageDto.class),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject("""
                                            {
                                                "uuid": "986bcf24-2d5b-409b-b9f2-d36886f0eb69",
                                                "title": "example1",
                                                "content": "BASE64String"
                                            }
                                            """)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "201",
                            content = @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = MtbUserImageDto.class)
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
    public Response createUserImage(
            final MtbUserImageDto dto,
            @Context final UriInfo uriInfo,
            @Parameter(description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("repositoryId") final UUID repositoryUuid)
    {
        // Check if repository exists
        if (repositoryBean.repositoryDoesNotExist(repositoryUuid))
        {
            // Existence is checked before access. A missing repository therefore yields 404 even
            // for a caller who would not be allowed into it.
            return ApiErrorResponse.notFound("Repository with id " + repositoryUuid + " does not exist");
        }
        // Check if authorized to repository
        if (!accessBean.isAllowedAccessTo(repositoryUuid))
        {
            // Reached only when the repository exists. Validation is skipped, so a forbidden
            // caller never learns whether the body was valid.
            return ApiErrorResponse.forbidden();
        }

        // Validation runs only after both repository checks. It may replace the DTO's title with a
        // sanitised copy, and that copy is what gets stored.
        final RequestValidation validation = validateCreateUserImage(dto);
        // A failed RequestValidation carries its own status and message, which are returned
        // unchanged.
        if (validation.failed())
        {
            return validation.response();
        }

        // The bean receives the possibly sanitised DTO and returns the created image as a DTO,
        // including its generated uuid.
        final MtbUserImageDto responseDto = userImageBean.createUserImage(repositoryUuid, dto);
        // The 201 response is built from the returned DTO, the request URI info and an id supplier
        // that reads the new uuid from that DTO.
        return CreatedResponse.entity(responseDto)
                .uriInfo(uriInfo)
                .id(DtoUtils.idSupplier(responseDto, MtbUserImageDto::getUuid))
                .build();
    }

    // Partially updates an image. At least one of title or content must be present, and fields
    // left out of the body are not validated as missing.
    @PATCH
    @Path("{imageId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "patchImage",
            tags = { "Images" },
            summary = "Update an image",
            description = "Update an image",
            requestBody = @RequestBody(
                    required = true,
                    description = "MtbUserImageDto",
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbUserImageDto.class),
                            examples = {
                                    @ExampleObject(
                                            name = "Update image title",
                                            value = """
                                                        {
                                                            "title": "example1"
                                                        }
                                                    """
                                    ),
                                    @ExampleObject(
                                            name = "Update image content",
                                            value = """
                                                       {
                                                           "content" : "Base64EncodedImage"
                                                       }
                                                    """
                                    )
                            }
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
    public Response updateUserImage(
            final MtbUserImageDto dto,
            @Parameter(description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("repositoryId") final UUID repositoryUuid,
            @Parameter(description = "The UUID of the image.",
                    example = "e76e9aec-4f22-442a-a0eb-f24985e0c231",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("imageId") final UUID userImageUuid)
    {
        // Check if repository exists
        if (repositoryBean.repositoryDoesNotExist(repositoryUuid))
        {
            // Same ordering as create: 404 for an unknown repository comes before the access
            // check.
            return ApiErrorResponse.notFound("Repository with id " + repositoryUuid + " does not exist");
        }
        // Check if authorized to repository
        if (!accessBean.isAllowedAccessTo(repositoryUuid))
        {
            // Forbidden callers are rejected before the body is inspected.
            return ApiErrorResponse.forbidden();
        }

        // Uses the patch rules, which accept a body carrying only one of the two fields.
        final RequestValidation validation = validateUpdateUserImage(dto);
        if (validation.failed())
        {
            return validation.response();
        }

        // Any result of the update call is discarded. The endpoint replies 200 with an empty body,
        // not the updated resource.
        userImageBean.updateUserImage(repositoryUuid, userImageUuid, dto);
        return Response.ok().build();
    }

    // Deletes one image. Unlike create and patch, there is no repository existence check here, so
    // an unknown repository id goes straight to the access check and then to the bean.
    @DELETE
    @Path("{imageId}")
    @Operation(
            operationId = "deleteImage",
            tags = { "Images" },
            summary = "Delete an image",
            description = "Delete the image with the provided uuid",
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
                    ),
                    @ApiResponse(
                            responseCode = "204"
                    )
            }
    )
    public Response deleteUserImage(
            @Parameter(description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("repositoryId") final UUID repositoryUuid,
            @Parameter(description = "The UUID of the image.",
                    example = "e76e9aec-4f22-442a-a0eb-f24985e0c231",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("imageId") final UUID userImageUuid)
    {
        // Check if authorized to repository
        if (!accessBean.isAllowedAccessTo(repositoryUuid))
        {
            // The only guard in delete. How an unknown image or repository is reported depends on
            // userImageBean.
            return ApiErrorResponse.forbidden();
        }

        // Both ids are passed so the bean can scope the deletion to the given repository.
        userImageBean.deleteUserImage(repositoryUuid, userImageUuid);
        // Success always answers 204 with no body.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    // Create rules: the shared restrictions first, then both fields must be present. When several
    // problems exist, only the first one found is reported.
    private RequestValidation validateCreateUserImage(final MtbUserImageDto userImageDto)
    {
        // Runs first so that null, blank or invalid values are reported before a missing field,
        // and so that the title is already sanitised.
        final RequestValidation validationResult = validateCommonRestrictions(userImageDto);
        if (validationResult.failed())
        {
            return validationResult;
        }

        // Explicit null was already rejected by the shared checks, so this catches only a title
        // absent from the JSON. For example, {"content":"…"} fails here.
        if (userImageDto.getTitle().isNotProvided())
        {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Title is mandatory but missing.");
        }

        // Reached only with a title present. A body such as {"title":"a"} fails here.
        if (userImageDto.getContent().isNotProvided())
        {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Content is mandatory but missing.");
        }

        // Both fields present and valid. The DTO may now hold the stripped title.
        return RequestValidation.ok();
    }

    // Patch rules: the shared restrictions, then at least one field must be present.
    private RequestValidation validateUpdateUserImage(final MtbUserImageDto userImageDto)
    {
        // Same shared checks as create, so a field sent in a patch is held to the same value
        // rules.
        final RequestValidation validationResult = validateCommonRestrictions(userImageDto);
        if (validationResult.failed())
        {
            return validationResult;
        }

        // Only a body naming neither field fails. For example, {} is rejected, while {"title":"x"}
        // alone passes.
        if (userImageDto.getTitle().isNotProvided() && userImageDto.getContent().isNotProvided())
        {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Title or content must be provided.");
        }

        // One or both fields are present and valid.
        return RequestValidation.ok();
    }

    /**
     * Validates mandatory and invalid values
     *
     * @param userImageDto object to validate
     */
    private RequestValidation validateCommonRestrictions(final MtbUserImageDto userImageDto)
    {
        // An explicit JSON null, as in {"title": null}, is rejected here, while an absent title
        // passes on to the caller's own presence rule.
        if (userImageDto.getTitle().isExplicitNull())
        {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Title can not be null.");
        }

        // A provided title of only whitespace, such as "   ", is rejected. The value check runs
        // only when a value was actually sent.
        if (userImageDto.getTitle().isValueProvided() && userImageDto.getTitle().getValue().isBlank())
        {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Title can not be blank.");
        }

        // Content gets the same explicit-null rule as title. There is no blank check for content
        // here; its value goes to the bean's validator instead.
        if (userImageDto.getContent().isExplicitNull())
        {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Content can not be null.");
        }

        // Content validation happens before the title is sanitised, so a content error is reported
        // even when the title would also fail later.
        try
        {
            // ifProvided calls userImageBean.validateContent only when content carries a value. An
            // absent content field skips this step.
            userImageDto.getContent().ifProvided(userImageBean::validateContent);
        }
        catch (final IllegalArgumentException e)
        {
            // Unlike the other checks, this failure is thrown, not returned. JAX-RS turns
            // BadRequestException into a 400 carrying the validator's message, and any other
            // exception type propagates unchanged.
            throw new BadRequestException(e.getMessage());
        }

        // Sanitising comes after the blank check. A title that is not blank but consists only of
        // characters the helper removes still reaches this step.
        if (userImageDto.getTitle().isValueProvided())
        {
            // Remove invalid XML characters
            final String cleanName = StringUtil.stripInvalidXMLCharacters( userImageDto.getTitle().getValue());
            // Guards against both a null and an empty or whitespace result from the stripping
            // helper, which is how the case just described is rejected.
            if (cleanName == null || cleanName.isBlank())
            {
                return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                        "Title can not be blank after removing invalid characters.");
            }
            // Mutates the caller's DTO, replacing the title with a provided field holding the
            // stripped text. The caller's later presence checks still see a title, and the bean
            // stores the cleaned value.
            userImageDto.setTitle(InputField.provided(cleanName));
        }

        // Every shared restriction holds, for both create and patch.
        return RequestValidation.ok();
    }
}
