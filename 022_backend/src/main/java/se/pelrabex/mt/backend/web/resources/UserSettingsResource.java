/*
 * Serves read-only JSON access to one user's settings, either as a list or as a single setting by
 * its id, for the admin, user and application roles. Each setting is exposed with its settingId as
 * the mandatory key and its value, and a SIMPLE projection is limited to those same two fields.
 * The handlers rebuild the users/{userId}/settings path from their parameters. They then delegate
 * the query, selection, paging and security context to the injected QueryBean.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.persistence.metamodel.SingularAttribute;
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
import se.pelrabex.mt.backend.web.db.entities.UserSettingEntity;
import se.pelrabex.mt.backend.web.db.entities.UserSettingEntity_;

@ApiNode("settings")
@Path("users/{userId}/settings")
@RolesAllowed({"admin", "user", "application"})
public final class UserSettingsResource extends AbstractApiResource<UserSettingEntity> {
  // Relation from a setting to its user, passed to super as the parent relation.
  private static final SingularAttribute<UserSettingEntity, ?> parentRelationAttribute = UserSettingEntity_.userEntity;
  // Mandatory setting id, used both as the key given to super and as a registered attribute. Its
  // metamodel type is String, although the single-setting handler receives the id as a UUID.
  private static final ResourceSingularAttribute<UserSettingEntity, String> SettingIdAttribute = AttributeFactory
      .create(UserSettingEntity_.settingId)
      .withMandatory(true)
      .build();

  // Request context objects forwarded to QueryBean unchanged; this class reads none of them.
  @Context
  private SecurityContext securityContext;
  @Inject
  private HttpServletRequest httpRequest;
  @Inject
  private QueryBean queryBean;

  // super runs first, as Java requires, so the base class holds the entity class, key and parent
  // relation before any attribute is registered.
  public UserSettingsResource() {
    super(UserSettingEntity.class, SettingIdAttribute, parentRelationAttribute);
    addAttribute(SettingIdAttribute);
    addAttribute(AttributeFactory
        .create(UserSettingEntity_.value)
        .build());
    // SIMPLE lists its attributes explicitly, so an attribute added above is not part of SIMPLE
    // unless it is also named here.
    addProjection(Projection.SIMPLE,
        UserSettingEntity_.settingId,
        UserSettingEntity_.value);
  }

  // Lists every setting of the given user; userId is a String, so it enters the path as sent.
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "getUserSettings",
      tags = "User settings",
      summary = "Get a list of settings for a user",
      description = "Retrieve all settings for a user",
      responses = {
          @ApiResponse(responseCode = "200", description = "A list of resource objects is returned."),
          @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
          @ApiResponse(responseCode = "401", description = "Unauthorized. You need to be authorized to be able to access this resource."),
          @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
          @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.") })
  public Response getUserSettings(
      @Parameter(description = "The id of the user", example = "d46070f8-4e55-4c4b-bd61-8e6b5b45e94b", schema = @Schema(type = "string", format = "uuid")) @PathParam("userId") String userUuid,
      @BeanParam AttributeSelectionParameters selectionParameters,
      @BeanParam ResourceListParameters listParameters,
      @Context UriInfo uriInfo) {
    // For userId u1 the path is users/u1/settings. A missing projection or field list is passed as
    // null, and a chosen projection is passed by its enum constant name, such as SIMPLE.
    return queryBean.getResources("users/%s/settings".formatted(userUuid),
        selectionParameters.getProjection().map(Enum::name).orElse(null),
        selectionParameters.getFields().orElse(null),
        listParameters.getStartAt(),
        listParameters.getMaxResults(),
        listParameters.getSortBy(),
        listParameters.getAscending(),
        listParameters.getFilter(),
        uriInfo, securityContext, httpRequest);
  }

  // Fetches one setting of the user; takes a field selection but no paging, sorting or filter
  // options.
  @GET
  @Path("{settingId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "getUserSetting",
      tags = "User settings",
      summary = "Get a setting for a user",
      description = "Retrieve a specific setting for a user",
      responses = {
          @ApiResponse(responseCode = "200", description = "A resource object is returned."),
          @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
          @ApiResponse(responseCode = "401", description = "Unauthorized. You need to be authorized to be able to access this resource."),
          @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
          @ApiResponse(responseCode = "404", description = "Resource not found"),
          @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.") })
  public Response getUserSetting(
      @Parameter(description = "The id of the user", example = "d46070f8-4e55-4c4b-bd61-8e6b5b45e94b", schema = @Schema(type = "string", format = "uuid")) @PathParam("userId") String userUuid,
      @Parameter(description = "The id of the setting", example = "2a8d0838-0e95-4c77-87ed-8f0750a3a33c", schema = @Schema(type = "string", format = "uuid")) @PathParam("settingId") UUID settingUuid,
      @BeanParam AttributeSelectionParameters selectionParameters,
      @Context UriInfo uriInfo) {
    // settingId arrives as a UUID, so JAX-RS answers a malformed id with 404 before this runs.
    // Formatting it gives lowercase canonical text, so QueryBean receives a path such as
    // users/u1/settings/2a8d0838-0e95-4c77-87ed-8f0750a3a33c.
    return queryBean.getSingleResource(
        "users/%s/settings/%s".formatted(userUuid, settingUuid),
        selectionParameters.getProjection().map(Enum::name).orElse(null),
        selectionParameters.getFields().orElse(null),
        uriInfo, securityContext, httpRequest);
  }
}
