/*
 * Exposes REST endpoints that create, patch and delete MT documents inside one repository. Create
 * and patch first run a private check that returns a RequestValidation; if it failed, its response
 * goes back to the client unchanged, and otherwise the work passes to MTDocumentBean. The checks
 * run in a fixed order: body-level rules first, then (on create only) defaults for optional
 * fields, then the bean's own validation, and last a shared owner rule. Delete runs no local
 * checks and calls the bean's validate method and then its delete method. The request's
 * SecurityContext is forwarded to the bean only on create.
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
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbDocumentDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.MTDocumentBean;
import se.pelrabex.mt.backend.web.db.InternalDocumentSource;
import se.pelrabex.mt.backend.web.utils.IconUrlHelper;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * The repositoryId template is shared by every endpoint below. The class-level role list means a
 * caller needs at least one of the three roles before any method body runs.
 */
@Path("repositories/{repositoryId}/mt-documents")
@RolesAllowed({"admin", "user", "application"})
public class MTDocumentsResource {

    // JAX-RS injects this per request. It is used only on the create path, where both the bean's
    // create validation and the create call itself receive it.
    @Context
    private SecurityContext securityContext;

    @Inject
    private MTDocumentBean mtDocumentBean;

    // Used only in create validation, to decide whether an owner may be set explicitly.
    @Inject
    private AccessBean accessBean;

