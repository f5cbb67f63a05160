/*
 * Serves the publish profiles of a repository: a JSON listing and single lookup through the query
 * framework, plus a raw download of one profile's stored data. The constructor registers uuid,
 * title, description and type as the attributes the framework may expose, with the repository
 * relation as parent scope. The two JSON handlers only rebuild the request path and forward it to
 * the query bean. With it go the projection, field and list options, the security context and the
 * servlet request. The content handler loads the repository and profile itself through its beans.
 * It then runs existence, access and ownership checks in a fixed order before returning the bytes.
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
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.PublishProfileBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.web.db.entities.PublishProfileEntity;
import se.pelrabex.mt.backend.web.db.entities.PublishProfileEntity_;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.utils.Validator;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * A resource for fetching {@link PublishProfileEntity} instances of a repository.
 * Access to this class requires the caller to have "admin", "user" or "application" role.
 */
@ApiNode(value = "publish-profiles")
@Path("repositories/{repositoryId}/publish-profiles")
@RolesAllowed({
    "admin",
    "user",
    "application"})
public class PublishProfilesResource extends AbstractApiResource<PublishProfileEntity> {

  // Parent relation from a profile to its repository, handed to the base class; it corresponds to
  // the repository segment in the paths the JSON handlers build.
  private static final SingularAttribute<PublishProfileEntity, ?> parentRelationAttribute =
      PublishProfileEntity_.repositoryEntity;

  // Identifier attribute of UUID type, passed to the base class as the key and registered as an
  // exposed field by the constructor; marked mandatory in its framework definition.
  private static final ResourceSingularAttribute<PublishProfileEntity, UUID> uuidAttribute =
      AttributeFactory.create(PublishProfileEntity_.uuid).withMandatory(true).build();

  // Request-scoped security information injected by JAX-RS, forwarded with the servlet request to
  // each query bean call.
  @Context
  private SecurityContext securityContext;
  @Inject
  private HttpServletRequest httpRequest;

  // Runs the list and single-resource queries for the two JSON endpoints.
  @Inject
  private QueryBean queryBean;

  // Used only by the content endpoint, which resolves the repository directly instead of going
  // through the query bean.
  @Inject
  private RepositoryBean repositoryBean;

  // Looks up a profile by uuid alone for the content endpoint; whether it belongs to the requested
  // repository is checked afterwards.
  @Inject
  private PublishProfileBean publishProfileBean;

  // Passed into the access check of the content endpoint's validation chain.
  @Inject
  private AccessBean accessBean;

  // Registers the four exposed attributes. The uuid attribute is added here as well as being given
  // to the super constructor as the key.
  public PublishProfilesResource() {
    super(PublishProfileEntity.class, uuidAttribute, parentRelationAttribute);
    this.addAttribute(uuidAttribute);
    this.addAttribute(AttributeFactory.create(PublishProfileEntity_.title).build());
    this.addAttribute(AttributeFactory.create(PublishProfileEntity_.description).build());
    // No relation or nested collection is exposed, so views contain only these flat fields.
    this.addAttribute(AttributeFactory.create(PublishProfileEntity_.type).build());
  }

