/*
 * Serves the /config JSON endpoints as a stateless EJB, passing each call on to the injected
 * config bean. The server id and identity provider URL need no role, while info, activation and
 * upgrade history require CONFIG or ADMIN. After a successful activation the response is the
 * server info as it stands then. Config bean failures are caught here and sent as a 500 with an
 * error message body, unlike the empty body the exception mappers give.
 */
package se.pelrabex.mt.web.api.config;

import jakarta.annotation.Resource;
import jakarta.annotation.security.DeclareRoles;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import se.pelrabex.mt.web.beans.pojos.MTServerException;
import se.pelrabex.mt.web.beans.pojos.ServerActivation;
import se.pelrabex.mt.web.beans.pojos.ServerInfo;
import se.pelrabex.mt.web.beans.pojos.SimpleErrorMessage;
import se.pelrabex.mt.web.beans.store.MTConfigLocal;
import se.pelrabex.mt.web.injection.IdpHost;

@Path("/config")
@Produces(MediaType.APPLICATION_JSON)
@DeclareRoles({"CONFIG", "ADMIN"})
@Stateless
public class ConfigApi {

    @Resource(name = "jdbc/mt-server")
    private DataSource dataSource;

    @Inject
    private MTConfigLocal configBean;

    @Inject
    private IdpHost idpHost;

    @GET
    @Path("id")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getServerId(@QueryParam("jsonObject") Boolean jsonObject) {
        // Boolean.TRUE.equals treats a missing parameter (null) like false: ?jsonObject=true
        // yields {"serverId": id}, while no parameter or false yields the bare id.
        if (Boolean.TRUE.equals(jsonObject)) {
            return Response.ok(Json.createObjectBuilder()
                    .add("serverId", configBean.getServerId())
                    .build()).build();
        } else {
            return Response.ok(configBean.getServerId()).build();
        }
    }

    @GET
    @Path("idp")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIdpUrl() {
        return Response.ok(Json.createObjectBuilder()
                .add("idpHost", idpHost.url())
                .build()).build();
    }

    @GET
    @RolesAllowed({"CONFIG", "ADMIN"})
    @Path("info")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getServerInfo() {
        ServerInfo serverInfo;
        // MTServerException is handled here so the client gets its message in a SimpleErrorMessage
        // rather than the bare 500 from CheckedExceptionMapper.
        try {
            serverInfo = configBean.getServerInfo();
        } catch (MTServerException ex) {
            Logger.getLogger(ConfigApi.class.getName()).log(Level.SEVERE, "Failed to get server info!", ex);
            return Response.status(Status.INTERNAL_SERVER_ERROR.getStatusCode())
                    .entity(new SimpleErrorMessage(ex.getMessage()))
                    .build();
        }
        return Response.ok(serverInfo).build();
    }

    @POST
    @RolesAllowed({"CONFIG", "ADMIN"})
    @Path("activate")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response activate(ServerActivation activation) {
        try {
            configBean.activate(activation.getActivationData());
        } catch (MTServerException ex) {
            Logger.getLogger(ConfigApi.class.getName()).log(Level.SEVERE, "Activation failed!", ex);
            return Response.status(Status.INTERNAL_SERVER_ERROR.getStatusCode())
                    .entity(new SimpleErrorMessage(ex.getMessage()))
                    .build();
        }
        // Called as a plain method, so if reading info fails after a successful activation the
        // response is still a 500 with that error.
        return getServerInfo();
    }

    @GET
    @RolesAllowed({"CONFIG", "ADMIN"})
    @Path("upgrades")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUpgrades(@QueryParam("startAt") int startAt,
            @QueryParam("maxResults") int maxResults) {
        // Absent query parameters bind to 0 for these int arguments, so a call without them asks
        // for startAt 0 and maxResults 0.
        return Response.ok(configBean.getUpgradeHistory(startAt, maxResults)).build();
    }
}