    // Creates a document from a JSON body. The repository comes from the path and the new resource
    // is answered with status 201. The body is validated and completed with defaults before the
    // bean creates it, so the bean always gets a type, a prefix-locked flag, an icon and the two
    // publishing flags.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
        operationId = "createMTDocument",
        tags = "Documents",
        summary = "Create a new MT document",
        description = "Creates a new MT document in the specified repository. "
            + "The `group` field uses a customer-group UUID as permission-group selector. "
            + "If `group` is omitted, the request-scoped `2c8-Permission-Group` header is used when present, otherwise the static All Users UUID `8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb` is applied.",
        requestBody = @RequestBody(
            description = "The document to create",
            content = @Content(
                mediaType = MediaType.APPLICATION_JSON,
                schema = @Schema(implementation = MtbDocumentDto.class),
                examples = {
                    @ExampleObject(
                        name = "Minimal",
                        value = "    {\n                                 \"languages\": {\n                                     \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": {\n                                         \"title\": \"TITLE_EN_01\",\n                                         \"content\": \"html or url\",\n                                         \"translated\": false\n                                     }\n                                 },\n                                 \"type\": \"URL\"\n                             }\n"
                    ),
                    @ExampleObject(
                        name = "With additional properties",
                        value = "{\n     \"languages\": {\n         \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": {\n             \"title\": \"TITLE_EN_01\",\n             \"content\": \"html or url\",\n             \"translated\": false\n         }\n     },\n     \"type\": \"URL\",\n     \"documentTypes\": [\n         \"1e5e3b98-ffa4-4e19-9206-f37ee762bb4e\",\n         \"c0d8cdc6-9d67-42f0-ac3b-76d6b228ac81\"\n     ],\n     \"prefix\": \"prefix11\",\n     \"prefix_locked\": false,\n     \"icon\": \"/api/v1/icons/document_empty1111.png?size=16\",\n     \"copyOnPublish\": true,\n     \"showInPanel\": false,\n     \"responsible\": \"36c96100-ac2c-4813-b25d-308d2969cbb8\",\n     \"owner\": \"454f032c-2b91-482f-834f-abe08bbb8d52\",\n     \"group\": \"e033ad6f-e1da-423e-bbcc-f389a5481f7c\"\n }\n"
                    )
                }
            )
        ),
        responses = {
            @ApiResponse(
                responseCode = "201",
                description = "Created. Request has been successfully created",
                content = @Content(
                    schema = @Schema(implementation = MtbDocumentDto.class),
                    mediaType = MediaType.APPLICATION_JSON,
                    examples = @ExampleObject(
                        "    {\n                \"uuid\": \"21d8611f-7dc7-41ba-9b6b-929bbaef0b88\",\n                \"languages\": {\n                    \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": {\n                        \"title\": \"TITLE_EN_01\",\n                        \"content\": \"html or url\",\n                        \"translated\": false\n                    }\n                },\n                \"type\": \"URL\",\n                \"documentTypes\": [\n                    \"1e5e3b98-ffa4-4e19-9206-f37ee762bb4e\",\n                    \"c0d8cdc6-9d67-42f0-ac3b-76d6b228ac81\"\n                ],\n                \"prefix\": \"prefix11\",\n                \"icon\": \"/api/v1/icons/document_empty1111.png?size=16\",\n                \"copyOnPublish\": true,\n                \"showInPanel\": false,\n                \"responsible\": \"36c96100-ac2c-4813-b25d-308d2969cbb8\",\n                \"owner\": \"454f032c-2b91-482f-834f-abe08bbb8d52\",\n                \"group\": \"b710b349-673b-4608-9abb-27afd634dbab\",\n                \"prefix_locked\": false\n            }\n"
                    )
                )
            ),
            @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
            @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
            @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
            @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
        }
    )
    public Response createMTDocument(
        @Context UriInfo uriInfo,
        @Context ContainerRequestContext ctx,
        @Parameter(
            description = "The UUID of the repository.",
            example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
            schema = @Schema(
                type = "string",
                format = "uuid"
            )
        )
        @PathParam("repositoryId") UUID repositoryUuid,
        @Parameter(
            name = "2c8-Permission-Group",
            in = ParameterIn.HEADER,
            required = false,
            description = "Optional customer-group UUID used as permission-group selector when the request body does not provide `group`. Use the static All Users UUID `8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb` for the default group."
        )
        @HeaderParam("2c8-Permission-Group") String permissionGroup,
        MtbDocumentDto mtbDocumentsDto
    ) {
        // Validation may change the DTO by filling in defaults. It must therefore run before the
        // create call, which sees the completed object.
        final var validation = validateCreateMTDocumentRequest(ctx, securityContext, mtbDocumentsDto, repositoryUuid);
        // A failed validation returns its prepared error response at once, and nothing is created.
        if (validation.failed()) {
            return validation.response();
        }

        final var createDocumentsDto = mtDocumentBean.createMTDocument(securityContext, mtbDocumentsDto, repositoryUuid);

        // Builds the created response with the bean's returned DTO as entity. The resource
        // location comes from the request URI plus an id that a supplier reads from the request
        // DTO's uuid.
        return CreatedResponse.entity(createDocumentsDto).uriInfo(uriInfo).id(() -> mtbDocumentsDto.getUuid().toString()).build();
    }

    // Applies a partial update to one document. Only the fields present in the body are meant to
    // change, as the single-field examples show. It answers with status 200 and no body.
    @PATCH
    @Path("{documentId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(
        operationId = "updateMTDocument",
        tags = "Documents",
        summary = "Update an existing MT document",
        description = "Updates an existing MT document with the provided properties. "
            + "The `group` field uses a customer-group UUID as permission-group selector. "
            + "Use the static All Users UUID `8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb` for the default group. Changing `group` also resets the six stored permission flags from that permission-group template.",
        requestBody = @RequestBody(
            required = true,
            description = "The document to update",
            content = @Content(
                mediaType = MediaType.APPLICATION_JSON,
                schema = @Schema(implementation = MtbDocumentDto.class),
                examples = {
                    @ExampleObject(
                        name = "Update document languages",
                        value = """
                            {
                                "languages": {
                                    "e72c836f-5658-4c9f-a20a-e97ef0c2ef97": {
                                        "title": "LANG SW",
                                        "content": "content 1",
                                        "translated": true
                                    }
                                }
                            }
                            """
                    ),
                    @ExampleObject(
                        name = "Update document data type",
                        value = """
                            {
                                "type" :"MANAGED"
                            }
                            """
                    ),
                    @ExampleObject(
                        name = "Update document types",
                        value = """
                            {
                                 "documentTypes" : [
                                     "c76651a3-e680-407b-83dc-1fa22b2c90ff"
                                 ]
                             }
                            """
                    ),
                    @ExampleObject(
                        name = "Update prefix",
                        value = """
                            {
                                "prefix": "New prefix"
                            }
                            """
                    ),
                    @ExampleObject(
                        name = "Update prefix locked",
                        value = """
                            {
                                "prefix_locked": false
                            }
                            """
                    ),
                    @ExampleObject(
                        name = "Update icon",
                        value = """
                            {
                                "icon": "/api/v1/icons/document_empty1111.png?size=16"
                            }
                            """
                    ),
                    @ExampleObject(
                        name = "Update copy on publish",
                        value = """
                            {
                                "copyOnPublish": false
                            }
                            """
                    ),
                    @ExampleObject(
                        name = "Update show in panel",
                        value = """
                            {
                                "showInPanel": true
                            }
                            """
                    ),
                    @ExampleObject(
                        name = "Update responsible",
                        value = """
                            {
                                "responsible": "69439d4c-9997-4eae-9209-fb8c83f258d5"
                            }
                            """
                    ),
                    @ExampleObject(
                        name = "Update owner",
                        value = """
                            {
                                "owner": "9d9e880b-64dc-4067-80df-759d8d5c7e82"
                            }
                            """
                    ),
                    @ExampleObject(
                        name = "Update group",
                        value = """
                            {
                                "group" : "e033ad6f-e1da-423e-bbcc-f389a5481f7c"
                            }
                            """
                    )
                }
            )
        ),
        responses = {
            @ApiResponse(responseCode = "200", description = "No Content. Server successfully processed the request but returned no content."),
            @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
            @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
            @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
            @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
        }
    )
    public Response updateMTDocument(
        @Context UriInfo uriInfo,
        @Context ContainerRequestContext ctx,
        @Parameter(
            description = "The UUID of the repository.",
            example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
            schema = @Schema(
                type = "string",
                format = "uuid"
            )
        )
        @PathParam("repositoryId") UUID repositoryUuid,
        MtbDocumentDto mtbDocumentDto,
        @PathParam("documentId") UUID mtbDocumentUuid
    ) {
        // The document id from the path is copied into the body before validation. This way both
        // the bean's update checks and the update itself act on the path's document, whatever uuid
        // the body held. A missing body is skipped here so that the validation below can answer
        // with 400.
        if (mtbDocumentDto != null) {
            mtbDocumentDto.setUuid(mtbDocumentUuid);
        }

        final var validation = validatePatchMTDocumentRequest(ctx, mtbDocumentDto, repositoryUuid);
        if (validation.failed()) {
            return validation.response();
        }

        // Reached only when validation passed. The bean receives the DTO with the path id already
        // set.
        mtDocumentBean.updateMTDocument(mtbDocumentDto, repositoryUuid);

        // Answers with 200 rather than 204, even though no entity is attached.
        return Response.ok().build();
    }

    // Deletes one document by repository and document id. It answers with 204 No Content. There
    // are no annotations for a body type because the request carries no body.
    @DELETE
    @Path("{documentId}")
    public Response deleteMTDocument(
        @Parameter(
            description = "The UUID of the repository.",
            example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
            schema = @Schema(
                type = "string",
                format = "uuid"
            )
        )
        @PathParam("repositoryId") UUID repositoryUuid,
        @Parameter(
            description = "The UUID of the MT document.",
            schema = @Schema(
                type = "string",
                format = "uuid"
            )
        )
        @PathParam("documentId") UUID mtbDocumentUuid
    ) {

        // The bean's validation runs before the delete, so deletion only proceeds once these
        // checks have been called for the same pair of ids.
        mtDocumentBean.validateDeleteMTDocumentRequest(repositoryUuid, mtbDocumentUuid);

        mtDocumentBean.deleteMTDocument(repositoryUuid, mtbDocumentUuid);

        return Response.noContent().build();
    }

    // Validates a create request and fills defaults for omitted optional fields. The checks run in
    // order and the first failure returns. For example, an empty languages map yields 400 before
    // type or owner are looked at. On success the result of validateCommonPropertyRestrictions is
    // returned.
    private RequestValidation validateCreateMTDocumentRequest(
        ContainerRequestContext ctx,
        SecurityContext securityContext,
        MtbDocumentDto mtbDocumentDto,
        UUID repositoryUuid
    ) {
        // A missing JSON body gives a null DTO. It is rejected first because every check below
        // dereferences it.
        if (mtbDocumentDto == null) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "MTDocumentsDto cannot be null");
        }

        // Null and empty languages maps are both rejected, so at least one language entry must be
        // present.
        if (mtbDocumentDto.getLanguages() == null || mtbDocumentDto.getLanguages().isEmpty()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Languages can not be empty");
        }

        // Type must carry a real value. Both an explicit JSON null and an absent field fail, which
        // is also why getValue below is safe to call.
        if (mtbDocumentDto.getType().isExplicitNullOrNotProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Document type must be provided");
        }

        // The type is checked against the InternalDocumentSource constant names after uppercasing,
        // so the match ignores case; for example "url" becomes "URL" before the lookup. valueOf
        // throws IllegalArgumentException for any name that is not a constant, and that becomes a
        // 400 quoting the type as sent.
        final var type = mtbDocumentDto.getType().getValue();
        try {
            InternalDocumentSource.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Invalid document type: " + type);
        }

        // This check comes before the explicit-null check. A non-admin who supplies any owner
        // value therefore gets this message, and only admin callers can reach the null check below
        // with an owner present.
        if (mtbDocumentDto.getOwner().isValueProvided() && !accessBean.isAdminAccess()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),"Explicitly setting an owner is only allowed with admin access.");
        }

        // An explicit null owner is refused, but an absent owner passes this check.
        if (mtbDocumentDto.getOwner().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),"Owner is not allowed to be null.");
        }

        // Each omitted or explicitly null optional field is replaced with a concrete default. A
        // request without these fields thus ends up with prefixLocked false, the default document
        // icon, copyOnPublish false and showInPanel true. Values that were supplied are left as
        // they are.
        mtbDocumentDto.getPrefixLocked().ifExplicitNullOrNotProvided(() -> mtbDocumentDto.setPrefixLocked(InputField.ofNullable(false)));

        // The default icon is passed through IconUrlHelper, so the stored value is in the form
        // that helper produces rather than the raw internal reference.
        mtbDocumentDto.getIcon().ifExplicitNullOrNotProvided(() -> mtbDocumentDto.setIcon(InputField.ofNullable(IconUrlHelper.toPublicIconUrl("icon:t16/document_empty.png"))));

        mtbDocumentDto.getCopyOnPublish().ifExplicitNullOrNotProvided(() -> mtbDocumentDto.setCopyOnPublish(InputField.ofNullable(false)));

        mtbDocumentDto.getShowInPanel().ifExplicitNullOrNotProvided(() -> mtbDocumentDto.setShowInPanel(InputField.ofNullable(true)));

        // Runs after defaults are filled, so the bean validates the completed DTO. Its return
        // value is not used here, and the final outcome comes from the common restrictions.
        mtDocumentBean.validateCreateMTDocumentRequest(ctx, securityContext, mtbDocumentDto, repositoryUuid);
        return validateCommonPropertyRestrictions(mtbDocumentDto);
    }

    // Validates a partial update. Unlike create, it requires no fields and applies no defaults, so
    // the DTO reaches the bean with only what the client sent.
    private RequestValidation validatePatchMTDocumentRequest(ContainerRequestContext ctx, MtbDocumentDto mtbDocumentDto, UUID repositoryUuid) {
        if (mtbDocumentDto == null) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "MTDocumentsDto cannot be null");
        }

        // The type is checked only when the patch provides one. A patch without a type skips the
        // lookup, while an unknown name throws IllegalArgumentException, which is turned into a
        // 400.
        try {
            mtbDocumentDto.getType().ifProvided(type -> InternalDocumentSource.valueOf(type.toUpperCase()));
        } catch (IllegalArgumentException e) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Invalid document type: " + mtbDocumentDto.getType().getValue());
        }

        // The bean's update validation receives the DTO whose uuid was already set from the path
        // by updateMTDocument.
        mtDocumentBean.validateUpdateMTDocumentRequest(ctx, repositoryUuid, mtbDocumentDto);
        return validateCommonPropertyRestrictions(mtbDocumentDto);
    }

    // Holds the rule that both create and patch share. An explicit null owner is refused, while an
    // omitted owner passes, so a patch can leave the owner unchanged but cannot clear it.
    private RequestValidation validateCommonPropertyRestrictions(MtbDocumentDto mtbDocumentDto) {
        if (mtbDocumentDto.getOwner().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),"Owner is not allowed to be null.");
        }

        // Reached only when no rule failed. Callers then continue with the bean operation.
        return RequestValidation.ok();
    }
}
