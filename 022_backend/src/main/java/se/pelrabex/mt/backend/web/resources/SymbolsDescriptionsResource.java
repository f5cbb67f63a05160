/*
 * Serves the descriptions nested under a symbol in a repository through three JAX-RS endpoints: a
 * paged list, a single entry picked by description type, and a partial update that saves one
 * entry. Each handler binds the repository and symbol UUIDs from the shared path template. It
 * turns query strings and the JSON body into plain Java arguments and hands everything to the
 * injected DescriptionBean, which does the lookup and the saving. The resource keeps no state of
 * its own beyond that bean, so its calls need no particular order. The two GET handlers wrap
 * whatever the bean returns in a 200 response, while the PATCH answers with an empty 200.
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
 * Every method below binds both template variables, repositoryId and symbolId, and the role list
 * on the class applies to each of them. A caller holding none of the three roles is refused by the
 * container before any handler runs.
 */
@Path("repositories/{repositoryId}/symbols/{symbolId}/descriptions")
@RolesAllowed({"admin", "user", "application"})
public class SymbolsDescriptionsResource {

    // This is the only collaborator. Every handler delegates its work to this bean, so the
    // resource itself never touches persistence and holds no per-request data between calls.
    @Inject
    private DescriptionBean descriptionBean;
    
    // Lists the symbol's descriptions a page at a time. The operation documents sortBy, ascending,
    // filter, filterFields and projection as hidden query parameters, but the code reads only
    // startAt, maxResults and fields from the two bean parameters. Values sent for the others are
    // bound and then never used here. The descriptionType and language filters belong to neither
    // parameter bean, so they are read straight from the raw query map instead.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getSymbolDescriptions",
            tags = {"Descriptions"},
            summary = "List descriptions",
            description = "Retrieve all descriptions for a repository",
            parameters = {
                    @Parameter(name = "fields",
                            in = ParameterIn.QUERY,
                            description = "Optional comma-separated fields: `descriptionType`, `content`. Names are case-sensitive. Omit to include both fields. This endpoint does not support projections."),
                    @Parameter(name = "sortBy", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "ascending", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "filter", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "filterFields", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "projection", in = ParameterIn.QUERY, hidden = true)
            },
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A list of resource objects is returned.",
                            content = {
                                    @Content(
                                            schema = @Schema(ref = "#/components/schemas/MtbDescriptionDtoPage"),
                                            examples = @ExampleObject(value = """
                                                    {
                                                        "startAt": 0,
                                                        "maxResults": 10,
                                                        "total": 1,
                                                        "data": [
                                                            {
                                                                "descriptionType": "4f394d93-0d4a-4b0c-b512-d96f193b9a5a",
                                                                "content": {
                                                                    "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                                        "text": "<p>Description text.</p>"
                                                                    }
                                                                }
                                                            }
                                                        ]
                                                    }
                                                """
                                            ),
                                            mediaType = MediaType.APPLICATION_JSON
                                    )
                            }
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
                            description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."
                    )
            })
    public Response getDescriptions(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId")
            UUID repositoryUuid,
            @Parameter(
                    description = "The UUID of the symbol.",
                    example = "899be98d-ecd9-4733-b8a5-fea85961cbf6",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("symbolId")
            UUID symbolUuid,
            @BeanParam
            AttributeSelectionParameters selectionParameters,
            @BeanParam
            ResourceListParameters listParameters,
            @Context
            UriInfo uriInfo
    ) {
        // Paging values are turned into ints here in the resource, whereas the timestamps
        // endpoints pass them on as raw strings. The raw startAt string goes to the helper
        // together with 0 and the name it carries in the query, and the resulting int is the
        // offset handed to the bean.
        final int startAt = NumberUtils.parseNonNegativeInt(listParameters.getStartAt(), 0, "startAt");
        // The page size is converted the same way, with 10 handed to the helper alongside the raw
        // value. That 10 matches the maxResults shown in the documented example page.
        final int maxResults = NumberUtils.parseMaxResults(listParameters.getMaxResults(), 10);

        // Argument order matters here: the bean takes repository, symbol, field list, offset, page
        // size, then the description-type filter and finally the language filter. An absent fields
        // selection becomes null through orElse. getQueryParameters().get returns null when a name
        // is missing from the query, and a repeated name such as language=a&language=b arrives as
        // a two-element list. The parsing helper may therefore receive null, one value or several.
        return Response.ok(
                descriptionBean.getDescriptionsForRepositorySymbol(
                        repositoryUuid,
                        symbolUuid,
                        selectionParameters.getFields().orElse(null),
                        startAt,
                        maxResults,
                        ValidationUtils.parseUuidQueryValues(uriInfo.getQueryParameters().get("descriptionType")),
                        ValidationUtils.parseUuidQueryValues(uriInfo.getQueryParameters().get("language"))
                )
        ).build();
    }

    // Fetches one description of the symbol, chosen by the description type in the last path
    // segment. It takes no paging parameters; only the field selection and the language filter
    // narrow the result. Like the list handler, it ignores the hidden sort, filter and projection
    // parameters it documents.
    @GET
    @Path("{descriptionTypeId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getSymbolDescription",
            tags = {"Descriptions"},
            summary = "Get a description",
            description = "Retrieve a specific description for a symbol",
            parameters = {
                    @Parameter(name = "fields",
                            in = ParameterIn.QUERY,
                            description = "Optional comma-separated fields: `descriptionType`, `content`. Names are case-sensitive. Omit to include both fields. This endpoint does not support projections."),
                    @Parameter(name = "sortBy", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "ascending", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "filter", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "filterFields", in = ParameterIn.QUERY, hidden = true),
                    @Parameter(name = "projection", in = ParameterIn.QUERY, hidden = true)
            },
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A resource object is returned.",
                            content = {
                                    @Content(
                                            schema = @Schema(implementation = MtbDescriptionDto.class),
                                            examples = @ExampleObject(value = """
                                                    {
                                                        "descriptionType": "4f394d93-0d4a-4b0c-b512-d96f193b9a5a",
                                                        "content": {
                                                            "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                                "text": "<p>Description text.</p>"
                                                            }
                                                        }
                                                    }
                                                """
                                            ),
                                            mediaType = MediaType.APPLICATION_JSON
                                    )
                            }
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
            })
    public Response getDescription(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId")
            UUID repositoryUuid,
            @Parameter(
                    description = "The UUID of the symbol.",
                    example = "5b7fb1aa-a133-49dc-afd2-49117bec8e8b",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("symbolId")
            UUID symbolUuid,
            @Parameter(
                    description = "The UUID of the field (called a description type in the API).",
                    example = "a47a3dc6-ac54-4025-8d6d-6a4491c369dc",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("descriptionTypeId")
            UUID descriptionUuid,
            @BeanParam
            AttributeSelectionParameters selectionParameters,
            @Context UriInfo uriInfo
    ) {
        // The descriptionTypeId segment is bound to descriptionUuid and passed third, between the
        // symbol and the field list. A malformed UUID in any of the three path segments fails
        // conversion before this method is entered. As JAX-RS requires for path parameters, that
        // failure yields 404 rather than 400. The language list is read exactly as in the list
        // handler, so it may be null when the query has no language entry.
        return Response.ok(
                descriptionBean.getDescriptionForRepositorySymbol(
                        repositoryUuid,
                        symbolUuid,
                        descriptionUuid,
                        selectionParameters.getFields().orElse(null),
                        ValidationUtils.parseUuidQueryValues(uriInfo.getQueryParameters().get("language"))
                )
        ).build();
    }

    // Saves one description for the symbol from the JSON body, which the runtime deserialises into
    // an MtbDescriptionDto. The description type comes from the path segment and is passed
    // separately from the body. Only application/json bodies match the @Consumes declaration; a
    // request with another content type finds no matching method and the runtime refuses it with
    // 415.
    @PATCH
    @Path("{descriptionTypeId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Operation(operationId = "updateSymbolDescription",
            tags = {"Descriptions"},
            summary = "Create or update a symbol description",
            description = "Saves a symbol description after checking repository and symbol access. A successful write updates the last-modified time of both the symbol and repository.",
            requestBody = @RequestBody(
                    required = true,
                    description = "Description content to save",
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbDescriptionDto.class),
                            examples = {
                                    @ExampleObject(
                                            name = "Default",
                                            value = """
                                                    {
                                                        "content": {
                                                            "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                                "text": "New text",
                                                                "translated": false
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
                            responseCode = "409",
                            description = "There is a resource conflict. A resource may be locked or already exist."
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."
                    )
            })
    public Response updateDescription(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId")
            UUID repositoryUuid,
            @Parameter(
                    description = "The UUID of the symbol.",
                    example = "5b7fb1aa-a133-49dc-afd2-49117bec8e8b",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("symbolId")
            UUID symbolUuid,
            @Parameter(
                    description = "The UUID of the field (called a description type in the API).",
                    example = "c3ba7295-7ae6-4771-994c-f6769b2377a1",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("descriptionTypeId")
            UUID descriptionTypeUuid,
            MtbDescriptionDto descriptionDto
    ) {
        // The argument order differs from the path: the body comes first, then description type,
        // repository and symbol. All three identifiers are of type UUID, so swapping any of them
        // would still compile and would hand the bean mismatched identifiers without any warning.
        descriptionBean.createOrUpdateSymbolDescription(
                descriptionDto,
                descriptionTypeUuid,
                repositoryUuid,
                symbolUuid);

        // The reply carries no entity. This method itself only ever answers 200, so the other
        // documented statuses can only come from exceptions raised while the save call runs.
        return Response.ok().build();
    }
}
