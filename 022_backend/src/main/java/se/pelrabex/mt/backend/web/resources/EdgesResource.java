/*
 * Serves the REST endpoints that create and delete edges on a model canvas, scoped by repository
 * and model UUIDs in the path and open to the admin, user and application roles. createEdge
 * resolves the repository and model first, then runs validateCreate, and only if every check
 * passes asks edgeBean to persist the edge, answering 201 with a Location header. deleteEdge hands
 * all work, including existence and access checks, to edgeBean and answers 204. Both endpoints
 * unwrap JAX-RS exceptions that arrive inside an EJBException, so the client gets the intended 4xx
 * status rather than a generic failure.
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
import jakarta.ejb.EJBException;
import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbEdgeDto;
import se.pelrabex.mt.backend.dto.MtbLabelDto;
import se.pelrabex.mt.backend.ejb.beans.EdgeBean;
import se.pelrabex.mt.backend.ejb.beans.LanguageBean;
import se.pelrabex.mt.backend.ejb.beans.ModelBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.ejb.beans.VertexBean;
import se.pelrabex.mt.backend.utils.IntPoint;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.VertexEntity;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Endpoints for creating and deleting edges in a model canvas.
 *
 */
@Path("repositories/{repositoryId}/models/{modelId}/canvas/edges")
@RolesAllowed({"admin", "user", "application"})
public final class EdgesResource {

    // Injected collaborators: languageBean and vertexBean are used only by validateCreate,
    // repositoryBean and modelBean only by createEdge, and edgeBean by both endpoints and by the
    // geometry step of validateCreate.
    @Inject
    private LanguageBean languageBean;
    @Inject
    private VertexBean vertexBean;
    @Inject
    private EdgeBean edgeBean;
    @Inject
    private RepositoryBean repositoryBean;
    @Inject
    private ModelBean modelBean;

