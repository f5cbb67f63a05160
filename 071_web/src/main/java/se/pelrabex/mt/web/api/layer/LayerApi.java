package se.pelrabex.mt.web.api.layer;

import java.util.function.Function;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import se.pelrabex.ejb.pojos.SimpleErrorMessage;
import se.pelrabex.ejb.rest.LayerApiDbService;
import se.pelrabex.ejb.store.MTStorageLocal;

/**
 * Provides REST access to layers.
 */
@RolesAllowed("user")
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
    return (T) storage.call(LayerApiDbService.class, function);
  }
}
