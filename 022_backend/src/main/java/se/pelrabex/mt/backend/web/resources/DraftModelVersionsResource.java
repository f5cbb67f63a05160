/*
 * Handles PATCH on the latest model version of a model in the draft repository. The path matches
 * the alias "draft" in any letter case, and @Hidden keeps the endpoint out of the generated API
 * docs. The body is checked first: message and workflowState must not be explicit nulls, and at
 * least one of them must be present. The draft repository is then obtained from RepositoryBean,
 * and ModelVersionBean applies the change. EJB failures are passed to EjbExceptionUtils so that a
 * known cause can be rethrown in its place.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJBException;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbModelVersionChangeDto;
import se.pelrabex.mt.backend.dto.MtbWorkflowState;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.ejb.beans.ModelVersionBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.utils.EjbExceptionUtils;
import se.pelrabex.mt.backend.web.utils.Validator;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * The regex segment accepts draft, DRAFT, Draft and so on; any other alias does not match this
 * resource.
 */
@RolesAllowed({"admin", "user", "application"})
@Hidden
@Path("repositories/{repositoryAlias: (?i:DRAFT)}/models/{modelId}/versions")
public class DraftModelVersionsResource {

    @Inject
    private ModelVersionBean modelVersionBean;

    @Inject
    private RepositoryBean repositoryBean;

    // Returns 200 with no body on success; the first validation failure is returned as its own
    // response.
    @Operation(
            operationId = "updateDraftModelVersion",
            summary = "Update the latest draft model version",
            description = "Update the current latest draft model version in the draft repository.",
            tags = {"Models"},
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "A resource object is returned."),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. " +
                                    "Please check the server logs or contact 2c8 Support if you are using a hosted service.")
            }
    )
    @PATCH
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateDraftModelVersion(
            @PathParam("modelId") UUID modelUuid,
            MtbModelVersionChangeDto dto) {
        final RequestValidation validation = Validator.validateNotNull(dto)
                .and(prev -> validatePatch(dto));
        if (validation.failed()) {
            return validation.response();
        }
        try {
            // getOrCreateLiteRepository is called with true. The repository's UUID string is
            // parsed back into a UUID because updateLatestModelVersion takes a UUID.
            final UUID repositoryUuid = UUID.fromString(this.repositoryBean.getOrCreateLiteRepository(true).getUuid());
            this.modelVersionBean.updateLatestModelVersion(repositoryUuid, modelUuid, dto);
            return Response.ok().build();
        } catch (EJBException e) {
            // rethrowKnownCause gets the chance to throw a more specific exception for the wrapped
            // cause; if it returns normally, the original EJBException goes on up.
            EjbExceptionUtils.rethrowKnownCause(e);
            throw e;
        }
    }

    // message and workflowState are tri-state input fields: not provided, explicit null, or a
    // value. Explicit null is rejected for each one, and leaving out both is rejected. For
    // example, {"message":"x"} passes, {} fails, and {"workflowState":null} fails before the
    // presence check is reached.
    private RequestValidation validatePatch(MtbModelVersionChangeDto dto) {
        if (dto.getMessage().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "message cannot be null.");
        }
        if (dto.getWorkflowState().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "workflowState cannot be null.");
        }
        if (dto.getMessage().isNotProvided() && dto.getWorkflowState().isNotProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "At least one of message or workflowState must be provided.");
        }
        return validateWorkflowStateField(dto.getWorkflowState());
    }

    // Returns ok for any workflow state, whether it was provided or not; no further check is
    // applied to this field in this class.
    private RequestValidation validateWorkflowStateField(InputField<MtbWorkflowState> workflowState) {
        return RequestValidation.ok();
    }
}
