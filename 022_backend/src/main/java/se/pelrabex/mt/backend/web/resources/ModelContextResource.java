/*
 * Serves a REST API for the model contexts of one repository: a paged list, plus create, read,
 * replace and delete of single contexts. Every handler first asks AccessBean about the repository
 * in the path and answers 403 if access is denied. It then validates input through
 * RequestValidation chains and hands persistence to ModelContextBean. The entity the bean returns
 * is turned into an MtbModelContextDto by createModelContextDto. The repository UUID from the path
 * is a field that all handlers share and pass to the bean as a string, so each lookup and write is
 * scoped to that repository.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.criteria.Predicate;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import se.pelrabex.mt.backend.dto.MtbModelContextDto;
import se.pelrabex.mt.backend.dto.MtbModelVersionDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.ModelContextBean;
import se.pelrabex.mt.backend.web.db.entities.ModelContextEntity;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.PaginationBuilder;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Every route here is nested under one repository, so each request carries a repository UUID that
 * the handlers use both for the access check and for scoping queries.
 */
@Path("/repositories/{repositoryId}/model-contexts")
public class ModelContextResource {
    /**
     * The path segment is injected per request as a UUID. A segment that does not parse as a UUID
     * fails conversion before any handler runs. Handlers pass its toString() form, which is
     * lowercase and hyphenated, to the bean and to queries.
     */
    @Parameter(name = "repositoryId",
               in = ParameterIn.PATH,
               required = true,
               description = "The UUID of the repository.",
               example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
               schema = @Schema(type = "string", format = "uuid"))
    @PathParam("repositoryId")
    private UUID repositoryUuid;

    /**
     * Owns creating, loading, updating and deleting context entities. The resource only decides
     * which call to make and with which repository string.
     */
    @Inject
    private ModelContextBean modelContextBean;

    /**
     * Answers whether the caller may reach the repository named in the path. Every handler
     * consults it before touching input or data.
     */
    @Inject
    private AccessBean accessBean;

    /**
     * Used only for the list query, which PaginationBuilder runs itself. Single-context operations
     * go through ModelContextBean instead.
     */
    @PersistenceContext
    EntityManager em;

