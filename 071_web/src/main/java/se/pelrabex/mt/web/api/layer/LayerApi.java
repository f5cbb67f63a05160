package se.pelrabex.mt.web.api.layer;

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
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import se.pelrabex.mt.web.beans.pojos.SimpleErrorMessage;
import se.pelrabex.mt.web.beans.rest.LayerApiDbService;
import se.pelrabex.mt.web.beans.store.MTStorageLocal;

/**
 * Provides REST access to layers.
 */
@RolesAllowed({"USER", "ADMIN"})
@Path("/layers")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Stateless
public class LayerApi {

  /** Name of the path parameter holding the repository identifier. */
  private static final String REPOSITORY_ID = "repositoryId";

  @Resource
  SessionContext sessionContext;

  @Context
  private ServletContext context;

  @EJB
  MTStorageLocal storage;

  /**
   * Gets a layer.
   *
   * @param uriInfo The information about the URI used to access the
   *                resource. Can't be null.
   * @param layerId The identifier of the layer to read.
   * @return The layer, 404 if it is not found, or 500 when no
   *         repository identifier is present.
   */
  @GET
  @Path("{id}")
  public Response getLayer(@Context UriInfo uriInfo, @PathParam("id") Long layerId) {
    if (uriInfo.getPathParameters().containsKey(REPOSITORY_ID)) {
      var repoId = Long.parseLong(uriInfo.getPathParameters().getFirst(REPOSITORY_ID));
      return call(
          service -> {
            var layer = service.getLayer(repoId, layerId);
            if (layer == null) {
              return Response.status(Response.Status.NOT_FOUND)
                  .entity(new SimpleErrorMessage("Layer not found: %s", new Object[]{layerId}))
                  .build();
            }
            return Response.ok(layer).build();
          });
    }
    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
  }

  /**
   * Gets the layers of a repository.
   *
   * @param uriInfo The information about the URI used to access the
   *                resource. Can't be null.
   * @return The layers, or 500 when no repository identifier is present.
   */
  @GET
  public Response getLayers(@Context UriInfo uriInfo) {
    if (uriInfo.getPathParameters().containsKey(REPOSITORY_ID)) {
      var repoId = Long.parseLong(uriInfo.getPathParameters().getFirst(REPOSITORY_ID));
      return call(
          service -> {
            var data = service.getLayers(repoId);
            return Response.ok(data).build();
          });
    }
    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
  }

  private <T> T call(Function<LayerApiDbService, T> function) {
    return storage.call(LayerApiDbService.class, function);
  }
}
