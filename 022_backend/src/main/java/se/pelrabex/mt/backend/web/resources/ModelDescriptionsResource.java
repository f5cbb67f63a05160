/*
 * Exposes a model's descriptions over HTTP as JSON under a repository and model path: two read
 * endpoints list or fetch descriptions and one write endpoint saves one. Each handler turns path
 * segments, bean parameters and raw query values into plain arguments and hands them to the
 * injected description bean, which does the querying, access checks and saving. The handlers keep
 * no state of their own, so calls can come in any order. The Swagger annotations only shape the
 * generated API description and do not change how a request is handled.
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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.mt.backend.dto.MtbDescriptionDto;
import se.pelrabex.mt.backend.ejb.beans.DescriptionBean;
import se.pelrabex.mt.backend.utils.NumberUtils;
import se.pelrabex.mt.backend.web.utils.ValidationUtils;

/**
 * The class-level path nests every endpoint below a repository and a model, so each handler
 * receives both UUIDs from the URL. The Jakarta RolesAllowed rule lets the container admit only
 * callers in one of the three listed roles before any method body runs. Any finer check on a
 * particular repository or model is left to the bean.
 */
@Path("repositories/{repositoryId}/models/{modelId}/descriptions")
@RolesAllowed({"admin", "user", "application"})
public class ModelDescriptionsResource {

    // The container-injected bean is the only collaborator and the only field, and all three
    // endpoints delegate to it. Its methods take UUIDs and already parsed values, so the HTTP
    // parsing stays in this class and the bean stays free of request types.
    @Inject
    private DescriptionBean descriptionBean;

