/*
 * Read-only endpoints for the key/value properties that one provider attaches to a vertex,
 * addressed by repository, model, vertex and provider UUIDs in the path. The list endpoint hands
 * everything to QueryBean with a built resource path and relies on the attributes registered in
 * the constructor. The single-property endpoint instead uses the injected beans in a fixed chain.
 * It finds the latest revision of the model in the repository, then finds the vertex in that
 * revision, then fetches the property by vertex id, provider and key, and returns it as a
 * ModelPropertyRecord. A missing model, vertex or property gives 404, and a blank key gives 400.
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
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.List;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.ejb.beans.ModelBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.ejb.beans.VertexBean;
import se.pelrabex.mt.backend.ejb.beans.VertexPropertyBean;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.VertexEntity;
import se.pelrabex.mt.backend.web.db.entities.VertexPropertyEntity;
import se.pelrabex.mt.backend.web.db.entities.VertexPropertyEntity_;

/**
 * The four path parameters here are bound in both methods. The list method's query path uses the
 * node name "vertexProperty" where the URL has the segment "properties".
 */
@ApiNode("vertexProperty")
@Path("repositories/{repositoryId}/models/{modelId}/vertices/{vertexId}/properties/{providerId}")
@RolesAllowed({"admin", "user", "application"})
public class VertexPropertyResource extends AbstractApiResource<VertexPropertyEntity> {

    // Used only by getProperties, which forwards it to QueryBean.
    @Context
    private SecurityContext securityContext;
    @Inject
    private HttpServletRequest httpRequest;
    // Only the list endpoint uses it; getProperty queries the beans directly.
    @Inject
    private QueryBean queryBean;
    // Used by getProperty to find the latest model revision for a repository.
    @Inject
    private ModelBean modelBean;
    @Inject
    private RepositoryBean repositoryBean;
    // Used by getProperty to find the vertex inside that model revision.
    @Inject
    private VertexBean vertexBean;
    // Used by getProperty to fetch one property by vertex id, provider and key.
    @Inject
    private VertexPropertyBean vertexPropertyBean;

    // The relation from a property to the vertex that owns it, passed to the superclass
    // constructor as its third argument.
    private final static SingularAttribute<VertexPropertyEntity, ?> parentRelationAttribute
            = VertexPropertyEntity_.vertexEntity;

    // The providerId column, kept under its metamodel name and passed to the superclass
    // constructor as the identifying attribute.
    private final static ResourceSingularAttribute<VertexPropertyEntity, String> vertexPropertyAttribute = AttributeFactory.create(
                    VertexPropertyEntity_.providerId)
            .build();

    // Publishes propertyName as the mandatory "key" and propertyValue as "value", the two fields
    // shown in the examples. No projections are added in this class.
    public VertexPropertyResource() {
        super(VertexPropertyEntity.class, vertexPropertyAttribute, parentRelationAttribute);

        addAttribute(
                AttributeFactory.create(VertexPropertyEntity_.propertyName)
                        .withName("key")
                        .withMandatory(true)
                        .build()
        );
        addAttribute(
                AttributeFactory.create(VertexPropertyEntity_.propertyValue).withName("value").build());
    }

