/*
 * Exposes JAX-RS endpoints under one repository path to list, read, create, partially update,
 * delete and execute matrices, each documented with OpenAPI annotations. Every handler runs the
 * same steps in order. It first calls RepositoryBean for the repository, then asks AccessBean
 * whether the caller may access that repository and answers 403 if not. It then checks path and
 * body input before handing the work to MatrixBean. Matrix ids arrive as strings and pass through
 * parseMatrixId, so a malformed id becomes a 400 with a message. Create and update share
 * validateDtoFields, whose isCreate flag selects the stricter rules for creation.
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
import jakarta.ws.rs.core.UriInfo;

import java.util.UUID;
import java.util.logging.Logger;

import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.mt.backend.dto.matrices.MtbExecuteMatrixDto;
import se.pelrabex.mt.backend.dto.matrices.MtbMatrixDto;
import se.pelrabex.mt.backend.dto.matrices.MtbMatrixResultDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixBean;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.PageDto;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Every method below shares the repositoryId template segment, and these roles apply to all of
 * them because no method declares its own. Since repoId is bound as a UUID, the JAX-RS runtime
 * converts it before any handler body runs, and the specification maps a failed path-parameter
 * conversion to 404. matrixId is parsed by hand instead, so a bad matrix id yields a 400 with a
 * message.
 */
@Path("repositories/{repositoryId}/matrices")
@RolesAllowed({"admin", "user", "application"})
public class MatricesResource {
    // Every handler calls this first; only executeMatrix keeps the repository entity it returns.
    @Inject
    private RepositoryBean repositoryBean;

    // Receives all of the matrix work: paging, lookup, creation, update, deletion and execution.
    @Inject
    private MatrixBean matrixBean;

    // Decides per repository whether the current caller may proceed; a false answer short-circuits
    // the handler to 403.
    @Inject
    private AccessBean accessBean;

    @Inject
    private Logger logger;

    // Injected by JAX-RS for the current request. It supplies the request URI for the 404 body in
    // getMatrix and is handed to the created-response builder in createMatrix.
    @Context
    private UriInfo uriInfo;