    /**
     * Returns one page of the repository's contexts. Paging, ordering and sort defaults come from
     * the query parameters, and the optional filter adds a substring match. Each entity row is
     * converted by createModelContextDto.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getAllModelContexts",
               tags = "Model contexts",
               summary = "List contexts for a specified repository",
               description = "Get all contexts for a specified repository",
               parameters = {
                   @Parameter(name = "sortBy", description = "Optional entity field to sort by: `id`, `uuid`, `repositoryID`. Names are case-sensitive. Omit to use `id`.", in = ParameterIn.QUERY),
                   @Parameter(name = "filter", hidden = true, in = ParameterIn.QUERY)
               },
               responses = {
                   @ApiResponse(responseCode = "200",
                                description = "Ok. All model contexts for the specified repository retrieved successfully",
                                content = @Content(schema = @Schema(ref = "#/components/schemas/MtbModelContextDtoPage"),
                                                   mediaType = "application/json",
                                                   examples = @ExampleObject(
                                                       "    {\n" +
                                                       "        \"startAt\": 0,\n" +
                                                       "        \"maxResults\": 1,\n" +
                                                       "        \"total\": 1,\n" +
                                                       "        \"sortColumns\": \"id\",\n" +
                                                       "        \"data\": [\n" +
                                                       "            {\n" +
                                                       "                \"uuid\": \"3b71f004-b2cd-4dc8-b698-b49f78cd07bf\",\n" +
                                                       "                \"repository\": \"603055e8-4734-461e-bf42-d4456afe7bb7\",\n" +
                                                       "                \"models\": [\n" +
                                                       "                    {\n" +
                                                       "                        \"uuid\": \"06353c34-78bd-4a9b-8ef1-ec5826e2ea95\",\n" +
                                                       "                        \"version\": \"1\"\n" +
                                                       "                    },\n" +
                                                       "                    {\n" +
                                                       "                        \"uuid\": \"df61e0aa-96d7-4061-8954-007a297e6b72\",\n" +
                                                       "                        \"version\": \"1\"\n" +
                                                       "                    }\n" +
                                                       "                ]\n" +
                                                       "            }\n" +
                                                       "        ]\n" +
                                                       "    }\n"
                                                   ))),
                   @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                   @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                   @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                   @ApiResponse(responseCode = "404", description = "Resource not found"),
                   @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.")
               })
    public Response getAllContexts(@DefaultValue("0") @QueryParam("startAt") int startAt,
                                   @DefaultValue("10") @QueryParam("maxResults") int maxResults,
                                   @QueryParam("sortBy") String sortBy,
                                   @DefaultValue("true") @QueryParam("ascending") Boolean ascending,
                                   @QueryParam("filter") String filter) {
        // The access check runs before any parameter is looked at, so a caller without access gets
        // 403 even for a malformed request.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            // Stops here without building a query, so nothing is read from the database for a
            // denied repository.
            return ApiErrorResponse.forbidden();
        }

        // The builder is typed on entity and DTO, so the mapper passed below must turn one
        // ModelContextEntity into one MtbModelContextDto.
        PaginationBuilder<ModelContextEntity, MtbModelContextDto> paginationBuilder = new PaginationBuilder<>(ModelContextEntity.class);
        // ascending maps to the strings "asc" or "desc", and a missing sortBy falls back to "id".
        // With no query parameters, the call asks for offset 0, count 10, ascending by id.
        return paginationBuilder.entityManager(em)
                         .offset(startAt)
                         .count(maxResults)
                         .order(ascending ? "asc" : "desc")
                         .sort(sortBy != null ? sortBy : "id")
                         .predicate((cb, root) -> {
                             // Rows are always limited to the repository in the path, on top of
                             // what PaginationBuilder applies itself.
                             List<Predicate> predicates = new ArrayList<>();
                             // The path UUID is compared as its lowercase hyphenated string, since
                             // the repository entity's uuid is matched against toString() output.
                             predicates.add(cb.equal(root.get("repositoryEntity").get("uuid"), repositoryUuid.toString()));
                             // Without a filter, only the repository predicate applies and every
                             // context in the repository is eligible.
                             if (filter != null) {
                                 // The filter is wrapped as a contains pattern, so filter=abc
                                 // becomes the LIKE pattern %abc% on applicationName. The doubled
                                 // %% in the format string produces literal percent signs.
                                 predicates.add(cb.like(root.get("applicationName"), String.format("%%%s%%", filter)));
                             }
                             // The predicates in the list are handed back to the builder to
                             // combine with its own criteria.
                             return predicates;
                         })
                         .mapper(this::createModelContextDto)
                         .build();
    }

    /**
     * Creates a context from a JSON array of model/version pairs and answers 201 with the new
     * context as a DTO. CreatedResponse builds the location from the request URI and the new
     * entity's UUID.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(operationId = "postModelContext",
               tags = "Model contexts",
               summary = "Create a model context",
               description = "Create a model context for a specified repository from a JSON list of model DTOs",
               requestBody = @RequestBody(content = @Content(mediaType = "application/json",
                                                             array = @ArraySchema(schema = @Schema(implementation = MtbModelVersionDto.class)),
                                                             examples = @ExampleObject(
                                                                 name = "Default",
                                                                 summary = "Create context with two models",
                                                                 description = "Typical payload with latest and fixed version",
                                                                 value = """
                                                                 [
                                                                   {
                                                                     "uuid": "4356ced5-bd71-411a-aabc-0ed7d5c1dc2d",
                                                                     "version": "1"
                                                                   },
                                                                   {
                                                                     "uuid": "fd435031-2d43-49ef-bf29-52c2cd3ef92f",
                                                                     "version": "2"
                                                                   }
                                                                 ]
                                                                 """
                                                             )
                          ),
                          description = "JSON array of MtbModelVersionDto objects used to create a model context",
                          required = true
               ),
               responses = {
                   @ApiResponse(responseCode = "201",
                                description = "Created. Request has been successfully created",
                                content = @Content(schema = @Schema(implementation = MtbModelContextDto.class),
                                           mediaType = "application/json",
                                           examples = @ExampleObject(
                                               """
                                               {
                                                   "uuid": "7d6c15cc-bb9f-4442-94d7-16c2698db8ef",
                                                   "repository": "603055e8-4734-461e-bf42-d4456afe7bb7",
                                                   "models": [
                                                       {
                                                           "uuid": "c022603a-4d79-4b5e-a82e-ce1f2916b2c0",
                                                           "version": "0"
                                                       }
                                                   ]
                                               }
                                               """
                                           ))),
                   @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                   @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                   @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                   @ApiResponse(responseCode = "404", description = "Resource not found"),
                   @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.")
               }
    )
    public Response postContext(List<MtbModelVersionDto> modelDtos, @Context UriInfo uriInfo) {
        // Access is checked before the body is validated, so a denied caller never learns whether
        // its payload was well formed.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }
        // Only the list itself and each version string are checked here. The model UUIDs in the
        // DTOs are passed to the bean as they are.
        RequestValidation validation = validateModelDtos(modelDtos);
        // A failed validation already carries its status and message, so the handler returns that
        // response unchanged.
        if (validation.failed()) {
            return validation.response();
        }

        // The repository is passed as the string form of the path UUID, which matches how the list
        // query compares repositories.
        ModelContextEntity ctxEntity = modelContextBean.create(
            modelDtos,
            repositoryUuid.toString());
        // The response body and the id used for the location both come from the returned entity.
        // ctxEntity::getUuid is passed as a supplier rather than a value.
        return CreatedResponse
            .entity(createModelContextDto(ctxEntity))
            .uriInfo(uriInfo)
            .id(ctxEntity::getUuid)
            .build();
    }

    /**
     * Returns one context by UUID within the path repository. It answers 400 for a malformed UUID
     * and 404 when no such context is found there.
     */
    @GET
    @Path("/{modelContextId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getModelContext",
               summary = "Get a model context by UUID",
               description = "Retrieves a specific model context from the repository using the context's UUID.",
               tags = "Model contexts",
               responses = {
                   @ApiResponse(responseCode = "200",
                                description = "Ok. Model context retrieved successfully",
                                content = @Content(schema = @Schema(implementation = MtbModelContextDto.class),
                                           mediaType = "application/json",
                                           examples = @ExampleObject(
                                               "    {\n" +
                                               "        \"uuid\": \"3b71f004-b2cd-4dc8-b698-b49f78cd07bf\",\n" +
                                               "        \"repository\": \"603055e8-4734-461e-bf42-d4456afe7bb7\",\n" +
                                               "        \"models\": [\n" +
                                               "            {\n" +
                                               "                \"uuid\": \"06353c34-78bd-4a9b-8ef1-ec5826e2ea95\",\n" +
                                               "                \"version\": \"1\"\n" +
                                               "            },\n" +
                                               "            {\n" +
                                               "                \"uuid\": \"df61e0aa-96d7-4061-8954-007a297e6b72\",\n" +
                                               "                \"version\": \"1\"\n" +
                                               "            }\n" +
                                               "        ]\n" +
                                               "    }\n"
                                           ))),
                   @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                   @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                   @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                   @ApiResponse(responseCode = "404", description = "Resource not found"),
                   @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.")
               })
    public Response getContext(@Parameter(description = "The UUID of the model context.", example = "6ceb4f10-ff66-46ab-9d69-22b81ef169e0", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelContextId") String uuid) {
        // Access comes first, so an unknown context in a forbidden repository yields 403, not 404.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            // Returned before any UUID parsing or lookup.
            return ApiErrorResponse.forbidden();
        }
        // The existence check is given as a lambda to and(), so the lookup is chained after the
        // format check rather than evaluated up front.
        RequestValidation uuidValidation = validateUuid(uuid)
            .and(prev -> validateContextExists(uuid));
        // Failure here is either 400 from validateUuid or 404 from validateContextExists, and its
        // response is sent as built.
        if (uuidValidation.failed()) {
            // The response carries the status chosen by whichever validator failed.
            return uuidValidation.response();
        }

        // The context is loaded again with the same uuid and repository arguments that
        // validateContextExists used, so it is the one whose existence was just confirmed.
        ModelContextEntity cxtEntity = modelContextBean.getCtxByUuid(uuid, repositoryUuid.toString());


        // The body is the DTO form, with model revisions written as strings.
        return Response.ok(createModelContextDto(cxtEntity)).build();
    }

