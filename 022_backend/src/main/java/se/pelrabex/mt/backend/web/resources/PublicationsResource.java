/*
 * Serves read-only JSON listings and single lookups of the publications in a repository's default
 * workspace snapshot. The constructor registers which publication attributes the query framework
 * may expose, including a nested notifications collection. The uuid attribute is the mandatory key
 * and the snapshot relation is the parent scope. Each GET handler resolves the repository through
 * the repository bean, takes its default workspace and answers 404 when there is none. Otherwise
 * it turns the request into a snapshot-scoped path string and passes it to the query bean, along
 * with the caller's projection and field choices and, for the list, the paging, sorting and filter
 * options. The injected security context and servlet request go unchanged into every query bean
 * call.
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
import se.pelrabex.jpaqueryframework.ejb.ResourceAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.web.db.entities.NotificationModelEntity_;
import se.pelrabex.mt.backend.web.db.entities.PublicationEntity;
import se.pelrabex.mt.backend.web.db.entities.PublicationEntity_;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity;
import se.pelrabex.web.java.rest.ApiErrorResponse;

/**
 * A resource for fetching {@link PublicationEntity} instances of a repository's default workspace.
 * Access to this class requires the caller to have "admin", "user" or "application" role.
 */

@ApiNode(value = "publications")
@Path("repositories/{repositoryId}/publications")
@RolesAllowed({
    "admin",
    "user",
    "application"})
