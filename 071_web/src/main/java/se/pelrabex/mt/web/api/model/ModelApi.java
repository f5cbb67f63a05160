package se.pelrabex.mt.web.api.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Function;

import jakarta.annotation.Resource;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import se.pelrabex.mt.web.beans.pojos.SimpleErrorMessage;
import se.pelrabex.mt.web.beans.rest.ModelApiDbService;
import se.pelrabex.mt.web.beans.store.MTStorageLocal;

/**
 * Provides REST access to models.
 */
@RolesAllowed({"USER", "ADMIN"})
@Path("/models")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Stateless
public class ModelApi {

  /** Name of the path parameter holding the repository identifier. */
  private static final String REPOSITORY_ID = "repositoryId";

  @Resource
  SessionContext sessionContext;

  @Context
  private ServletContext context;

  @EJB
  MTStorageLocal storage;

  /**
   * Gets a model.
   *
   * @param uriInfo The information about the URI used to access the
   *                resource. Can't be null.
   * @param objectId The identifier of the model to read.
   * @param expand Which fields to expand in the response.
   * @param contextId An optional context identifier.
   * @return The model, 404 if it is not found, or 500 when no
   *         repository identifier is present.
   */
  @GET
  @Path("{id}")
  public Response getModel(
      @Context UriInfo uriInfo,
      @PathParam("id") Long objectId,
      @QueryParam("expand") String expand,
      @QueryParam("context") Long contextId) {
    if (uriInfo.getPathParameters().containsKey(REPOSITORY_ID)) {
      var repoId = Long.parseLong(uriInfo.getPathParameters().getFirst(REPOSITORY_ID));
      return call(
          service -> {
            var model = service.getModel(repoId, objectId, expand, contextId);
            if (model == null) {
              return Response.status(Response.Status.NOT_FOUND)
                  .entity(new SimpleErrorMessage("Model not found: %s", new Object[]{objectId}))
                  .build();
            }
            return Response.ok(model).build();
          });
    }
    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
  }

  /**
   * Gets the models of a repository.
   *
   * @param uriInfo The information about the URI used to access the
   *                resource. Can't be null.
   * @param expand Which fields to expand in the response.
   * @param contextId An optional context identifier.
   * @param skip The number of resources to skip over before collecting
   *             elements to return.
   * @param limit Limit the result set to the specified number of resources.
   * @return The models, or 500 when no repository identifier is present.
   */
  @GET
  public Response getModels(
      @Context UriInfo uriInfo,
      @QueryParam("expand") String expand,
      @QueryParam("context") Long contextId,
      @QueryParam("startAt") Integer skip,
      @QueryParam("maxResults") Integer limit) {
    if (uriInfo.getPathParameters().containsKey(REPOSITORY_ID)) {
      var repoId = Long.parseLong(uriInfo.getPathParameters().getFirst(REPOSITORY_ID));
      return call(
          service -> {
            var data = service.getModels(repoId, expand, contextId, skip, limit);
            return Response.ok(data).build();
          });
    }
    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
  }

  /**
   * Updates the workflow roles for a model.
   */
  @PUT
  @Path("{id}/workflow")
  public Response updateWorkflowRoles(
      @PathParam("id") Long modelId,
      WorkflowRolesDto workflowRoles) {

    var userRoleMap = new HashMap<String, Collection<String>>();
    workflowRoles.getMaintainers().forEach(login ->
        userRoleMap.computeIfAbsent(login, x -> new HashSet<>()).add("MAINTAINER"));
    workflowRoles.getReviewers().forEach(login ->
        userRoleMap.computeIfAbsent(login, x -> new HashSet<>()).add("REVIEWER"));
    workflowRoles.getApprovers().forEach(login ->
        userRoleMap.computeIfAbsent(login, x -> new HashSet<>()).add("APPROVER"));

    return call(service -> {
      service.setWorkflowRoles(modelId, userRoleMap);
      return Response.ok().build();
    });
  }

  private <T> T call(Function<ModelApiDbService, T> function) {
    return storage.call(ModelApiDbService.class, function);
  }
}
