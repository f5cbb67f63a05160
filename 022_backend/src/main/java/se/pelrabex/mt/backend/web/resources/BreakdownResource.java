/*
 * Serves the breakdowns of one model in a repository over REST, with endpoints to list, create and
 * delete them. A breakdown points at either a symbol or an edge. The constructor builds attribute
 * descriptors for the entity: its uuid, a nested symbol with its revision shown as "version", and
 * a nested edge with its own nested model. It hands these descriptors to the base resource class.
 * Listing passes the request path, the projection and the paging and filter parameters, and the
 * per-request context straight to the query bean. Creation checks that the body names exactly one
 * of symbol or edge, then delegates to the breakdown bean and returns a created response. Deletion
 * delegates to the same bean and answers 204.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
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
import se.pelrabex.jpaqueryframework.ejb.ResourceAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbBreakdownReadDto;
import se.pelrabex.mt.backend.dto.MtbBreakdownWriteDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.BreakdownBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.mt.backend.web.db.entities.BreakDownEntity;
import se.pelrabex.mt.backend.web.db.entities.BreakDownEntity_;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity_;
import se.pelrabex.mt.backend.web.db.entities.EdgeEntity;
import se.pelrabex.mt.backend.web.db.entities.EdgeEntity_;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity_;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * The node name equals the last segment of the path template, and getBrokenDownFrom rebuilds that
 * template as a format string, so a change to the path has to be made in all three places or they
 * stop matching.
 */
@ApiNode(value = "broken-down-from")
@Path("repositories/{repositoryId}/models/{modelId}/broken-down-from")
public class BreakdownResource extends AbstractApiResource<BreakDownEntity> {

    /**
     * The relation from a breakdown to its owning model entity, passed to the base class as the
     * parent link. It is static because constructor arguments to super cannot read instance
     * fields.
     */
    private static final SingularAttribute<BreakDownEntity, ?> parentRelationAttribute = BreakDownEntity_.modelEntity;

    /**
     * Also static so it can be passed to super before the instance exists. It is marked mandatory
     * and is added again as the first exposed attribute in the constructor.
     */
    private static final ResourceSingularAttribute<BreakDownEntity, String> uuidAttribute = AttributeFactory.create(BreakDownEntity_.uuid)
            .withMandatory(true)
            .build();

    /**
     * JAX-RS injects this per request. It is only forwarded to the query bean when listing.
     */
    @Context
    private SecurityContext securityContext;

    @Inject
    private QueryBean queryBean;

    /**
     * Forwarded to the query bean together with the security context and the UriInfo of the
     * listing call.
     */
    @Inject
    private HttpServletRequest httpRequest;

    @Inject
    private BreakdownBean breakdownBean;

    @Inject
    private AccessBean accessBean;


    /**
     * Gives the base class the entity type, the uuid as identifier and the model relation as
     * parent, then registers the exposed attribute tree. The raw Attribute cast drops the wildcard
     * generic type of the parent relation at the super call.
     */
    public BreakdownResource() {
        super(BreakDownEntity.class, uuidAttribute, (Attribute) parentRelationAttribute);

        // Leaf for the symbol's uuid. withIncludeNull(false) is also set on the edge leaves. In
        // the listing example, an item that has a symbol shows no edge key at all.
        final ResourceSingularAttribute<SymbolEntity, String> symbolAttribute = AttributeFactory.create(SymbolEntity_.uuid)
                .withIncludeNull(false)
                .build();

        final ResourceSingularAttribute<EdgeEntity, String> edgeAttribute = AttributeFactory.create(EdgeEntity_.uuid)
                .withIncludeNull(false)
                .build();

        // withFlatten(false) and the name "symbol" make the symbol appear as its own nested
        // object, as in the listing example. Inside it the symbol's revision is exposed under the
        // name "version".
        final ResourceSingularAttribute<BreakDownEntity, SymbolEntity> symbolEntityAttribute = AttributeFactory.create(BreakDownEntity_.symbolEntity)
                .withAttributes(new ResourceAttribute[]{symbolAttribute,
                        AttributeFactory.create(SymbolEntity_.revision)
                                .withName("version")
                                .withIncludeNull(false)
                                .build()})
                .withFlatten(false)
                .withName("symbol")
                .build();

        // Two levels of nesting. The "edge" object holds the edge uuid and a "model" object, and
        // that object holds the chart model's uuid and its revision renamed to "version". Each
        // nested level sets withFlatten(false) so it stays a separate object.
        final ResourceSingularAttribute<BreakDownEntity, EdgeEntity> edgeEntityAttribute = AttributeFactory.create(BreakDownEntity_.edgeEntity)
                .withAttributes(new ResourceAttribute[]{edgeAttribute,
                        AttributeFactory.create(EdgeEntity_.modelEntity)
                                .withAttributes(new ResourceAttribute[]{AttributeFactory.create(ChartModelEntity_.uuid)
                                                .withIncludeNull(false)
                                                .build(),
                                        AttributeFactory.create(ChartModelEntity_.revision)
                                                .withIncludeNull(false)
                                                .withName("version")
                                                .build()})
                                .withFlatten(false)
                                .withName("model")
                                .build()})
                .withFlatten(false)
                .withName("edge")
                .build();

        // Only these three top-level attributes are registered. The nested symbol, edge and model
        // leaves are reached only through their parent attributes built above.
        this.addAttribute(uuidAttribute);
        this.addAttribute(symbolEntityAttribute);
        this.addAttribute(edgeEntityAttribute);

    }

