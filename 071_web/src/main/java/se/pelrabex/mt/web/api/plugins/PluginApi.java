/*
 * Serves plugin endpoints under /config/plugins to the USER role. The listing asks the plugin bean
 * for active client plugins matching an API version and optional repository, and wraps each one in
 * ActivePlugin for JSON. The download returns an installed plugin's raw bytes by id.
 */
package se.pelrabex.mt.web.api.plugins;

import jakarta.annotation.security.DeclareRoles;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import se.pelrabex.mt.web.beans.pojos.PluginApiVersion;
import se.pelrabex.mt.web.beans.store.MTPluginBean;

@Path("/config/plugins")
@Produces(MediaType.APPLICATION_JSON)
@DeclareRoles({"USER", "ADMIN"})
@Stateless
public class PluginApi {
    @EJB
    MTPluginBean pluginBean;

    @GET
    @Path("active")
    @RolesAllowed("USER")
    public Response getActivePlugins(@QueryParam("apiVersion") String apiVersion, @QueryParam("repo") Long repoId) {
        return Response.ok(pluginBean.getActiveClientPlugins(new PluginApiVersion(apiVersion), repoId)
                                     .stream()
                                     .map(ActivePlugin::new)
                                     .toList())
                .build();
    }

    @GET
    @Path("installed/{id}/data")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @RolesAllowed("USER")
    public Response downloadInstalledPlugin(@PathParam("id") long id) {
        byte[] data = pluginBean.getInstalledPluginData(id);
        // A null from the bean means there is no data for that id and gives a 404; otherwise the
        // bytes are sent as application/octet-stream.
        if (data == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        } else {
            return Response.ok(data).build();
        }
    }
}
