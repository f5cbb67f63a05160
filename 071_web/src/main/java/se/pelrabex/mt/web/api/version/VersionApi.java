package se.pelrabex.mt.web.api.version;

import javax.ejb.Stateless;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import se.pelrabex.mt.server.ServerVersion;
import se.pelrabex.mt.server.StoreService;

@Path("/version")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Stateless
public class VersionApi {

	@GET
	public Response getVersion(){
		// Always answers with the static server version as JSON. The request carries no body to
		// read.
		ServerVersion version = StoreService.SERVER_VERSION;
		return Response.ok(new Version(version)).build();
	}
}
