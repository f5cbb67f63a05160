/*
 * Exposes a symbol's revision log as "versions", built on the shared JPA query framework. The
 * constructor maps RevisionLogEntity fields to JSON names, including nested user, symbol and
 * trigger objects. It also registers a restriction modifier and a result transform that QueryBean
 * applies when it runs queries for this resource. Both endpoints build a framework path that uses
 * the node name "symbol-versions" rather than the URL segment "versions". For single-version
 * requests, the restriction modifier looks up that same node name and replaces its id match with a
 * match on the symbol's revision, so the version number in the URL selects by revision.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.List;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.QueryDataBuilder;
import se.pelrabex.jpaqueryframework.ejb.QueryPathData;
import se.pelrabex.jpaqueryframework.ejb.QueryRestriction;
import se.pelrabex.jpaqueryframework.ejb.QueryUtils;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.SimpleApiResource;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity_;
import se.pelrabex.mt.backend.web.db.entities.RevisionLogEntity;
import se.pelrabex.mt.backend.web.db.entities.RevisionLogEntity_;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity_;
import se.pelrabex.mt.backend.web.db.entities.UserEntity_;
import se.pelrabex.mt.backend.web.utils.Transforms;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * REST resource for symbol versions.
 */
@ApiNode("symbol-versions")
@Path("repositories/{repositoryId}/symbols/{symbolId}/versions")
@RolesAllowed({"admin", "user", "application"})
public class SymbolVersionsResource extends AbstractApiResource<RevisionLogEntity> {

    // Used both as the JSON name of the nested symbol revision, which makes that attribute
    // addressable as "symbol.version", and as the revision name inside the trigger's model and
    // symbol objects.
    private static final String VERSION_STRING = "version";
    // The owning-symbol relation that scopes log rows to the symbol in the path.
    private static final SingularAttribute<RevisionLogEntity, ?> symbolParentRelationAttribute = RevisionLogEntity_.symbol;
    
    // The log row's numeric id is the nominal resource id but is not mandatory. The
    // single-resource path value is matched against the symbol revision instead, in
    // restrictOnSymbolVersion.
    private static final ResourceSingularAttribute<RevisionLogEntity, Long> revisionLogUuidAttribute =
            AttributeFactory.create(RevisionLogEntity_.id)
            .withMandatory(false)
            .build();
    
    // Forwarded to QueryBean on both calls; this class never reads them.
    @Context
    private SecurityContext securityContext;
    @Inject
    private QueryBean queryBean;
    @Inject
    private HttpServletRequest httpRequest;
    
