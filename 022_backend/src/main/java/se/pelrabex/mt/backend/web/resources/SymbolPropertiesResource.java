/*
 * Serves a symbol's properties over REST, filtered by property provider, in two ways. The list
 * endpoint hands a query path to the shared QueryBean, which uses the attributes registered in the
 * constructor to filter, page, sort and project SymbolPropertyEntity rows. The single-property
 * endpoint does not use that framework. It resolves the repository, then the symbol inside it,
 * then the property by provider and key, and maps the result into a small key/value DTO. The
 * injected security context and servlet request are passed on to QueryBean unchanged.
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
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.ejb.beans.SymbolBean;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolPropertyEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolPropertyEntity_;

/**
 * REST resource for a symbol property.
 */
@ApiNode("properties")
@Path("repositories/{repositoryId}/symbols/{symbolId}/properties/{providerId}")
@RolesAllowed({"admin", "user", "application"})
public class SymbolPropertiesResource extends AbstractApiResource<SymbolPropertyEntity> {

    // The owning-symbol relation that the base resource uses to tie each property row to the
    // symbol named earlier in the path.
    private static final SingularAttribute<SymbolPropertyEntity, ?> parentRelationAttribute = SymbolPropertyEntity_.symbolEntity;
    // The property's identifying attribute is the provider id, not a row id, so the last segment
    // of this resource's path filters on providerId. It is marked mandatory, so the framework
    // treats it as always present.
    private static final ResourceSingularAttribute<SymbolPropertyEntity, String> providerIdAttribute =
            AttributeFactory.create(SymbolPropertyEntity_.providerId)
            .withMandatory(true)
            .build();
    
    // Both the JAX-RS security context and the servlet request are only forwarded to QueryBean in
    // the list call; getProperty does not read them.
    @Context
    private SecurityContext securityContext;
    @Inject
    private HttpServletRequest httpRequest;
    @Inject
    private QueryBean queryBean;
    @Inject
    private RepositoryBean repositoryBean;
    @Inject
    private SymbolBean symbolBean;
    
    // Passes the entity class, the provider-id attribute and the parent relation to the framework.
    // It then exposes propertyName as "key" and propertyValue as "value", which are the JSON names
    // in the documented examples. These names are also the ones that field selection, sorting and
    // filtering refer to.
    public SymbolPropertiesResource() {
        super(SymbolPropertyEntity.class, providerIdAttribute, parentRelationAttribute);
        addAttribute(AttributeFactory.create(SymbolPropertyEntity_.propertyName).withName("key").build());
        addAttribute(AttributeFactory.create(SymbolPropertyEntity_.propertyValue).withName("value").build());
    }

    // Lists properties by building a framework path whose segments follow the JAX-RS path.
    // providerId fills the properties node's id slot, so only rows whose providerId matches are
    // returned; for example, .../properties/mt-server returns only mt-server properties. Paging
    // and total come from QueryBean, as in the example's startAt/maxResults/total.
    @GET
    @Operation(
            operationId = "getSymbolProperties",
            tags = "Symbols",
            summary = "List symbol properties",
            description = "Retrieve all symbol properties for a symbol within a repository.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "A list of resource objects is returned.",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(ref = "#/components/schemas/PropertyPage"),
                            examples = @ExampleObject(value = """
                                {
                                     "startAt": 0,
                                     "maxResults": 10,
                                     "total": 1,
                                     "data": [
                                         {
                                             "key": "test-symbol-prop-1",
                                             "value": "test-val-1"
                                         },
                                         {
                                             "key": "test-symbol-prop-2",
                                             "value": "test-val-2"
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
    public Response getSymbolProperties(@Parameter(
            description = "The UUID of the repository.",
            example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
            schema = @Schema(type = "string", format = "uuid"))
                         @PathParam("repositoryId") UUID repositoryUuid,
                                        @Parameter(
            description = "The UUID of the symbol.",
            example = "3e47e390-7b90-11df-8c4a-0800200c9a66",
            schema = @Schema(type = "string", format = "uuid"))
                                        @PathParam("symbolId") UUID symbolUuid,
                                        @Parameter(
                description = "The property provider identifier (a string, not necessarily a UUID).",
            example = "mt-server",
            schema = @Schema(type = "string"))
                                        @PathParam("providerId") String providerId,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @BeanParam ResourceListParameters listParameters,
            @Context UriInfo uriInfo) {
        
        // An absent projection or field selection becomes null, which leaves the choice to
        // QueryBean. The paging, sort and filter values are passed through as given, with no
        // checks here.
        return queryBean.getResources(
                "repositories/%s/symbols/%s/properties/%s".formatted(repositoryUuid, symbolUuid, providerId),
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
    
    // Returns one property with no projection or paging. The steps run in order because each
    // lookup is scoped by the previous one: a symbol UUID from another repository is not found.
    // Failures give 404: a missing symbol through orElseThrow, a missing key through the null
    // check. For example, key "foo" with no row gives "No such property: foo".
    @GET
    @Operation(
            operationId = "getProperty",
            tags = "Symbols",
            summary = "Get a symbol property",
            description = "Retrieve a specific symbol property for a symbol within a repository.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "A resource object is returned.",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(ref = "#/components/schemas/PropertyView"),
                            examples = @ExampleObject(value = """
                                {
                                    "key": "test-symbol-prop-1",
                                    "value": "test-val"
                                }
                            """))),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Examplecorp Support if you are using a hosted service.")
            })
    @Path("{key}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getProperty(
            @Parameter(
                description = "The UUID of the repository.",
                example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                schema = @Schema(type = "string", format = "uuid"))
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(
                description = "The UUID of the symbol.",
                example = "3e47e390-7b90-11df-8c4a-0800200c9a66",
                schema = @Schema(type = "string", format = "uuid"))
            @PathParam("symbolId") UUID symbolUuid,
            @Parameter(
                description = "The property provider identifier (a string, not necessarily a UUID).",
                example = "mt-server",
                schema = @Schema(type = "string"))
            @PathParam("providerId") String providerId,
            @Parameter(
                description = "The property key.",
                example = "property name",
                schema = @Schema(type = "string", format = "string"))
            @PathParam("key") String key) {
        
        // The repository is validated first; its database id, not its UUID, scopes the symbol
        // lookup below.
        RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);
        SymbolEntity symbol = symbolBean.getSymbolByUuid(symbolUuid, repository.getId())
                .orElseThrow(() -> new NotFoundException("Symbol with uuid %s does not exist.".formatted(symbolUuid)));
        // The lookup uses the symbol's internal id together with providerId and key. The same key
        // under another provider does not match.
        SymbolPropertyEntity property = symbolBean.getPropertyByKey(symbol.getId(), providerId, key);

        // getPropertyByKey signals absence with null rather than an Optional, so this check is the
        // only path to the 404.
        if (property == null) {
            throw new NotFoundException("No such property: " + key);
        }
        
        // Only name and value are copied, so the response shape matches the list endpoint's
        // "key"/"value" fields.
        SymbolPropertyDTO dto = new SymbolPropertyDTO(property.getPropertyName(), property.getPropertyValue());
        return Response.ok(dto).build();
    }

    // A plain bean with a no-arg constructor and getter/setter pairs. The getter names give the
    // JSON properties "key" and "value".
    static class SymbolPropertyDTO {
        private String key;
        private String value;

        public SymbolPropertyDTO() {
        }

        public SymbolPropertyDTO(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
