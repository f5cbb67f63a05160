/*
 * Exposes directories as a REST resource. Listing and single reads pass the request's projection,
 * field and paging parameters to QueryBean. Create, update and delete first run a chain of
 * RequestValidation checks and only then call DirectoryBean. The constructor registers which
 * DirectoryEntity attributes the query layer may return, with the parent directory shown as its
 * uuid under the name parent. Every write checks that the directories it names exist: a malformed
 * uuid gives 400 and an unknown one gives 404. An update that sets a parent also refuses the
 * directory itself or any of its descendants, and a failed check returns its own response before
 * anything is written.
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

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbDirectoryDto;
import se.pelrabex.mt.backend.ejb.beans.DirectoryBean;
import se.pelrabex.mt.backend.web.db.entities.DirectoryEntity;
import se.pelrabex.mt.backend.web.db.entities.DirectoryEntity_;
import se.pelrabex.mt.backend.web.utils.ValidationUtils;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * The ApiNode value is the same "directories" string that the two read methods pass to QueryBean.
 * Every method here is open to any caller holding one of the three listed roles.
 */
@ApiNode("directories")
@jakarta.ws.rs.Path("directories")
@RolesAllowed(value = { "admin", "user", "application" })
public class DirectoriesResource extends AbstractApiResource<DirectoryEntity> {

    // The uuid attribute is built as mandatory and handed to the superclass constructor as its
    // second argument, so it is fixed once for all instances rather than per request.
    private static final ResourceSingularAttribute<DirectoryEntity, String> directoryUuidAttribute = AttributeFactory.create(DirectoryEntity_.uuid)
        .withMandatory(true)
        .build();

    // Neither context field is read in this class itself; both are forwarded on each QueryBean
    // call in the two read methods.
    @Context private SecurityContext securityContext;
    @Inject private HttpServletRequest httpRequest;

    // Every write method uses this bean for both lookups and changes, so the checks and the writes
    // see the same data access path.
    @Inject private DirectoryBean directoryBean;
    @Inject private QueryBean queryBean;

    // The registered attributes decide what the query layer can select. The nested parentDirectory
    // attribute exposes only the parent's uuid, renamed to parent. That gives list items like
    // {"uuid": ..., "name": "Child directory 01", "parent": "ca3aa5b1-..."}, with parent null for
    // a top-level directory.
    public DirectoriesResource() {
        super(DirectoryEntity.class, directoryUuidAttribute);
        addAttribute(AttributeFactory.create(DirectoryEntity_.uuid).withMandatory(true).build());
        addAttribute(AttributeFactory.create(DirectoryEntity_.name).build());
        addAttribute(AttributeFactory.create(DirectoryEntity_.parentDirectory)
            .withAttributes(
                AttributeFactory.create(DirectoryEntity_.uuid).withName("parent").build())
            .build());
    }