    public SymbolVersionsResource() {
        super(RevisionLogEntity.class, revisionLogUuidAttribute, symbolParentRelationAttribute);
        // The first four attributes map flat columns; newRevision is exposed as "newVersion".
        addAttribute(AttributeFactory.create(RevisionLogEntity_.message).build());
        addAttribute(AttributeFactory.create(RevisionLogEntity_.reason).build());
        addAttribute(AttributeFactory.create(RevisionLogEntity_.workflowState).build());
        addAttribute(AttributeFactory.create(RevisionLogEntity_.newRevision).withName("newVersion").build());
        // The nested user is reduced to its userId under the name "user", as the example's "user"
        // value shows.
        addAttribute(AttributeFactory.create(RevisionLogEntity_.user).
                withAttributes(
                    AttributeFactory.create(UserEntity_.userId).withName("user").build()
                ).build());
        // The symbol's revision is published as "symbol.version". restrictOnSymbolVersion looks up
        // this exact name, so renaming it or VERSION_STRING breaks single-version requests.
        addAttribute(AttributeFactory.create(RevisionLogEntity_.symbol).
                withAttributes(
                    AttributeFactory.create(SymbolEntity_.revision).withName(VERSION_STRING).build()
                ).build());
        // withFlatten(false) keeps the trigger as its own object instead of merging its fields
        // into the row. Each part uses includeNull(false), so a log row without a model omits the
        // model block rather than emitting nulls. The "type" fields carry the fixed constants
        // "model" or "symbol" instead of the stored column values.
        addAttribute(AttributeFactory.create(RevisionLogEntity_.trigger).withFlatten(false).
                withAttributes(
                    AttributeFactory.create(RevisionLogEntity_.model)
                        .withIncludeNull(false)
                        .withAttributes(
                            AttributeFactory.create(ChartModelEntity_.modelType).withName("type").withConstantValue("model").withIncludeNull(false).build(),
                            AttributeFactory.create(ChartModelEntity_.uuid).withName("uuid").withIncludeNull(false).build(),
                            AttributeFactory.create(ChartModelEntity_.revision).withName(VERSION_STRING).withIncludeNull(false).build()
                        ).build(),
                    AttributeFactory.create(RevisionLogEntity_.symbol).withIncludeNull(false)
                        .withAttributes(
                            AttributeFactory.create(SymbolEntity_.objectType).withName("type").withConstantValue("symbol").withIncludeNull(false).build(),
                            AttributeFactory.create(SymbolEntity_.uuid).withName("uuid").withIncludeNull(false).build(),
                            AttributeFactory.create(SymbolEntity_.revision).withName(VERSION_STRING).withIncludeNull(false).build()
                        ).build()
                ).build());
        // The modifier runs on each query built for this resource; the transform then reshapes the
        // fetched rows. The documented responses show log items nested under a "version".
        addRestrictionModifier(this::restrictOnSymbolVersion);
        addTransform(Transforms::transformToVersions);
    }
    
    // Only acts on single-resource requests; list requests pass through and every call returns ok.
    // For GET .../versions/3, the path restriction for "symbol-versions" with values ["3"] is
    // removed. In its place goes an IN restriction on SymbolEntity.revision with ["3"], reached
    // through the symbols node, so the result is the log rows of symbol revision 3 rather than the
    // log row with id 3.
    private RequestValidation restrictOnSymbolVersion(QueryDataBuilder dataBuilder) {
        QueryPathData pathData = dataBuilder.getQueryData().getPathData();
        SimpleApiResource<?> apiResource = pathData.apiResource();
        if (pathData.isSingleResource()) {
            List<QueryRestriction<String>> pathRestrictions = pathData.pathRestrictions();
            // The framework is expected to have created a restriction for this node on any
            // single-resource path. If it is missing, the request fails with 500 instead of
            // running unrestricted.
            QueryRestriction<String> queryRestriction =  QueryUtils
                    .findPathRestriction(pathRestrictions, "symbol-versions")
                    .orElseThrow(() -> new InternalServerErrorException("Id restriction not found"));
            List<String> restrictionList = queryRestriction.values();
            // Only the first value is used as the version.
            String symbolVersion = restrictionList.getFirst();
            // The id restriction is removed before the replacement is added, so the query does not
            // also require the log row id to equal the version number.
            pathRestrictions.remove(queryRestriction);
            // The declaring type of the "symbol.version" attribute is the symbol entity. Taking
            // its "revision" attribute from there yields a fresh attribute for
            // SymbolEntity.revision without naming the entity class here.
            ResourceSingularAttribute<?, ?> filterModelVersion = AttributeFactory.create(
                    apiResource.getAttribute("symbol.version").getAttribute().getDeclaringType()
                            .getSingularAttribute("revision"))
                        .build();
            // Prefixing the symbols node makes the filter apply to the joined symbol rather than
            // to a field on the log row.
            filterModelVersion.addPathFirst("NODE_symbols");
            pathRestrictions.add(QueryRestriction.in(filterModelVersion, List.of(symbolVersion)));
        }
        return RequestValidation.ok();
    }

