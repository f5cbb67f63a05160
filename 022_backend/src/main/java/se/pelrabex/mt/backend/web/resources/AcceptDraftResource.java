/*
 * Accepts a draft model into a target repository and answers with the created model. The path
 * takes either a 36-character hex-and-dash repository id or the alias draft in any letter case,
 * and the alias resolves to the UUID returned by RepositoryBean.getOrCreateLiteRepository(true).
 * acceptDraft checks the body, resolves the source repository, delegates to
 * ModelVersionBean.acceptDraft, and replies 201 Created with the new model's URI. An EJBException
 * is first handed to EjbExceptionUtils before it propagates.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJBException;
import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbDraftAcceptDto;
import se.pelrabex.mt.backend.dto.MtbModelDto;
import se.pelrabex.mt.backend.ejb.beans.ModelVersionBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.utils.EjbExceptionUtils;
import se.pelrabex.mt.backend.web.utils.Validator;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Strings matching this pattern still reach resolveRepositoryUuid, which may reject them; anything
 * else leaves the request unmatched by this resource.
 */
@Path("repositories/{repositoryId:([0-9a-fA-F\\-]{36}|(?i:DRAFT))}/models/{modelId}/versions/accept")
@RolesAllowed({"admin", "user", "application"})
public class AcceptDraftResource {

    @Inject
    private ModelVersionBean modelVersionBean;

    @Inject
    private RepositoryBean repositoryBean;

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "acceptDraftModel",
            tags = "Models",
            summary = "Accept a draft model",
            description = """
                    Import a NEW draft from the draft repository into a target repository \
                    and archive the source draft. The request body `group` and the \
                    `2c8-Permission-Group` header use customer-group UUIDs. If both are \
                    provided, the request body `group` takes precedence. Use the static \
                    All Users UUID `8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb` for the default group.""",
            responses = {
        @ApiResponse(responseCode = "201", description = "Created. Request has been successfully created", content = @Content(mediaType = "application/json", schema = @Schema(implementation = MtbModelDto.class))),
        @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
        @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
        @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
        @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ModelTool Support if you are using a hosted service.")
    })
    public Response acceptDraft(
            @Parameter(
                    description = "The repository UUID, or the case-insensitive draft repository alias `draft`.",
                    schema = @Schema(type = "string")) @PathParam("repositoryId") String repositoryId,
            @Parameter(
                    description = "The UUID of the model.",
                    schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid,
            @Parameter(
                    description = "Optional customer-group UUID used as permission-group selector when the request body does not provide `group`. Use the static All Users UUID `8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb` for the default group.",
                    schema = @Schema(type = "string", format = "uuid")) @HeaderParam("2c8-Permission-Group") UUID groupUuid,
            MtbDraftAcceptDto dto,
            @Context UriInfo uriInfo) {

        // A null body returns the validator's error response before any repository is resolved, so
        // no draft repository lookup or creation happens for it.
        RequestValidation validation = Validator.validateNotNull(dto);
        if (validation.failed()) {
            return validation.response();
        }

        try {
            // The path repository is the source; the optional header group is passed through
            // unchanged and may be null.
            MtbModelDto createdModel = modelVersionBean.acceptDraft(resolveRepositoryUuid(repositoryId), modelUuid, dto,
                    groupUuid);
            // The Location header uses the target repository from the body, not the path, so body
            // repository R and new model M give base/repositories/R/models/M.
            String targetRepositoryId = dto.getRepository().getValue();
            return Response.created(uriInfo.getBaseUriBuilder()
                    .path("repositories")
                    .path(targetRepositoryId)
                    .path("models")
                    .path(createdModel.getUuid().toString())
                    .build())
                    .entity(createdModel)
                    .build();
        } catch (EJBException e) {
            // EjbExceptionUtils gets the exception first; if it returns normally, the original
            // EJBException is rethrown.
            EjbExceptionUtils.rethrowKnownCause(e);
            throw e;
        }
    }

    private UUID resolveRepositoryUuid(String repositoryId) {
        // The alias check ignores case, matching the (?i:DRAFT) path pattern.
        if ("DRAFT".equalsIgnoreCase(repositoryId)) {
            return UUID.fromString(repositoryBean.getOrCreateLiteRepository(true).getUuid());
        }
        // For example, 36 hex digits with no dashes pass the path pattern but fail
        // UUID.fromString, giving 400 with the id in the message.
        try {
            return UUID.fromString(repositoryId);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid repository id %s.".formatted(repositoryId));
        }
    }
}