    // Returns one page of matrices. The four query parameters declared hidden are left out of the
    // generated OpenAPI description. Paging and filtering input is gathered into the
    // ResourceListParameters bean parameter and passed to MatrixBean without inspection.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
        operationId = "getMatrices",
        tags = "Matrices",
        summary = "List matrices",
        description = "Retrieve a paginated list of matrices for a repository. Note: These are stored as plugin data.",
        parameters = {
            @Parameter(name = "sortBy", in = ParameterIn.QUERY, hidden = true),
            @Parameter(name = "ascending", in = ParameterIn.QUERY, hidden = true),
            @Parameter(name = "filter", in = ParameterIn.QUERY, hidden = true),
            @Parameter(name = "filterFields", in = ParameterIn.QUERY, hidden = true)
        },
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "A list of resource objects is returned.",
                content = {
                    @Content(
                        schema = @Schema(ref = "#/components/schemas/MtbMatrixDtoPage"),
                        mediaType = "application/json",
                        examples = {
                            @ExampleObject("{\n" +
                                "    \"startAt\": 0,\n" +
                                "    \"maxResults\": 10,\n" +
                                "    \"total\": 1,\n" +
                                "    \"data\": [\n" +
                                "        {\n" +
                                "            \"uuid\": \"89dd34f3-85ba-4870-a0ea-349682b74094\",\n" +
                                "            \"hideEmpty\": true,\n" +
                                "            \"titles\": {\n" +
                                "                \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": \"Responsibility matrix\"\n" +
                                "            },\n" +
                                "            \"relations\": [\n" +
                                "                {\n" +
                                "                    \"type\": \"RELATIONS\",\n" +
                                "                    \"defaultIcon\": false,\n" +
                                "                    \"iconURLByLanguage\": {\n" +
                                "                        \"e72c836f-5658-4c9f-a20a-e97ef0c2ef97\": \"A\",\n" +
                                "                        \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": \"A\"\n" +
                                "                    },\n" +
                                "                    \"edgeType\": \"RACI_ACCOUNTABLE\"\n" +
                                "                },\n" +
                                "                {\n" +
                                "                    \"type\": \"RELATIONS\",\n" +
                                "                    \"defaultIcon\": false,\n" +
                                "                    \"iconURLByLanguage\": {\n" +
                                "                        \"e72c836f-5658-4c9f-a20a-e97ef0c2ef97\": \"R\",\n" +
                                "                        \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": \"R\"\n" +
                                "                    },\n" +
                                "                    \"edgeType\": \"RACI_RESPONSIBLE\"\n" +
                                "                },\n" +
                                "                {\n" +
                                "                    \"type\": \"RELATIONS\",\n" +
                                "                    \"defaultIcon\": false,\n" +
                                "                    \"iconURLByLanguage\": {\n" +
                                "                        \"e72c836f-5658-4c9f-a20a-e97ef0c2ef97\": \"C\",\n" +
                                "                        \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": \"C\"\n" +
                                "                    },\n" +
                                "                    \"edgeType\": \"RACI_CONSULTANT\"\n" +
                                "                },\n" +
                                "                {\n" +
                                "                    \"type\": \"RELATIONS\",\n" +
                                "                    \"defaultIcon\": false,\n" +
                                "                    \"iconURLByLanguage\": {\n" +
                                "                        \"e72c836f-5658-4c9f-a20a-e97ef0c2ef97\": \"I\",\n" +
                                "                        \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": \"I\"\n" +
                                "                    },\n" +
                                "                    \"edgeType\": \"RACI_INFORMED\"\n" +
                                "                }\n" +
                                "            ],\n" +
                                "            \"xqueryGrouping\": \"MODEL\",\n" +
                                "            \"yqueryGrouping\": \"NONE\",\n" +
                                "            \"xlist\": \"38d32154-011d-4216-bdbf-54d2ba5f2171\",\n" +
                                "            \"ylist\": \"beddff7f-2e39-4858-99d1-3829ed0b25fb\",\n" +
                                "            \"xcolors\": [\n" +
                                "                \"#FABB00\",\n" +
                                "                \"#C9D34C\",\n" +
                                "                \"#FFDD00\",\n" +
                                "                \"rgb(220, 50, 0)\",\n" +
                                "                \"rgb(112, 103, 135)\"\n" +
                                "            ]\n" +
                                "        }\n" +
                                "    ]\n" +
                                "}\n")
                        }
                    )
                }
            ),
            @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
            @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleSoft Support if you are using a hosted service.")
        }
    )
    public Response getAllMatrices(
        @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid"))
        @PathParam("repositoryId") UUID repoId,
        @BeanParam ResourceListParameters listParameters
    ) {
        // Runs before the access check, so the repository step happens for every caller; the
        // entity it returns is discarded in this handler.
        repositoryBean.validateAndGetRepository(repoId);

        // Access is judged per repository, not per matrix, so this same test guards all six
        // operations.
        if (!accessBean.isAllowedAccessTo(repoId)) {
            return ApiErrorResponse.forbidden();
        }

        // Delegate pagination and data retrieval to the matrixBean
        PageDto<MtbMatrixDto> matrices = matrixBean.getMatrices(repoId, listParameters);
        // The PageDto is serialised to JSON as it is; the example above shows its startAt,
        // maxResults, total and data fields.
        return Response.ok(matrices).build();
    }

    // Reads one matrix. Because the access check comes before id parsing, a caller without access
    // gets 403 even when the matrix id is malformed, and never learns whether the id was well
    // formed.
    @GET
    @Path("{matrixId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
        operationId = "getMatrix",
        tags = "Matrices",
        summary = "Get a specific matrix",
        description = "Retrieve a specific matrix by its UUID.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "A resource object is returned.",
                content = {
                    @Content(
                        schema = @Schema(implementation = MtbMatrixDto.class),
                        mediaType = MediaType.APPLICATION_JSON,
                        examples = {
                            @ExampleObject("{\n" +
                                "    \"uuid\": \"89dd34f3-85ba-4870-a0ea-349682b74094\",\n" +
                                "    \"hideEmpty\": true,\n" +
                                "    \"titles\": {\n" +
                                "        \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": \"Responsibility matrix\"\n" +
                                "    },\n" +
                                "    \"relations\": [\n" +
                                "        {\n" +
                                "            \"type\": \"RELATIONS\",\n" +
                                "            \"defaultIcon\": false,\n" +
                                "            \"iconURLByLanguage\": {\n" +
                                "                \"e72c836f-5658-4c9f-a20a-e97ef0c2ef97\": \"A\",\n" +
                                "                \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": \"A\"\n" +
                                "            },\n" +
                                "            \"edgeType\": \"RACI_ACCOUNTABLE\"\n" +
                                "        },\n" +
                                "        {\n" +
                                "            \"type\": \"RELATIONS\",\n" +
                                "            \"defaultIcon\": false,\n" +
                                "            \"iconURLByLanguage\": {\n" +
                                "                \"e72c836f-5658-4c9f-a20a-e97ef0c2ef97\": \"R\",\n" +
                                "                \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": \"R\"\n" +
                                "            },\n" +
                                "            \"edgeType\": \"RACI_RESPONSIBLE\"\n" +
                                "        },\n" +
                                "        {\n" +
                                "            \"type\": \"RELATIONS\",\n" +
                                "            \"defaultIcon\": false,\n" +
                                "            \"iconURLByLanguage\": {\n" +
                                "                \"e72c836f-5658-4c9f-a20a-e97ef0c2ef97\": \"C\",\n" +
                                "                \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": \"C\"\n" +
                                "            },\n" +
                                "            \"edgeType\": \"RACI_CONSULTANT\"\n" +
                                "        },\n" +
                                "        {\n" +
                                "            \"type\": \"RELATIONS\",\n" +
                                "            \"defaultIcon\": false,\n" +
                                "            \"iconURLByLanguage\": {\n" +
                                "                \"e72c836f-5658-4c9f-a20a-e97ef0c2ef97\": \"I\",\n" +
                                "                \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": \"I\"\n" +
                                "            },\n" +
                                "            \"edgeType\": \"RACI_INFORMED\"\n" +
                                "        }\n" +
                                "    ],\n" +
                                "    \"xqueryGrouping\": \"MODEL\",\n" +
                                "    \"yqueryGrouping\": \"NONE\",\n" +
                                "    \"xlist\": \"38d32154-011d-4216-bdbf-54d2ba5f2171\",\n" +
                                "    \"ylist\": \"beddff7f-2e39-4858-99d1-3829ed0b25fb\",\n" +
                                "    \"xcolors\": [\n" +
                                "        \"#FABB00\",\n" +
                                "        \"#C9D34C\",\n" +
                                "        \"#FFDD00\",\n" +
                                "        \"rgb(220, 50, 0)\",\n" +
                                "        \"rgb(112, 103, 135)\"\n" +
                                "    ]\n" +
                                "}\n")
                        }
                    )
                }
            ),
            @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
            @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
            @ApiResponse(responseCode = "404", description = "Resource not found"),
            @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleSoft Support if you are using a hosted service.")
        }
    )
    public Response getMatrix(
        @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid"))
        @PathParam("repositoryId") UUID repoId,
        @Parameter(description = "The UUID of the matrix.", example = "a47a3dc6-ac54-4025-8d6d-6a4491c369dc", schema = @Schema(type = "string", format = "uuid"))
        @PathParam("matrixId") String matrixId
    ) {
        // Same repository step as in the list handler; its result is unused here too.
        repositoryBean.validateAndGetRepository(repoId);

        if (!accessBean.isAllowedAccessTo(repoId)) {
            return ApiErrorResponse.forbidden();
        }

        // A null here means the string could not be parsed. For example, matrixId "abc" gives
        // null, and the response is a 400 with the message "Invalid matrix uuid: abc".
        final UUID matrixUuid = parseMatrixId(matrixId);
        if (matrixUuid == null) {
            return ApiErrorResponse.badRequest("Invalid matrix uuid: " + matrixId);
        }

        // In this path the bean reports absence with null rather than an exception, and that null
        // becomes the 404 below.
        final MtbMatrixDto matrix = matrixBean.findMatrix(repoId, matrixUuid);
        if (matrix == null) {
            // The not-found response receives the full request URI, including the matrix id, so
            // the client can see which resource was missing.
            return ApiErrorResponse.notFound(uriInfo.getRequestUri().toString());
        }

        return Response.ok(matrix).build();
    }

    // Creates a matrix from the JSON body. Validation runs in creation mode: both lists and at
    // least one title are required, and a client-supplied uuid is refused because the error
    // message states it will be generated.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
        operationId = "createMatrix",
        tags = "Matrices",
        summary = "Create a new matrix",
        description = "Creates a new matrix configuration. This will be stored as XML in the repository plugin data.",
        requestBody = @RequestBody(
            description = "Matrix data to create",
            required = true,
            content = @Content(schema = @Schema(implementation = MtbMatrixDto.class))
        ),
        responses = {
            @ApiResponse(
                responseCode = "201",
                description = "Created. Request has been successfully created",
                content = @Content(
                    schema = @Schema(implementation = MtbMatrixDto.class),
                    mediaType = MediaType.APPLICATION_JSON
                )
            ),
            @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
            @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
            @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleSoft Support if you are using a hosted service.")
        }
    )
    public Response createMatrix(@Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repoId, MtbMatrixDto dto) {
        // The repository and access checks come before body validation, so a caller without access
        // gets 403 even when the body is invalid.
        repositoryBean.validateAndGetRepository(repoId);

        if (!accessBean.isAllowedAccessTo(repoId)) {
            return ApiErrorResponse.forbidden();
        }

        // true selects the creation rules; validateDtoFields holds the exact conditions and their
        // messages.
        RequestValidation validation = validateDtoFields(dto, true);
        if (validation.failed()) {
            return validation.response();
        }

        // Creation is scoped to the repository by passing repoId along with the DTO.
        MtbMatrixDto createdMatrix = matrixBean.createMatrix(dto, repoId);
        // The returned DTO wraps its uuid in a field holder, so the code unwraps both the holder
        // and its value. A missing holder gives null, just as a missing value does.
        final UUID createdUuid = createdMatrix.getUuid() != null ? createdMatrix.getUuid().getValue() : null;
        // Without an id there is nothing to identify the new resource by, so the request ends with
        // 500 instead.
        if (createdUuid == null) {
            return ApiErrorResponse.internalServerError();
        }

        // Builds the 201 response from the created DTO, the request's UriInfo and the new id. The
        // id is supplied lazily as a method reference to the UUID's toString.
        return CreatedResponse.entity(createdMatrix)
            .uriInfo(uriInfo)
            .id(createdUuid::toString)
            .build();
    }

    // Partially updates a matrix. The body goes through validateDtoFields in update mode, which
    // rejects only a missing body. Any subset of fields, including none at all, therefore reaches
    // the bean.
    @PATCH
    @Path("{matrixId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(
        operationId = "updateMatrix",
        tags = "Matrices",
        summary = "Update an existing matrix",
        description = "Updates an existing matrix configuration. Fields are wrapped in InputField to support partial updates.",
        requestBody = @RequestBody(
            description = "Matrix data to update",
            required = true,
            content = @Content(schema = @Schema(implementation = MtbMatrixDto.class))
        ),
        responses = {
            @ApiResponse(responseCode = "200", description = "A resource object is returned."),
            @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
            @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
            @ApiResponse(responseCode = "404", description = "Resource not found"),
            @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleSoft Support if you are using a hosted service.")
        }
    )
    public Response updateMatrix(
        @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid"))
        @PathParam("repositoryId") UUID repoId,
        @Parameter(description = "The UUID of the matrix.", example = "a47a3dc6-ac54-4025-8d6d-6a4491c369dc", schema = @Schema(type = "string", format = "uuid"))
        @PathParam("matrixId") String matrixId,
        MtbMatrixDto dto
    ) {
        // Starts with the same repository and access steps as reading, so the checks stay
        // identical across all handlers that take an id.
        repositoryBean.validateAndGetRepository(repoId);

        if (!accessBean.isAllowedAccessTo(repoId)) {
            return ApiErrorResponse.forbidden();
        }

        // The id is checked before the body, so a request that has both a bad id and no body
        // receives the id message.
        final UUID matrixUuid = parseMatrixId(matrixId);
        if (matrixUuid == null) {
            return ApiErrorResponse.badRequest("Invalid matrix uuid: " + matrixId);
        }

        // false skips every field rule; only a null body fails here.
        RequestValidation validation = validateDtoFields(dto, false);
        if (validation.failed()) {
            return validation.response();
        }

        // Once the bean call returns, the response is a 200 with no entity; whatever the bean
        // produces is not sent back to the client.
        matrixBean.updateMatrix(dto, repoId, matrixUuid);
        return Response.ok().build();
    }

    // Deletes a matrix. The checks run in the same order as in the other handlers that take an id.
    // After them the bean is called and 204 is returned; this method itself does not check that
    // the matrix exists.
    @DELETE
    @Path("{matrixId}")
    @Operation(
        operationId = "deleteMatrix",
        tags = "Matrices",
        summary = "Delete a matrix",
        description = "Deletes a specific matrix configuration from the repository plugin data.",
        responses = {
            @ApiResponse(responseCode = "204", description = "No Content. Server successfully processed the request but returned no content."),
            @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
            @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
            @ApiResponse(responseCode = "404", description = "Resource not found"),
            @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleSoft Support if you are using a hosted service.")
        }
    )
    public Response deleteMatrix(
        @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid"))
        @PathParam("repositoryId") UUID repoId,
        @Parameter(description = "The UUID of the matrix.", example = "a47a3dc6-ac54-4025-8d6d-6a4491c369dc", schema = @Schema(type = "string", format = "uuid"))
        @PathParam("matrixId") String matrixId
    ) {
        repositoryBean.validateAndGetRepository(repoId);

        if (!accessBean.isAllowedAccessTo(repoId)) {
            return ApiErrorResponse.forbidden();
        }

        // As in getMatrix, a malformed id is reported only after the caller has passed the access
        // check.
        final UUID matrixUuid = parseMatrixId(matrixId);
        if (matrixUuid == null) {
            return ApiErrorResponse.badRequest("Invalid matrix uuid: " + matrixId);
        }

        matrixBean.deleteMatrix(repoId, matrixUuid);
        return Response.noContent().build();
    }

    // Runs a stored matrix against a search space built from the request body and returns the
    // computed result. This is the only handler that uses the repository entity itself, because
    // SearchSpace is built from it.
    @Path("{matrixId}/execute")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
        operationId = "executeMatrix",
        tags = "Matrices",
        summary = "Execute a matrix",
        description = "Executes the matrix query based on the current context.",
        requestBody = @RequestBody(
            description = "Execution context (model context, revisions, language)",
            required = true,
            content = @Content(schema = @Schema(implementation = MtbExecuteMatrixDto.class))
        ),
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Matrix execution successful.",
                content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MtbMatrixResultDto.class))
            ),
            @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
            @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
            @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleSoft Support if you are using a hosted service.")
        }
    )
    public Response executeMatrix(
        @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid"))
        @PathParam("repositoryId") UUID repoId,
        @Parameter(description = "The UUID of the matrix.", example = "a47a3dc6-ac54-4025-8d6d-6a4491c369dc", schema = @Schema(type = "string", format = "uuid"))
        @PathParam("matrixId") String matrixId,
        MtbExecuteMatrixDto dto
    ) {
        // Unlike the other handlers, this one keeps the entity, because it becomes the base of the
        // search space.
        final RepositoryEntity repository = repositoryBean.validateAndGetRepository(repoId);

        if (!accessBean.isAllowedAccessTo(repoId)) {
            return ApiErrorResponse.forbidden();
        }

        // A malformed id is reported only after access has been granted, matching the other
        // handlers.
        final UUID matrixUuid = parseMatrixId(matrixId);
        if (matrixUuid == null) {
            return ApiErrorResponse.badRequest("Invalid matrix uuid: " + matrixId);
        }

        // Only the body and its language are required here. Model context, locked revisions, the
        // initial-revisions flag and filterOnModel are passed on unchecked, so a null in any of
        // them reaches SearchSpace.create or the bean unchanged.
        if (dto == null || dto.getLanguage() == null) {
            return ApiErrorResponse.badRequest("Execution DTO and required fields (language) must be provided.");
        }

        // Combines the repository with the context and revision settings from the body into the
        // space that the matrix query runs over.
        final SearchSpace searchSpace = SearchSpace.create(
            repository,
            dto.getModelContext(),
            dto.getLockedRevisions(),
            dto.getIncludeInitialRevisions()
        );

        // The matrix is identified by uuid only; the repository reaches the bean through the
        // search space, not as a separate argument.
        final MtbMatrixResultDto result =
            matrixBean.executeMatrix(matrixUuid, searchSpace, dto.getLanguage(), dto.getFilterOnModel());
        return Response.ok(result).build();
    }

    // Turns a path segment into a UUID, or into null when it cannot. UUID.fromString throws
    // IllegalArgumentException for malformed text and NullPointerException for null, and catching
    // Exception maps both to null. Every caller turns that null into a 400.
    private UUID parseMatrixId(String matrixId) {
        try {
            return UUID.fromString(matrixId);
        } catch (Exception ex) {
            return null;
        }
    }

    // Shared body check for create and update. It returns a RequestValidation that either passes
    // or carries a ready error response. The rules run in a fixed order and the first failure
    // wins, so a body missing both xList and titles reports only the xList message.
    private RequestValidation validateDtoFields(MtbMatrixDto dto, boolean isCreate) {
        // Checked first so that none of the field getters below is called on a null body.
        if (dto == null) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Request body cannot be null.");
        }

        // Each list field is a holder with three states: absent from the JSON, present as null, or
        // present with a value. Creation rejects the first two states for both lists. A body
        // without "yList" fails with the yList message, and so does "yList": null.
        if (isCreate) {
            if (dto.getXList().isNotProvided() || dto.getXList().isExplicitNull()) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST, "The 'xList' (UUID) is mandatory for creation.");
            }
            if (dto.getYList().isNotProvided() || dto.getYList().isExplicitNull()) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST, "The 'yList' (UUID) is mandatory for creation.");
            }
            // Titles is checked as a plain collection rather than a holder, so both null and empty
            // fail; an empty titles object counts as having no title.
            if (dto.getTitles() == null || dto.getTitles().isEmpty()) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST, "At least one title must be provided.");
            }

            // Any uuid value sent by the client is refused on creation, since the created DTO's
            // uuid is read back from the bean afterwards.
            if (dto.getUuid().isValueProvided()) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST, "UUID must not be provided during creation (it will be generated).");
            }
        }

        // In update mode this line is reached for every non-null body; in create mode only when
        // all four rules above pass.
        return RequestValidation.ok();
    }
}
