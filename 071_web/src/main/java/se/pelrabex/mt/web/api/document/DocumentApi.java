package se.pelrabex.mt.web.api.document;

import java.util.function.Function;

import jakarta.annotation.Resource;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import se.pelrabex.mt.web.beans.pojos.SimpleErrorMessage;
import se.pelrabex.mt.web.beans.rest.DocumentApiDbService;
import se.pelrabex.mt.web.beans.store.MTStorageLocal;

/**
 * Provides REST access to documents.
 */
@RolesAllowed({"USER", "ADMIN"})
@Path("/documents")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Stateless
public class DocumentApi {

  /** Name of the path parameter holding the repository identifier. */
  private static final String REPOSITORY_ID = "repositoryId";

  @Resource
  SessionContext sessionContext;

  @Context
  private ServletContext context;

  @EJB
  MTStorageLocal storage;

  /**
   * Gets a document.
   *
   * @param uriInfo The information about the URI used to access the
   *                resource. Can't be null.
   * @param objectId The identifier of the document to read.
   * @param expand Which fields to expand in the response.
   * @param contextId An optional context identifier.
   * @return The document, 404 if it is not found, or 500 when no
   *         repository identifier is present.
   */
  @GET
  @Path("{id}")
  public Response getDocument(
      @Context UriInfo uriInfo,
      @PathParam("id") String objectId,
      @QueryParam("expand") String expand,
      @QueryParam("context") Long contextId) {
    if (uriInfo.getPathParameters().containsKey(REPOSITORY_ID)) {
      var repoId = Long.parseLong(uriInfo.getPathParameters().getFirst(REPOSITORY_ID));
      return call(
          service -> {
            var document = service.getDocument(repoId, objectId, expand, contextId);
            if (document == null) {
              return Response.status(Response.Status.NOT_FOUND)
                  .entity(new SimpleErrorMessage("Document not found: %s", new Object[]{objectId}))
                  .build();
            }
            return Response.ok(document).build();
          });
    }
    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
  }

  /**
   * Gets the documents of a repository.
   *
   * @param uriInfo The information about the URI used to access the
   *                resource. Can't be null.
   * @param expand Which fields to expand in the response.
   * @param contextId An optional context identifier.
   * @param skip The number of resources to skip over before collecting
   *             elements to return.
   * @param limit Limit the result set to the specified number of resources.
   * @return The documents, or 500 when no repository identifier is present.
   */
  @GET
  public Response getDocuments(
      @Context UriInfo uriInfo,
      @QueryParam("expand") String expand,
      @QueryParam("context") Long contextId,
      @QueryParam("startAt") Integer skip,
      @QueryParam("maxResults") Integer limit) {
    if (uriInfo.getPathParameters().containsKey(REPOSITORY_ID)) {
      var repoId = Long.parseLong(uriInfo.getPathParameters().getFirst(REPOSITORY_ID));
      return call(
          service -> {
            var data = service.getDocuments(repoId, expand, contextId, skip, limit);
            return Response.ok(data).build();
          });
    }
    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
  }

  /**
   * Gets the usages of documents in a repository.
   *
   * @param uriInfo The information about the URI used to access the
   *                resource. Can't be null.
   * @param contextId An optional context identifier.
   * @return The usages, or 500 when no repository identifier is present.
   */
  @GET
  @Path("usages")
  public Response getDocumentUsages(
      @Context UriInfo uriInfo,
      @QueryParam("context") Long contextId) {
    if (uriInfo.getPathParameters().containsKey(REPOSITORY_ID)) {
      var repoId = Long.parseLong(uriInfo.getPathParameters().getFirst(REPOSITORY_ID));
      return call(
          service -> {
            var locations = service.getDocumentUsages(repoId, contextId);
            return Response.ok(locations).build();
          });
    }
    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
  }

  private <T> T call(Function<DocumentApiDbService, T> function) {
    return storage.call(DocumentApiDbService.class, function);
  }
}