public class PublicationsResource
        extends AbstractApiResource<PublicationEntity> {

  // Metamodel link from a publication to its owning snapshot, given to the base class as the
  // parent relation; it matches the snapshots segment that both handlers put into the paths they
  // send to the query bean.
  private static final SingularAttribute<PublicationEntity, SnapshotEntity> parentRelationAttribute =
      PublicationEntity_.snapshot;

  // Built once and shared: the base class receives it as the identifier attribute, and the
  // constructor also registers it as an exposed field. It is marked mandatory in the framework's
  // attribute definition.
  private static final ResourceSingularAttribute<PublicationEntity, String> uuidAttribute =
      AttributeFactory.create(PublicationEntity_.uuid).withMandatory(true).build();

  // Injected by JAX-RS for the current request and forwarded, together with the servlet request
  // below, to every query bean call.
  @Context
  private SecurityContext securityContext;
  @Inject
  private HttpServletRequest httpRequest;

  // Resolves the repository named in the path; its result supplies the default workspace that
  // scopes every query.
  @Inject
  private RepositoryBean repositoryBean;

  // Executes the framework queries; this class only builds the path and parameters that it
  // receives.
  @Inject
  private QueryBean queryBean;

  // Registers the exposed attributes in the order shown. The uuid attribute is added explicitly
  // here even though the super call already took it as the identifier attribute.
  public PublicationsResource() {
    super(PublicationEntity.class, uuidAttribute, parentRelationAttribute);
    this.addAttribute(uuidAttribute);
    this.addAttribute(AttributeFactory.create(PublicationEntity_.baseUrl).build());
    this.addAttribute(AttributeFactory.create(PublicationEntity_.profileId).build());
    this.addAttribute(AttributeFactory.create(PublicationEntity_.publishDate).build());
    // Exposes the notificationModels collection under the name notifications, linked back through
    // the publication relation on the notification side. Each nested item is limited to revision
    // plus modelUuid renamed to model, the shape shown in the examples below.
    this.addAttribute(AttributeFactory.create(PublicationEntity_.notificationModels, NotificationModelEntity_.publication)
        .withName("notifications")
        .withAttributes(new ResourceAttribute[]{
            AttributeFactory.create(NotificationModelEntity_.revision).build(),
            AttributeFactory.create(NotificationModelEntity_.modelUuid).withName("model").build()
        })
        .build());
  }

  // Lists publications of the repository's default workspace. Projection, field selection,
  // startAt, maxResults, sort key, direction, filter and filter fields arrive through the two bean
  // parameters and are passed straight through. A missing projection or field list is sent as
  // null.
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "getPublications",
      tags = "Publications",
      summary = "List publications",
      description = "Retrieve all publications for a repository",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "A list of resource objects is returned.",
              content = @Content(
                  mediaType = MediaType.APPLICATION_JSON,
                  schema = @Schema(ref = "#/components/schemas/PublicationPage"),
                  examples = @ExampleObject(
                      """
                      {
                                "startAt": 0,
                                "maxResults": 25,
                                "total": 2,
                                "data": [
                                  {
                                    "uuid": "cd29f573-95be-4616-9246-d7bdb29970e1",
                                    "baseUrl": "https://example.com/mt",
                                    "profileId": "https://example.com/mt/profile",
                                    "publishDate": "2024-01-01T12:00:00Z",
                                    "notifications": [
                                      {
                                        "revision": 1,
                                        "model": "e7a1c9d2-3f4b-4a5c-8d6e-9f0a1b2c3d4e"
                                      }
                                    ]
                                  },
                                  {
                                    "uuid": "ab12cd34-56ef-78ab-90cd-ef1234567890",
                                    "baseUrl": "https://example.org/mt",
                                    "profileId": "https://example.org/mt/profile",
                                    "publishDate": "2024-02-01T12:00:00Z",
                                    "notifications": [
                                      {
                                        "revision": 2,
                                        "model": "f1a2b3c4-d5e6-7f8a-9b0c-1d2e3f4a5b6c"
                                      }
                                    ]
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
  public Response getPublications(
      @Parameter(
          description = "The UUID of the repository.",
          example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
          schema = @Schema(type = "string", format = "uuid")
      ) @PathParam("repositoryId") String repositoryUuid,
      @BeanParam final AttributeSelectionParameters selectionParameters,
      @BeanParam final ResourceListParameters listParameters,
      @Context final UriInfo uriInfo) {

    // UUID.fromString throws IllegalArgumentException for path text that is not a UUID, so such
    // input stops here before any repository lookup.
    RepositoryEntity repository =
        this.repositoryBean.validateAndGetRepository(UUID.fromString(repositoryUuid));
    // The default workspace snapshot is the only scope this resource queries; publications of
    // other snapshots are not reachable through this path.
    SnapshotEntity snapshot = repository.getDefaultWorkspace();
    // A repository without a default workspace has nothing to scope by, so the request ends with
    // 404 carrying the request URI instead of reaching the query bean.
    if (snapshot == null) {
      return ApiErrorResponse.notFound(uriInfo.getRequestUri().toString());
    }
    // Builds the internal snapshot-scoped path from the raw path text and the snapshot id. For
    // example, repository 5bda3e9f-ff66-45df-8c58-33a70df059df with a snapshot whose id prints as
    // 7 gives repositories/5bda3e9f-ff66-45df-8c58-33a70df059df/snapshots/7/publications. The
    // projection enum is passed by its constant name.
    return this.queryBean.getResources(
        "repositories/%s/snapshots/%s/publications".formatted(repositoryUuid, snapshot.getId()),
        selectionParameters.getProjection().map(Enum::name).orElse(null),
        selectionParameters.getFields().orElse(null),
        listParameters.getStartAt(), listParameters.getMaxResults(), listParameters.getSortBy(),
        listParameters.getAscending(), listParameters.getFilter(), listParameters.getFilterFields(),
        uriInfo, this.securityContext, this.httpRequest);
  }

  // Fetches one publication by uuid under the same default-workspace rule as the list. The
  // publication id is bound as a UUID, so JAX-RS converts that segment before the method body
  // runs; no paging options apply here.
  @GET
  @Path("{publicationId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "getPublication",
      tags = "Publications",
      summary = "Get a publication",
      description = "Retrieve a specific publication for a repository",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "A resource object is returned.",
              content = @Content(
                  mediaType = MediaType.APPLICATION_JSON,
                  schema = @Schema(ref = "#/components/schemas/PublicationView"),
                  examples = @ExampleObject(
                      """
                      {
                                  "uuid": "cd29f573-95be-4616-9246-d7bdb29970e1",
                                  "baseUrl": "https://example.com/mt",
                                  "profileId": "https://example.com/mt/profile",
                                  "publishDate": "2024-01-01T12:00:00Z",
                                  "notifications": [
                                      {
                                      "revision": 1,
                                      "model": "e7a1c9d2-3f4b-4a5c-8d6e-9f0a1b2c3d4e"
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
              responseCode = "404",
              description = "Resource not found"
          ),
          @ApiResponse(
              responseCode = "500",
              description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."
          )
      }
  )
  public Response getPublication(
      @Parameter(
          description = "The UUID of the repository.",
          example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
          schema = @Schema(type = "string", format = "uuid")
      ) @PathParam("repositoryId") String repositoryUuid,
      @Parameter(
          description = "The UUID of the publication.",
          example = "cd29f573-95be-4616-9246-d7bdb29970e1",
          schema = @Schema(type = "string", format = "uuid")
      ) @PathParam("publicationId") UUID publicationUuid,
      @BeanParam final AttributeSelectionParameters selectionParameters,
      @Context final UriInfo uriInfo) {

    // Same repository resolution as the list handler, including the exception from UUID.fromString
    // on a malformed repository id.
    RepositoryEntity repository =
        this.repositoryBean.validateAndGetRepository(UUID.fromString(repositoryUuid));
    // Looked up again per request because no state is kept between calls.
    SnapshotEntity snapshot = repository.getDefaultWorkspace();
    // Returns 404 for a repository with no default workspace, before the publication id is used at
    // all.
    if (snapshot == null) {
      return ApiErrorResponse.notFound(uriInfo.getRequestUri().toString());
    }

    // Appends the publication UUID to the snapshot-scoped path. UUID.toString yields the canonical
    // lowercase form, so this segment may differ in letter case from what the caller sent, while
    // the repository segment keeps the caller's text.
    return this.queryBean.getSingleResource(
        "repositories/%s/snapshots/%s/publications/%s".formatted(repositoryUuid, snapshot.getId(),
              publicationUuid),
        selectionParameters.getProjection().map(Enum::name).orElse(null),
        selectionParameters.getFields().orElse(null),
        uriInfo, this.securityContext, this.httpRequest);
  }
}