    /**
     * Creates a new edge in a model.
     *
     * @param repositoryUuid UUID of the repository containing the model
     * @param modelUuid UUID of the model to which the edge is added
     * @return {@link Response} containing the created Edge data
     * @throws NotFoundException if the repository or model is non-existent or inaccessible
     * @throws ForbiddenException if access to the model or repository is forbidden
     * @throws BadRequestException if the request body contains invalid data
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "createEdge",
            tags = "Edges",
            summary = "Create an edge",
            description = "Create a new edge for a model in a repository",
            requestBody = @RequestBody(
                    description = "The edge to create",
                    required = true,
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbEdgeDto.class),
                            examples = {
                                @ExampleObject(
                                        name = "Minimal",
                                        summary = "Required fields only",
                                        description = "Create edge with mandatory fields and labels.",
                                        value = """
                                        {
                                            "points": [
                                                {
                                                    "x": 609,
                                                    "y": 156
                                                },
                                                {
                                                    "x": 863,
                                                    "y": 156
                                                },
                                                {
                                                    "x": 863,
                                                    "y": 205
                                                },
                                                {
                                                    "x": 848,
                                                    "y": 205
                                                }
                                            ],
                                            "edgeType": "FLOW",
                                            "toVertex": "17dd0995-d0d9-4c24-b69b-3c5dac961f51",
                                            "fromVertex": "5d142c0a-a9b2-4ba3-b1d7-208c85ac2895",
                                            "labels": {
                                                "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                    "title": "eds_test",
                                                    "rawTitle": "eds_raw_title",
                                                    "x": 716,
                                                    "y": 156,
                                                    "height": 22,
                                                    "width": 57
                                                }
                                            }
                                        }
                                        """
                                ),
                                @ExampleObject(
                                        name = "With optional fields",
                                        summary = "Includes optional router",
                                        description = "Create edge with optional routing field.",
                                        value = """
                                                {
                                                     "points": [
                                                         {
                                                             "x": 609,
                                                             "y": 156
                                                         },
                                                         {
                                                             "x": 863,
                                                             "y": 156
                                                         },
                                                         {
                                                             "x": 863,
                                                             "y": 205
                                                         },
                                                         {
                                                             "x": 848,
                                                             "y": 205
                                                         }
                                                     ],
                                                     "edgeType": "FLOW",
                                                     "router": "se.pelrabex.mt.router.def.router",
                                                     "toVertex": "17dd0995-d0d9-4c24-b69b-3c5dac961f51",
                                                     "fromVertex": "5d142c0a-a9b2-4ba3-b1d7-208c85ac2895",
                                                     "labels": {
                                                         "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                             "title": "eds_test",
                                                             "rawTitle": "eds_raw_title",
                                                             "x": 716,
                                                             "y": 156,
                                                             "height": 22,
                                                             "width": 57
                                                         }
                                                     }
                                                 }
                                        """
                                )
                            }
                    )
            ),
            responses = {
                    @ApiResponse(
                            responseCode = "201",
                            description = "Created. Request has been successfully created",
                            content = @Content(schema = @Schema(implementation = MtbEdgeDto.class),
                                               mediaType = MediaType.APPLICATION_JSON,
                                               examples = {
                                                       @ExampleObject(name = "Created edge response", value = """
                                                               {
                                                                 "uuid": "6c6503a4-cd2d-4ac1-b8d4-562f40ea80c0",
                                                                 "edgeType": "FLOW",
                                                                 "fromVertex": "843312df-b54a-423f-b635-14fca3369f5c",
                                                                 "toVertex": "79fece73-28fc-4b12-a76d-8eb31f768380",
                                                                 "breakdowns": ["cd0c6b2e-6c62-4c45-809c-d43cb4f2b151"],
                                                                 "router": "se.pelrabex.mt.router.def.router",
                                                                 "points": [
                                                                   { "x": 160, "y": 145 },
                                                                   { "x": 260, "y": 145 },
                                                                   { "x": 260, "y": 215 }
                                                                 ],
                                                                 "labels": {
                                                                   "d14372e0-abf4-4f5f-aca8-89cbe80d6f6b": {
                                                                     "title": "Flow",
                                                                     "rawTitle": "Flow",
                                                                     "x": 205,
                                                                     "y": 150,
                                                                     "width": 64,
                                                                     "height": 22
                                                                   }
                                                                 }
                                                               }
                                                               """)
                                               }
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
    public Response createEdge(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(
                    description = "The UUID of the model.",
                    example = "6ceb4f10-ff66-46ab-9d69-22b81ef169e0",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("modelId") UUID modelUuid,
            MtbEdgeDto edgeDto,
            @Context UriInfo uriInfo) {

        // The whole body sits in one try so that an EJBException from any bean call below is
        // unwrapped by the same handler.
        try {
            // The repository is needed beyond this existence check: validateCreate reads its
            // default language and scopes each label language to it.
            RepositoryEntity repository = repositoryBean.getRepository(repositoryUuid).orElse(null);
            if (repository == null) {
                throw new NotFoundException("Repository with UUID " + repositoryUuid + " not found.");
            }

            // The lookup takes both the model UUID and the repository UUID; an empty result
            // becomes a 404 before the request body is examined at all.
            ChartModelEntity model = modelBean.findLatestModelByUuidAndRepoUuid(modelUuid, repositoryUuid).orElse(null);

            if (model == null) {
                throw new NotFoundException("Model with UUID " + modelUuid + " not found.");
            }

            // Validation runs before edgeBean.createEdge, so an invalid body never reaches
            // persistence; the first failing check decides the message.
            RequestValidation validation = validateCreate(edgeDto, repository, model);
            if (validation.failed()) {
                // The failed validation already carries a built 400 response with its message, and
                // the exception is constructed from that response.
                throw new BadRequestException(validation.response());
            }

            // The bean returns the stored edge as a DTO with its newly assigned UUID, which is
            // both the response body and the last segment of the Location URI.
            MtbEdgeDto dto = edgeBean.createEdge(repositoryUuid, modelUuid, edgeDto);
            // The absolute path of this POST ends in .../canvas/edges, so appending the new UUID
            // yields .../canvas/edges/{uuid}, the same shape the DELETE endpoint accepts as
            // {edgeId}.
            URI location = uriInfo.getAbsolutePathBuilder().path(dto.getUuid().toString()).build();

            // Answers 201 Created with the Location header and the created edge as JSON.
            return Response.created(location).entity(dto).build();

        } catch (EJBException e) {
            // A JAX-RS exception thrown inside an EJB call can reach here wrapped; rethrowing the
            // cause restores its own status (404, 403 or 400). An EJBException with no cause fails
            // every instanceof test and falls through to the final branch.
            if (e.getCause() instanceof NotFoundException) {
                throw (NotFoundException) e.getCause();
            } else if (e.getCause() instanceof ForbiddenException) {
                throw (ForbiddenException) e.getCause();
            } else if (e.getCause() instanceof BadRequestException) {
                throw (BadRequestException) e.getCause();
            } else {
                // Any other cause is left wrapped and propagates as the EJBException itself.
                throw e;
            }
        }
    }

    /**
     * Deletes an edge from a model canvas.
     *
     * @param repositoryUuid UUID of the repository containing the model
     * @param modelUuid UUID of the model containing the Edge
     * @param edgeUuid UUID of the Edge to be deleted
     * @return {@link Response} with status 204 (No Content)
     * @throws NotFoundException if the resource is non-existent or inaccessible
     * @throws ForbiddenException if access to the model or repository is forbidden
     */
    @DELETE
    @Path("{edgeId}")
    @Operation(
            operationId = "deleteEdge",
            tags = "Edges",
            summary = "Delete an edge",
            description = "Delete a specific edge from a model in a repository",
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
                            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
                    )
            }
    )
    public Response deleteEdge(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(
                    description = "The UUID of the model.",
                    example = "6ceb4f10-ff66-46ab-9d69-22b81ef169e0",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("modelId") UUID modelUuid,
            @Parameter(
                    description = "The UUID of the edge.",
                    example = "fada8022-a780-42c9-8209-ddba8b89c25a",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("edgeId") UUID edgeUuid) {

        // No repository or model lookup is done here; whether the repository, model and edge exist
        // and are accessible is decided entirely inside edgeBean.deleteEdge.
        try {
            edgeBean.deleteEdge(repositoryUuid, modelUuid, edgeUuid);
            // Success has no body, hence 204 No Content.
            return Response.noContent().build();
        } catch (EJBException e) {
            // Same unwrapping as in createEdge, but only NotFoundException and ForbiddenException
            // are unwrapped here.
            if (e.getCause() instanceof NotFoundException) {
                throw (NotFoundException) e.getCause();
            } else if (e.getCause() instanceof ForbiddenException) {
                throw (ForbiddenException) e.getCause();
            } else {
                // Every other cause, including a missing cause, propagates as the original
                // EJBException.
                throw e;
            }
        }
    }

    /**
     * Validates the input {@link MtbEdgeDto} for edge creation.
     * Checks for mandatory fields and correctly referenced vertices.
     *
     */
    private RequestValidation validateCreate(MtbEdgeDto dto, RepositoryEntity repository, ChartModelEntity model) {

        // Each check returns at the first failure, so a body with several problems reports only
        // the earliest one in this order.
        if (dto == null) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Request body must be provided and not null.");
        }
        // The DTO fields are tri-state: absent from the JSON, explicitly null, or holding a value;
        // both absent and null are rejected before getValue is called.
        if (dto.getFromVertex().isNotProvided() || dto.getFromVertex().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Field 'fromVertex' must be provided and not null.");
        }
        // A null result means no vertex has that UUID; the second branch then rejects a vertex
        // that exists but whose model UUID differs from the model resolved in createEdge. The
        // comparison is by UUID, not entity identity, so any model entity sharing the requested
        // UUID passes.
        VertexEntity fromVertex = vertexBean.getVertexByUuid(dto.getFromVertex().getValue());
        if (fromVertex == null) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                            "Vertex with UUID " + dto.getFromVertex().getValue() + " (fromVertex) not found in this model.");
        } else if (!fromVertex.getModelEntity().getUuid().equals(model.getUuid())) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                            "Vertex " + dto.getFromVertex().getValue() + " (fromVertex) does not belong to model " + model.getUuid() + ".");
        }

        // toVertex gets exactly the same three checks as fromVertex; both resolved entities are
        // kept for the geometry step at the end.
        if (dto.getToVertex().isNotProvided() || dto.getToVertex().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Field 'toVertex' must be provided and not null.");
        }
        // Null here likewise means the UUID matched no vertex at all.
        VertexEntity toVertex = vertexBean.getVertexByUuid(dto.getToVertex().getValue());
        if (toVertex == null) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                            "Vertex with UUID " + dto.getToVertex().getValue() + " (toVertex) not found in this model.");
        } else if (!toVertex.getModelEntity().getUuid().equals(model.getUuid())) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                            "Vertex " + dto.getToVertex().getValue() + " (toVertex) does not belong to model " + model.getUuid() + ".");
        }

        // The short-circuit order matters: isBlank is only reached once the value is known to be
        // present and non-null, so an edgeType of "   " is rejected while a missing one never
        // reaches getValue.
        if (dto.getEdgeType().isNotProvided() || dto.getEdgeType().isExplicitNull()
            || dto.getEdgeType().getValue().isBlank()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Field 'edgeType' must be provided and not blank.");
        }

        // An empty labels map is rejected outright; the loop below additionally requires that one
        // of the entries is the repository's default language.
        if (dto.getLabels().isNotProvided() || dto.getLabels().isExplicitNull() || dto.getLabels().getValue().isEmpty()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Field 'labels' must be provided and not empty.");
        }

        // Only absence and null are rejected here; an empty points list passes this check.
        if (dto.getPoints().isNotProvided() || dto.getPoints().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Field 'points' must be provided.");
        }

        // Stroke is optional, but when a stroke object is sent its dashPattern must be present and
        // non-null; per the message, an empty array is the way to request a solid line.
        if (dto.getStroke().isValueProvided()) {
            if (dto.getStroke().getValue().getDashPattern().isExplicitNull() || dto.getStroke().getValue().getDashPattern().isNotProvided()) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                                "Dash pattern cannot be null. Use an empty array for a solid line");
            }
        }

        // Safe to iterate because the check above guarantees the list is present and non-null; a
        // list such as [{"x":1,"y":2}, null] fails on its second element.
        for (IntPoint p : dto.getPoints().getValue()) {
            if (p == null) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST, "Points in the 'points' list cannot be null.");
            }
        }

        // The default language's UUID is held as a string, so each label key is matched against it
        // textually via UUID.toString, which produces the lowercase hyphenated form.
        LanguageEntity defaultLanguage = repository.getDefaultLanguage();
        String defaultLangUuidStr = defaultLanguage.getUuid();
        boolean defaultLangPresent = false;

        // Each map key is a language UUID and each value the label for that language; every entry
        // must pass all checks, and the flag records whether the default language appeared among
        // them.
        for (Map.Entry<UUID, MtbLabelDto> entry : dto.getLabels().getValue().entrySet()) {
            UUID langUuid = entry.getKey();
            MtbLabelDto content = entry.getValue();

            // A key mapped to JSON null, e.g. {"<lang-uuid>": null}, is rejected before any of its
            // fields are read.
            if (content == null) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST, "Label content for language '" + langUuid + "' cannot be null.");
            }

            // The language must be known within this repository, which is passed by converting its
            // stored string UUID; a null lookup result means the key is not a language of this
            // repository.
            if (languageBean.getLanguageByUuid(langUuid, UUID.fromString(repository.getUuid())) == null) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                                "Language with UUID " + langUuid + " is not a valid language for this repository.");
            }

            // Every label, in every language, must carry all six fields: title, rawTitle, x, y,
            // width and height, each present and non-null.
            if (content.getTitle().isExplicitNullOrNotProvided() || content.getRawTitle().isExplicitNullOrNotProvided() ||
                content.getX().isExplicitNullOrNotProvided() || content.getY().isExplicitNullOrNotProvided() ||
                content.getWidth().isExplicitNullOrNotProvided() || content.getHeight().isExplicitNullOrNotProvided()) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                                "Label fields (title, rawTitle, x, y, width, height) cannot be null or missing for language '" + langUuid + "'.");
            }

            // Marks the default language as seen; for example, with a default language A and
            // labels only for language B, the flag stays false and the check after the loop fails.
            if (langUuid.toString().equals(defaultLangUuidStr)) {
                defaultLangPresent = true;
                if (content.getTitle().isNotProvided() || content.getRawTitle().isNotProvided()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                                    "Fields 'title' and 'rawTitle' must be provided for the default language '" + langUuid + "'.");
                }
            }
        }

        // Reached only when no label key matched the default language's UUID string.
        if (!defaultLangPresent) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                            "Label content for the default language (" + defaultLangUuidStr + ") must be provided.");
        }

        // Geometry checks run last, once both vertices are resolved and the body is otherwise well
        // formed. A BadRequestException that reaches here directly becomes a failed validation
        // with its message; one that arrives wrapped in an EJBException is not caught here and is
        // unwrapped by createEdge's handler instead.
        try {
            edgeBean.validateCreateEdgeGeometry(dto, fromVertex, toVertex);
        } catch (BadRequestException e) {
            // Either way the client sees a 400 carrying the bean's message.
            return RequestValidation.failed(Response.Status.BAD_REQUEST, e.getMessage());
        }

        // Reached only when every check above has passed.
        return RequestValidation.ok();
    }

}
