/*
 * Serves read-only publish template data over REST under the publish-templates path. The list and
 * single-item JSON endpoints pass a node path and the caller's projection, field, paging, sort and
 * filter choices to the injected QueryBean, which builds the response. The content endpoint does
 * not use the QueryBean: it loads the entity through PublishTemplateBean and returns its template
 * data as an octet stream. The constructor registers the uuid, title, type and default attributes
 * with the base class before any request runs. The class-level role list applies to all three
 * endpoints.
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
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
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
import se.pelrabex.mt.backend.ejb.beans.PublishTemplateBean;
import se.pelrabex.mt.backend.web.db.entities.PublishTemplateEntity;
import se.pelrabex.mt.backend.web.db.entities.PublishTemplateEntity_;
import se.pelrabex.web.java.rest.ApiErrorResponse;

/**
 * The ApiNode value and the Path value are the same string, and both match the first argument
 * given to QueryBean.getResources below.
 */
@ApiNode(value="publish-templates")
@Path("publish-templates")
@RolesAllowed(value = {"admin", "user", "application"})
public class PublishTemplatesResource extends AbstractApiResource<PublishTemplateEntity> {

    // Static and shared by every instance, because the same attribute object goes both to the base
    // class constructor and to addAttribute. It is marked mandatory through the builder.
    private static final ResourceSingularAttribute<PublishTemplateEntity, String> uuidAttribute = AttributeFactory.create(PublishTemplateEntity_.uuid).withMandatory(true).build();

    // Not used in this class directly; it is passed to each QueryBean call together with
    // httpRequest.
    @Context
    private SecurityContext securityContext;
    // Used only by getPublishTemplateContent to build its not-found body. The two JSON endpoints
    // take their own UriInfo parameter, and that parameter hides this field inside those methods.
    @Context
    private UriInfo uriInfo;
    // Injected request, passed to the QueryBean on each call together with the security context.
    @Inject
    private HttpServletRequest httpRequest;
    // Does the list and single-item lookups; this class only collects the request parameters and
    // forwards them.
    @Inject
    private QueryBean queryBean;
    // Used only by the content endpoint to fetch the full entity, including its template data.
    @Inject
    private PublishTemplateBean publishTemplateBean;

    // Runs once per instance, before any request method. The uuid attribute goes both to the base
    // class as a constructor argument and into the attribute list.
    public PublishTemplatesResource() {
        super(PublishTemplateEntity.class, uuidAttribute);

        addAttribute(uuidAttribute);
        addAttribute(AttributeFactory.create(PublishTemplateEntity_.title).build());
        addAttribute(AttributeFactory.create(PublishTemplateEntity_.type).build());
        // The entity field defaultPublishTemplate is registered under the name "default", so
        // clients see it as "default", as in the documented example. Renaming it here changes the
        // JSON key that clients depend on.
        addAttribute(AttributeFactory.create(PublishTemplateEntity_.defaultPublishTemplate).withName("default").build());
    }