    /**
     * Replaces the model list of an existing context with the posted array and returns the updated
     * context. The context is found by UUID within the path repository and updated through its
     * numeric id.
     */
    @PUT
    @Path("/{modelContextId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(operationId = "updateModelContext",
               summary = "Update an existing model context",
               description = "Updates a model context, identified by its UUID, with a new list of MtbModelVersionDto.",
               tags = "Model contexts",
               responses = {
                   @ApiResponse(responseCode = "200",
                                description = "Ok. Model context updated successfully",
                                content = @Content(mediaType = "application/json",
                                                   schema = @Schema(implementation = MtbModelContextDto.class))),
                   @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                   @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                   @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                   @ApiResponse(responseCode = "404", description = "Resource not found"),
                   @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.")
               },
               requestBody = @RequestBody(
                   description = "JSON array of MtbModelVersionDto objects representing the updated models",
                   required = true,
                   content = @Content(
                       mediaType = MediaType.APPLICATION_JSON,
                       array = @ArraySchema(schema = @Schema(implementation = MtbModelVersionDto.class)),
                       examples = @ExampleObject(
                           name = "Example Update",
                           summary = "Update context models",
                           description = "Replaces model list with one latest and one fixed version",
                           value = """
                           [
                               {
                                   "uuid": "c022603a-4d79-4b5e-a82e-ce1f2916b2c0",
                                   "version": "1"
                               },
                               {
                                   "uuid": "acfba35b-2f88-4319-beae-a4d6f23e716d",
                                   "version": "1"
                               }
                           ]
                           """
                       )
                   )
               )
    )
    public Response putContext(@Parameter(description = "The UUID of the model context.", example = "6ceb4f10-ff66-46ab-9d69-22b81ef169e0", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelContextId") String uuid, List<MtbModelVersionDto> modelDtos) {
        // Checked before any validation, as in the other handlers.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            // Returned before the path UUID or body is examined.
            return ApiErrorResponse.forbidden();
        }
        // Checks run in order: UUID format (400), existence in this repository (404), then body
        // and versions (400). A request with both a bad UUID and a bad body is reported as a bad
        // UUID.
        RequestValidation validation = validateUuid(uuid)
            .and(prev -> validateContextExists(uuid))
            .and(prev -> validateModelDtos(modelDtos));
        // Any of the three failures stops the handler before any update call.
        if (validation.failed()) {
            // Returns the failing validator's status and message.
            return validation.response();
        }

        // The entity is fetched only to get its numeric id, because update is keyed by id rather
        // than UUID.
        ModelContextEntity ctxEntity = modelContextBean.getCtxByUuid(uuid, repositoryUuid.toString());
        // The variable is reassigned to the entity that update returns, so the response reflects
        // what the bean produced rather than the copy fetched above.
        ctxEntity = modelContextBean.update(
            ctxEntity.getId(),
            modelDtos,
            repositoryUuid.toString());

        // Answers 200 with the updated context, not 204, so clients receive the new model list.
        return Response.ok(createModelContextDto(ctxEntity)).build();
    }