  // Lists the repository's publish profiles. Unlike the publications resource, it does no
  // repository lookup of its own; the raw path text goes straight into the query path. Paging,
  // sorting, filtering and projection come from the two bean parameters.
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "getPublishProfiles",
      tags = "Publish profiles",
      summary = "List publish profiles",
      description = "Retrieve all publish profiles for a repository",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "A list of resource objects is returned.",
              content = @Content(
                  mediaType = MediaType.APPLICATION_JSON,
                  schema = @Schema(ref = "#/components/schemas/PublishProfilePage"),
                  examples = @ExampleObject(
                      """
                          {
                               "startAt": 0,
                               "maxResults": 10,
                               "total": 2,
                               "data": [
                                   {
                                       "uuid": "35b2b10f-e0e9-4a74-b69b-acb21593e07d",
                                       "title": "Rapportprofil",
                                       "description": "Rapportprofil med standardinställningar. (Standard Acme)",
                                       "type": "2conciliate_report_profile"
                                   },
                                   {
                                       "uuid": "05020b32-3e50-4516-baa4-158ac75c4e6d",
                                       "title": "Web profile",
                                       "description": "Publish models to HTML files viewable in a web browser.",
                                       "type": "2conciliate_pages_profile"
                                   }
                               ]
                           }
                      """
                  )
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
              description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."
          )
      }
  )
  public Response getPublishProfiles(
      @Parameter(
          description = "The UUID of the repository.",
          example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
          schema = @Schema(type = "string", format = "uuid")
      )
      @PathParam("repositoryId") String repositoryUuid,
      @BeanParam final AttributeSelectionParameters selectionParameters,
      @BeanParam final ResourceListParameters listParameters,
      @Context final UriInfo uriInfo) {

    // For example, repository 5bda3e9f-ff66-45df-8c58-33a70df059df gives
    // repositories/5bda3e9f-ff66-45df-8c58-33a70df059df/publish-profiles. Absent projection or
    // field selections are passed as null.
    return this.queryBean.getResources("repositories/%s/publish-profiles".formatted(repositoryUuid),
        selectionParameters.getProjection().map(Enum::name).orElse(null),
        selectionParameters.getFields().orElse(null),
        listParameters.getStartAt(), listParameters.getMaxResults(), listParameters.getSortBy(),
        listParameters.getAscending(), listParameters.getFilter(), listParameters.getFilterFields(),
        uriInfo, this.securityContext, this.httpRequest);
  }

  // Fetches one profile. Both path ids are bound as UUIDs here, so JAX-RS converts them before the
  // method body runs.
  @GET
  @Path("{publishProfileId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "getPublishProfile",
      tags = "Publish profiles",
      summary = "Get a publish profile",
      description = "Retrieve a specific publish profile for a repository",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "A resource object is returned.",
              content = @Content(
                  mediaType = MediaType.APPLICATION_JSON,
                  schema = @Schema(ref = "#/components/schemas/PublishProfileView"),
                  examples = @ExampleObject(
                      """
                          {
                               "uuid": "35b2b10f-e0e9-4a74-b69b-acb21593e07d",
                               "title": "Rapportprofil",
                               "description": "Rapportprofil med standardinställningar. (Standard Acme)",
                               "type": "2conciliate_report_profile"
                           }
                      """
                  )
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
              description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."
          )
      }
  )
  public Response getPublishProfile(
      @Parameter(
          description = "The UUID of the repository.",
          example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
          schema = @Schema(type = "string", format = "uuid")
      )
      @PathParam("repositoryId") UUID repositoryUuid,
      @Parameter(
          description = "The UUID of the publish profile.",
          example = "e5cbac72-b6b4-4193-a421-a61033e474b3",
          schema = @Schema(type = "string", format = "uuid")
      )
      @PathParam("publishProfileId") UUID publishProfileUuid,
      @BeanParam final AttributeSelectionParameters selectionParameters,
      @Context final UriInfo uriInfo) {

    // Both ids are rendered with UUID.toString, so the path always uses the canonical lowercase
    // form regardless of how the caller wrote them.
    return this.queryBean.getSingleResource(
        "repositories/%s/publish-profiles/%s".formatted(repositoryUuid.toString(),
            publishProfileUuid.toString()),
        selectionParameters.getProjection().map(Enum::name).orElse(null),
        selectionParameters.getFields().orElse(null),
        uriInfo, this.securityContext, this.httpRequest);
  }

  // Returns the profile's stored data as an octet stream instead of a JSON view. Authorization
  // here is done by the explicit validation chain rather than by the query bean.
  @GET
  @Path("{publishProfileId}/content")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  @Operation(
      operationId = "getPublishProfileContent",
      tags = "Publish profiles",
      summary = "Get publish profile content",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "A resource object is returned.",
              content = @Content(
                  mediaType = MediaType.APPLICATION_OCTET_STREAM,
                  schema = @Schema(type = "string", format = "binary"),
                  examples = @ExampleObject("UEsDBBQAAAAIAAAAAAAAAAAAAAAAAAAAAAA=")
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
              description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."
          )
      }
  )
  public Response getPublishProfileContent(@Parameter(
      description = "The UUID of the repository.",
      example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
      schema = @Schema(type = "string", format = "uuid")
  )
      @PathParam("repositoryId") UUID repositoryUuid,
      @Parameter(
          description = "The UUID of the publish profile.",
          example = "2e52e159-ddc6-45fb-824f-086fd73338fe",
          schema = @Schema(type = "string", format = "uuid")
      )
      @PathParam("publishProfileId") UUID publishProfileUuid) {

    // Resolved before the checks below because the chain needs the entity to test its existence.
    RepositoryEntity repository = this.repositoryBean.validateAndGetRepository(repositoryUuid);

    // The lookup is by profile uuid only, so a profile from another repository can be returned
    // here; the ownership check below decides whether it may be served.
    PublishProfileEntity publishProfile = this.publishProfileBean.getPublishProfileByUuid(publishProfileUuid);

    // Checks run in this order: repository exists, profile exists, caller may access the
    // repository, and the profile belongs to that repository. Each later step is supplied as a
    // lambda that receives the previous result.
    RequestValidation validation = Validator.validateEntityExists(repository)
        .and(prev -> Validator.validateEntityExists(publishProfile))
        .and(prev -> Validator.validateAccess(this.accessBean, repositoryUuid))
        .and(prev -> Validator.validateOwnership(publishProfile, repositoryUuid));
    // On any failed check, the response produced by the validation is returned as it is, so the
    // status and message come from the validator.
    if (validation.failed()) {
      return validation.response();
    }
    // Sends the stored profile data as the response body with status 200, under the octet-stream
    // media type declared above.
    return Response.ok(publishProfile.getProfileData()).build();
  }
}
