/*
 * Serves one read-only JSON endpoint, GET repositories/{repositoryId}/configuration, which returns
 * the configuration of one repository. The path segment is bound to a UUID and handed to
 * RepositoryBean.getConfiguration. That result goes through Transforms.xmlToJson with
 * MtbConfigurationTemplateDataDto as the type argument, and the String that comes back becomes the
 * body of a 200 response. The class holds only two fields, both filled by the container: the
 * request's UriInfo and the RepositoryBean.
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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbConfigurationTemplateDataDto;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.web.utils.Transforms;

@Path(value = "repositories/{repositoryId}/configuration")
@RolesAllowed(value = {"admin", "user", "application"})
public final class RepositoryConfigurationResource {
	// The JAX-RS runtime fills this with the URI details of the current request.
	@Context
	private UriInfo uriInfo;

	// Supplies the stored configuration for a repository UUID. CDI fills the field, so it is only
	// set when the container creates the instance, not when the class is built with new.
	@Inject
	private RepositoryBean repositoryBean;

	// The @Operation, @ApiResponse and @ExampleObject annotations feed only the generated OpenAPI
	// description: the listed 400, 401, 403, 404 and 500 codes and the sample body describe the
	// endpoint but do not themselves produce those responses. Because repositoryUuid is a UUID,
	// JAX-RS converts the segment before the call. For example,
	// repositories/5bda3e9f-ff66-45df-8c58-33a70df059df/configuration binds that value, while
	// repositories/abc/configuration fails conversion and is answered with 404 without entering
	// the method.
	@GET
	@Produces(value = MediaType.APPLICATION_JSON)
	@Operation(operationId = "getRepositoryConfiguration", tags = "Repository configuration", summary = "Get repository configuration", responses = {
			@ApiResponse(responseCode = "200", description = "A resource object is returned.",
					content = @Content(schema = @Schema(ref = "#/components/schemas/RepositoryConfiguration"), mediaType = MediaType.APPLICATION_JSON, examples = @ExampleObject("""
                            {
                                "name": "standard-4.5",
                                "version": "12",
                                "uuid": "7ad6bdb1-9a16-400c-8c32-02d99be33508",
                                "language": "on",
                                "revisions": "on",
                                "swimlanes": {
                                    "editable": true,
                                    "swimlane": [
                                        {
                                            "swimlaneRelation": [
                                                {
                                                    "objectType": "PROCESS",
                                                    "relationType": "raciaccountable"
                                                },
                                                {
                                                    "objectType": "ACTIVITY",
                                                    "relationType": "raciaccountable"
                                                }
                                            ],
                                            "objectType": "ORGANISATION"
                                        },
                                        {
                                            "swimlaneRelation": [
                                                {
                                                    "objectType": "PROCESS",
                                                    "relationType": "raciaccountable"
                                                },
                                                {
                                                    "objectType": "ACTIVITY",
                                                    "relationType": "raciaccountable"
                                                }
                                            ],
                                            "objectType": "POSITION"
                                        }
                                    ]
                                },
                                "layers": "on",
                                "lists": "on",
                                "quickdraw": {
                                    "enabled": true,
                                    "override": [
                                        {
                                            "attachment": [
                                                {
                                                    "sourceType": "TOOL",
                                                    "left": {
                                                        "button": [
                                                            {
                                                                "edgeType": "isakindof",
                                                                "outputType": "TOOL",
                                                                "reverse": false
                                                            }
                                                        ]
                                                    },
                                                    "right": {
                                                        "button": [
                                                            {
                                                                "edgeType": "consistsof",
                                                                "outputType": "TOOL",
                                                                "reverse": false
                                                            }
                                                        ]
                                                    }
                                                }
                                            ],
                                            "modelType": "PRODUCT_MODEL"
                                        }
                                    ]
                                },
                                "breakdownsymbols": "on",
                                "copybreakdownattributes": "off"
                            }
                        """))),
			@ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
			@ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
			@ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
			@ApiResponse(responseCode = "404", description = "Resource not found"),
			@ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.") })
	public Response getRepositoryConfiguration(@Parameter(description = "The UUID of the repository.",
			example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid) {
		// The configuration from repositoryBean goes straight into Transforms.xmlToJson, with
		// MtbConfigurationTemplateDataDto.class as the type argument. The method makes no checks
		// of its own, so anything thrown by either call passes out of this method as it is.
		final String repositoryConfiguration = Transforms.xmlToJson(repositoryBean.getConfiguration(repositoryUuid), MtbConfigurationTemplateDataDto.class);

		// The JSON text becomes the entity of a 200 OK response. The media type comes from
		// @Produces, so application/json is not set here by hand.
		return Response.ok(repositoryConfiguration).build();
	}
}