    // Lists the properties of one vertex for one provider. All four path segments are converted to
    // UUIDs by JAX-RS, so a malformed id never reaches this method. Selection, paging, sorting and
    // filters are passed through as in the other list resources.
    @GET
    @Produces("application/json")
    @Operation(
            operationId = "getVertexProperties",
            tags = {"Vertices"},
            summary = "Get vertex properties for a vertex and provider",
            description = """
                Get the vertex properties for a vertex and provider. \
                The vertex is identified by the vertex ID in the path and the provider is identified by the provider ID in the path. \
                The response is a list of vertex properties for the specified vertex and provider.""",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A list of resource objects is returned.",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(ref = "#/components/schemas/PropertyPage"),
                                    examples = @ExampleObject("""
                                        {
                                             "startAt": 0,
                                             "maxResults": 10,
                                             "total": 1,
                                             "data": [
                                                 {
                                                     "key": "prop-name-1",
                                                     "value": "prop-value-1"
                                                 },
                                                 {
                                                     "key": "prop-name-2",
                                                     "value": "prop-value-2"
                                                 }
                                             ]
                                         }
                                    """))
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
                            description = "An internal server error occurred. Please check the server logs or contact Examplesoft Support if you "
                                    + "are using a hosted service."
                    )

            }
    )
    public Response getProperties(
            @Parameter(
                    description = "The UUID of the repository.",
                    schema = @Schema(
                            type = "string",
                            format = "uuid"
                    ),
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df"
            )
            @PathParam("repositoryId") UUID repoUuid,
            @Parameter(
                    description = "The UUID of the model.",
                    schema = @Schema(
                            type = "string",
                            format = "uuid"
                    )
            )
            @PathParam("modelId") UUID modelUuid,
            @Parameter(
                    description = "The UUID of the vertex.",
                    schema = @Schema(
                            type = "string",
                            format = "uuid"
                    )
            )
            @PathParam("vertexId") UUID vertexUuid,
            @Parameter(
                    description = "The property provider identifier. This endpoint currently requires a UUID-formatted provider identifier.",
                    schema = @Schema(
                            type = "string",
                            format = "uuid"
                    )
            )
            @PathParam("providerId") UUID providerId,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @BeanParam ResourceListParameters listParameters,
            @Context UriInfo uriInfo) {
        // Builds the path in the order repository, model, vertex, provider. For example, ids r, m,
        // v and p give "repositories/r/models/m/vertices/v/vertexProperty/p". Unlike getProperty,
        // this method looks up neither the model nor the vertex.
        return queryBean.getResources("repositories/%s/models/%s/vertices/%s/vertexProperty/%s".
                        formatted(repoUuid, modelUuid, vertexUuid, providerId),
                selectionParameters.getProjection().map(Projection::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                listParameters.getStartAt(),
                listParameters.getMaxResults(),
                listParameters.getSortBy(),
                listParameters.getAscending(),
                listParameters.getFilter(),
                listParameters.getFilterFields(),
                uriInfo,
                securityContext,
                httpRequest
        );
    }

    // Returns one property. The key is a free string, unlike the UUID segments. Each lookup needs
    // the previous result: the vertex search uses the model's revision, and the property search
    // uses the vertex's id.
    @GET
    @Path("{key}")
    @Produces("application/json")
    @Operation(
            operationId = "getVertexProperty",
            tags = {"Vertices"},
            summary = "Get a vertex property for a vertex, provider and key",
            description = "Retrieve a specific vertex property for a repository",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A resource object is returned.",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(
                                            ref = "#/components/schemas/PropertyView"
                                    ),
                                    examples = @ExampleObject("""
                                        {
                                            "key": "prop-name-1",
                                            "value": "prop-value-1"
                                        }
                                    """)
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
                            description = "An internal server error occurred. Please check the server logs or contact Examplesoft Support if you "
                                    + "are using a hosted service."
                    )

            }
    )
    public Response getProperty(
            @Parameter(
                    description = "The UUID of the repository.",
                    schema = @Schema(
                            type = "string",
                            format = "uuid"
                    ),
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df"
            )
            @PathParam("repositoryId") UUID repoUuid,
            @Parameter(
                    description = "The UUID of the model.",
                    schema = @Schema(
                            type = "string",
                            format = "uuid"
                    )
            )
            @PathParam("modelId") UUID modelUuid,
            @Parameter(
                    description = "The UUID of the vertex.",
                    schema = @Schema(
                            type = "string",
                            format = "uuid"
                    )
            )
            @PathParam("vertexId") UUID vertexUuid,
            @Parameter(
                    description = "The property provider identifier. This endpoint currently requires a UUID-formatted provider identifier.",
                    schema = @Schema(
                            type = "string",
                            format = "uuid"
                    )
            )
            @PathParam("providerId") UUID providerId,
            @Parameter(
                    description = "The property key.",
                    schema = @Schema(
                            type = "string"
                    )
            )
            @PathParam("key") String keyName
    ) {
        // The try covers all lookups. An EntityNotFoundException thrown by any of them becomes a
        // 404 with no body.
        try {
            // Only the latest revision of the model within the given repository is considered, so
            // a model from another repository is not found. An empty Optional becomes null and
            // leads to the 404 below.
            var model = modelBean
                    .findLatestModelByUuidAndRepoUuid(modelUuid, repoUuid)
                    .orElse(null);
            if (model == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // The vertex is looked up in the model revision found above, so a vertex of another
            // model or repository is not found.
            VertexEntity vertex = vertexBean
                    .getVerticesInModelVersionByUuids(repoUuid, modelUuid, model.getRevision(), List.of(vertexUuid))
                    .stream()
                    .findFirst()
                    .orElse(null);
            // An empty result list means the vertex is not in that revision, which also gives a
            // 404 without a message.
            if (vertex == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // These checks run only after the model and vertex exist, so a blank key on an unknown
            // vertex gives 404 rather than 400. A key made only of spaces, such as an encoded
            // space, fails isBlank and gets 400 with a plain-text message.
            if (providerId == null || keyName == null || keyName.isBlank()) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity("Provider ID and key name cannot be null or empty")
                        .build();
            }
            
            // The property key is in fact the property name (in VertexPropertyEntity_)
            VertexPropertyEntity vertexProperty = vertexPropertyBean
                    .getVertexPropertyByProviderIdAndKey(vertex.getId(), providerId, keyName);
            // A null from the bean is thrown as a JAX-RS NotFoundException, which the runtime
            // turns into a 404. It is not an EntityNotFoundException, so the catch below does not
            // handle it.
            if (vertexProperty == null) {
                throw new NotFoundException("No such vertex property: " + keyName);
            }

            // The name is read from the entity's id and the value from the entity. The record type
            // declared in ModelPropertyResource is reused for the response body.
            return Response.ok(
                    new ModelPropertyResource.ModelPropertyRecord(
                            vertexProperty.getId().getPropertyName(),
                            vertexProperty.getPropertyValue()
                    )
            ).build();
        } catch (EntityNotFoundException e) {
            // Covers a bean throwing EntityNotFoundException during any of the lookups above.
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }
}