    // The annotation only documents the endpoint for OpenAPI; the actual body and status come from
    // QueryBean.getResources.
    @Operation(
        operationId = "getDirectories",
        tags = { "Directories" },
        summary = "List directories",
        description = "Retrieve all directories.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "A list of resource objects is returned.",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(ref = "#/components/schemas/DirectoryPage"),
                    examples = { @ExampleObject(
                        value = """
                                {
                                    "startAt": 0,
                                    "maxResults": 10,
                                    "total": 3,
                                    "data": [
                                        {
                                            "uuid": "92742b5b-7603-4661-bf08-1b73396203ce",
                                            "name": "test",
                                            "parent": null
                                        },
                                        {
                                            "uuid": "ca3aa5b1-d094-4cf6-84ab-e446091be3ff",
                                            "name": "Directory 01",
                                            "parent": null
                                        },
                                        {
                                            "uuid": "254b5a08-a660-49b1-898e-b2f0a1309f3c",
                                            "name": "Child directory 01",
                                            "parent": "ca3aa5b1-d094-4cf6-84ab-e446091be3ff"
                                        }
                                    ]
                                }
                        """) }
                )
            ),
            @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
            @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
            @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
            @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
        }
    )
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDirectories(
        @BeanParam AttributeSelectionParameters selectionParameters,
        @BeanParam ResourceListParameters listParameters,
        @Context UriInfo uriInfo
    ) {
        // Absent optional selections become null here, and the projection enum is passed by its
        // name. Paging, sorting and filtering are forwarded unchanged from the bound list
        // parameters.
        return queryBean.getResources(
            "directories",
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

    // Documentation only; the example shows a single object rather than a page.
    @Operation(
        operationId = "getDirectory",
        tags = { "Directories" },
        summary = "Get a directory",
        description = "Retrieve a specific directory.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "A resource object is returned.",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(ref = "#/components/schemas/DirectoryView"),
                    examples = { @ExampleObject(
                        value = """
                                {
                                                    "uuid": "92742b5b-7603-4661-bf08-1b73396203ce",
                                                    "name": "test",
                                                    "parent": "ca3aa5b1-d094-4cf6-84ab-e446091be3ff"
                                                }
                        """) }
                )
            ),
            @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
            @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
            @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
            @ApiResponse(responseCode = "404", description = "Resource not found"),
            @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
        }
    )
    @jakarta.ws.rs.Path("{directoryId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDirectory(
        @PathParam("directoryId") @Parameter(
            example = "3157fa0e-ee9f-4050-8e1c-813b82cf68f3",
            description = "The UUID of the directory.",
            schema = @Schema(
                type = "string",
                format = "uuid"
            )
        ) UUID directoryUuid,
        @BeanParam AttributeSelectionParameters selectionParameters,
        @Context UriInfo uriInfo
    ) {
        // The uuid path parameter is already a parsed UUID, so its string form is canonical. For
        // example, the resource path becomes "directories/92742b5b-7603-4661-bf08-1b73396203ce".
        return queryBean.getSingleResource(
            "directories/%s".formatted(directoryUuid),
            selectionParameters.getProjection().map(Enum::name).orElse(null),
            selectionParameters.getFields().orElse(null),
            uriInfo,
            securityContext,
            httpRequest);
    }

    // The request examples show an optional parent given as a directory uuid; without one the
    // directory is created at the top level.
    @Operation(
        operationId = "createDirectory",
        tags = { "Directories" },
        summary = "Create a directory",
        description = "Create a directory",
        requestBody = @RequestBody(
            description = "MtbDirectoryDto",
            required = true,
            content = @Content(
                mediaType = MediaType.APPLICATION_JSON,
                schema = @Schema(implementation = MtbDirectoryDto.class),
                examples = {
                    @ExampleObject(
                        name = "Minimal",
                        value = """
                                {
                                    "title": "Directory name 01"
                                }
                        """),
                    @ExampleObject(
                        name = "With parent",
                        value = """
                                {
                                    "title": "Directory name 01",
                                    "parent": "ca3aa5b1-d094-4cf6-84ab-e446091be3ff"
                                }
                        """) }
            )
        ),
        responses = {
            @ApiResponse(
                responseCode = "201",
                description = "Created. Request has been successfully created",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = MtbDirectoryDto.class),
                    examples = { @ExampleObject(value = """
                                {
                                    "uuid": "254b5a08-a660-49b1-898e-b2f0a1309f3c",
                                    "title": "Child directory 01",
                                    "parent": "ca3aa5b1-d094-4cf6-84ab-e446091be3ff"
                                }
                        """) }
                )
            ),
            @ApiResponse(
                responseCode = "201",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = MtbDirectoryDto.class)
                )
            ),
            @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
            @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
            @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
            @ApiResponse(responseCode = "404", description = "Resource not found"),
            @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
        }
    )
    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces(MediaType.APPLICATION_JSON)
    public Response createDirectory(MtbDirectoryDto dto, @Context UriInfo uriInfo) {
        // Validation runs in two steps: the body must be creatable, then any given parent uuid
        // must name an existing directory. With no parent, the second step is
        // RequestValidation.ok() without an entity, so there is no parent to pass on.
        RequestValidation validation = validateCreate(dto)
            .and(prev -> dto.getParent()
                .map(p -> validateDirectoryExist(p))
                .orElse(RequestValidation.ok()));

        // Any failed step ends the request with that step's status and message; nothing has been
        // written yet.
        if (validation.failed()) {
            return validation.response();
        }

        // The parent is read from the validation result instead of being looked up again. The
        // entity returned by validateDirectoryExist is what carries the parent's database id to
        // the create call.
        DirectoryEntity parent = validation.entity(DirectoryEntity.class);
        // The bean receives the parent's numeric id, not its uuid. For the no-parent case the
        // value comes from ValidationUtils.nullOrProperty applied to whatever the validation
        // holds.
        DirectoryEntity entity = directoryBean.create(dto, ValidationUtils.nullOrProperty(parent, DirectoryEntity::getId));
        // The uuid is generated by the create call, so it is copied onto the dto before the dto is
        // used as the 201 body. The same entity uuid is supplied to CreatedResponse as the id
        // alongside uriInfo.
        dto.setUuid(entity.getUuid());
        return CreatedResponse.entity(dto)
            .uriInfo(uriInfo)
            .id(entity::getUuid)
            .build();
    }

    // A PATCH may carry only the fields to change; the "Update parent" example sends just a
    // parent.
    @Operation(
        operationId = "updateDirectory",
        tags = { "Directories" },
        summary = "Update a directory",
        description = "Update a directory",
        requestBody = @RequestBody(
            description = "MtbDirectoryDto",
            required = true,
            content = @Content(
                mediaType = MediaType.APPLICATION_JSON,
                schema = @Schema(implementation = MtbDirectoryDto.class),
                examples = {
                    @ExampleObject(
                        name = "Update title",
                        value = """
                        {
                            "title": "New title",
                            "parent": "254b5a08-a660-49b1-898e-b2f0a1309f3c"
                        }
                        """),
                    @ExampleObject(
                        name = "Update parent",
                        value = """
                        {
                            "parent": "ca3aa5b1-d094-4cf6-84ab-e446091be3ff"
                        }
                        """) }
            )
        ),
        responses = {
            @ApiResponse(
                responseCode = "204",
                description = "No Content. Server successfully processed the request but returned no content."
            ),
            @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
            @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
            @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
            @ApiResponse(responseCode = "404", description = "Resource not found"),
            @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
        }
    )
    @jakarta.ws.rs.Path("{directoryId}")
    @PATCH
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateDirectory(
        @PathParam("directoryId") @Parameter(
            example = "3157fa0e-ee9f-4050-8e1c-813b82cf68f3",
            description = "The UUID of the directory.",
            schema = @Schema(
                type = "string",
                format = "uuid"
            )
        ) UUID directoryUuid,
        MtbDirectoryDto dto
    ) {
        // The checks run in order: the body must contain an update, the target directory must
        // exist, then any new parent must exist and must not be the target or below it. Each later
        // step reads the entity found by the step before it through prev.
        RequestValidation validation = validateUpdate(dto)
            .and(prev -> validateDirectoryExist(directoryUuid.toString()))
            .and(prev -> {
                // This is the target directory found by the existence check on the path uuid.
                DirectoryEntity thisDirectory = prev.entity(DirectoryEntity.class);

                // With no parent in the body, the parent checks are skipped and the chain ends in
                // ok.
                return dto.getParent()
                    .map(parentId -> validateDirectoryExist(parentId)
                        .and(prev2 -> {
                            DirectoryEntity parentDirectory = prev2.entity(DirectoryEntity.class);
                            // Take directories A (id 1), B (id 2, parent A) and C (id 3, parent
                            // B). Patching A with parent C walks C, B, A; A matches, so the result
                            // is 400. Patching C with parent A walks only A, then reaches a null
                            // parent, so it passes.
                            return validateNotSelfParent(thisDirectory, parentDirectory);
                        }))
                    .orElse(RequestValidation.ok());
            });

        if (validation.failed()) {
            return validation.response();
        }

        // The bean is given the uuid string and the dto, not the entities loaded during
        // validation.
        directoryBean.update(directoryUuid.toString(), dto);
        return Response.noContent().build();
    }

    @Operation(
        operationId = "deleteDirectory",
        tags = { "Directories" },
        summary = "Delete a directory",
        description = "Remove a directory",
        responses = {
            @ApiResponse(
                responseCode = "204",
                description = "No Content. Server successfully processed the request but returned no content."
            ),
            @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
            @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
            @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
            @ApiResponse(responseCode = "404", description = "Resource not found"),
            @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."),
            @ApiResponse(responseCode = "204")
        }
    )
    @jakarta.ws.rs.Path("{directoryId}")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeDirectory(
        @PathParam("directoryId") @Parameter(
            example = "3157fa0e-ee9f-4050-8e1c-813b82cf68f3",
            description = "The UUID of the directory.",
            schema = @Schema(
                type = "string",
                format = "uuid"
            )
        ) UUID directoryUuid
    ) {
        // Only existence is checked before deleting: a malformed uuid gives 400 and an unknown one
        // gives 404.
        RequestValidation validation = validateDirectoryExist(directoryUuid.toString());
        if (validation.failed()) {
            return validation.response();
        }

        // The entity is fetched again by uuid and then handed to delete. The response is 204 with
        // no body.
        DirectoryEntity entity = directoryBean.getDirectoryByUuid(directoryUuid.toString());
        directoryBean.delete(entity);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /*
        Validations
     */
    private RequestValidation validateDirectoryExist(String uuid) {
        // A null uuid means no directory was named, so the result is ok without an entity. Callers
        // that read the entity then get none.
        if (uuid == null)
            return RequestValidation.ok();
        try {
            // UUID.fromString throws IllegalArgumentException on malformed text, which the catch
            // below turns into 400. For example, "abc" gives "Invalid UUID: abc". The string is
            // rebuilt with toString, so the lookup uses the canonical lowercase form even when the
            // input used uppercase hex.
            UUID validUuid = UUID.fromString(uuid);
            DirectoryEntity entity = directoryBean.getDirectoryByUuid(validUuid.toString());
            // A well-formed uuid with no matching directory gives 404.
            if (entity == null)
                return RequestValidation.failed(Response.Status.NOT_FOUND.getStatusCode(), "Directory with the given uuid does not exist");
            // The found entity travels inside the ok result so that later steps and callers can
            // read it without another lookup.
            return RequestValidation.ok(entity);
        } catch (IllegalArgumentException e) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Invalid UUID: " + uuid);
        }
    }

    private RequestValidation validateNotSelfParent(DirectoryEntity updateDirectory, DirectoryEntity parentDirectory) {
        // When both entities are null the request is refused outright. If only one is null, the
        // walk below does not run and the result is ok.
        if (updateDirectory == null && parentDirectory == null)
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Cannot set directory as its own parent");
        // The new parent and each of its ancestors are compared, so a directory is not moved below
        // one of its own descendants. The seen ids end the walk on a loop stored earlier.
        Set<Long> seen = new HashSet<>();
        // The walk starts at the proposed parent and climbs through getParentDirectory until it
        // reaches a null parent, an id it has already seen, or the id of the directory being
        // updated.
        for (DirectoryEntity ancestor = parentDirectory; ancestor != null && updateDirectory != null && seen.add(ancestor.getId()); ancestor = ancestor.getParentDirectory())
            if (ancestor.getId().equals(updateDirectory.getId()))
                return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Cannot set directory as its own parent or ancestor");
        return RequestValidation.ok();
    }

    // A null body, or one the dto reports as not creatable, gives 400 "Title is required".
    private RequestValidation validateCreate(MtbDirectoryDto directory) {
        if (directory == null || !directory.isCreatable())
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Title is required");
        return RequestValidation.ok();
    }

    private RequestValidation validateUpdate(MtbDirectoryDto directory) {
        // A null body, or one the dto reports as having no updates, gives 400. An empty PATCH is
        // therefore refused before the target directory is even looked up.
        if (directory == null || !directory.hasUpdates())
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "No fields provided to update");
        return RequestValidation.ok();
    }
}