    /**
     * Deletes one context by UUID within the path repository. It answers 204 on success, 400 for a
     * malformed UUID and 404 for an unknown one.
     */
    @DELETE
    @Path("/{modelContextId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "deleteModelContext",
               summary = "Delete a model context by UUID",
               description = "Removes the model context from the repository, identified by its UUID.",
               tags = "Model contexts",
               responses = {
                   @ApiResponse(responseCode = "204", description = "No Content. Server successfully processed the request but returned no content."),
                   @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                   @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                   @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                   @ApiResponse(responseCode = "404", description = "Resource not found"),
                   @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.")
               })
    public Response deleteContext(@Parameter(description = "The UUID of the model context.", example = "6ceb4f10-ff66-46ab-9d69-22b81ef169e0", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelContextId") String uuid) {
        // Access is checked first so a denied caller cannot probe which contexts exist.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            // Returned before any lookup or delete.
            return ApiErrorResponse.forbidden();
        }
        // The same two-step check as in getContext: format, then existence in this repository.
        RequestValidation uuidValidation = validateUuid(uuid)
            .and(prev -> validateContextExists(uuid));
        // On failure, nothing is deleted.
        if (uuidValidation.failed()) {
            // Status is 400 or 404 depending on which check failed.
            return uuidValidation.response();
        }

        // Loaded again to obtain the numeric id that delete takes.
        ModelContextEntity cxtEntity = modelContextBean.getCtxByUuid(uuid, repositoryUuid.toString());
        // Deletion is by numeric id, so the UUID-to-id lookup above must come first.
        modelContextBean.delete(cxtEntity.getId());
        // Success has no body, which matches the documented 204.
        return Response.noContent().build();
    }

