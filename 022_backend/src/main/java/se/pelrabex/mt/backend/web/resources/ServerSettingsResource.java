/*
 * Exposes server settings, each a uuid, key and value, as read-only JSON under settings and
 * settings/{settingId}. The constructor tells AbstractApiResource which ServerSettingEntity
 * attributes may be returned, with uuid as the identifying attribute and a SIMPLE projection of
 * key and value. Neither endpoint queries the entity itself. Each builds a resource path string
 * and forwards it, with the caller's projection, field selection, paging, sorting and filter
 * parameters, the UriInfo, the SecurityContext and the servlet request, to QueryBean, and returns
 * that call's Response unchanged.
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
import jakarta.ws.rs.core.MediaType;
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
import se.pelrabex.mt.backend.web.db.entities.ServerSettingEntity;
import se.pelrabex.mt.backend.web.db.entities.ServerSettingEntity_;

@ApiNode(value = "settings")
@Path(value = "settings")
@RolesAllowed(value = {"admin", "user", "application"})
public final class ServerSettingsResource extends AbstractApiResource<ServerSettingEntity> {
	// Built once for the class from the metamodel uuid attribute and flagged mandatory. The same
	// instance is given to the superclass constructor as the identifying attribute and is also
	// registered as a returnable attribute, so one object fills both roles.
	private static final ResourceSingularAttribute<ServerSettingEntity, String> serverSettingUuidAttribute
			= AttributeFactory.create(ServerSettingEntity_.uuid).withMandatory(true).build();

	// Security information for each request. It is not read in this class but is forwarded to
	// QueryBean on every call, together with httpRequest.
	@Context
	private SecurityContext securityContext;

	@Inject
	private HttpServletRequest httpRequest;

	// Receives every query; this class only assembles its arguments.
	@Inject
	private QueryBean queryBean;

	// The JAX-RS and CDI containers create the resource through this public no-argument
	// constructor. All attribute and projection setup runs here, each time an instance is created.
	public ServerSettingsResource() {
		// Java requires the super call first, so the entity class and identifying attribute are in
		// place before any addAttribute or addProjection call.
		super(ServerSettingEntity.class, serverSettingUuidAttribute);

		addAttribute(serverSettingUuidAttribute);
		// key and value are registered without the mandatory flag, unlike uuid.
		addAttribute(AttributeFactory.create(ServerSettingEntity_.key).build());
		addAttribute(AttributeFactory.create(ServerSettingEntity_.value).build());
		// The SIMPLE projection names key and value only, leaving out uuid. This is the same
		// Projection.SIMPLE constant whose name the endpoints forward when a caller selects it.
		addProjection(Projection.SIMPLE, new Attribute[]{ServerSettingEntity_.key, ServerSettingEntity_.value});
	}

	// Lists settings. Paging, sorting and filtering come from ResourceListParameters and the
	// choice of fields from AttributeSelectionParameters; JAX-RS fills both from the request
	// through @BeanParam. The sample body with startAt 0, maxResults 25 and total 2 is
	// documentation only.
	@GET
	@Produces(value = MediaType.APPLICATION_JSON)
	@Operation(operationId = "getSettings", tags = "Settings", summary = "List settings", description = "Retrieve all settings.", responses = {
			@ApiResponse(responseCode = "200", description = "A list of resource objects is returned.",
					content = @Content(schema = @Schema(ref = "#/components/schemas/SettingPage"), mediaType = MediaType.APPLICATION_JSON, examples = @ExampleObject(value = """
                        {
                                  "startAt": 0,
                                  "maxResults": 25,
                                  "total": 2,
                                  "data": [
                                    {
                                      "uuid": "4dfe0d52-9ee3-4565-bac8-f2b4f928519d",
                                      "key": "setting1",
                                      "value": "value1"
                                    },
                                    {
                                      "uuid": "123e4567-e89b-12d3-a456-426614174000",
                                      "key": "setting2",
                                      "value": "value2"
                                    }
                                ]

                        }
                        """))),
			@ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
			@ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
			@ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
			@ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.") })
	public Response getSettings(@BeanParam AttributeSelectionParameters selectionParameters, @BeanParam ResourceListParameters listParameters,
								@Context UriInfo uriInfo) {
		// Optional values are unwrapped, with null when absent. A chosen Projection.SIMPLE becomes
		// the text SIMPLE, no projection becomes null, and missing fields become null. The list
		// parameters are passed as they are, and the first argument, settings, is the path of the
		// whole collection.
		return queryBean.getResources("settings",
				selectionParameters.getProjection().map(Enum::name).orElse(null), selectionParameters.getFields().orElse(null),
				listParameters.getStartAt(), listParameters.getMaxResults(), listParameters.getSortBy(), listParameters.getAscending(),
				listParameters.getFilter(), listParameters.getFilterFields(), uriInfo, securityContext, httpRequest);
	}

	// Fetches one setting by its UUID under settings/{settingId}. Unlike the list endpoint it
	// takes no ResourceListParameters, only the attribute selection. A segment that is not a valid
	// UUID fails JAX-RS conversion and yields 404 before the method runs.
	@GET
	@Path(value = "{settingId}")
	@Produces(value = MediaType.APPLICATION_JSON)
	@Operation(operationId = "getSetting", tags = "Settings", summary = "Get a setting", description = "Retrieve a specific setting.", responses = {
			@ApiResponse(responseCode = "200", description = "A resource object is returned.",
					content = @Content(schema = @Schema(ref = "#/components/schemas/SettingView"), mediaType = MediaType.APPLICATION_JSON, examples = @ExampleObject("""
                            {
                                "key": "setting1",
                                "value": "value1",
                                "uuid": "4dfe0d52-9ee3-4565-bac8-f2b4f928519d"
                            }
                        """))),
			@ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
			@ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
			@ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
			@ApiResponse(responseCode = "404", description = "Resource not found"),
			@ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.") })
	public Response getSetting(@Parameter(description = "The UUID of the setting.",
			example = "4dfe0d52-9ee3-4565-bac8-f2b4f928519d", schema = @Schema(type = "string", format = "uuid")) @PathParam(value = "settingId") UUID settingUuid,
							   @BeanParam AttributeSelectionParameters selectionParameters, @Context UriInfo uriInfo) {
		// The path is rebuilt from the parsed UUID, so
		// settings/4dfe0d52-9ee3-4565-bac8-f2b4f928519d is passed in UUID.toString form,
		// lower-case with hyphens, whatever case the caller used.
		return queryBean.getSingleResource("settings/%s".formatted(settingUuid),
				selectionParameters.getProjection().map(Enum::name).orElse(null), selectionParameters.getFields().orElse(null),
				uriInfo, securityContext, httpRequest);
	}
}
