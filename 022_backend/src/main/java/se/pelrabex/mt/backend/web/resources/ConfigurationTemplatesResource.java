/*
 * Serves stored configuration templates as a read-only JSON REST resource. The constructor
 * declares the visible attributes and a DEFAULT projection. Two GET handlers then forward the
 * request's selection and list parameters, with the injected security context and servlet request,
 * to the shared QueryBean and return its Response. The stored config value passes through xmlToDto
 * into an MtbConfigurationTemplateDataDto, so clients receive it as a nested object.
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
import jakarta.persistence.metamodel.Attribute;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbConfigurationTemplateDataDto;
import se.pelrabex.mt.backend.web.db.entities.ConfigurationTemplateEntity;
import se.pelrabex.mt.backend.web.db.entities.ConfigurationTemplateEntity_;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static se.pelrabex.jpaqueryframework.ejb.AttributeFactory.create;
import static se.pelrabex.mt.backend.web.utils.Transforms.xmlToDto;

@ApiNode("configuration-templates")
@Path("configuration-templates")
@RolesAllowed({"admin", "user", "application"})
public final class ConfigurationTemplatesResource extends AbstractApiResource<ConfigurationTemplateEntity> {
    
    // Key attribute given to the superclass. It is static because it is used as an argument to
    // super(...), and it is marked mandatory.
    private static final ResourceSingularAttribute<ConfigurationTemplateEntity, String> configTemplateUuidAttribute =
            AttributeFactory.create(ConfigurationTemplateEntity_.uuid).withMandatory(true).build();
    
    // This field and the servlet request below are never read in this class and are only forwarded
    // to the QueryBean calls.
    @Context
    private SecurityContext securityContext;
    
    @Inject
    private HttpServletRequest httpRequest;
    
    @Inject
    private QueryBean queryBean;
    
    public ConfigurationTemplatesResource() {
        // Gives the superclass the entity class and configTemplateUuidAttribute as the key of this
        // resource.
        super(ConfigurationTemplateEntity.class, configTemplateUuidAttribute);
        // The numeric id is registered as mandatory. It shows up as "id" in the examples.
        addAttribute(create(ConfigurationTemplateEntity_.id).withMandatory(true).build());
        addAttribute(create(ConfigurationTemplateEntity_.title).build());
        // No withName call is made, so the JSON key stays "config". The stored value is converted
        // by xmlToDto before output.
        addAttribute(create(ConfigurationTemplateEntity_.config)
                .withResultTransformation(xmlString -> xmlToDto(xmlString, MtbConfigurationTemplateDataDto.class))
                .build());
        // Registers uuid for output with a newly built attribute that has no mandatory flag.
        // configTemplateUuidAttribute itself is used only as the key passed to super.
        addAttribute(create(ConfigurationTemplateEntity_.uuid).build());
        // Defines the DEFAULT projection as id, uuid, title and config, given as metamodel
        // attributes in a raw Attribute array. A request that selects DEFAULT is sent to QueryBean
        // as the name "DEFAULT".
        addProjection(Projection.DEFAULT, new Attribute[]{ConfigurationTemplateEntity_.id, ConfigurationTemplateEntity_.uuid,
                      ConfigurationTemplateEntity_.title, ConfigurationTemplateEntity_.config});
    }
    
    // List endpoint, GET /configuration-templates. The annotations only document the result: the
    // ConfigurationTemplatePage schema, an example page, and the 400, 401, 403 and 500 responses.
    @GET
    @Produces(APPLICATION_JSON)
    @Operation(operationId = "getConfigurationTemplates",
               tags = "Configuration templates",
               summary = "List configuration templates",
               description = "Retrieve all configuration templates.",
               responses = {
                   @ApiResponse(
                           responseCode = "200",
                           description = "A list of resource objects is returned.",
                           content = @Content(
                                   schema = @Schema(ref = "#/components/schemas/ConfigurationTemplatePage"),
                                   mediaType = APPLICATION_JSON,
                                   examples =
                                   @ExampleObject(value = """
                                        {
                                                    "startAt": 0,
                                                    "maxResults": 10,
                                                    "total": 1,
                                                    "data": [
                                                        {
                                                            "id": 1,
                                                            "title": "config-tempalte",
                                                            "config": {
                                                                "name": " config 1"
                                                            },
                                                            "uuid": "cb8c61ed-c0f0-4a43-b2c7-bb74a51d5b26"
                                                        }
                                                    ]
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
                           responseCode = "500",
                           description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
                           )
                   }
    )
    public Response getConfigurationTemplates(@BeanParam AttributeSelectionParameters selectionParameters,
                                              @BeanParam ResourceListParameters listParameters, @Context UriInfo uriInfo) {
        // A missing projection or field list becomes null, and a present projection is sent by its
        // constant name. Paging, sorting and filter values are passed on without checks in this
        // class.
        return queryBean.getResources("configuration-templates",
                                      selectionParameters.getProjection().map(Enum::name).orElse(null),
                                      selectionParameters.getFields().orElse(null), listParameters.getStartAt(),
                                      listParameters.getMaxResults(), listParameters.getSortBy(),
                                      listParameters.getAscending(), listParameters.getFilter(),
                                      listParameters.getFilterFields(), uriInfo, securityContext, httpRequest);
    }
    
    // Single-item endpoint whose OpenAPI operationId is getConfigurationTemplate, which is set
    // separately from the Java method name. The path segment is bound as java.util.UUID, so JAX-RS
    // converts it with UUID.fromString. If that conversion of a path parameter fails, JAX-RS
    // answers 404 before this method runs.
    @GET
    @Path("{configurationTemplateId}")
    @Produces(APPLICATION_JSON)
    @Operation(operationId = "getConfigurationTemplate",
               tags = "Configuration templates",
               summary = "Get a configuration template",
               description = "Retrieve a specific configuration template.",
               responses = {
                   @ApiResponse(responseCode = "200", description = "A resource object is returned.", content = @Content(
                           schema = @Schema(ref = "#/components/schemas/ConfigurationTemplateView"),
                           mediaType = APPLICATION_JSON, examples = @ExampleObject(value = """
                                        {
                                         "id": 1,
                                         "title": "config-tempalte",
                                         "config": {
                                             "name": " config 1"
                                         },
                                         "uuid": "cb8c61ed-c0f0-4a43-b2c7-bb74a51d5b26"
                                     }
                                """))),
                   @ApiResponse(responseCode = "400",
                                description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                   @ApiResponse(responseCode = "401",
                                description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                   @ApiResponse(responseCode = "403",
                                description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                   @ApiResponse(responseCode = "404", description = "Resource not found"), @ApiResponse(responseCode = "500",
                                                                                                         description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."), })
    public Response getRepositoryAccessor(@Parameter(description = "The UUID of the configuration template.",
                                                     example = "013722de-7105-47ae-ac4c-3bc544a53bee",
                                                     schema = @Schema(type = "string",
                                                                      format = "uuid")) @PathParam("configurationTemplateId") UUID configurationTemplateUuid,
                                          @BeanParam AttributeSelectionParameters selectionParameters, @Context UriInfo uriInfo) {
        // The UUID is formatted with UUID.toString, which always gives lowercase canonical form.
        // For example, a request for 013722DE-7105-47AE-AC4C-3BC544A53BEE reaches QueryBean as
        // "configuration-templates/013722de-7105-47ae-ac4c-3bc544a53bee". No paging or filter
        // values are sent on this path.
        return queryBean.getSingleResource("configuration-templates/%s".formatted(configurationTemplateUuid),
                                           selectionParameters.getProjection().map(Enum::name).orElse(null),
                                           selectionParameters.getFields().orElse(null), uriInfo, securityContext,
                                           httpRequest);
    }
}