    /**
     * Builds the API view of a context: its UUID, its repository's UUID and one entry per model.
     * The shape is the same for list, get, create and update responses.
     */
    private MtbModelContextDto createModelContextDto(ModelContextEntity ctxEntity) {
        // Each model becomes a UUID plus its revision as text, so a revision of 3 is sent as "3".
        // Order follows the entity's model collection.
        final List<MtbModelVersionDto> modelDtos = ctxEntity.getModels().stream()
            .map(model -> new MtbModelVersionDto(
                     UUID.fromString(model.getUuid()),
                     String.valueOf(model.getRevision())))
            .collect(Collectors.toList());
        // The stored UUID strings are parsed with UUID.fromString, which throws
        // IllegalArgumentException on a string that is not a UUID.
        return new MtbModelContextDto(
            UUID.fromString(ctxEntity.getUuid()),
            UUID.fromString(ctxEntity.getRepositoryEntity().getUuid()),
            modelDtos
        );
    }

    /**
     * Reports 404 when the bean finds no context with this UUID for the path repository. A context
     * in another repository is therefore indistinguishable from a missing one.
     */
    private RequestValidation validateContextExists(String uuid) {
        // The repository string is passed along with the context UUID, so the existence check is
        // scoped to the path repository.
        var ctx = this.modelContextBean.getCtxByUuid(uuid, repositoryUuid.toString());
        // A null from the bean is treated as not found.
        if (ctx == null) {
            // The message includes the requested UUID so the client can see which id was missing.
            return RequestValidation.failed(Response.Status.NOT_FOUND, "Model Context not found: " + uuid);
        }
        // The success result carries the found entity.
        return RequestValidation.ok(ctx);
    }
    /**
     * Accepts only the canonical 8-4-4-4-12 hex form of a UUID. Case does not matter, so
     * "3B71F004-B2CD-4DC8-B698-B49F78CD07BF" passes. A null id fails with 400.
     */
    private RequestValidation validateUuid(String uuid) {
        // Lowercasing before the match lets one lowercase character class cover both cases. The
        // null test comes first so toLowerCase is never called on null.
        if (uuid != null && uuid.toLowerCase().matches("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")) {
            // A passing UUID yields an empty ok result, because callers need no value from it.
            return RequestValidation.ok();
        } else {
            // The rejected value is passed to failed() along with the "Invalid UUID" message.
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Invalid UUID", uuid);
        }
    }

    /**
     * Accepts a version that is null, "latest" in any case, "0", or a decimal integer without
     * leading zeros. For example "Latest" and "12" pass, while "007", "-1" and "1.0" fail with
     * 400.
     */
    private RequestValidation validateVersion(String version) {
        // The outer group is optional, so a string that matches none of the alternatives only
        // passes if it is empty. The (?i) flag applies to the whole pattern, which only matters
        // for the "latest" branch.
        if (version != null && !version.matches("^(?i)(?:latest|0|[1-9]\\d*)?$")) {
            // The offending version is passed to failed() alongside the message.
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Version can only be a positive number or 'latest'", version);
        }
        // A null version reaches this line because of the null test above.
        return RequestValidation.ok();
    }

    /**
     * Checks a request body of model/version pairs. A missing body is rejected, while an empty
     * list passes because the loop has nothing to check.
     */
    private RequestValidation validateModelDtos(List<MtbModelVersionDto> modelDtos) {
        // A JSON body that is absent or null arrives here as null.
        if (modelDtos == null) {
            // Fails with 400 and an empty value argument, since there is no value to report.
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Must provide modelDtos", "");
        }
        // Stops at the first failing entry, so only one bad version is reported even if several
        // are wrong.
        for (MtbModelVersionDto dto : modelDtos) {
            // Only the version of each entry is inspected here.
            var versionValidation = validateVersion(dto.getVersion());
            // The failed result already holds the 400 response for this version.
            if (versionValidation.failed()) {
                // Returned unchanged, so the caller sends the message for the first bad version it
                // met.
                return versionValidation;
            }
        }
        // Reached when the list is empty or every version matched the accepted forms.
        return RequestValidation.ok();
    }

}