    /**
     * Returns a page of breakdowns for the model, shaped by the optional projection or field
     * selection and by the start, size, sort and filter parameters.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getBrokenDownFrom",
            tags = "Breakdowns",
            summary = "List breakdowns",
            description = "Retrieve all breakdowns for a repository and model. A breakdown can be from an edge or a symbol.",
            responses = {@ApiResponse(responseCode = "200",
                    description = "A list of resource objects is returned.",
                    content = @Content(
                            mediaType = "application/json",
                            schema = @Schema(ref = "#/components/schemas/BreakdownPage"),
                            examples = @ExampleObject("        {\n" +
                                    "                 \"startAt\": 0,\n" +
                                    "                 \"maxResults\": 10,\n" +
                                    "                 \"total\": 1,\n" +
                                    "                 \"data\": [\n" +
                                    "                     {\n" +
                                    "                         \"uuid\": \"b517372b-4fe6-477b-9a22-347093a44662\",\n" +
                                    "                         \"symbol\": {\n" +
                                    "                             \"version\": 0,\n" +
                                    "                             \"uuid\": \"10329ba6-3216-4da0-8f6a-f28eea9c8fe8\"\n" +
                                    "                         }\n" +
                                    "                     }\n" +
                                    "                 ]\n" +
                                    "             }\n")
                    )),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Examplesoft Support if you are using a hosted service.")})
    public Response getBrokenDownFrom(@Parameter(description = "The UUID of the repository.",
                                              example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                                              schema = @Schema(type = "string", format = "uuid")) @PathParam(
                                              "repositoryId") final String repositoryUuid,
                                      @Parameter(description = "The UUID of the model.",
                                              schema = @Schema(type = "string", format = "uuid")) @PathParam(
                                              "modelId") final String modelId,
                                      @BeanParam final AttributeSelectionParameters selectionParameters,
                                      @BeanParam final ResourceListParameters listParameters,
                                      @Context final UriInfo uriInfo) {
        // The path parameters are plain strings here, while POST and DELETE bind them as UUID, so
        // this method parses no UUID before calling the query bean. An absent projection is passed
        // as null; otherwise its enum constant name is passed. An absent field selection is also
        // passed as null.
        return queryBean.getResources("repositories/%s/models/%s/broken-down-from".formatted(repositoryUuid, modelId),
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

    /**
     * Creates a breakdown from a JSON body that names either a symbol uuid or an edge uuid. The
     * path parameters are bound as UUID values.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "postBrokenDownFrom",
            tags = "Breakdowns",
            summary = "Create a breakdown",
            description = "Create a breakdown with the provided values",
            requestBody = @RequestBody(required = true,
                    description = "MtbBreakdownDto",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbBreakdownWriteDto.class),
                            examples = {
                                    @ExampleObject(name = "Create break down from symbol",
                                            summary = "Create from symbol",
                                            description = "Creates a breakdown linked to a symbol UUID.",
                                            value = "{\n    \"symbol\" : \"b929eaba-0f66-45d1-8f0a-aee33e559b55\"\n}\n"),
                                    @ExampleObject(name = "Create break down from edge",
                                            summary = "Create from edge",
                                            description = "Creates a breakdown linked to an edge UUID.",
                                            value = "{\n    \"edge\" : \"b929eaba-0f66-45d1-8f0a-aee33e559b55\"\n}\n"),
                            })),
            responses = {@ApiResponse(responseCode = "201",
                    description = "Created. Request has been successfully created",
                    content = @Content(
                            mediaType = "application/json",
                            schema = @Schema(implementation = MtbBreakdownReadDto.class),
                            examples = @ExampleObject("        {\n" +
                                    "                     \"uuid\": \"b517372b-4fe6-477b-9a22-347093a44662\",\n" +
                                    "                     \"symbol\": {\n" +
                                    "                         \"uuid\": \"10329ba6-3216-4da0-8f6a-f28eea9c8fe8\",\n" +
                                    "                         \"version\": 0\n" +
                                    "                     }\n" +
                                    "                 }\n")
                    )),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404",
                            description = "Resource not found"),
                    @ApiResponse(responseCode = "409",
                            description = "There is a resource conflict. A resource may be locked or already exist."),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Examplesoft Support if you are using a hosted service.")
            })
    public Response createBreakdown(final MtbBreakdownWriteDto dto, @Parameter(description = "The UUID of the repository.",
            example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") final UUID repositoryUuid,
                                    @Parameter(description = "The UUID of the model.",
                                            example = "60aaa77a-378d-4bec-be12-b8e16b37efec", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") final UUID modelUuid,
                                    @Context final UriInfo uriInfo) {

        // The body is checked before anything reaches the breakdown bean, so an invalid
        // combination of symbol and edge ends here with the 400 response built by validateCreate.
        RequestValidation validation = validateCreate(dto);
        if (validation.failed()) {
            return validation.response();
        }

        // The bean receives the repository and model UUIDs with the DTO and returns the read form
        // of the new breakdown, which becomes the response body.
        final MtbBreakdownReadDto responseDto = breakdownBean.createBreakdown(repositoryUuid, modelUuid, dto);
        // Builds the created response from the read DTO, the request's UriInfo and an id supplier
        // that reads the DTO's uuid.
        return CreatedResponse.entity(responseDto)
                .uriInfo(uriInfo)
                .id(DtoUtils.idSupplier(responseDto, MtbBreakdownReadDto::getUuid))
                .build();
    }

    /**
     * The sub-path puts the breakdown UUID after the collection path, so the full template has
     * three path parameters.
     */
    @DELETE
    @Path("{breakdownId}")
    @Operation(
            operationId = "deleteBrokenDownFrom",
            tags = "Breakdowns",
            summary = "Delete a breakdown",
            description = "Delete the breakdown with the provided uuid",
            responses = {
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404",
                            description = "Resource not found"),
                    @ApiResponse(responseCode = "409",
                            description = "There is a resource conflict. A resource may be locked or already exist."),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Examplesoft Support if you are using a hosted service."),
                    @ApiResponse(responseCode = "204")})

    public Response deleteBreakdown(
            @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") final UUID repositoryUuid,
            @Parameter(description = "The UUID of the model.", example = "60aaa77a-378d-4bec-be12-b8e16b37efec",
                    schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") final UUID modelUuid,
            @Parameter(description = "The UUID of the breakdown.", example = "e76e9aec-4f22-442a-a0eb-f24985e0c231",
                    schema = @Schema(type = "string", format = "uuid")) @PathParam("breakdownId") final UUID breakdownUuid) {

        // Nothing is looked up or checked here first. Whether the breakdown exists, and which
        // model it belongs to, is left to the bean, and this method catches no exception from it.
        breakdownBean.deleteBreakdown(repositoryUuid, modelUuid, breakdownUuid);
        // A successful delete answers 204 with no body.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /**
     * Each of symbol and edge in the DTO has three states: given as explicit null, not given, or
     * given with a value. The checks run in a fixed order and the first one that fails decides the
     * message. For example, {"symbol": null, "edge": "e1"} fails on the first check with "Symbol
     * can not be null.", even though the edge alone would have passed.
     */
    private RequestValidation validateCreate(MtbBreakdownWriteDto breakdownDto) {
        // An explicit null is rejected before the presence checks below. Those checks only test
        // for "not provided" and "value provided", so an explicit null would match neither of
        // them.
        if (breakdownDto.getSymbol().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Symbol can not be null.");
        }
        if (breakdownDto.getEdge().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Edge can not be null.");
        }

        // An empty body {} reaches this check and fails here because neither field is given.
        if (breakdownDto.getSymbol().isNotProvided() && breakdownDto.getEdge().isNotProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Either symbol or edge must be provided.");
        }
        // {"symbol": "s1", "edge": "e1"} fails here, because a breakdown refers to only one of the
        // two.
        if (breakdownDto.getSymbol().isValueProvided() && breakdownDto.getEdge().isValueProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Only one of symbol or edge should be provided, not both.");
        }
        // Reached only when exactly one of symbol or edge has a value and the other is not given,
        // as in {"edge": "e1"}.
        return RequestValidation.ok();
    }

}