    // The listed query parameters marked hidden still reach the method through the two BeanParam
    // objects, but they are left out of the generated API description. Only startAt, maxResults
    // and fields are read here. The descriptionType and language filters used below are not
    // declared as parameters at all, so they are missing from the generated description.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getModelDescriptions",
            tags = "Descriptions",
            summary = "List descriptions",
            description = "Retrieve the descriptions of the specified model, grouped by description type with localized content.",
            parameters = {
                    @Parameter(name = "fields", in = ParameterIn.QUERY, description = "Optional comma-separated fields: `descriptionType`, `content`. Names are case-sensitive. Omit to include both fields. This endpoint does not support projections."),
                    @Parameter(name = "sortBy", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "ascending", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "filter", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "filterFields", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "projection", in = ParameterIn.QUERY, hidden = true),
            },
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "A list of resource objects is returned.",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(ref = "#/components/schemas/MtbDescriptionDtoPage"),
                                    examples = @ExampleObject("""
                                        {
                                               "startAt": 0,
                                               "maxResults": 10,
                                               "total": 2,
                                               "data": [
                                                   {
                                                       "descriptionType": "4f394d93-0d4a-4b0c-b512-d96f193b9a5a",
                                                       "content": {
                                                           "016ab13b-045c-4b6e-8e8e-0ae674135835": {
                                                               "value": "<html><body><p>some value</p></body></html>"
                                                           },
                                                           "e89e5cf9-196b-4647-9734-9f3d03c789ff": {
                                                               "value": "",
                                                               "translated": false
                                                           }
                                                       }
                                                   },
                                                   {
                                                       "descriptionType": "41adfda3-b4df-411f-b095-c0ed33b18a01",
                                                       "content": {
                                                           "016ab13b-045c-4b6e-8e8e-0ae674135835": {
                                                               "value": "<html><body><p>some value</p></body></html>"
                                                           },
                                                           "e89e5cf9-196b-4647-9734-9f3d03c789ff": {
                                                               "value": "",
                                                               "translated": false
                                                           }
                                                       }
                                                   },
                                                   {
                                                       "descriptionType": "f21aef69-9772-49bd-b6c1-4f3e55fc3887",
                                                       "content": {}
                                                   }
                                               ]
                                           }
                                        """)
                            )
                    ),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."),
            })
    public Response getDescriptions(@Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid"))
                                        @PathParam("repositoryId") final UUID repositoryUuid,
                                    @Parameter(description = "The UUID of the model.", example = "899be98d-ecd9-4733-b8a5-fea85961cbf6", schema = @Schema(type = "string", format = "uuid"))
                                        @PathParam("modelId") final UUID modelUuid,
                                    @BeanParam final AttributeSelectionParameters selectionParameters,
                                    @BeanParam final ResourceListParameters listParameters,
                                    @Context final UriInfo uriInfo) {
        // The raw startAt string goes to the helper together with 0 and the parameter's own name.
        // The name lets the helper refer to this parameter, and 0 matches the documented example
        // page, which starts at 0. It is parsed before the bean call, so a bad value is handled
        // before any data access happens.
        final int startAt = NumberUtils.parseNonNegativeInt(listParameters.getStartAt(), 0, "startAt");
        // The page size is parsed the same way but through a separate helper, with 10 as the
        // second argument, matching the example response where maxResults is 10. Together with
        // startAt it sets a window, for example startAt 20 and maxResults 10 for the third page of
        // ten.
        final int maxResults = NumberUtils.parseMaxResults(listParameters.getMaxResults(), 10);
        // The two optional filters are read straight from the query map rather than bound as
        // annotated parameters, so repeated keys such as language=A&language=B arrive as a list of
        // strings. The map's get returns null when a key is absent, and that null is what the UUID
        // parser then receives. A missing fields selection is passed on as null rather than an
        // empty Optional. The bean's result becomes the 200 entity as it is.
        return Response.ok(this.descriptionBean.getDescriptionsForRepositoryModel(repositoryUuid, modelUuid, selectionParameters.getFields().orElse(null), startAt, maxResults, ValidationUtils.parseUuidQueryValues(uriInfo.getQueryParameters().get("descriptionType")), ValidationUtils.parseUuidQueryValues(uriInfo.getQueryParameters().get("language")))).build();
    }

    // The single-description endpoint adds the description type as a final path segment, so the
    // type is fixed by the URL and not read as a query filter. Paging parameters play no part
    // here, since the result is one object and not a page.
    @GET
    @Path("{descriptionTypeId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getModelDescription",
            tags = "Descriptions",
            summary = "Get a description",
            description = "Retrieve a specific description for a model",
            parameters = {
                    @Parameter(name = "fields", in = ParameterIn.QUERY, description = "Optional comma-separated fields: `descriptionType`, `content`. Names are case-sensitive. Omit to include both fields. This endpoint does not support projections."),
                    @Parameter(name = "sortBy", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "ascending", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "filter", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "filterFields", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "projection", in = ParameterIn.QUERY, hidden = true),
            },
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "A resource object is returned.",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = MtbDescriptionDto.class),
                                    examples = @ExampleObject("""
                                        {
                                            "descriptionType": "4f394d93-0d4a-4b0c-b512-d96f193b9a5a",
                                            "content": {
                                                "e89e5cf9-196b-4647-9734-9f3d03c789ff": {
                                                    "translated": false,
                                                    "value": ""
                                                },
                                                "016ab13b-045c-4b6e-8e8e-0ae674135835": {
                                                    "translated": true,
                                                    "value": "<html><body><p>some text</p></body></html>"
                                                }
                                            }
                                        }
                                        """)
                            )
                    ),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
            })
    public Response getDescription(@Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid"))
                                        @PathParam("repositoryId") final UUID repositoryUuid,
                                   @Parameter(description = "The UUID of the model.", example = "5b7fb1aa-a133-49dc-afd2-49117bec8e8b", schema = @Schema(type = "string", format = "uuid"))
                                        @PathParam("modelId") UUID modelUuid,
                                   @Parameter(description = "The UUID of the field (called a description type in the API).", example = "a47a3dc6-ac54-4025-8d6d-6a4491c369dc", schema = @Schema(type = "string", format = "uuid"))
                                        @PathParam("descriptionTypeId") final UUID descriptionTypeUuid,
                                   @BeanParam final AttributeSelectionParameters selectionParameters,
                                   @Context final UriInfo uriInfo) {
        // Only the language filter is read from the query, because the path already names the
        // description type. The fields selection is again passed as null when omitted. Because the
        // bean's result becomes the 200 body, a not-found case can only surface through the bean
        // call failing, since this line builds nothing but a success response.
        return Response.ok(this.descriptionBean.getDescriptionForRepositoryModel(repositoryUuid, modelUuid, descriptionTypeUuid, selectionParameters.getFields().orElse(null), ValidationUtils.parseUuidQueryValues(uriInfo.getQueryParameters().get("language")))).build();
    }

    // The write endpoint accepts a JSON body for one description type of the model, and the
    // annotations document it as create-or-update. Its path variable is the same segment the read
    // endpoints use, so a client reads and writes a given description through the same URL. The
    // annotations cover a 409 conflict among the responses, but this method itself only builds the
    // success response.
    @PATCH
    @Path("{descriptionTypeId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(operationId = "updateModelDescription",
            tags = "Descriptions",
            summary = "Create or update a model description",
            description = "Saves a model description after checking repository and model access. A successful write updates the last-modified time of both the model and repository.",
            requestBody = @RequestBody(
                    description = "Description content to save",
                    required = true,
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbDescriptionDto.class),
                            examples = @ExampleObject("""
                                {
                                    "content": {
                                        "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                            "value": "updated-content-text-01"
                                        }
                                    }
                                }
                                """)
                    )
            ),
            responses = {
                    @ApiResponse(responseCode = "200", description = "A resource object is returned."),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "409", description = "There is a resource conflict. A resource may be locked or already exist."),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."),
            })
    public Response updateDescription(@Parameter(description = "The UUID of the field (called a description type in the API).", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid"))
                                            @PathParam("descriptionTypeId") final UUID descriptionTypeUuid,
                                      @Parameter(description = "The UUID of the repository.", schema = @Schema(type = "string", format = "uuid"))
                                            @PathParam("repositoryId") final UUID repositoryUuid,
                                      @Parameter(description = "The UUID of the model.", schema = @Schema(type = "string", format = "uuid"))
                                            @PathParam("modelId") final UUID modelUuid,
                                      final MtbDescriptionDto dto) {
        // All three identifiers are UUIDs, so the compiler cannot catch a swapped order. The bean
        // expects description type, repository, then model, after the body. That differs from the
        // declaration order of the path parameters, so a change here must keep the three in the
        // order the bean takes them. The request body is passed on as received, and this layer
        // does no checks of its own on it.
        this.descriptionBean.createOrUpdateModelDescription(dto, descriptionTypeUuid, repositoryUuid, modelUuid);
        // The response carries no entity, only status 200, so a client that needs the saved state
        // must follow up with the single-description read. Any error the annotations cover must
        // come from the bean call throwing, because this line is reached only after that call
        // returns normally.
        return Response.ok().build();
    }
}