    // Lists all log rows for the symbol, paged and filtered by QueryBean. The path segment must be
    // "symbol-versions", the ApiNode name, and not the URL's "versions".
    @GET
    @Operation(
            operationId = "getSymbolVersions",
            tags = "Symbols",
            summary = "List symbol versions",
            description = "Retrieve all versions for a symbol",
            responses = {
                    @ApiResponse(responseCode = "200", description = "A list of resource objects is returned.",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(ref = "#/components/schemas/VersionPage"),
                            examples = @ExampleObject(value = """
                                {
                                     "startAt": 0,
                                     "maxResults": 10,
                                     "total": 1,
                                     "data": [
                                         {
                                             "logItems": [
                                                 {
                                                     "message": "Model with id 2 removed from workspace with id 2",
                                                     "reason": "CHANGES_IN_REVISION",
                                                     "workflowState": null,
                                                     "newVersion": false,
                                                     "user": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                                     "version": 0
                                                 }
                                             ],
                                             "version": 0
                                         }
                                     ]
                                 }
                            """))),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Examplecorp Support if you are using a hosted service.")
            })
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSymbolVersions(@Parameter(
            description = "The UUID of the repository.",
            example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
            schema = @Schema(type = "string", format = "uuid"))
                         @PathParam("repositoryId") String repositoryUuid,
            @Parameter(
            description = "The UUID of the symbol.",
            example = "80c41767-0247-4f60-9d58-c5e925ff8585",
            schema = @Schema(type = "string", format = "uuid"))
            @PathParam("symbolId") String symbolUuid,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @BeanParam ResourceListParameters listParameters,
            @Context UriInfo uriInfo) {
        
        // The repository and symbol ids arrive as raw strings and are formatted into the path
        // unchecked; the framework resolves them.
        return queryBean.getResources(
                "repositories/%s/symbols/%s/symbol-versions".formatted(repositoryUuid, symbolUuid),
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
    
    // Unlike the list call, this accepts no paging or filter parameters, only field selection. The
    // numeric version becomes the single-resource id that restrictOnSymbolVersion turns into a
    // revision filter.
    @GET
    @Operation(
            operationId = "getSymbolVersion",
            tags = "Symbols",
            summary = "Get a symbol version",
            description = "Retrieve a version for a symbol",
            responses = {
                    @ApiResponse(responseCode = "200", description = "A list of resource objects is returned.",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(ref = "#/components/schemas/VersionView"),
                            examples = @ExampleObject(value = """
                                {
                                     "logItems": [
                                         {
                                             "message": "Model with id 2 removed from workspace with id 2",
                                             "reason": "CHANGES_IN_REVISION",
                                             "workflowState": null,
                                             "newVersion": false,
                                             "user": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                             "version": 0
                                         }
                                     ],
                                     "version": 0
                                 }
                            """))),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Examplecorp Support if you are using a hosted service.")
            })
    @Path("{versionNumber}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSymbolVersion(@Parameter(
            description = "The UUID of the repository.",
            example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
            schema = @Schema(type = "string", format = "uuid"))
                                          @PathParam("repositoryId") String repositoryUuid,
                                         @Parameter(
            description = "The UUID of the symbol.",
            example = "60aaa77a-378d-4bec-be12-b8e16b37efec",
            schema = @Schema(type = "string", format = "uuid"))
            @PathParam("symbolId") UUID symbolUuid,
            @Parameter(
                description = "The symbol version number.",
                example = "1",
                schema = @Schema(type = "integer", format = "int64"))
            @PathParam("versionNumber") int versionNumber,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @Context UriInfo uriInfo) {
        
        // The int version number is formatted into the last path segment, for example
        // ".../symbol-versions/1". getSingleResource then marks the path as a single resource,
        // which triggers the restriction swap.
        return queryBean.getSingleResource(
                "repositories/%s/symbols/%s/symbol-versions/%s".formatted(repositoryUuid, symbolUuid, versionNumber),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                uriInfo,
                securityContext,
                httpRequest);
    }
}
