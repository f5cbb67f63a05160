/*
 * Serves the key/value properties stored for one repository model under one provider identifier,
 * in two ways. The list endpoint hands the whole query to QueryBean, passing a path string that
 * names the node "model-properties", which is the @ApiNode value rather than the URL segment
 * "properties". That query runs over the entity attributes registered here. The single-key
 * endpoint skips the query framework. It finds the latest model through ModelBean, checks the
 * provider and key, and loads one row through ModelPropertyBean. It returns that row as a
 * two-field record whose field names match the names given to the list attributes.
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.ejb.beans.ModelBean;
import se.pelrabex.mt.backend.ejb.beans.ModelPropertyBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ModelPropertyEntity;
import se.pelrabex.mt.backend.web.db.entities.ModelPropertyEntity_;

/**
 * Callers need one of the roles admin, user or application; the providerId segment is part of the
 * class path, so both endpoints receive it.
 */
@ApiNode("model-properties")
@Path("repositories/{repositoryId}/models/{modelId}/properties/{providerId}")
@RolesAllowed({"admin", "user", "application"})
public class ModelPropertyResource extends AbstractApiResource<ModelPropertyEntity> {

    // Passed to the superclass as the parent relation, linking each property row to its model
    // entity through the modelEntity attribute.
    private static final SingularAttribute<ModelPropertyEntity, ?> modelPropertiesParentRelationAttribute = ModelPropertyEntity_.modelEntity;

    // Passed to the superclass as the resource attribute; it is built from providerId with no
    // withName call, so it keeps its metamodel name.
    private static final ResourceSingularAttribute<ModelPropertyEntity, String> modelPropertyAttribute = AttributeFactory.create(ModelPropertyEntity_.providerId).build();

    // Injected by JAX-RS per request and forwarded unchanged to QueryBean by the list endpoint.
    @Context
    private SecurityContext securityContext;

    // Forwarded with the security context to QueryBean; it is not read anywhere else here.
    @Inject
    private HttpServletRequest httpRequest;

    @Inject
    private QueryBean queryBean;

    // Used by the single-key endpoint to load one property by the model's internal id, the
    // provider and the key.
    @Inject
    private ModelPropertyBean modelPropertyBean;

    // Used by the single-key endpoint to resolve the latest model for a model UUID inside a
    // repository UUID.
    @Inject
    private ModelBean modelBean;

    @Inject
    private RepositoryBean repositoryBean;

    // The attributes must be registered before any query runs, so they are added here once per
    // instance.
    public ModelPropertyResource() {
        super(ModelPropertyEntity.class, modelPropertyAttribute, modelPropertiesParentRelationAttribute);

        // Exposes propertyName as "key" and propertyValue as "value", giving list items the same
        // JSON names as ModelPropertyRecord.
        this.addAttribute(AttributeFactory.create(ModelPropertyEntity_.propertyName).withName("key").build());
        this.addAttribute(AttributeFactory.create(ModelPropertyEntity_.propertyValue).withName("value").build());
    }

    // Lists all properties of the model for the provider, paged, sorted and filtered as given by
    // ResourceListParameters.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getModelProperties", tags = "Models", summary = "List model properties",
        description = "Retrieve all model properties for a repository model",
        responses = {
        @ApiResponse(responseCode = "200", description = "A list of resource objects is returned.", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "#/components/schemas/PropertyPage"), examples = @ExampleObject("""
            {
                    "startAt": 0,
                    "maxResults": 10,
                    "total": 1,
                    "data": [
                        {
                            "key": "model-property",
                            "value": "value 1"
                        }
                    ]
                }
            """))),
        @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
        @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
        @ApiResponse(responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
        @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.") })
    public Response getModelProperties(
        // @formatter:off
            @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") String repositoryUuid,
            @Parameter(description = "The UUID of the model.", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") String modelUuid,
            @Parameter(description = "The property provider identifier (a string, not necessarily a UUID).", schema = @Schema(type = "string")) @PathParam("providerId") String providerId,
             // @formatter:on
            @BeanParam AttributeSelectionParameters selectionParameters, @BeanParam ResourceListParameters listParameters, @Context UriInfo uriInfo) {

        // The repository and model ids arrive as plain Strings and are put into the path unparsed.
        // A missing projection becomes null through map(Enum::name).orElse(null), and missing
        // fields also become null, so the query framework receives no projection or field
        // selection.
        return queryBean.getResources("repositories/%s/models/%s/model-properties/%s".formatted(repositoryUuid, modelUuid, providerId), selectionParameters.getProjection().map(Enum::name).orElse(null), selectionParameters.getFields().orElse(null),
            listParameters.getStartAt(), listParameters.getMaxResults(), listParameters.getSortBy(), listParameters.getAscending(), listParameters.getFilter(), listParameters.getFilterFields(),
            uriInfo, securityContext, httpRequest);

    }

    // Returns one property by key. Unlike the list endpoint, the repository and model ids are
    // typed UUID here, so a value that does not parse is rejected by JAX-RS parameter conversion
    // before the body runs.
    @GET
    @Path("{key}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getModelProperty", tags = "Models", summary = "Get the property of a model key",
        description = "Retrieve model property for a repository model key",
        responses = {
        @ApiResponse(responseCode = "200", description = "A list of resource objects is returned.", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "#/components/schemas/PropertyView"), examples = @ExampleObject("""
            {
                "key": "model-property",
                "value": "value 1"
            }
            """))),
        @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
        @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
        @ApiResponse(responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
        @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.") })
    public Response getModelProperty(
        // @formatter:off
            @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The UUID of the model.", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid,
        @Parameter(description = "The property provider identifier (a string, not necessarily a UUID).", schema = @Schema(type = "string")) @PathParam("providerId") String providerId,
             // @formatter:on
            @Parameter(description = "The property key.", schema = @Schema(type = "string")) @PathParam("key") String keyName) {

        try {
            // The Optional is collapsed to null so that an absent model yields a bare 404 with no
            // entity.
            ChartModelEntity model = modelBean.findLatestModelByUuidAndRepoUuid(modelUuid, repositoryUuid).orElse(null);
            if (model == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // This check runs after the model lookup, so for an unknown model a blank key still
            // gets 404 rather than 400.
            if (providerId == null || providerId.isBlank() || keyName == null || keyName.isBlank()) {
                // validate input parameters
                return Response.status(Response.Status.BAD_REQUEST).entity("Provider ID and key name cannot be null or empty").build();
            }

            // The lookup uses model.getId(), the internal id of the latest model version found
            // above, not the UUID from the path.
            ModelPropertyEntity modelProperty = modelPropertyBean.getModelPropertyByPluginUuidAndKey(model.getId(), providerId, keyName);

            if (modelProperty == null) {
                // NotFoundException is not an EntityNotFoundException, so the catch below lets it
                // pass and JAX-RS turns it into a 404.
                throw new NotFoundException("No such model property: " + keyName);
            }

            // Only name and value are copied out, so the body has exactly the form {"key": ...,
            // "value": ...}.
            return Response.ok(new ModelPropertyRecord(modelProperty.getPropertyName(), modelProperty.getPropertyValue())).build();
        } catch (EntityNotFoundException e) {
            // An EntityNotFoundException thrown by either bean call becomes a 404 with no body.
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    // The single-item response body; its components serialize as the JSON fields key and value.
    public record ModelPropertyRecord(String key, String value) {
    }
}