    // The Swagger metadata describes the page shape (startAt, maxResults, total, data). The body
    // itself is whatever QueryBean.getResources returns.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Operation(operationId = "getPublishTemplates",
               tags = { "Publish templates" },
               summary = "List publish templates",
               description = "Retrieve all publish templates.",
               responses = {
                   @ApiResponse(responseCode = "200",
                                description = "A list of resource objects is returned.",
                                content = @Content(schema = @Schema(ref = "#/components/schemas/PublishTemplatePage"),
                                                   mediaType = "application/json",
                                                   examples = @ExampleObject(value = "{\n          \"startAt\": 0,\n          \"maxResults\": 25,\n          \"total\": 2,\n          \"data\": [\n            {\n              \"uuid\": \"c677b732-fcf7-4a19-b396-ecaed8dd1448\",\n              \"title\": \"Default publish template\",\n              \"type\": \"DEFAULT\",\n              \"default\": true\n            },\n            {\n              \"uuid\": \"3d1852bb-4e85-4955-a3ac-f34a83524951\",\n              \"title\": \"Custom publish template\",\n              \"type\": \"CUSTOM\",\n              \"default\": false\n            }\n        ]\n\n}\n"
                                                   ))
                   ),
                   @ApiResponse(responseCode = "400",
                                description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                   @ApiResponse(responseCode = "401",
                                description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                   @ApiResponse(responseCode = "403",
                                description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                   @ApiResponse(responseCode = "500",
                                description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
                   )
               }
    )
    public Response getPublishTemplates(@BeanParam AttributeSelectionParameters selectionParameters,
                                        @BeanParam ResourceListParameters listParameters,
                                        @Context UriInfo uriInfo) {
        
        // An absent projection is sent as null, and a present one as its enum constant name.
        // Absent fields are also sent as null. Paging, sort and filter values are passed
        // unchanged, so their defaults and validation come from ResourceListParameters and the
        // QueryBean.
        return queryBean.getResources("publish-templates",
                                      selectionParameters.getProjection().map(Enum::name).orElse(null),
                                      selectionParameters.getFields().orElse(null),
                                      listParameters.getStartAt(),
                                      listParameters.getMaxResults(),
                                      listParameters.getSortBy(),
                                      listParameters.getAscending(),
                                      listParameters.getFilter(),
                                      listParameters.getFilterFields(),
                                      uriInfo, securityContext, httpRequest);
    }

    // The path segment is bound as a UUID, so JAX-RS rejects a non-UUID value before this method
    // runs, which for a path parameter means a 404.
    @GET
    @Path("{publishTemplateId}")
    @Produces({MediaType.APPLICATION_JSON})
    @Operation(operationId = "getPublishTemplate",
               tags = { "Publish templates" },
               summary = "Get a publish template",
               description = "Retrieve a specific publish template.",
               responses = {
                   @ApiResponse(responseCode = "200",
                                description = "A resource object is returned.",
                                content = @Content(schema = @Schema(ref = "#/components/schemas/PublishTemplateView"),
                                                   mediaType = "application/json",
                                                   examples = @ExampleObject(value = "    {\n        \"uuid\": \"35b2b10f-e0e9-4a74-b69b-acb21593e07d\",\n        \"title\": \"Report template\",\n        \"type\": \"2conciliate_report_profile\",\n        \"default\": false\n    }\n"
                                                   ))
                   ),
                   @ApiResponse(responseCode = "400",
                                description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                   @ApiResponse(responseCode = "401",
                                description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                   @ApiResponse(responseCode = "403",
                                description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                   @ApiResponse(responseCode = "404",
                                description = "Resource not found"
                   ),
                   @ApiResponse(responseCode = "500",
                                description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
                   )
               }
    )
    public Response getPublishTemplate(
            @Parameter(description = "The UUID of the publish template.", example = "c677b732-fcf7-4a19-b396-ecaed8dd1448", schema = @Schema(type = "string", format = "uuid")) @PathParam(
                    "publishTemplateId") UUID publishTemplateUuid,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @Context UriInfo uriInfo) {
        
        // Builds a node path such as "publish-templates/c677b732-fcf7-4a19-b396-ecaed8dd1448" from
        // the UUID's standard string form. Projection and fields are mapped to null as in the list
        // endpoint.
        return queryBean.getSingleResource("publish-templates/%s".formatted(publishTemplateUuid),
                                           selectionParameters.getProjection().map(Enum::name).orElse(null),
                                           selectionParameters.getFields().orElse(null),
                                           uriInfo, securityContext, httpRequest);
    }
    
    // Returns raw template bytes rather than JSON, so its result does not pass through the
    // attribute list that the constructor registers.
    @GET
    @Path("{publishTemplateId}/content")
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    @Operation(operationId = "getPublishTemplateContent",
               tags = { "Publish templates" },
               summary = "Get publish template content",
               responses = {
                   @ApiResponse(responseCode = "200",
                                description = "A resource object is returned.",
                                content = @Content(schema = @Schema(type = "string", format = "binary"),
                                                   mediaType = "application/octet-stream",
                                                   examples = @ExampleObject(value = "    (binary content of the publish template)\n"
                                                   ))
                   ),
                   @ApiResponse(responseCode = "400",
                                description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                   @ApiResponse(responseCode = "401",
                                description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                   @ApiResponse(responseCode = "403",
                                description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                   @ApiResponse(responseCode = "404",
                                description = "Resource not found"
                   ),
                   @ApiResponse(responseCode = "500",
                                description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
                   )
               }
    )
    public Response getPublishTemplateContent(
            @Parameter(description = "The UUID of the publish template.", example = "3d1852bb-4e85-4955-a3ac-f34a83524951", schema = @Schema(type = "string", format = "uuid")) @PathParam(
                    "publishTemplateId") UUID publishTemplateUuid) {
        
        // The bean lookup takes a string, so the UUID is passed in its lowercase hyphenated form
        // from UUID.toString().
        PublishTemplateEntity publishTemplate = publishTemplateBean.getPublishTemplateByUuid(publishTemplateUuid.toString());

        // A null result means no template with that UUID exists. The 404 body is built from the
        // full request URI, taken from the injected field.
        if (publishTemplate == null) {
            return ApiErrorResponse.notFound(uriInfo.getRequestUri().toString());
        }

        // Sends the entity's template data as the 200 body, with the octet-stream type declared by
        // @Produces.
        return Response.ok(publishTemplate.getTemplateData()).build();
    }

}
